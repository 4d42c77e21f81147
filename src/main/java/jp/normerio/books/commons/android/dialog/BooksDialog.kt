/*
 * Wraps an AlertDialog that the private constructor builds once from an Activity, a title, a
 * message, button labels and a BooksDialogListener; callers get an instance only through
 * getNewInstance and then call show or cancel. The Activity is held by a WeakReference, and show
 * does nothing once that Activity is gone or finishing. Each button listener forwards the tap to
 * the current dialogListener, which the public setter can replace, and then dismisses the dialog.
 * The dialog is not cancelable, so only a button or cancel() closes it.
 */
package jp.normerio.books.commons.android.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.R
import org.apache.commons.lang.StringUtils

/**
 * BooksDialog
 * 静的ファクトリー以外でのクラス生成を許さないクラスです．
 */
class BooksDialog {

    private var weakActivity: WeakReference<Activity>? = null
    var dialogListener: BooksDialogListener? = null
    private var posBtnClickListener: PosBtnClickListener? = null
    private var negaBtnClickListener: NegaBtnClickListener? = null
    private var alertDialog: AlertDialog? = null

    val isShowing: Boolean
        get() = alertDialog!!.isShowing

    private constructor()

    /**
     * コンストラクタ
     *
     * @param title    タイトル
     * @param message  メッセージ
     * @param posBtnStr 採用ボタンの文字列
     */
    private constructor(activity: Activity, title: String?, message: String,
                        posBtnStr: String?, negaBtnStr: String?, dialogListener: BooksDialogListener) {

        this.weakActivity = WeakReference(activity)
        this.dialogListener = dialogListener

        val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(false)
        var posBtnText : String? = posBtnStr
        // StringUtils.isEmpty treats null and an empty string alike, so either one falls back to
        // the R.string.ok label.
        if (StringUtils.isEmpty(posBtnStr)) {
            posBtnText = activity.getString(R.string.ok)
        }
        posBtnClickListener = PosBtnClickListener(this)
        builder.setPositiveButton(posBtnText, posBtnClickListener)

        // When negaBtnStr is null or empty, no negative button is added, which leaves a one-button
        // dialog.
        if (StringUtils.isNotEmpty(negaBtnStr)) {
            negaBtnClickListener = NegaBtnClickListener(this)
            builder.setNegativeButton(negaBtnStr, negaBtnClickListener)
        }

        alertDialog = builder.create()

    }

    /**
     * Holds BooksDialog strongly: callers keep no reference to a shown dialog, so this listener,
     * held by the AlertDialog, keeps it alive until a button is tapped.
     */
    private class PosBtnClickListener(private val booksDialog: BooksDialog) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            if (booksDialog.dialogListener != null) {
                booksDialog.dialogListener!!.doPositiveClick()
            }
            // The dismiss comes after the callback, so doPositiveClick runs while the dialog is
            // still showing.
            dialog.dismiss()
        }

    }

    private class NegaBtnClickListener(private val booksDialog: BooksDialog) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            if (booksDialog.dialogListener != null) {
                booksDialog.dialogListener!!.doNegativeClick()
            }
            dialog.dismiss()
        }

    }

    /**
     * ダイアログ表示
     */
    fun show() {
        val activity = weakActivity!!.get()
        // Returning here avoids attaching a window to an Activity that has been collected or is
        // closing.
        if (activity == null || activity.isFinishing) {
            return
        }
        alertDialog!!.show()
    }

    /**
     * ダイアログ非表示
     */
    fun cancel() {
        alertDialog!!.cancel()
    }

    companion object {

        /**
         * インスタンス取得
         *
         * @param title    タイトル
         * @param message  メッセージ
         * @param posBtnStr 採用ボタンの文字列
         */
        fun getNewInstance(activity: Activity, title: String?, message: String,
                           posBtnStr: String, negaBtnStr: String?,
                           dialogListener: BooksDialogListener): BooksDialog {
            // posBtnStr is non-null here, but an empty string still gets the OK label in the
            // constructor.
            return BooksDialog(activity, title, message, posBtnStr, negaBtnStr, dialogListener)
        }
    }
}
