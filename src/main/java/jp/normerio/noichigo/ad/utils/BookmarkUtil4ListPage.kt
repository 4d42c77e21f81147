/*
 * Adds a book to the user's bookshelf from a list page, with an optional confirm dialog and a
 * replay path for users who must log in first. save checks its arguments and the stored login
 * flag. Without a login, it stores the book, page and callback in fields and starts the login
 * screen; saveAfterLogin later sends the request from those fields without a dialog and clears
 * them. With a login, it either sends the request at once or shows a new confirm dialog whose
 * positive button does so. The reply callback parses the result and either clears the login data
 * on a login error or tracks the add, shows a toast and notifies the caller's callback; the
 * companion sets an add button's state from a bookmark status.
 */
package jp.normerio.noichigo.ad.utils

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.jackson.bean.SaveBookmarkBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.LoginActivity
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.RootActivity

/**
 * ***************************************************************************************** <BR>
 * クラス　　　：ブックマークユーティリティクラス4リストページ用<BR>
 *
 *
 * *****************************************************************************************
 */

class BookmarkUtil4ListPage internal constructor(activity: RootActivity) {

    private val weakActivity: WeakReference<RootActivity> = WeakReference(activity)
    /**
     * This callback and the three target fields below hold one pending save while the user logs
     * in; only the latest pending save is kept.
     */
    private var callback: AsyncTaskCallback<String, Exception>? = null
    /**
     * Kept in a field so that save can tell whether its previous dialog is still on screen.
     */
    private var dialog: BooksDialog? = null

    /**
     * Reset to "0" whenever the pending save is cleared.
     */
    private var targetPageNumber: String = "0"
    private var targetBookId: String? = null
    private var targetBookName: String? = null


    /**
     * Does nothing when no save is pending. The name can use !! because save writes it together
     * with the id, but the callback may still be null here. The stored data is cleared as soon as
     * the request starts, before any reply arrives.
     */
    fun saveAfterLogin() {
        if (targetBookId != null) {
            BookMarkConfigDialogListener(
                this,
                targetBookId!!,
                targetBookName!!,
                targetPageNumber,
                callback
            ).doPositiveClick()

            // バックアップはクリア
            targetBookName = null
            targetBookId = null
            targetPageNumber = "0"
            callback = null
        }
    }


    /**
     * The call is ignored unless bookId, bookName and callback are all non-null, and it is also
     * ignored while the dialog from an earlier call is showing.
     */
    fun save(
        bookId: String?,
        bookName: String?,
        pageNumber: String,
        callback: AsyncTaskCallback<String, Exception>?,
        skipConfirmDialog: Boolean
    ) {
        if (bookId == null || bookName == null || callback == null)
            return

        // すでに表示されている場合には何もしない
        if (dialog?.isShowing == true)
            return

        val activity = weakActivity.get()!!

        val isLogined = activity.getSharedPreferences(
            "loginData",
            android.content.Context.MODE_PRIVATE
        ).getBoolean("logined", false)
        // Not logged in: the arguments are stored for saveAfterLogin, replacing any earlier
        // pending save, and the login screen is started with the login request code.
        if (!isLogined) {
            // ログインしていない場合

            targetBookId = bookId
            targetBookName = bookName
            targetPageNumber = pageNumber
            this.callback = callback
            activity.startActivityForResult(
                Intent(
                    activity,
                    LoginActivity::class.java
                ),
                RootActivity.ACTIVITY_REQUEST_CODE_LOGIN
            )
            return
        }
        val bookMarkConfigDialogListener = BookMarkConfigDialogListener(
            this,
            bookId,
            bookName,
            pageNumber,
            callback
        )

        // Skipping the dialog sends the request at once through the same listener, so the reply is
        // handled the same way.
        if (skipConfirmDialog) {
            bookMarkConfigDialogListener.doPositiveClick()
            return
        }
        // A new dialog is built for each confirmed call and kept in the field for the showing
        // check above.
        dialog = BooksDialog.getNewInstance(activity,
            activity.getString(R.string.confirm),
            activity.getString(R.string.bookmark_question_list_page),
            activity.getString(R.string.yes),
            activity.getString(R.string.no),
            bookMarkConfigDialogListener)
        dialog!!.show()
    }


