/*
 * Shows a dialog asking for the secret password of the book in bookId, sends it with the book ID
 * to the check-secret-password API, and acts on the JSON reply. A correct answer (status 200 with
 * data.isCorrect) is saved in SecretPasswordsTable, the dialog closes, and the caller set through
 * setCaller receives the password. A wrong answer, an unreadable reply or a failed request closes
 * the dialog after a message. Whenever the dialog closes without success and its tag is
 * TAG_NOT_COVER, the hosting activity is finished too.
 */
package jp.normerio.noichigo.ad.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.HashMap

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.jackson.bean.CheckSecretPasswordBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.db.SecretPasswordsTable
import jp.normerio.noichigo.ad.utils.Utility

/**
 * 引数：BookId.
 */
class SecretPassInputDialogFragment : DialogFragment() {

    /** 本のID. */
    var bookId: String? = null

    /** 入力された秘密の合言葉. */
    private var secretPassword: String? = null

    /**
     * コールバックを呼び出すもと.
     */
    private var caller: PassInpDialogFragCallable? = null

    /** 秘密の合言葉確認のコールバック. */
    private val checkSecretPassCallback = CheckSecretPassCallback(this)

    /**
     * Must be called before a correct password comes back, since the success path dereferences
     * caller with !!.
     */
    fun setCaller(caller: PassInpDialogFragCallable) {
        this.caller = caller
    }

    /**
     * SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open as soon as the dialog window appears,
     * so the password can be typed straight away.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ダイアログ表示時にキーボードを表示する
        dialog?.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null parent because the AlertDialog supplies the container once
        // builder.setView attaches the view.
        val view = inflater.inflate(R.layout.view_secret_input, null)

        builder.setView(view)
        view.findViewById<View>(R.id.cancelBtn).setOnClickListener {
            dismiss()
            // notCoverタグで開かれた場合はActivityも閉じる
            if (tag != null && TAG_NOT_COVER == tag) {
                val activity = activity
                activity?.finish()
            }
        }
        // Each press starts a new ContentsDataRequestTask. The typed text, including an empty
        // string, is kept in secretPassword so the callback stores and forwards the same value
        // that was checked.
        view.findViewById<View>(R.id.okBtn).setOnClickListener {
            val activity = activity
            if(activity != null) {
                val et = view.findViewById<View>(R.id.secretPassET) as EditText
                val params = HashMap<String, Any?>()
                params["bookId"] = bookId
                secretPassword = et.text.toString()
                params["secretPassword"] = secretPassword!!
                ContentsDataRequestTask(activity, params).apply {
                    setCallback(checkSecretPassCallback)
                    execute(BooksConstants.API_URL + "/api/check-secret-password.json")
                }
            }
        }
        return builder.create()
    }

    /**
     * Runs when the dialog is cancelled, for example by Back, and mirrors the cancel button: it
     * dismisses the dialog and, for the TAG_NOT_COVER tag, finishes the activity.
     */
    override fun onCancel(dialog: DialogInterface) {
        dismiss()
        // notCoverタグで開かれた場合はActivityも閉じる
        if (tag != null && TAG_NOT_COVER == tag) {
            val activity = activity
            if (activity != null) {
                activity.finish()
            }
        }
    }

    /**
     * 呼び出し元へのコールバック.
     */
    interface PassInpDialogFragCallable {
        fun callbackAfterChecking(password: String?)
    }

    /**
     * 秘密のキーワードの確認のコールバック.
     */
    private class CheckSecretPassCallback(fragment: SecretPassInputDialogFragment)
        : AsyncTaskCallback<String, Exception> {
        /**
         * The callback holds only a weak reference, so a request that is still running does not
         * keep the dialog in memory. If the fragment is gone or detached when the reply arrives,
         * the reply is ignored.
         */
        private val weakFragment: WeakReference<SecretPassInputDialogFragment> = WeakReference(fragment)

        override fun onFinishTask(result: String?) {
            val fragment = weakFragment.get()
            if(fragment != null) {
                val activity = fragment.activity
                if(activity != null) {
                    // マップクラスに変換
                    val om = ObjectMapper()
                    val bean  : CheckSecretPasswordBean
                    try {
                        // A reply that Jackson cannot read into CheckSecretPasswordBean takes the
                        // parse-error path and returns without touching SecretPasswordsTable.
                        bean  = om.readValue(result, CheckSecretPasswordBean::class.java)
                    } catch (e: IOException) {
                        LogUtil.e(e)
                        Utility.dispErrMsg4PersingErr(activity)
                        fragment.dismiss()
                        // notCoverタグで開かれた場合はActivityも閉じる
                        if (fragment.tag != null && TAG_NOT_COVER == fragment.tag) {
                            activity.finish()
                        }
                        return
                    }

                    // Success needs both status 200 and data.isCorrect; any other status, or a
                    // false flag, leads to the error toast.
                    if (bean.status == 200 && bean.data!!.isCorrect) {
                        // 正しい秘密のキーワードを入力し正しかったとき
                        // 秘密のキーワード保存
                        SecretPasswordsTable.deleteAndInsertOne(activity.applicationContext, fragment.bookId!!.toInt(), fragment.secretPassword!!)

                        fragment.dismiss()

                        // The dialog is dismissed before the caller runs, and the caller receives
                        // the password exactly as it was typed.
                        fragment.caller!!.callbackAfterChecking(fragment.secretPassword)

                    } else {
                        Toast.makeText(activity, fragment.getString(R.string.secret_password_is_not_correct), Toast.LENGTH_LONG).apply {
                            setGravity(Gravity.CENTER, 0, 0)
                        }.show()
                        fragment.dismiss()
                        // notCoverタグで開かれた場合はActivityも閉じる
                        if (fragment.tag != null && TAG_NOT_COVER == fragment.tag) {
                            activity.finish()
                        }
                    }
                }
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            val fragment = weakFragment.get()
            if(fragment != null) {
                // A failed request shows an error built from err through Utility, then closes the
                // dialog the same way as the other failure paths.
                Utility.dispErrMsg4FailedTask(fragment.activity, err)
                fragment.dismiss()
                // notCoverタグで開かれた場合はActivityも閉じる
                if (fragment.tag != null && TAG_NOT_COVER == fragment.tag) {
                    val activity = fragment.activity
                    if (activity != null) {
                        activity.finish()
                    }
                }
            }
        }
    }

    companion object {

        /**
         * このタグで開かれた場合は閉じるときにActivityも閉じる.
         */
        const val TAG_NOT_COVER = "notCover"
    }
}
