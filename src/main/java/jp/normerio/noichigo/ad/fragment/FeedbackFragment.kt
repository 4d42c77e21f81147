/*
 * Lets the user choose an opinion or bug type, write feedback text and send it to the feedback
 * API, or open the Q&A page in BrowserActivity. A tap on the send button runs callFeedbackApi. It
 * checks the body length, builds a parameter map from the form, shared preferences and the app
 * version, and starts a ContentsDataRequestTask. The task reports back to the nested
 * FeedbackApiCallback, which holds the fragment only weakly. The callback hides the progress view
 * and parses the JSON reply. On success it shows a dialog whose close button pops the back stack.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.enums.ApiStatusEnum
import jp.normerio.books.commons.android.jackson.bean.FeedbackBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.KeyboardUtility
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.BrowserActivity
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.RootActivity
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

/**
 * ご意見・ご要望画面
 */
class FeedbackFragment : BaseFragment(), View.OnClickListener, View.OnTouchListener {

    /**
     * The type codes are sent as the "type" parameter. BODY_MAX_LENGTH is the limit that
     * callFeedbackApi checks against the body length.
     */
    companion object {
        /** 意見*/
        const val TYPE_OPINION = "1"
        /** 不具合*/
        const val TYPE_BUG = "2"
        /** feedbackbodyの最大文字数*/
        const val BODY_MAX_LENGTH = 500
    }

    /**
     * 送信中タスク
     */
    private var task: ContentsDataRequestTask? = null

    /**
     * フィードバックAPIで使うコールバック
     */
    private val feedbackApiCallback = FeedbackApiCallback(this)

    /**
     * ご意見ラジオボタン
     */
    private lateinit var opinionRadio: RadioButton
    /**
     * 不具合ラジオボタン
     */
    private lateinit var bugRadio: RadioButton
    /**
     * フィードバック本体
     */
    private lateinit var feedbackET: EditText
    /**
     * 送信ボタン
     */
    private lateinit var sendBtn: Button
    /**
     * QAボタン
     */
    private lateinit var qaBtn: Button
    /**
     * プログレス
     */
    private lateinit var progress: View

    /**
     * タイプ
     */
    private val type: String
        get() {
            // The radios are checked in order, so opinion wins over bug. If neither radio is
            // checked, the type is an empty string and is still sent.
            return when {
                opinionRadio.isChecked -> TYPE_OPINION
                bugRadio.isChecked -> TYPE_BUG
                else -> ""
            }
        }

    /**
     * feedbackbody
     */
    private val body: String
        get() {
            // The body is read from the EditText on every access. callFeedbackApi and
            // createFeedbackApiParam each read it again, so they all see the current text.
            return feedbackET.text.toString()
        }

    /**
     * デバイスID
     */
    private val uid: String
        get() {
            // Returns an empty string while the fragment is detached from its activity.
            val activity = activity ?: return ""
            val prefs = activity.getSharedPreferences("deviceId", Context.MODE_PRIVATE)
            // Falls back to an empty string when no "uuid" entry is stored.
            return prefs?.getString("uuid", "")!!
        }

