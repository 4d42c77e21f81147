/*
 * A LinearLayout that shows the comment menu of a book page. It inflates a layout, sends taps on
 * six rows to its own onClick, and fills the feeling count and the review-write and
 * impression-note rows from the current book bean. reloadCover fetches fresh cover data through an
 * async task, and CoverCallback either swaps in the new book and redraws or closes the host
 * activity. The activity is held only weakly, so every callback and tap first checks that it still
 * exists.
 */
package jp.normerio.noichigo.ad.views

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.enums.ReportLocationEnum
import jp.normerio.books.commons.android.enums.ReportUriKbnEnum
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.noichigo.ad.BookMenuActivity
import jp.normerio.noichigo.ad.BrowserActivity
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.FeelingCountActivity
import jp.normerio.noichigo.ad.ImpressionNoteEditActivity
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.ReviewByBookActivity
import jp.normerio.noichigo.ad.ReviewCreateActivity
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

class MenuCommentView : LinearLayout, View.OnClickListener {
    private var mainView: View? = null
    /**
     * Replaced by the constructor argument and again by each successful reload; onClick reads it
     * at tap time.
     */
    private var book: CoverBean.DataBean.BookBean = CoverBean.DataBean.BookBean()
    private val coverCallback = CoverCallback()
    /**
     * Weak so that the view and a pending request do not keep the activity alive; once get()
     * returns null, callbacks and taps do nothing.
     */
    private var weakActivity: WeakReference<BookMenuActivity>? = null
    private var writeReviewArea: ViewGroup? = null
    private var impNoteArea: ViewGroup? = null

    constructor(context: Context) : super(context)
    /**
     * The layout is inflated with attachToRoot false and then added explicitly. writeReviewArea
     * and impNoteArea must be assigned before loadCover, which dereferences them.
     */
    constructor(activity: BookMenuActivity, book: CoverBean.DataBean.BookBean) : this(activity) {
        this.weakActivity = WeakReference(activity)
        this.book = book
        this.mainView = LayoutInflater.from(context)
                .inflate(R.layout.view_bookmenu_comment, this, false)
                ?.also {
                    addView(it)
                    it.findViewById<View>(R.id.menu_comment_read_review).setOnClickListener(this)
                    writeReviewArea = it.findViewById<ViewGroup>(R.id.menu_comment_write_review)
                    writeReviewArea!!.setOnClickListener(this)
                    it.findViewById<View>(R.id.menu_comment_simple_imp).setOnClickListener(this)
                    impNoteArea = it.findViewById<ViewGroup>(R.id.menu_comment_imp_notes)
                    impNoteArea!!.setOnClickListener(this)
                    it.findViewById<View>(R.id.menu_comment_sns).setOnClickListener(this)
                    it.findViewById<View>(R.id.menu_comment_report).setOnClickListener(this)
                }
        loadCover()
    }

