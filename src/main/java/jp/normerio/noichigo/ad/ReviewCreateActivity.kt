/*
 * Shows a form for writing or editing one book's review and sends it to the server. onCreate reads
 * two login values from shared preferences and the book extras from the intent, then requests the
 * current review from /V2/review. ReviewCallback handles that reply: it fills in the book label
 * and any existing review and reveals the form, or closes the screen on errors. Tapping the write
 * button posts the form to /V2/replace-review, and ReviewCreateCallback handles the reply. On
 * field errors it shows one message line per error and re-enables the form; on success it sends
 * tracking events only for a new review and opens ReviewByBookActivity.
 */
package jp.normerio.noichigo.ad

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.jackson.bean.ReviewBean
import jp.normerio.books.commons.android.jackson.bean.ReviewReplaceBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.LoginDataController
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

import kotlin.properties.Delegates

import org.apache.commons.lang.StringUtils

/**
 * Registers itself as the click listener of writeReviewBtn only, so onClick acts only when the
 * view is that button.
 */
class ReviewCreateActivity : RootActivity(), View.OnClickListener {
    companion object {
        /**
         * Extra key for the book id, read with getIntExtra, so a missing extra gives 0.
         */
        @JvmField
        val INT_EXTRA_BOOK_ID = "bookId"
        /**
         * Title and author extras may both be null; the load reply can fill them in later, and
         * submission needs both to be non-null.
         */
        @JvmField
        val STRING_EXTRA_BOOK_TITLE = "title"
        @JvmField
        val STRING_EXTRA_AUTHOR_NAME = "authorName"
    }

    private lateinit var reviewCreateRL:RelativeLayout
    private lateinit var progress: View
    private lateinit var reviewTitleET: EditText
    private lateinit var tvBookTitle: TextView
    private lateinit var noteET: EditText
    private lateinit var ratingBar: RatingBar
    private lateinit var cbNeta: CheckBox
    private lateinit var writeReviewBtn: Button

    /**
     * Delegates.notNull throws if bookId is read before onCreate assigns it.
     */
    private var bookId by Delegates.notNull<Int>()
    private var bookTitle: String? = null
    private var authorName: String? = null

    private var readingTask: ContentsDataRequestTask? = null

    /**
     * Read from the "id" and "uu" preference keys, defaulting to "" when absent, and sent
     * unchanged as the mem and up parameters of both requests.
     */
    private var mem: String? = null
    private var up: String? = null

    /**
     * Stays true unless the load reply contains an existing rating; a successful save sends the
     * new-review tracking events only while it is true.
     */
    private var createFlag = true

    /**
     * Built once per activity; each callback holds the activity through a WeakReference, so a
     * running task does not keep a destroyed screen alive.
     */
    private val reviewCreateCallback = ReviewCreateCallback(this)
    private val reviewCallback = ReviewCallback(this)

