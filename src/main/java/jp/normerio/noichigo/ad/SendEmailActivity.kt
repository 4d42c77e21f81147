/*
 * Collects an email address, posts it to the sign-up mail endpoint and reports the result with
 * toasts. onCreate wires the views and the header fragment, then onClick handles four targets: two
 * links that open BrowserActivity, a submit button and a copy-domain button. Submitting shows the
 * progress view, disables the button and runs ContentsDataRequestTask with the shared
 * signUpMailCallback. The callback restores that UI, parses the XML reply and branches on its
 * status code. dispatchTouchEvent closes the keyboard when a touch ends outside the focused
 * EditText.
 */
package jp.normerio.noichigo.ad

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference
import java.util.HashMap
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.SignUpMailModel
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility
import org.simpleframework.xml.core.Persister

class SendEmailActivity : RootActivity(), View.OnClickListener {
    override val screenInfo: TrackingManager.ScreenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.SignupMail)

    private lateinit var progress: View
    private lateinit var sendMailUserContractTV: TextView
    private lateinit var privacyPolicyTV: TextView
    private lateinit var mailAddressET: EditText
    private lateinit var submitBtn: Button

    /**
     * Resource id of the copy button for the current flavor, chosen in onCreate before its
     * listener is attached. onClick matches it by id because no view field holds that button.
     */
    private var copyBtnId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // The copy button depends on the app flavor
        if(BuildConfig.FLAVOR == "noichigo") {
            copyBtnId = R.id.copyNoichigoBtn
        } else if(BuildConfig.FLAVOR == "berrys"){
            copyBtnId = R.id.copyBerrysBtn
        }

        setContentView(R.layout.activity_send_email)

        progress = findViewById(R.id.progress)
        (progress.background as AnimationDrawable).start()

        sendMailUserContractTV = findViewById(R.id.sendMailUserContractTV)
        privacyPolicyTV = findViewById(R.id.sendMailPrivacyPolicyTV)
        mailAddressET = findViewById(R.id.sendMailEmailAddressET)
        submitBtn = findViewById(R.id.sendMailSubmitBtn)

        findViewById<View>(copyBtnId).setOnClickListener(this)
        sendMailUserContractTV.setOnClickListener(this)
        privacyPolicyTV.setOnClickListener(this)
        submitBtn.setOnClickListener(this)

        val headerTrans = supportFragmentManager.beginTransaction()
        val headerBundle = Bundle()
        val headerFragment = CommonHeaderFragment()
        headerBundle.putString("title", resources.getString(R.string.member_registration))
        headerFragment.arguments = headerBundle
        headerTrans.replace(R.id.headerContainer,headerFragment)
        headerTrans.commit()
    }

    override fun onClick(view: View) {
        // When the application's doubleClickChecker reports an event already running, the click is
        // dropped, so a quick second tap does nothing.
        if((application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
            return
        }

        val id = view.getId()
        // The links and the submit button are matched by instance; the copy button is matched by
        // id further down.
        if(view == sendMailUserContractTV) {
            val intent = Intent(this@SendEmailActivity, BrowserActivity::class.java)
            intent.putExtra("url", Const.KIYAKU_URL)
            intent.putExtra("title", ConstCommon.KIYAKU_URL_TITLE)
            startActivity(intent)
        } else if(view == privacyPolicyTV) {
            val intent = Intent(this@SendEmailActivity, BrowserActivity::class.java)
            intent.putExtra("url", Const.PRIVACY_URL)
            intent.putExtra("title", ConstCommon.PRIVACY_URL_TITLE)
            startActivity(intent)
        } else if(view == submitBtn) {
            // Progress and the disabled button are reset either by the empty-input branch below or
            // by signUpMailCallback once the task ends.
            progress.visibility = View.VISIBLE
            submitBtn.isEnabled = false
            val mailAddress = mailAddressET.getText().toString()

            // Only an exactly empty string is caught here. Input such as a single space still goes
            // to the server, which answers with its own status code.
            if("" == mailAddress) {
                Toast.makeText(this, "メールアドレスを入力してください。", Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                    show()
                }
                progress.visibility = View.GONE
                submitBtn.isEnabled = true
                return
            }

            val map = HashMap<String, Any>()
            map.put("aplType" , "2")
            map.put("email" , mailAddress)

            val task = ContentsDataRequestTask(this, map)
            task.setCallback(signUpMailCallback)
            // The endpoint path is appended to BooksConstants.API_URL, and the reply arrives as a
            // string in signUpMailCallback.
            task.execute(BooksConstants.API_URL + "/api/signup-mail.xml")
        } else if(id == copyBtnId) {
            val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            var clipData: ClipData? = null
            if(BuildConfig.FLAVOR == "noichigo") {
                clipData = ClipData.newPlainText("noichigo domain", Const.REPORT_MAIL_ADDRESS.substringAfter("@"))
            } else if(BuildConfig.FLAVOR == "berrys") {
                clipData = ClipData.newPlainText("berrys domain", "site-two.example")
            }
            clipboard.setPrimaryClip(clipData!!)

            Toast.makeText(this, R.string.copied, Toast.LENGTH_LONG).apply {
                setGravity(Gravity.CENTER, 0, 0)
                show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Focus is read before dispatching, because the dispatch can move focus to another view.
        val currentFocusOld = currentFocus
        val ret = super.dispatchTouchEvent(event)

        if (currentFocusOld is EditText) {
            val currentFocus = getCurrentFocus()!!

            //editTextの位置を取得
            val cpXY = intArrayOf(0, 0)
            currentFocus.getLocationOnScreen(cpXY)

            //タッチした場所を取得
            val tmpX = event.rawX + currentFocus.left - cpXY[0]
            val tmpY = event.rawY + currentFocus.top - cpXY[1]

            // タッチアップを判定
            when (event.action) {
                // Only the release of a touch is checked, so a drag that ends inside the field
                // keeps the keyboard open.
                MotionEvent.ACTION_UP -> if (tmpX < currentFocus.left || tmpX >= currentFocus.right || tmpY < currentFocus.top || tmpY > currentFocus.bottom) {
                    //EditTextと重なっていなかったときの処理
                    //キーボードを閉じる
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                    inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus()!!.getWindowToken(), 0)
                }
            }
        }
        return ret
    }

    /**
     * The activity is held only weakly, so a running task does not keep a closed screen alive.
     * Each handler returns early if the activity is gone or finishing.
     */
    private class SignUpMailCallback(activity: SendEmailActivity) : AsyncTaskCallback<String, Exception> {
        internal var weakActivity: WeakReference<SendEmailActivity> = WeakReference<SendEmailActivity>(activity)

        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get() ?: return

            if (activity.isFinishing()) {
                return
            }

            // The UI is restored before parsing, so the spinner stops and the button works again
            // whatever the reply holds.
            activity.progress.visibility = View.GONE
            activity.submitBtn.isEnabled = true

            try {
                // A null result throws inside the try and ends in the parse-error message from
                // Utility.
                val stream = IOUtil.getByteArrayInputStream(result!!)
                val serializer = Persister()
                // Simple XML's read with strict set to false skips elements and attributes that
                // SignUpMailModel does not map.
                val model = serializer.read(SignUpMailModel::class.java,  stream, false)

                val statusCode = model.statusCode
                // Status "0" alone counts as success. It shows a toast, sends the tracking events
                // and closes the activity. Codes "1" to "3" get their own messages.
                if("0" == statusCode) {
                    Toast.makeText(activity, "メールを送信しました。\n" + "メールをご確認ください。", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }

                    val callerObj: String = this.javaClass.name
                    // Frame 0 of a fresh Throwable is the method that created it, so this yields
                    // "onFinishTask" as the reported method name.
                    val callerMethodName: String = Throwable().stackTrace[0].methodName

                    TrackingManager.sendEventTracking4Activity(activity.screenInfo.customisedTitle4GA, "仮登録メール送信完了",
                        callerObj, callerMethodName, TrackingManager.NiFirebaseAnalyticsEvent.SendEmailToSignUp.value)
                    TrackingManager.sendEvent4Karte(TrackingManager.KarteEvent.SignupMail)

                    activity.finish()
                } else if("1" == statusCode) {
                    Toast.makeText(activity, "メールアドレスを入力してください。", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                } else if("2" == statusCode) {
                    Toast.makeText(activity, "メールアドレスを正しく入力してください。", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                } else if("3" == statusCode) {
                    Toast.makeText(activity, "このメールアドレスは既に使用されています。", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                } else {
                    Toast.makeText(activity, "予期せぬエラーが発生しました。", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                }
            } catch (e : Exception) {
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(activity.applicationContext)
            }
        }

        /**
         * Same guards and UI reset as onFinishTask, then Utility shows the failure message for
         * err.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get() ?: return

            if (activity.isFinishing()) {
                return
            }

            activity.progress.visibility = View.GONE
            activity.submitBtn.isEnabled = true
            Utility.dispErrMsg4FailedTask(activity, err)
        }
    }
    /**
     * Created once while the activity is constructed, so it already exists before onClick runs,
     * and the same instance serves every submit.
     */
    private val signUpMailCallback: SignUpMailCallback =  SignUpMailCallback(this)
}