    private fun loadCover() {
        mainView!!.findViewById<TextView>(R.id.menu_comment_simpleimp_count)
                .text = book.feelingCount.toString()
        // This method only switches these rows to VISIBLE and never hides them, so their starting
        // state is whatever the layout defines.
        if (book.reader.canReview) {
            writeReviewArea!!.visibility = View.VISIBLE
        }
        if (book.existsNote) {
            impNoteArea!!.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the request from the book id alone, plus mem and up only when the stored logined flag
     * is true. For example, a logged-out user sends just book_id to API_V2_URL + "cover". If the
     * activity is already gone, no request is made.
     */
    fun reloadCover() {
        weakActivity!!.get()?.let {
            val paramBook = HashMap<String, Any?>().apply {
                put("book_id", book.id)
            }
            val pref = it.getSharedPreferences("loginData", Context.MODE_PRIVATE)
            val isLogined = pref.getBoolean("logined", false)
            if (isLogined) {
                val id = pref.getString("id", "")
                val uu = pref.getString("uu", "")
                paramBook.put("mem", id)
                paramBook.put("up", uu)
            }
            val task = ContentsDataRequestTask(it, paramBook)
            task.setCallback(coverCallback)
            task.execute(BooksConstants.API_V2_URL + "cover")
        }
    }

    /**
     * Inner so it can overwrite the outer book field and call loadCover.
     */
    private inner class CoverCallback : AsyncTaskCallback<String?, Exception> {
        override fun onFinishTask(result: String?) {
            weakActivity!!.get()?.let {
                // On an OK status, data and book are forced non-null, and the new bean replaces
                // the old one before the view is redrawn.
                val rtn = ObjectMapper().readValue(result, CoverBean::class.java)
                if (rtn.isStatusOK) {
                    book = rtn.data!!.book!!
                    loadCover()
                } else {
                    // A non-OK status means the book cannot be shown, so a centred toast is
                    // followed by closing the whole activity.
                    val toast = Toast.makeText(it, it.getString(R.string.bookpage_msg_closed), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    it.finish()
                }
            }
        }

        /**
         * Failures go to the shared error display, and the activity stays open.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            weakActivity!!.get()?.let {
                Utility.dispErrMsg4FailedTask(it, err)
            }
        }
    }

    override fun onClick(v: View) {
        // A tap that arrives after the activity has been collected is dropped.
        val activity = weakActivity!!.get() ?: return
        // Ignore taps while another event is still being handled
        if ((activity.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
            return
        }
        // Reads the field once so that every extra in a branch comes from the same bean.
        val book = book
        when (v.id) {
            R.id.menu_comment_read_review -> {
                val intent = Intent(activity, ReviewByBookActivity::class.java)
                // The id is sent as a String here and for impression notes, while
                // ReviewCreateActivity and FeelingCountActivity get the raw id value.
                intent.putExtra("bookId", book.id.toString())
                intent.putExtra("bookTitle", book.name)
                intent.putExtra("authorName", book.userName)
                activity.startActivity(intent)
            }
            R.id.menu_comment_write_review -> {
                val intent = Intent(activity, ReviewCreateActivity::class.java)
                intent.putExtra("bookId", book.id)
                intent.putExtra("title", book.name)
                intent.putExtra("authorName", book.userName)
                activity.startActivity(intent)
            }
            R.id.menu_comment_simple_imp -> {
                val fcIntent = Intent(activity, FeelingCountActivity::class.java)
                fcIntent.putExtra("bookId", book.id)
                fcIntent.putExtra("name", book.name)
                fcIntent.putExtra("authorName", book.userName)
                // road carries the fully qualified class name of BookMenuActivity.
                fcIntent.putExtra("road", BookMenuActivity::class.java.getName())
                fcIntent.putExtra("bookOwner", book.reader.ownBook)
                activity.startActivity(fcIntent)
            }
            R.id.menu_comment_sns -> {
                // stackTrace[0] of a fresh Throwable is the current frame, so the method name sent
                // is onClick.
                TrackingManager.sendEventTracking4Activity(null, "友達に教える起動",
                        this::class.java.name,
                        Throwable().stackTrace[0].methodName, "share")
                TrackingManager.sendEvent4Karte(TrackingManager.KarteEvent.OpenSnsShare,
                        mapOf(TrackingManager.KarteEventParam.SnsType to "友達に教える"))

                val tempIntent = Intent()
                tempIntent.action = Intent.ACTION_SEND
                tempIntent.type = "text/plain"
                // The share text depends on the build flavor. For id 123, noichigo links to
                // URL_TOP + "/read/book/book_id/123" and berrys to URL_TOP + "/spn/book/n123/".
                // Any other flavor sends no EXTRA_TEXT.
                when (BuildConfig.FLAVOR) {
                    "noichigo" -> tempIntent.putExtra(Intent.EXTRA_TEXT, "『" + book.name + "』こ" +
                            "の作品良かった！　" + Const.URL_TOP + "/read/book/book_id/" + book.id)
                    "berrys" -> tempIntent.putExtra(Intent.EXTRA_TEXT, "『" + book.name + "』こ" +
                            "の作品良かった！　" + Const.URL_TOP + "/spn/book/n" + book.id + "/")
                }
                // An implicit ACTION_SEND intent started directly, without a chooser.
                activity.startActivity(tempIntent)
            }
            R.id.menu_comment_imp_notes -> {
                val intent = Intent(activity, ImpressionNoteEditActivity::class.java)
                intent.putExtra("bookId", book.id.toString())
                intent.putExtra("bookTitle", book.name)
                intent.putExtra("authorName", book.userName)
                activity.startActivity(intent)
            }
            R.id.menu_comment_report -> {
                val intent = Intent(activity, BrowserActivity::class.java)
                // The report page receives the page kind, the novel location and the book id as
                // query parameters.
                intent.putExtra("url", Const.REPORT_URL + "?urikbn=" + ReportUriKbnEnum.Page.value
                        + "&location=" + ReportLocationEnum.Novel.value + "&uri=" + book.id)
                activity.startActivity(intent)
            }
        }
    }
}