    override val screenInfo: TrackingManager.ScreenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.ReviewEdit)

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_create)

        reviewCreateRL = findViewById<RelativeLayout>(R.id.reviewCreateRL)
        progress = findViewById<View>(R.id.progress)
        reviewTitleET = findViewById<EditText>(R.id.reviewTitleET)
        tvBookTitle = findViewById<TextView>(R.id.bookTitleTV)
        noteET = findViewById<EditText>(R.id.noteET)
        ratingBar = findViewById<RatingBar>(R.id.ratingBar)
        cbNeta = findViewById<CheckBox>(R.id.cbNeta)
        writeReviewBtn = findViewById<Button>(R.id.writeReviewBtn)

        (progress.background as AnimationDrawable).start()

        writeReviewBtn.setOnClickListener(this)

        val loginData = getSharedPreferences("loginData", Context.MODE_PRIVATE)
        mem = loginData.getString("id", "")
        up = loginData.getString("uu", "")

        bookId = intent.getIntExtra(INT_EXTRA_BOOK_ID, 0)
        bookTitle = intent.getStringExtra(STRING_EXTRA_BOOK_TITLE)
        authorName = intent.getStringExtra(STRING_EXTRA_AUTHOR_NAME)
        // For title "Foo" and author "Bar" the label reads "Foo(Bar/著)"; if either extra is
        // missing, the label waits for the load reply.
        if (bookTitle != null && authorName != null) {
            tvBookTitle.text = String.format("%s(%s/著)", bookTitle, authorName)
        }

        // The load request sends only the login values and the book id; the reply goes to
        // ReviewCallback.
        val reviewInfo = HashMap<String, Any?>()
        reviewInfo["mem"] = mem
        reviewInfo["up"] = up
        reviewInfo["book_id"] = bookId

        readingTask = ContentsDataRequestTask(this, reviewInfo)
        readingTask!!.setCallback(reviewCallback)

        readingTask!!.execute(BooksConstants.API_URL + "/V2/review")

        // Puts the shared header in place, with the review-writing string passed as its "title"
        // argument.
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        val args = Bundle()
        val fragment = CommonHeaderFragment()
        args.putString("title", resources.getString(R.string.review_write))
        fragment.arguments = args
        ft.replace(R.id.headerContainer, fragment)
        ft.commit()
    }

    /**
     * {@inheritDoc}
     */
    override fun onClick(view: View) {
        val app = application as NoichigoApplication
        // A tap is ignored while the checker reports an event running, so rapid repeated taps do
        // not send duplicate posts.
        if (app.doubleClickChecker.nowEventRunning()) {
            return
        }

        if (view === writeReviewBtn) {
            // With no title or author known, a tap does nothing and the button stays enabled.
            if (bookTitle != null && authorName != null) {
                // The button stays disabled and the indicator stays visible until
                // ReviewCreateCallback restores them.
                writeReviewBtn.isEnabled = false
                progress.visibility = View.VISIBLE

                val reviewTitle = reviewTitleET.text.toString()
                val note = noteET.text.toString()
                // The rating bar's progress is sent as a decimal string, e.g. 4 becomes "4".
                val rating = ratingBar.progress.toString()
                // Checked sends "2", unchecked sends ""; ReviewCallback ticks the box when a
                // loaded rating's type is 2, so the value round-trips.
                val neta = if (cbNeta.isChecked) "2" else ""

                val reviewCreateInfo = HashMap<String, Any?>()
                reviewCreateInfo.put("mem", mem)
                reviewCreateInfo.put("up", up)
                reviewCreateInfo.put("book_id", bookId)
                reviewCreateInfo.put("title", reviewTitle)
                reviewCreateInfo.put("comment", note)
                reviewCreateInfo.put("rating", rating)
                reviewCreateInfo.put("spoiled", neta)

                // A fresh task is built for each submission and is not kept in a field.
                val task = ContentsDataRequestTask(this, reviewCreateInfo)
                task.setCallback(reviewCreateCallback)

                task.execute(BooksConstants.API_URL + "/V2/replace-review")
            }
        }
    }

    /**
     * Hides the soft keyboard when a finger lifts outside the edit field that held focus before
     * the touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        var ret = false
        val focusBefore = currentFocus
        // The event is dispatched first, so focus changes caused by this touch have already
        // happened when the check runs.
        ret = super.dispatchTouchEvent(ev)

        if (focusBefore is EditText) {
            // The view focused after dispatch is used for the bounds test, and it may differ from
            // focusBefore.
            val focusedView = currentFocus!!
            val scrcoords = IntArray(2)
            focusedView.getLocationOnScreen(scrcoords)
            // Converts screen coordinates into the focused view's parent coordinates so they
            // compare with left/right/top/bottom. Example: left 10, screen x 110, rawX 150 gives x
            // = 50, inside when right is above 50.
            val x = ev.rawX + focusedView.getLeft().toFloat() - scrcoords[0]
            val y = ev.rawY + focusedView.getTop().toFloat() - scrcoords[1]
            // Only ACTION_UP counts, so the keyboard is hidden only when the finger lifts, not
            // during a drag.
            if (ev.action == MotionEvent.ACTION_UP && (x < focusedView.left.toFloat() || x >= focusedView.right.toFloat() || y < focusedView.top.toFloat() || y > focusedView.bottom.toFloat())) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(this.window.currentFocus!!.windowToken, 0)
            }
        }

        // Always returns the result of normal dispatch, so hiding the keyboard never consumes or
        // changes the event.
        return ret
    }

    /**
     * Handles the /V2/review reply that prepares the form.
     */
    private class ReviewCallback(activity: ReviewCreateActivity) : AsyncTaskCallback<String, Exception> {
        private val weakActivity: WeakReference<ReviewCreateActivity>
        init {
            this.weakActivity = WeakReference(activity)
        }

        override fun onFinishTask(resultJson: String?) {
            val activity = weakActivity.get()
            if (activity != null) {
                if (activity.isFinishing) {
                    return
                }

                var bean: ReviewBean
                try {
                    // A reply that cannot be parsed shows the parse-error message and closes the
                    // screen, since the form cannot be prepared.
                    val objectMapper = ObjectMapper()
                    bean = objectMapper.readValue(resultJson, ReviewBean::class.java)
                } catch (e: Exception) {
                    LogUtil.e(e)
                    Utility.dispErrMsg4PersingErr(activity)
                    activity.finish()
                    return
                }

                // On NG only the first error code is read. A login error clears the stored login
                // data and returns without a toast, closing or revealing the form; every other
                // code shows a centred toast and closes the screen.
                if (ReviewBean.NG == bean.status) {
                    val data = bean.data
                    // Error codes arrive as strings and are parsed with toInt before comparison.
                    val errCode = data!!.errors[0].toInt()
                    val errStrId = if (errCode == ReviewBean.ERR_NOT_FOUND_BOOK) {
                        R.string.not_found_novel
                    } else if (errCode == ReviewBean.ERR_LOGIN) {
                        LoginDataController.getNewInstance(activity).clearLoginData()
                        return
                    } else if (errCode == ReviewBean.ERR_SELF) {
                        R.string.cannot_review_yourself
                    } else {
                        R.string.error_occurred
                    }

                    val errMsg = activity.getString(errStrId)
                    val reviewErrToast = Toast.makeText(activity, errMsg, Toast.LENGTH_LONG)
                    reviewErrToast.setGravity(Gravity.CENTER, 0, 0)
                    reviewErrToast.show()
                    activity.finish()
                    return
                }

                val bookRate = bean.data!!.bookRate
                val bookInfo = bean.data!!.book
                // Book data from the server replaces the intent's title and author, which also
                // lets onClick submit when the intent lacked them.
                if (bookInfo != null) {
                    activity.bookTitle = bookInfo.name
                    activity.authorName = bookInfo.authorName
                    activity.tvBookTitle.text = String.format("%s(%s/著)", bookInfo.name, bookInfo.authorName)
                }
                // An existing rating prefills the title, comment, stars and spoiler box, and
                // clears createFlag so a later save counts as an edit.
                if (bookRate != null) {
                    activity.reviewTitleET.setText(bookRate.title)
                    activity.noteET.setText(bookRate.comment)
                    activity.ratingBar.progress = bookRate.value!!
                    val netaChecked = if (bookRate.type == 2) true else false
                    activity.cbNeta.isChecked = netaChecked
                    activity.createFlag = false
                }

                // Reveals the form, re-enables the button and hides the indicator only after a
                // reply parsed with a non-NG status.
                activity.reviewCreateRL.visibility = View.VISIBLE
                activity.writeReviewBtn.isEnabled = true
                activity.progress.visibility = View.GONE
            }
        }

        /**
         * Restores the form's controls before the isFinishing check, then, for a live screen,
         * shows the failure message and closes it.
         */
        override fun onFailedTask(status: String?, errorInfo: Exception?) {
            val activity = weakActivity.get()
            if (activity != null) {

                activity.reviewCreateRL.visibility = View.VISIBLE
                activity.writeReviewBtn.isEnabled = true
                activity.progress.visibility = View.GONE
                if (activity.isFinishing) {
                    return
                }
                Utility.dispErrMsg4FailedTask(activity, errorInfo)
                activity.finish()
            }
        }
    }

    /**
     * Handles the /V2/replace-review reply sent from onClick.
     */
    private class ReviewCreateCallback(activity: ReviewCreateActivity) : AsyncTaskCallback<String, Exception> {

        private val weakActivity: WeakReference<ReviewCreateActivity>

        init {
            this.weakActivity = WeakReference(activity)
        }

        override fun onFinishTask(resultJson: String?) {
            val activity = weakActivity.get()
            if (activity != null) {
                if (!activity.isFinishing) {

                    var reviewBean: ReviewReplaceBean
                    try {
                        val objectMapper = ObjectMapper()
                        reviewBean = objectMapper.readValue<ReviewReplaceBean>(resultJson, ReviewReplaceBean::class.java)
                    } catch (e: Exception) {
                        LogUtil.e(e)
                        Utility.dispErrMsg4PersingErr(activity)
                        activity.reviewCreateRL.visibility = View.VISIBLE
                        activity.writeReviewBtn.isEnabled = true
                        activity.progress.visibility = View.GONE
                        return
                    }

                    // First the leading error code is checked for errors that concern the whole
                    // screen. Book-not-found and self-review show a toast and close the screen. A
                    // login error clears login data and re-enables the form silently. Other codes
                    // fall through to the field messages below.
                    if (ReviewReplaceBean.NG == reviewBean.status) {
                        val data = reviewBean.data
                        val errCode = data!!.errors[0].toInt()
                        var errMsg = ""
                        if (errCode == ReviewReplaceBean.ERR_NOT_FOUND_BOOK) {
                            errMsg = activity.getString(R.string.not_found_novel)
                        } else if (errCode == ReviewReplaceBean.ERR_LOGIN) {
                            LoginDataController.getNewInstance(activity).clearLoginData()
                            activity.reviewCreateRL.visibility = View.VISIBLE
                            activity.writeReviewBtn.isEnabled = true
                            activity.progress.visibility = View.GONE
                            return
                        } else if (errCode == ReviewReplaceBean.ERR_SELF) {
                            errMsg = activity.getString(R.string.cannot_review_yourself)
                        }

                        if (StringUtils.isNotEmpty(errMsg)) {
                            val reviewErrToast = Toast.makeText(activity, errMsg, Toast.LENGTH_LONG)
                            reviewErrToast.setGravity(Gravity.CENTER, 0, 0)
                            reviewErrToast.show()
                            activity.finish()
                            return
                        }

                        // Every error code is checked, and each recognised one appends one
                        // formatted line. For example, title-required plus comment-max gives the
                        // required text for the review title, then the max text for the comment
                        // with "400".
                        for (err in reviewBean.data!!.errors) {
                            val errCode = err.toInt()
                            if (errCode == ReviewReplaceBean.ERR_TITLE_REQUIRED) {
                                val title = activity.getString(R.string.required)
                                val title2 = activity.getString(R.string.review_title)
                                // Each format string takes the field's name, plus limits where
                                // given: "20" or "400" for the max texts and "1" and "5" for the
                                // range text.
                                errMsg += "${String.format(title, title2)}\n"
                            } else if (errCode == ReviewReplaceBean.ERR_TITLE_MAX) {
                                val title = activity.getString(R.string.max)
                                val title2 = activity.getString(R.string.review_title)
                                errMsg += "${String.format(title, title2, "20")}\n"
                            } else if (errCode == ReviewReplaceBean.ERR_TITLE_NGWORD) {
                                val title = activity.getString(R.string.ngword)
                                val title2 = activity.getString(R.string.review_title)
                                errMsg += "${String.format(title, title2)}\n"
                            } else if (errCode == ReviewReplaceBean.ERR_COMMENT_REQUIRED) {
                                val title = activity.getString(R.string.required)
                                val title2 = activity.getString(R.string.review_comment)
                                errMsg += "${String.format(title, title2)}\n"
                            } else if (errCode == ReviewReplaceBean.ERR_COMMENT_MAX) {
                                val title = activity.getString(R.string.max)
                                val title2 = activity.getString(R.string.review_comment)
                                errMsg += "${String.format(title, title2, "400")}\n"
                            } else if (errCode == ReviewReplaceBean.ERR_COMMENT_NGWORD) {
                                val title = activity.getString(R.string.ngword)
                                val title2 = activity.getString(R.string.review_comment)
                                errMsg += "${String.format(title, title2)}\n"
                            } else if (errCode == ReviewReplaceBean.ERR_RATING_REQUIRED) {
                                val title = activity.getString(R.string.required)
                                val title2 = activity.getString(R.string.rating)
                                errMsg += "${String.format(title, title2)}\n"
                            } else if (errCode == ReviewReplaceBean.ERR_RATING_IN) {
                                val title = activity.getString(R.string.pls_between)
                                val title2 = activity.getString(R.string.rating)
                                errMsg += "${String.format(title, title2, "1", "5")}\n"
                            } else if (errCode == ReviewReplaceBean.ERR_SPOILED_IN) {
                                val title = activity.getString(R.string.incorrect_value)
                                val title2 = activity.getString(R.string.netabare)
                                errMsg += "${String.format(title, title2)}\n"
                            }
                        }

                        // Drops the trailing newline of the last line, e.g. "A\nB\n" becomes
                        // "A\nB". With no recognised code the message stays empty.
                        errMsg = errMsg.removeSuffix("\n")

                        val errNextToast = Toast.makeText(activity, errMsg, Toast.LENGTH_LONG)
                        errNextToast.setGravity(Gravity.CENTER, 0, 0)
                        errNextToast.show()

                        // The form stays open and usable so the user can correct the fields and
                        // submit again.
                        activity.reviewCreateRL.visibility = View.VISIBLE
                        activity.writeReviewBtn.isEnabled = true
                        activity.progress.visibility = View.GONE
                        return
                    }

                    val postDoneToast = Toast.makeText(activity, activity.getText(R.string.reviewed), Toast.LENGTH_LONG)
                    postDoneToast.setGravity(Gravity.CENTER, 0, 0)
                    postDoneToast.show()

                    activity.finish()

                    // Tracking is sent only for a new review. bookTitle was non-null when onClick
                    // submitted, and the events pass the callback's class name and, from a fresh
                    // Throwable, the current method name.
                    if (activity.createFlag) {
                        // Google Analytics
                        TrackingManager.sendEventTracking4Activity(
                                activity.screenInfo.customisedTitle4GA,
                                "レビュー投稿完了",
                                this::class.java.getName(),
                                Throwable().stackTrace[0].methodName,
                                TrackingManager.NiFirebaseAnalyticsEvent.PostReview.value
                        )

                        // karte
                        TrackingManager.sendEvent4Karte(
                                TrackingManager.KarteEvent.CreateReview,
                                mapOf(
                                        TrackingManager.KarteEventParam.BookId to activity.bookId.toString(),
                                        TrackingManager.KarteEventParam.BookName to activity.bookTitle!!
                                )
                        )
                    }

                    // Passes the book id as a String extra, e.g. 123 becomes "123", along with the
                    // current title and author.
                    val reviewByBookIntent = Intent(activity, ReviewByBookActivity::class.java)
                    reviewByBookIntent.putExtra("bookId", activity.bookId.toString())
                    reviewByBookIntent.putExtra("bookTitle", activity.bookTitle)
                    reviewByBookIntent.putExtra("authorName", activity.authorName)
                    activity.startActivity(reviewByBookIntent)
                    activity.finish()
                }
            }
        }

        /**
         * Restores the form and shows the failure message, but leaves the screen open with no
         * isFinishing check.
         */
        override fun onFailedTask(status: String?, errorInfo: Exception?) {
            val activity = weakActivity.get()
            if (activity != null) {
                activity.reviewCreateRL.visibility = View.VISIBLE
                activity.writeReviewBtn.isEnabled = true
                activity.progress.visibility = View.GONE
                Utility.dispErrMsg4FailedTask(activity, errorInfo)
            }
        }
    }
}
