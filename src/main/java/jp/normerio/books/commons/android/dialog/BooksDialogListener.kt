package jp.normerio.books.commons.android.dialog

import java.util.EventListener

/**
 * BooksDialog用種類別リスナー
 *
 */
interface BooksDialogListener : EventListener {

    /**
     * ポジティブボタンをクリックした時の処理
     */
    fun doPositiveClick()

    /**
     * ネガティブボタンをクリックした時の処理
     */
    fun doNegativeClick()
}