    /**
     * Captures one book and page at construction, so each save gets its own listener and its own
     * reply callback.
     */
    private class BookMarkConfigDialogListener(
        bookmarkUtil4ListPage: BookmarkUtil4ListPage,
        private val addBookId: String,
        addBookName: String,
        private val pageNumber: String,
        addDoneCallback: AsyncTaskCallback<String, Exception>?
    ) : BooksDialogListener {
        private val weakBookmarkUtil4ListPage: WeakReference<BookmarkUtil4ListPage> =
            WeakReference(bookmarkUtil4ListPage)
        private val saveBookmarkCallback =
            SaveBookmarkCallback(bookmarkUtil4ListPage, addDoneCallback, addBookId, addBookName)

        override fun doPositiveClick() {
            val bookmarkUtil4ListPage = weakBookmarkUtil4ListPage.get() ?: return
            val activity = bookmarkUtil4ListPage.weakActivity.get() ?: return

            // 本棚追加をリクエストする
            val loginData =
                activity.getSharedPreferences("loginData", android.content.Context.MODE_PRIVATE)
            val id = loginData.getString("id", null)
            val uu = loginData.getString("uu", null)

            val parameterMap = HashMap<String, Any?>()
            parameterMap["page_number"] = pageNumber
            parameterMap["mem"] = id
            parameterMap["up"] = uu
            val task = ContentsDataRequestTask(activity, parameterMap)
            task.setCallback(saveBookmarkCallback)
            // Same path as BookmarkUtil's save; for book id 123 it ends in /V2/bookmark/save/n123.
            // The page number is sent as the string given, which is "0" for a replayed save that
            // never set it.
            task.execute(BooksConstants.API_URL + "/V2/bookmark/save/n" + addBookId)
        }

        override fun doNegativeClick() {
            // 何もしない
        }
    }

    /**
     * Reply handler for one add; the caller's callback is notified only on success.
     */
    private class SaveBookmarkCallback(
        bookmarkUtil4ListPage: BookmarkUtil4ListPage,
        private val addDoneCallback: AsyncTaskCallback<String, Exception>?,
        private val bookId: String,
        private val bookName: String
    ) : AsyncTaskCallback<String, Exception> {
        private val weakBookmarkUtil4ListPage: WeakReference<BookmarkUtil4ListPage> =
            WeakReference(bookmarkUtil4ListPage)

        override fun onFinishTask(result: String?) {
            val bookmarkUtil4ListPage = weakBookmarkUtil4ListPage.get() ?: return
            val activity = bookmarkUtil4ListPage.weakActivity.get() ?: return

            val bookmarkInfo: SaveBookmarkBean
            // Parse failures are logged and shown as the parsing error message, and the caller's
            // callback is not notified.
            try {
                bookmarkInfo = ObjectMapper().readValue(
                    result,
                    SaveBookmarkBean::class.java
                )
            } catch (e: Exception) {
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(activity)
                return
            }

            // 40101の場合はログイン情報をクリアする
            if (bookmarkInfo.status == SaveBookmarkBean.ERR_LOGIN) {
                // The caller's callback is not notified on a login error either.
                LoginDataController.getNewInstance(activity).clearLoginData()
                return
            }

            val ci = activity.screenInfo
            // Every successful reply is tracked and shown as a bookshelf add; unlike BookmarkUtil,
            // the reply's processType is not read.
            TrackingManager.sendEventTracking4Activity(
                ci?.customisedTitle4GA,
                "本棚追加完了",
                javaClass.name, Throwable().stackTrace[0].methodName,
                TrackingManager.NiFirebaseAnalyticsEvent.AddToBookShelf.value
            )
            TrackingManager.sendEvent4Karte(
                TrackingManager.KarteEvent.AddBookshelf,
                mapOf(
                    TrackingManager.KarteEventParam.BookId to bookId,
                    TrackingManager.KarteEventParam.BookName to bookName
                )
            )

            // 本棚追加が完了したことを知らせる
            val message = activity.getString(R.string.put_on_bookshelf)
            val toast = Toast.makeText(
                activity,
                message,
                Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()

            // The caller's callback receives an empty string, not the server reply.
            addDoneCallback?.onFinishTask("")

        }

        /**
         * Failed requests show the shared error message and, as with parse errors, skip the
         * caller's callback.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            val bookmarkUtil4ListPage = weakBookmarkUtil4ListPage.get() ?: return
            val activity = bookmarkUtil4ListPage.weakActivity.get() ?: return
            Utility.dispErrMsg4FailedTask(activity, err)
        }
    }


    /**
     * The message codes are strings, while the bookmark status is an Int compared by
     * updateAddBookmarkBtnView.
     */
    companion object {
        // 処理OK。
        const val MSG_CD_SUCCESS = "0"
        // こんな自分の本は追加できない。
        const val MSG_CD_MINE = "1"
        // もうそれは本棚にあるよ。
        const val MSG_CD_EXIST = "5"
        // いやーそれはもう本棚にあります。
        const val BOOKMARK_STATUS_ALREADY = 1

        /**
         * Shows the activity's toast for the error status code.
         */
        private fun showUpdateError(ac: RootActivity) {
            ac.showToastMsg(RootActivity.STATUS_CODE_ERROR)
        }


        /**
         * A null status shows an enabled button, and status 1, the already-on-bookshelf value,
         * shows a disabled one. Any other value, such as 0, leaves the button's visibility and
         * enabled state unchanged.
         */
        fun updateAddBookmarkBtnView(btn: ImageButton, status: Int?) {
            // statusを見て、ボタンのVisibilityを設定
            if (status == null) {
                btn.visibility = View.VISIBLE
                btn.isEnabled = true
            } else when (status) {
                BOOKMARK_STATUS_ALREADY -> {
                    btn.visibility = View.VISIBLE
                    btn.isEnabled = false
                }
            }
        }
    }
}