    override var screenInfo: TrackingManager.ScreenInfo? = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Feedback)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feedback, container, false).apply {
            opinionRadio = findViewById(R.id.opinionRadio)
            bugRadio = findViewById(R.id.bugRadio)
            feedbackET = findViewById(R.id.feedbackET)
            sendBtn = findViewById<Button>(R.id.sendBtn).apply {
                setOnClickListener(this@FeedbackFragment)
            }
            qaBtn = findViewById<Button>(R.id.qaBtn).apply {
                setOnClickListener(this@FeedbackFragment)
            }
            progress = findViewById(R.id.progress)
            (progress.background as AnimationDrawable).apply {
                start()
            }
            progress.visibility = View.GONE
            // This fragment is passed as the touch listener, so onTouch below runs for the
            // layout's touches.
            KeyboardUtility.setTouchListenerExceptEditText(this, this@FeedbackFragment)
        }
    }

    override fun onClick(view: View) {
        val activity = activity ?: return
        // A click is dropped whenever doubleClickChecker.nowEventRunning() returns true.
        if ((activity.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
            return
        }
        // The clicked view is matched against the two stored buttons. Any other view does nothing.
        when (view) {
            sendBtn -> {
                callFeedbackApi()
            }
            qaBtn -> {
                val intent = Intent(activity.applicationContext, BrowserActivity::class.java)
                intent.putExtra(BrowserActivity.ARG_URL, Const.QA_URL)
                intent.putExtra(BrowserActivity.ARG_TRACKING_SCREEN, TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.QA))
                startActivity(intent)
            }
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        activity?.let {
            KeyboardUtility.hideSoftKeyboard(it)
        }
        // Returning false leaves the touch unconsumed, so the touched view still gets the event
        // after the keyboard is hidden.
        return false
    }

    /**
     * フィードバックAPIを呼ぶ
     */
    private fun callFeedbackApi() {
        // The if-expression below yields a Toast for invalid input, or null once the request is
        // started. Only a non-null Toast is centred and shown.
        val context = activity ?: return
        (if (body.isEmpty()) {
            // An empty body never reaches the API.
            Toast.makeText(context.applicationContext, "ご意見ご要望を入力してください。", Toast.LENGTH_SHORT)
        } else if (body.length > BODY_MAX_LENGTH) {
            // The length is counted in UTF-16 chars. For example, 500 chars is accepted and 501 is
            // rejected.
            Toast.makeText(context.applicationContext, "ご意見ご要望は${BODY_MAX_LENGTH}文字以内で入力してください。", Toast.LENGTH_SHORT)
        } else {
            val params = createFeedbackApiParam()
            // Any earlier task is cancelled before its reference is replaced, so `task` always
            // points at the latest request.
            task?.cancel()
            task = ContentsDataRequestTask(context, params).apply {
                setCallback(feedbackApiCallback)
                execute("${BooksConstants.API_URL}/api/feedback.json")
            }
            // The progress view stays visible until onFinishTask or onFailedTask hides it.
            progress.visibility = View.VISIBLE
            // Returning null here means no Toast is shown for a started request.
            null
        })?.apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    }

    /**
     * フィードバックAPIパラメータを生成
     */
    private fun createFeedbackApiParam(): Map<String, Any> {
        return HashMap<String, Any>().apply {
            // If the fragment is detached, an empty map is returned. callFeedbackApi has already
            // returned in that case, though.
            val activity = activity ?: return@apply
            put("appId", "1")
            put("appVersion", CommonUtility.getVersionName(activity.applicationContext))
            put("uid", uid)
            put("type", type)
            put("body", body)
            val prefs = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
            // The "mem" and "up" entries are added only when the "loginData" preferences record a
            // logged-in state.
            if (prefs.getBoolean("logined", false)) {
                put("mem", prefs.getString("id", ""))
                put("up", prefs.getString("uu", ""))
            }
        }
    }

    /**
     * フィードバックAPIで使うコールバッククラス
     */
    private class FeedbackApiCallback(fragment: FeedbackFragment) : AsyncTaskCallback<String, Exception> {

        /**
         * The fragment is held weakly. Once it has been collected, both callback methods do
         * nothing.
         */
        private var weakFragment: WeakReference<FeedbackFragment> = WeakReference(fragment)

        private var dialog: BooksDialog? = null

        /**
         * The listener is built from the same fragment at construction time. It keeps its own weak
         * reference to it.
         */
        private val feedbackCompleteDialogListener: FeedbackCompleteDialogListener = FeedbackCompleteDialogListener(fragment)

        private class FeedbackCompleteDialogListener(fragment: FeedbackFragment) : BooksDialogListener {

            private var weakFragment: WeakReference<FeedbackFragment> = WeakReference(fragment)

            override fun doPositiveClick() {
                weakFragment.get()?.apply {
                    // Closing the completion dialog leaves this screen.
                    parentFragmentManager.popBackStack() // 一つ前の画面に戻る
                }
            }

            override fun doNegativeClick() {
            }
        }

        override fun onFinishTask(finishedTaskString: String?) {
            weakFragment.get()?.let {
                // A RootActivity is needed for showToastMsg. The method stops if the fragment is
                // detached or the activity is finishing.
                val activity = it.activity as RootActivity? ?: return
                if (activity.isFinishing) {
                    return
                }
                it.progress.visibility = View.GONE

                val mapper = ObjectMapper() // jsonからjavaオブジェクトへ変換するクラス
                // On an IOException the bean becomes null. The parsing error message is shown
                // here, and the else branch below then shows the error toast as well.
                val feedBackBean: FeedbackBean? = try {
                    mapper.readValue(finishedTaskString, FeedbackBean::class.java)
                } catch (e: IOException) {
                    LogUtil.e(e)
                    // エラーメッセージを表示
                    Utility.dispErrMsg4PersingErr(activity.applicationContext)
                    null
                }
                // The request counts as a success only when the parsed status equals
                // ApiStatusEnum.NORMAL.value. Any other status falls to the error toast.
                if (feedBackBean != null && feedBackBean.getStatus() == ApiStatusEnum.NORMAL.value) {
                    // The dialog has only a close button, wired to the positive action, and no
                    // negative label. It is kept in the `dialog` field.
                    dialog = BooksDialog.getNewInstance(activity, it.getString(R.string.feedback_dialog_title), it.getString(R.string.feedback_dialog_message), it.getString(R.string.close), null, feedbackCompleteDialogListener)
                    dialog!!.show()
                } else {
                    activity.showToastMsg(RootActivity.STATUS_CODE_ERROR)
                }
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            weakFragment.get()?.let {
                val activity = it.activity ?: return
                if (activity.isFinishing) {
                    return
                }
                it.progress.visibility = View.GONE
                // The exception passed in by the task is handed to Utility for the failure
                // message.
                Utility.dispErrMsg4FailedTask(activity, err)
            }
        }
    }
}
