/*
 * Provides keyboard helpers: one hides the soft keyboard for an activity, and the other walks a
 * view tree and attaches a touch listener to every view that is not an EditText, so touches
 * outside text fields can close the keyboard.
 */
package jp.normerio.books.commons.android.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtility {

    /**
     * ソフトキーボードを非表示にする
     */
    fun hideSoftKeyboard(activity: Activity) {
        // Falls back to the decor view when nothing has focus, so a window token is still
        // available.
        val view = activity.currentFocus ?: activity.window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * 指定のビューとその子孫のうち、EditText以外のビューにタッチリスナーを設定する
     * (EditText以外をタッチしたらキーボードを閉じるため)
     */
    fun setTouchListenerExceptEditText(view: View, listener: View.OnTouchListener) {
        // setOnTouchListener replaces any listener the view already had; views added after this
        // call are not covered.
        if (view !is EditText) {
            view.setOnTouchListener(listener)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setTouchListenerExceptEditText(view.getChildAt(i), listener)
            }
        }
    }
}
