/*
 * Callbacks for four slide directions and a tap on a view; EventListener is only a marker
 * supertype.
 */
package jp.normerio.noichigo.ad.listener

import android.view.View

import java.util.EventListener

interface FlickTouchIf : EventListener {
    fun onLeftSlide(v: View)
    fun onRightSlide(v: View)
    fun onUpperSlide(v: View)
    fun onDownerSlide(v: View)
    fun onTapped(v: View)
}
