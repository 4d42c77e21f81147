/*
 * Subject side of the observer pattern: it registers, removes and notifies java.util.Observer
 * instances.
 */
package jp.normerio.noichigo.ad.utils

import java.util.Observer

interface ListViewSubject {
    // オブザーバーを登録するメソッド
    fun register(obj: Observer)

    // オブザーバーを取り除くメソッド
    fun unregister(obj: Observer)

    // 登録されたオブザーバーに通知するメソッド
    fun notifyObservers()

    // オブザーバーから呼ばれるメソッド
    fun getUpdate(obj: Observer): Any
}
