/*
 * Asks the user to confirm saving a bookmark for one book at a given page and, on confirmation,
 * posts the save request and reports the result. The confirm dialog is built once in the
 * constructor and reused by every save call. save records the page and checks the stored login
 * flag, then either sends the user to the login screen or shows the dialog. The dialog's positive
 * button builds the request from the stored login data and the recorded page. A callback parses
 * the reply and either clears the login data or sends tracking events and shows a toast, and each
 * nested object reaches its owner only through weak references.
 */
package jp.normerio.noichigo.ad.utils

import android.content.Intent
import android.view.Gravity
import android.widget.Toast
import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.jackson.bean.SaveBookmarkBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.noichigo.ad.LoginActivity
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.RootActivity

/**
 * ***************************************************************************************** <BR>
 * クラス　　　：ブックマークユーティリティクラス<BR>
 *
 *
 * *****************************************************************************************
 */

class BookmarkUtil(private val activity: RootActivity, private val cover: CoverBean.DataBean.BookBean) {
    /**
     * Held weakly so that a dialog or a pending request does not keep the activity alive; each
     * handler that finds it collected returns without doing anything.
     */
    private val weakActivity = WeakReference(activity)
    private val dialog: BooksDialog
    /**
     * Page recorded by the latest save call and read only when the positive button sends the
     * request, so a second save before confirming replaces it.
     */
    private var readPage: Int = 0
    private val bookMarkDialogListener = BookMarkConfigDialogListener(this)
    private var isLogined: Boolean = false

    init {
        // Built once with the single listener, so every save call shows this same dialog instance.
        this.dialog = BooksDialog.getNewInstance(activity,
                activity.getString(R.string.confirm),
                activity.getString(R.string.bookmark_question),
                activity.getString(R.string.yes),
                activity.getString(R.string.no),
                bookMarkDialogListener)
    }

    /**
     * When the stored login flag is false, the user is sent to the login screen and the dialog is
     * not shown. The page is still recorded, but the dialog appears only after save is called
     * again.
     */
    fun save(readPage: Int) {
        val activity = weakActivity.get() ?: return
        this.readPage = readPage
        this.isLogined = activity.getSharedPreferences("loginData", android.content.Context.MODE_PRIVATE).getBoolean("logined", false)
        if (!this.isLogined) {
            activity.startActivityForResult(Intent(activity, LoginActivity::class.java), RootActivity.ACTIVITY_REQUEST_CODE_LOGIN)
            return
        }
        this.dialog.show()
    }

    /**
     * Owns one callback instance, so every request this listener sends reports back to the same
     * callback.
     */
    private class BookMarkConfigDialogListener(bookmarkUtil: BookmarkUtil) : BooksDialogListener {
        private val weakBookMarkUtil = WeakReference(bookmarkUtil)
        private val callback = SaveBookmarkCallback(this)

        override fun doPositiveClick() {
            val util = weakBookMarkUtil.get() ?: return
            val activity = util.weakActivity.get() ?: return

            // The member id and the "uu" value come from the same preferences file as the login
            // flag; if either is absent, the request map carries null for it.
            val loginData = activity.getSharedPreferences("loginData", android.content.Context.MODE_PRIVATE)
            val id = loginData.getString("id", null)
            val uu = loginData.getString("uu", null)

            val parameterMap = HashMap<String, Any?>()
            parameterMap["page_number"] = util.readPage
            parameterMap["mem"] = id
            parameterMap["up"] = uu
            val task = ContentsDataRequestTask(activity, parameterMap)
            task.setCallback(callback)
            // The book id is appended directly after "n": for id 123 the path ends in
            // /V2/bookmark/save/n123.
            task.execute(BooksConstants.API_URL + "/V2/bookmark/save/n" + util.cover.id)
        }

        override fun doNegativeClick() {
        }

        private class SaveBookmarkCallback internal constructor(dialogListener: BookMarkConfigDialogListener) : AsyncTaskCallback<String, Exception> {
            val weakDialogListener: WeakReference<BookMarkConfigDialogListener>

            init {
                weakDialogListener = WeakReference(dialogListener)
            }

            override fun onFinishTask(result: String?) {
                val positiveListener = weakDialogListener.get() ?: return
                val util = positiveListener.weakBookMarkUtil.get() ?: return
                val activity = util.weakActivity.get() ?: return

                // The try covers the tracking calls and the toast as well as the parse, so a
                // failure in any of them also ends in the parsing error message.
                try {
                    val bookmarkInfo = ObjectMapper().readValue(result, SaveBookmarkBean::class.java)
                    // A login error status only clears the stored login data; no toast or tracking
                    // follows.
                    if (bookmarkInfo.status == SaveBookmarkBean.ERR_LOGIN) {
                        val loginDataController = LoginDataController.getNewInstance(activity)
                        loginDataController.clearLoginData()
                    } else {
                        // 初期値は本棚に追加のケース
                        var gaEvent = TrackingManager.NiFirebaseAnalyticsEvent.AddToBookShelf
                        // These values describe a bookshelf add. All four are replaced when the
                        // reply's processType is "update", and a reply with no data object keeps
                        // the bookshelf add values.
                        var gaLabel = "本棚追加完了"
                        var karteEvent = TrackingManager.KarteEvent.AddBookshelf
                        var toastMsg = activity.getString(R.string.put_on_bookshelf)

                        // ブックマーク追加の場合はこっち
                        if (bookmarkInfo.data?.processType == "update") {
                            gaEvent = TrackingManager.NiFirebaseAnalyticsEvent.AddBookmark
                            gaLabel = "しおり追加完了"
                            karteEvent = TrackingManager.KarteEvent.AddBookmark
                            toastMsg = activity.getString(R.string.update_bookmark_position)
                        }

                        val ci = activity.screenInfo
                        // The label and event value go to analytics along with this class name and
                        // the current method name, which is taken from the first frame of a new
                        // Throwable's stack trace.
                        TrackingManager.sendEventTracking4Activity(ci?.customisedTitle4GA,
                                gaLabel,
                                javaClass.name, Throwable().stackTrace[0].methodName,
                                gaEvent.value
                        )
                        // The Karte event carries the id and name of the cover passed to the
                        // constructor.
                        TrackingManager.sendEvent4Karte(
                                karteEvent,
                                mapOf(
                                        TrackingManager.KarteEventParam.BookId to util.cover.id,
                                        TrackingManager.KarteEventParam.BookName to util.cover.name
                                )
                        )

                        // 本棚追加が完了したことを知らせる
                        val toast = Toast.makeText(activity,
                                toastMsg,
                                Toast.LENGTH_SHORT)
                        // Centres the toast on screen instead of at the default bottom position.
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                } catch (e: Exception) {
                    Utility.dispErrMsg4PersingErr(activity)
                }

            }

            override fun onFailedTask(status: String?, err: Exception?) {
                val positiveListener = weakDialogListener.get() ?: return
                val util = positiveListener.weakBookMarkUtil.get() ?: return
                val activity = util.weakActivity.get() ?: return

                // Request failures show the shared task error message built from the exception,
                // which may be null.
                Utility.dispErrMsg4FailedTask(activity, err)
            }
        }
    }
}
