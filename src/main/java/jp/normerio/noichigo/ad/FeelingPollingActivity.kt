/*
 * Lets the user vote for up to three feelings about one book, then opens the results screen.
 * onCreate reads the book details from the intent and, when the title or author is missing,
 * fetches the cover JSON through a ContentsDataRequestTask whose CoverCallback fills the header or
 * closes the screen. onClick checks that one to three boxes are ticked and posts them to the
 * feeling-poll XML endpoint. FeelingPollCallback parses that reply, sends tracking events and
 * starts FeelingPolledActivity. Both callbacks share the single task field and reach the activity
 * through weak references.
 */
package jp.normerio.noichigo.ad

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.enums.FeelingEnum
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.FeelingPollingModel
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility
import org.simpleframework.xml.core.Persister

class FeelingPollingActivity : RootActivity(), View.OnClickListener {
    override val screenInfo: TrackingManager.ScreenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.FeelingPoll)

    /**
     * Filled from intent extras; bookTitle and authorName may instead be filled later by
     * CoverCallback.
     */
    private var bookId: String? = null
    private var bookTitle: String? = null
    private var authorName: String? = null
    /**
     * Not used on this screen; it is only passed on to FeelingPolledActivity as the "ROAD" extra.
     */
    private var road: String? = null

    private var progress: View? = null
    private var bookTitleTV: TextView? = null
    private var llCheckbox: LinearLayout? = null
    private var votingBtn: Button? = null
    private var toast: Toast? = null
    /**
     * Holds at most one request at a time; each new request cancels the previous one before
     * replacing it.
     */
    private var task: ContentsDataRequestTask? = null

    /**
     * Labels for the berrys build only. A box's index plus one is the id sent, so reordering
     * changes the votes: "怖い" at index 7 is sent as "8".
     */
    private val aFeelings = arrayOf("泣ける", "切ない", "感動!", "ドキドキ", "胸キュン", "おもしろい", "ワクワクする", "怖い", "ほのぼの", "スカッとする", "元気が出る", "夢いっぱい", "不思議な気分", "ためになる", "ビックリ")
    /**
     * Kept in display order, because onClick turns each checked position into the id it sends.
     */
    private val checkBoxes: ArrayList<CheckBox> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feeling_polling)

        // The cast fails unless the layout gives this view an AnimationDrawable background; the
        // spinner starts at once.
        this.progress = findViewById(R.id.progress)
        (progress!!.background as AnimationDrawable).start()

        llCheckbox = findViewById(R.id.llCheckbox)
        votingBtn = findViewById(R.id.btnVoting)
        bookTitleTV = findViewById(R.id.bookTitleTV)
        votingBtn!!.setOnClickListener(this)

        bookId = intent.getStringExtra("bookId")
        bookTitle = intent.getStringExtra("bookTitle")
        authorName = intent.getStringExtra("authorName")
        road = intent.getStringExtra("ROAD")

        // When either value is missing, the header stays empty and votes are ignored until the
        // cover request fills both.
        if (this.bookTitle == null || this.authorName == null) {
            val params = HashMap<String, Any?>()

            // The cover request sends empty strings when no login data is stored.
            val sp = getSharedPreferences("loginData", Context.MODE_PRIVATE)
            val mem = sp.getString("id", "")
            val uu = sp.getString("uu", "")

            params["mem"] = mem
            params["up"] = uu
            params["book_id"] = this.bookId

            this.task?.cancel()
            this.task = ContentsDataRequestTask(this, params)
            task!!.setCallback(coverCallback)
            task!!.execute(BooksConstants.API_V2_URL + "cover")
        } else {
            // Title "A" and author "B" display as "A(B/著)".
            bookTitleTV!!.text = String.format("%s(%s/著)", this.bookTitle, this.authorName)
        }

        // Any other CLIENT value adds no boxes, so every vote then fails the selection check.
        if (BuildConfig.CLIENT == "noichigo") {

            for (feeling in FeelingEnum.values()) {
                // NONE is skipped, so ids follow each box's position among the shown boxes rather
                // than the enum's own order.
                if (feeling !== FeelingEnum.NONE) {
                    val checkBox = CheckBox(this)
                    checkBox.setButtonDrawable(R.drawable.custom_checkbox)
                    checkBox.text = feeling.label
                    this.llCheckbox!!.addView(checkBox)
                    checkBoxes.add(checkBox)
                }
            }

        } else if (BuildConfig.CLIENT == "berrys") {

            for (index in aFeelings.indices) {
                val checkBox = CheckBox(this)
                checkBox.setButtonDrawable(R.drawable.custom_checkbox)
                checkBox.text = aFeelings[index]
                this.llCheckbox!!.addView(checkBox)
                checkBoxes.add(checkBox)
            }
        }

        // Supplies the shared header with this screen's title string.
        val fTrans: FragmentTransaction = supportFragmentManager.beginTransaction()
        val argBundle = Bundle()
        val headerFragment = CommonHeaderFragment()
        argBundle.putString("title", resources.getString(R.string.easy_impression))
        headerFragment.arguments = argBundle
        fTrans.replace(R.id.headerContainer, headerFragment)
        fTrans.commit()
    }

    override fun onClick(view: View) {
        val app = application as NoichigoApplication
        // Drops the click while another guarded event is still running.
        if (app.doubleClickChecker.nowEventRunning()) {
            return
        }

        when {
            // Only the vote button acts, and only once the title and author are known.
            view === this.votingBtn && bookTitle != null && authorName != null -> {
                progress!!.visibility = View.VISIBLE
                votingBtn!!.isEnabled = false

                val feelingIds = ArrayList<String>()

                val sp = getSharedPreferences("loginData", Context.MODE_PRIVATE)
                val mem = sp.getString("id", "")
                // Unlike the cover request, the default here is null, so "up" is left out entirely
                // when no value is stored.
                val uu = sp.getString("uu", null)
                val deviceId = getSharedPreferences("deviceId", Context.MODE_PRIVATE).getString("uuid", "")

                // With boxes 1, 3 and 5 ticked, feelingIds becomes ["2", "4", "6"].
                for (index in checkBoxes.indices) {
                    val checkBox = checkBoxes[index]
                    if (checkBox.isChecked) {
                        feelingIds.add((index + 1).toString())
                    }
                }

                // Zero or more than three choices show the same toast and restore the button and
                // spinner so the user can try again.
                if (feelingIds.size > 3) {
                    progress!!.visibility = View.GONE
                    votingBtn!!.isEnabled = true
                    toast = Toast.makeText(this, "３つ以内で選択ください。", Toast.LENGTH_LONG)
                    toast!!.setGravity(Gravity.CENTER, 0, 0)
                    toast!!.show()
                    return
                } else if (feelingIds.size == 0) {
                    progress!!.visibility = View.GONE
                    votingBtn!!.isEnabled = true
                    toast = Toast.makeText(this, "３つ以内で選択ください。", Toast.LENGTH_LONG)
                    toast!!.setGravity(Gravity.CENTER, 0, 0)
                    toast!!.show()
                    return
                }

                val params = HashMap<String, Any?>()
                params["mem"] = mem
                params["uuid"] = deviceId
                if (uu != null) {
                    params["up"] = uu
                }
                params["bookId"] = this.bookId

                // Rebuilds the same checked-position ids, and this list is what gets sent.
                val feelings = ArrayList<String>()
                for (index in checkBoxes.indices) {
                    val checkBox = checkBoxes[index]
                    if (checkBox.isChecked) {
                        feelings.add((index + 1).toString())
                    }
                }
                params["feelingIds"] = feelings

                task?.cancel()
                this.task = ContentsDataRequestTask(this, params)
                task!!.setCallback(feelingPollCallback)
                // Posts to the XML API on API_URL, while the cover lookup above uses API_V2_URL.
                task!!.execute(BooksConstants.API_URL + "/api/feeling-poll.xml")
            }
        }
    }

    /**
     * Handles the cover JSON reply that supplies the missing title and author.
     */
    private class CoverCallback(activity: FeelingPollingActivity) : AsyncTaskCallback<String, Exception> {
        /**
         * A weak reference lets a closed activity be collected while the task is still running.
         */
        private var weakActivity: WeakReference<FeelingPollingActivity> = WeakReference(activity)

        override fun onFinishTask(result: String?) {
            val activity: FeelingPollingActivity? = this.weakActivity.get()

            if (activity != null) {

                // A body that cannot be read closes the screen with an error, as a failed request
                // does.
                val coverBean: CoverBean = try {
                    ObjectMapper().readValue(result, CoverBean::class.java)
                } catch (e: Exception) {
                    LogUtil.e(e)
                    Utility.dispErrMsg4PersingErr(activity)
                    activity.finish()
                    return
                }
                val book = coverBean.data?.book

                // A missing book or one reported closed shows the closed message and ends the
                // screen.
                if (book == null || book.isClosed(1)) {
                    val toast: Toast = Toast.makeText(activity, activity.getString(R.string.bookpage_msg_closed), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    activity.finish()
                    return
                }

                // Once both fields are set, onClick accepts votes.
                activity.bookTitle = book.name
                activity.authorName = book.userName
                activity.bookTitleTV!!.text = String.format("%s(%s/著)", activity.bookTitle, activity.authorName)
            }
        }

        /**
         * Any failure of the cover request closes the screen after showing the error.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get()
            if (activity != null) {
                Utility.dispErrMsg4FailedTask(activity, err)
                activity.finish()
            }
        }

    }

    /**
     * Created while the activity is being constructed, so every task started by this instance
     * shares one callback.
     */
    private val coverCallback = CoverCallback(this)

    /**
     * Handles the poll reply: stops the spinner, shows errors, or moves on to the results.
     */
    private class FeelingPollCallback(activity: FeelingPollingActivity) : AsyncTaskCallback<String, Exception> {
        private val weakActivity: WeakReference<FeelingPollingActivity> = WeakReference(activity)

        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get()
            // Skips all UI work once the screen is gone or closing.
            if (activity == null || activity.isFinishing) {
                return
            }
            // Restored before parsing, so every error path below leaves the button usable.
            activity.progress!!.visibility = View.GONE
            activity.votingBtn!!.isEnabled = true

            try {
                // A null result throws here and ends in the catch below, which shows the parse
                // error.
                val `is` = IOUtil.getByteArrayInputStream(result!!)
                // The final false turns off strict parsing, so elements in the XML that the model
                // lacks do not cause a failure.
                val rootBean = Persister().read(FeelingPollingModel::class.java,
                        `is`, false)

                // An "already voted" error still continues to the results screen
                val errorMsg = rootBean.errorMsg
                // The screen stays open only for a non-empty message other than
                // ERROR_MESSAGE_POLLED.
                if (!TextUtils.isEmpty(errorMsg) && ConstCommon.ERROR_MESSAGE_POLLED != errorMsg) {
                    val toast = Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    return
                }

                // The name of the callback class and of the current method, taken from a fresh
                // stack trace, are sent with the event.
                val activityName: String = javaClass.name
                val methodName: String = Throwable().stackTrace[0].methodName
                TrackingManager.sendEventTracking4Activity(activity.screenInfo.customisedTitle4GA, "ひとこと感想投票完了", activityName, methodName, TrackingManager.NiFirebaseAnalyticsEvent.PostFeeling.value)

                // Sent only when a title is known; a null bookId would throw and land in the
                // catch.
                activity.bookTitle?.let {
                    TrackingManager.sendEvent4Karte(TrackingManager.KarteEvent.CreateFeeling, mapOf(TrackingManager.KarteEventParam.BookId to activity.bookId!!.toString(), TrackingManager.KarteEventParam.BookName to it))
                }

                // Hands the parsed reply and the book details to the results screen, then finishes
                // this one so Back skips it.
                val intent = Intent(activity, FeelingPolledActivity::class.java)
                intent.putExtra("pollBean", rootBean.feelingPoll)
                intent.putExtra("rootBean", rootBean)
                intent.putExtra("bookId", activity.bookId)
                intent.putExtra("bookTitle", activity.bookTitle)
                intent.putExtra("authorName", activity.authorName)
                intent.putExtra("ROAD", activity.road)
                activity.startActivity(intent)
                activity.finish()
            } catch (e: Exception) {
                LogUtil.e(e)
                // Shown through the application context, and the screen stays open.
                Utility.dispErrMsg4PersingErr(activity.applicationContext)
            }

        }

        // A failed vote keeps the screen open and restores the button so the user can retry.
        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get()
            if (activity == null || activity.isFinishing) {
                return
            }
            activity.progress!!.visibility = View.GONE
            activity.votingBtn!!.isEnabled = true
            Utility.dispErrMsg4FailedTask(activity, err)
        }

    }

    /**
     * Declared after its class, like coverCallback, and created once per activity instance.
     */
    private val feelingPollCallback: FeelingPollCallback = FeelingPollCallback(this)
}
