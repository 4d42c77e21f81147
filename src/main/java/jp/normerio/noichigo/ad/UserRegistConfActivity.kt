/*
 * Shows a read-only confirmation of the sign-up details passed in as Intent extras, and posts them
 * to the signup XML API when the register button is tapped. onCreate copies the extras into
 * fields, fills the labels and adds the header fragment. onClick builds the request map from those
 * same fields and starts ContentsDataRequestTask with SignUpCallback. The callback parses the XML
 * reply with Simple XML's Persister and branches on its data code. Success stores login state and
 * opens MainActivity; an input error or a provisional-registration error shows toasts and finishes
 * with a result code for the previous screen.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.SignUpModel
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.PushNotificationUtil
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.UtilConverter
import jp.normerio.noichigo.ad.utils.Utility

import org.simpleframework.xml.core.Persister

/**
 * Confirmation screen and click handler in one: it implements View.OnClickListener itself, so
 * onClick receives clicks only from the views it was registered on, which here is registBtn alone.
 */
class UserRegistConfActivity : RootActivity(), View.OnClickListener {
    /**
     * These fields are assigned only in onCreate from Intent extras and read again in onClick, so
     * the request sends exactly what the screen displayed.
     */
    private var email: String = ""
    private var key: String = ""
    private var password: String = ""
    private var userName: String = ""
    private var sex: String = ""
    private var birthYear: String = ""
    private var birthMonth: String = ""
    private var birthDay: String = ""
    private var postalCode: String = ""
    /**
     * The three Int fields come from getIntExtra and fall back to 0 when the extra is absent,
     * unlike the String fields.
     */
    private var jobInt: Int = 0
    private var secretQuestionInt: Int = 0
    private var secretQuestionAnswer: String = ""
    private var mailMagaNi: String = ""
    private var mailMagaBc: String = ""
    private var howToKnowInt: Int = 0
    /**
     * The callback reads customisedTitle4GA from this to label the tracking event sent after a
     * successful sign-up.
     */
    override val screenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.SignupConfirm)

    /**
     * Created once per activity instance and reused for every request; it holds the activity only
     * through a WeakReference.
     */
    private var signUpCallback: SignUpCallback = SignUpCallback(this)
    /**
     * Assigned in onCreate before any click can arrive; the callback disables and re-enables it
     * around each request.
     */
    private lateinit var registBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature has to be requested before content is set, so this precedes
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        //レイアウトをセットする
        setContentView(R.layout.activity_user_regist_conf)
        // The label views are local because they are filled once here and never updated
        // afterwards.
        val mailAddressTV: TextView = findViewById(R.id.mailAddressTV)
        val passwordInpTV: TextView = findViewById(R.id.passwordInpTV)
        val userNameInpTV: TextView = findViewById(R.id.userNameInpTV)
        val sexInpTV: TextView = findViewById(R.id.sexInpTV)
        val birthInpTV: TextView = findViewById(R.id.birthInpTV)
        val postalCodeInpTV: TextView = findViewById(R.id.postalCodeInpTV)
        val jobInpTV: TextView = findViewById(R.id.jobInpTV)
        val secretQuestionInpTV: TextView = findViewById(R.id.secretQuestionInpTV)
        val secretQuestionAnswerInpTV: TextView = findViewById(R.id.secretQuestionAnswerInpTV)
        val mailMagaNiCB: CheckBox = findViewById(R.id.mailMagaNiCB)
        val mailMagaBcCB: CheckBox = findViewById(R.id.mailMagaBcCB)
        val howToKnowInpTV: TextView = findViewById(R.id.howToKnowInpTV)
        this.registBtn = findViewById(R.id.registBtn)

        // Each String extra is asserted non-null with !!, so starting this screen without any one
        // of them throws NullPointerException inside onCreate.
        email = intent.getStringExtra(ConstCommon.STRING_EXTRA_MAIL_ADDRESS)!!
        key = intent.getStringExtra(ConstCommon.STRING_EXTRA_KEY)!!
        password = intent.getStringExtra(ConstCommon.STRING_EXTRA_PASSWORD)!!
        userName = intent.getStringExtra(ConstCommon.STRING_EXTRA_USER_NAME)!!
        sex = intent.getStringExtra(ConstCommon.STRING_EXTRA_SEX)!!
        birthYear = intent.getStringExtra(ConstCommon.STRING_EXTRA_BIRTH_YEAR)!!
        birthMonth = intent.getStringExtra(ConstCommon.STRING_EXTRA_BIRTH_MONTH)!!
        birthDay = intent.getStringExtra(ConstCommon.STRING_EXTRA_BIRTH_DAY)!!
        postalCode = intent.getStringExtra(ConstCommon.STRING_EXTRA_POSTAL_CODE)!!
        // A missing job, question or how-to-know extra silently becomes 0 and is both displayed
        // and sent as 0.
        jobInt = intent.getIntExtra(ConstCommon.STRING_EXTRA_JOB_INT, 0)
        secretQuestionInt = intent.getIntExtra(ConstCommon.STRING_EXTRA_SECRET_QUESTION_INT, 0)
        secretQuestionAnswer = intent.getStringExtra(ConstCommon.STRING_EXTRA_SECRET_QUESTION_ANSWER)!!
        mailMagaNi = intent.getStringExtra(ConstCommon.STRING_EXTRA_MAIL_MAGA_NI)!!
        mailMagaBc = intent.getStringExtra(ConstCommon.STRING_EXTRA_MAIL_MAGA_BC)!!
        howToKnowInt = intent.getIntExtra(ConstCommon.STRING_EXTRA_HOW_TO_KNOW_INT, 0)

        // 各項目に値を設定
        mailAddressTV.text = email
        // The password is shown as a fixed run of eight marks whatever its real length, so neither
        // its text nor its length appears on screen.
        passwordInpTV.text = "●●●●●●●●"
        userNameInpTV.text = userName
        sexInpTV.text = UtilConverter.getSex(sex)
        birthInpTV.text = getString(R.string.birthday_display_format, birthYear, birthMonth, birthDay)
        postalCodeInpTV.text = postalCode
        jobInpTV.text = UtilConverter.getJob(1, jobInt)
        secretQuestionInpTV.text = UtilConverter.getReminderQuestion(secretQuestionInt)
        secretQuestionAnswerInpTV.text = secretQuestionAnswer
        // A checkbox is ticked only when the stored value equals MAIL_MAGAZINE_ON exactly; any
        // other string, including an empty one, leaves it unticked.
        mailMagaNiCB.isChecked = ConstCommon.MAIL_MAGAZINE_ON == mailMagaNi
        mailMagaBcCB.isChecked = ConstCommon.MAIL_MAGAZINE_ON == mailMagaBc
        howToKnowInpTV.text = UtilConverter.getEntryQ1(1, howToKnowInt)

        // Only the register button gets this listener, so onClick's view check matters only for
        // that button.
        this.registBtn.setOnClickListener(this)

        // ヘッダーのフラグメントを追加
        val ft = supportFragmentManager.beginTransaction()
        // The header fragment reads its title from the "title" argument, which must be set before
        // the transaction is committed.
        val bundle = Bundle()
        val fragment = CommonHeaderFragment()
        bundle.putString("title", this.resources.getString(R.string.new_user_registration))
        fragment.arguments = bundle
        // replace drops any fragment already in headerContainer, so recreating the activity does
        // not stack headers.
        ft.replace(R.id.headerContainer, fragment)
        ft.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    /**
     * Viewクリックリスナー
     *
     * @param view 対象となるクリックView
     */
    override fun onClick(view: View) {
        // The application-wide checker reports a running event; while it does, the tap is ignored
        // entirely and the button keeps its state.
        if ((application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
            return
        }

        // Identity comparison against the stored button reference, since no other view is
        // registered here.
        if (view === registBtn) {
            // Disabled first so a second tap cannot send a duplicate sign-up; only SignUpCallback
            // turns it back on.
            this@UserRegistConfActivity.registBtn.isEnabled = false
            val context = this@UserRegistConfActivity
            val appVersion = CommonUtility.getVersionName(context)
            val paramsMap = HashMap<String, String>()
            paramsMap["action"] = REGIST_ACTION
            paramsMap["email"] = email
            paramsMap["key"] = key
            paramsMap["gender"] = sex
            // The parts are concatenated without separators, e.g. year "2015", month "01", day
            // "01" give "20150101"; this yields eight digits only if month and day arrive
            // zero-padded.
            paramsMap["birthday"] = birthYear + birthMonth + birthDay // ex.20150101
            paramsMap["dmNi"] = mailMagaNi
            paramsMap["dmBc"] = mailMagaBc
            paramsMap["member.password"] = password
            paramsMap["member.userName"] = userName
            paramsMap["member.zip"] = postalCode
            // The Int fields are sent as decimal strings, e.g. jobInt 0 becomes "0".
            paramsMap["member.job"] = java.lang.Integer.toString(jobInt)
            paramsMap["member.entryQ1"] = java.lang.Integer
                    .toString(howToKnowInt)
            paramsMap["member.reminderQuestion"] = secretQuestionInt
                    .toString()
            paramsMap["member.reminderAnswer"] = secretQuestionAnswer
            // version, appId and autoFilledUserIdFlg are fixed values, the same for every request
            // from this screen.
            paramsMap["version"] = "1"
            paramsMap["appVersion"] = appVersion
            paramsMap["appId"] = "1"
            paramsMap["autoFilledUserIdFlg"] = "true"
            // The task is given the parameter map and the full URL, API_URL followed by
            // "/api/signup.xml", and reports back through the callback set on the next line.
            val signup = ContentsDataRequestTask(context, paramsMap)
            signup.setCallback(signUpCallback)
            signup.execute(BooksConstants.API_URL
                    + "/api/signup.xml")
        }
    }

    /** 登録確定用コールバック */
    private class SignUpCallback(activity: UserRegistConfActivity) : AsyncTaskCallback<String, Exception> {

        /**
         * A WeakReference lets the activity be garbage-collected while the request runs; if it is
         * gone when the reply arrives, the reply is dropped without any UI work.
         */
        private val weakActivity: WeakReference<UserRegistConfActivity> = WeakReference(activity)

        /**
         * Handles a completed request: the body is parsed, and the data code selects success,
         * input error or registration error.
         */
        override fun onFinishTask(result: String?) {
            val activity = this.weakActivity.get()
            if (activity != null) {
                try {
                    //登録APIの結果から遷移してよいかの判断を行う
                    val inputStream = IOUtil.getByteArrayInputStream(result!!)

                    //Persisterを使って読み込む
                    val serializer = Persister()
                    // The false argument turns off Simple XML's strict mode, so XML elements that
                    // SignUpModel does not map are ignored instead of failing the read.
                    val signUpModel = serializer.read(
                            SignUpModel::class.java,
                            inputStream, false)
                    // The mem and res elements must both be present; if either is missing, the !!
                    // throws and the catch block handles it.
                    val res = signUpModel.mem!!.res!!
                    //値がある場合のみ
                    res.data?.let {
                        when (it) {

                            DATA_REGIST // 本登録完了
                            -> {
                                //会員IDをセットする
                                val pref = activity.getSharedPreferences("loginData",
                                        Context.MODE_PRIVATE)
                                //sharedPreferencesの変数をセット
                                val editor = pref.edit()
                                // The ids from the response are stored with the login flags in the
                                // "loginData" preferences; apply writes them to disk
                                // asynchronously.
                                editor.putString("id", res.us)
                                editor.putString("uu", res.uu)
                                editor.putBoolean("logined", true)
                                editor.putBoolean("webSynced", true)//内部同期
                                editor.putBoolean("shoedMsg", false)
                                editor.putBoolean("onceLogined", true)
                                editor.apply()

                                //GAにイベントを送る
                                TrackingManager.sendEventTracking4Activity(activity.screenInfo.customisedTitle4GA,
                                        "会員登録完了",
                                        this::class.java.name,
                                        Throwable().stackTrace[0].methodName,
                                        "sign_up")

                                //基本情報を再取得
                                val biHelper = BasicInfoNotificationHelper(activity.applicationContext, null,
                                        BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_BOOKMARK_INFO.rawValue or
                                                BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_NOTICE_COUNT.rawValue or
                                                BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_MAIL_COUNT.rawValue or
                                                BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_NEWS_COUNT.rawValue or
                                                BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_MEMBER_DETAIL.rawValue,
                                        true)
                                biHelper.getBasicInfo()

                                //プッシュ通知設定
                                val pref2 = activity.getSharedPreferences("deviceId", Context.MODE_PRIVATE)
                                // commit writes synchronously, unlike apply above, so the flag is
                                // already stored before the next line calls the notification API.
                                pref2.edit().putBoolean("needToUpdatePushSetting", true).commit()

                                PushNotificationUtil.callUpdateNotificationSettingAPI(activity.applicationContext)
                                // ログイン完了メッセージ
                                val loggedMsg = Toast.makeText(
                                        activity,
                                        R.string.logged_in, Toast.LENGTH_SHORT)
                                // Gravity.CENTER with zero offsets puts the toast in the middle of
                                // the screen; the error toasts below do the same.
                                loggedMsg.setGravity(Gravity.CENTER, 0, 0)
                                loggedMsg.show()
                                //メイン画面に遷移
                                val intent = Intent(activity, MainActivity::class.java)
                                // This screen is not finished explicitly; CLEAR_TOP removes it
                                // only if an instance of MainActivity already sits below it in the
                                // task.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                activity.startActivity(intent)
                            }
                            DATA_INPUT_ERROR // 入力情報に誤りあり
                            -> {
                                // Builds one message with a line per error code, e.g. errors
                                // "5,22," split into ["5","22"] and give the code-5 text, "\r\n",
                                // then the code-22 text.
                                var errorMsg = ""
                                var isFirst = true
                                // dropLastWhile removes empty strings left by trailing commas; a
                                // null errors value throws here and goes to the catch block.
                                for (intStr in res.errors!!.split(",".toRegex())
                                        .dropLastWhile { it.isEmpty() }.toTypedArray()) {
                                    if (isFirst) {
                                        isFirst = false
                                    } else {
                                        errorMsg += "\r\n"
                                    }
                                    // Codes 1 to 18 and 22 map to the message constants; any other
                                    // code adds no text to the message.
                                    when (intStr) {
                                        "1" -> errorMsg = errorMsg + ERROR_NO1_MSG
                                        "2" -> errorMsg = errorMsg + ERROR_NO2_MSG
                                        "3" -> errorMsg = errorMsg + ERROR_NO3_MSG
                                        "4" -> errorMsg = errorMsg + ERROR_NO4_MSG
                                        "5" -> errorMsg = errorMsg + ERROR_NO5_MSG
                                        "6" -> errorMsg = errorMsg + ERROR_NO6_MSG
                                        "7" -> errorMsg = errorMsg + ERROR_NO7_MSG
                                        "8" -> errorMsg = errorMsg + ERROR_NO8_MSG
                                        "9" -> errorMsg = errorMsg + ERROR_NO9_MSG
                                        "10" -> errorMsg = errorMsg + ERROR_NO10_MSG
                                        "11" -> errorMsg = errorMsg + ERROR_NO11_MSG
                                        "12" -> errorMsg = errorMsg + ERROR_NO12_MSG
                                        "13" -> errorMsg = errorMsg + ERROR_NO13_MSG
                                        "14" -> errorMsg = errorMsg + ERROR_NO14_MSG
                                        "15" -> errorMsg = errorMsg + ERROR_NO15_MSG
                                        "16" -> errorMsg = errorMsg + ERROR_NO16_MSG
                                        "17" -> errorMsg = errorMsg + ERROR_NO17_MSG
                                        "18" -> errorMsg = errorMsg + ERROR_NO18_MSG
                                        "22" -> errorMsg = errorMsg + ERROR_NO22_MSG
                                    }
                                }
                                // A long toast, since the combined message can span several lines.
                                val inputErr = Toast.makeText(activity, errorMsg,
                                        Toast.LENGTH_LONG)
                                inputErr.setGravity(Gravity.CENTER, 0, 0)
                                inputErr.show()
                                // ユーザー登録画面に処理を遷移する。
                                activity.setResult(Activity.RESULT_FIRST_USER, Intent(activity, UserRegistrationActivity::class.java))
                                activity.finish()
                            }
                            DATA_ERROR // 仮登録情報の不備、または既に登録済み
                            -> {
                                // Only codes 19, 20 and 21 produce toasts, one toast per matching
                                // code, and other codes are ignored; the screen finishes whatever
                                // the codes are.
                                for (intStr in res.errors!!.split(",".toRegex())
                                        .dropLastWhile { it.isEmpty() }.toTypedArray()) {
                                    when (intStr) {
                                        "19" ->{
                                            val msg = Toast.makeText(activity,
                                                    "該当の仮登録情報がありません。もう一度メール送信からやり直してください。",
                                                    Toast.LENGTH_LONG)
                                            msg.setGravity(Gravity.CENTER, 0, 0)
                                            msg.show()
                                        }
                                        "20" -> {
                                            val msg = Toast.makeText(activity,
                                                    "仮登録情報の期限が切れております。もう一度メール送信からやり直してください。",
                                                    Toast.LENGTH_LONG)
                                            msg.setGravity(Gravity.CENTER, 0, 0)
                                            msg.show()
                                        }
                                        "21" -> {
                                            val msg = Toast.makeText(activity,
                                                    "このメールアドレスは既に登録済みです。",
                                                    Toast.LENGTH_LONG)
                                            msg.setGravity(Gravity.CENTER, 0, 0)
                                            msg.show()
                                        }
                                    }
                                }

                                // 「メールアドレス入力」画面に処理を遷移する。
                                activity.setResult(ConstCommon.USER_REGISTRATION_CODE_FETAL, Intent(activity, UserRegistrationActivity::class.java))
                                activity.finish()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from parsing or from the branches is logged and shown as the
                    // generic parsing-error message; navigation that already ran is not undone.
                    LogUtil.e(e)
                    Utility.dispErrMsg4PersingErr(activity.applicationContext)
                } finally {
                    // Runs on success, error and exception alike, so the button is usable again
                    // whenever the activity is still alive.
                    activity.registBtn.isEnabled = true
                }
            }
        }

        /**
         * Transport or task failure: the error is shown through the shared helper, and the button
         * is re-enabled only if the activity still exists.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get()
            if (activity != null) {
                Utility.dispErrMsg4FailedTask(
                        activity, err)
                activity.registBtn.isEnabled = true
            }
        }
    }

    companion object {
        /**
         * Action code sent as the "action" parameter of every sign-up request from this screen.
         */
        private const val REGIST_ACTION = "3"

        /**
         * Values of the response's data element that select the branch in onFinishTask.
         */
        private const val DATA_REGIST = "3"
        private const val DATA_INPUT_ERROR = "8"
        private const val DATA_ERROR = "9"

        /**
         * Messages for the input-error codes, keyed by number in onFinishTask; codes 19 to 21 use
         * inline texts in the registration-error branch instead.
         */
        private const val ERROR_NO1_MSG = "18才未満の方は、Berry'sCafeに登録することができません。"
        private const val ERROR_NO2_MSG = "ログインIDを入力してください。"
        private const val ERROR_NO3_MSG = "ログインIDは半角英数4-12桁で入力してください。"
        private const val ERROR_NO4_MSG = "入力されたログインIDは既に使われています。"
        private const val ERROR_NO5_MSG = "パスワードを入力してください。"
        private const val ERROR_NO6_MSG = "ログインIDとユーザーネームには異なるものを入力してください。"
        private const val ERROR_NO7_MSG = "ユーザーネームを入力してください。"
        private const val ERROR_NO8_MSG = "ユーザーネームは10文字以内で入力してください。"
        private const val ERROR_NO9_MSG = "入力されたユーザーネームは既に使われています。"
        private const val ERROR_NO10_MSG = "ユーザーネームに絵文字を使わないで下さい。"
        private const val ERROR_NO11_MSG = "半角スペースだけのユーザーネームは使用できません。"
        private const val ERROR_NO12_MSG = "使用不可能なユーザーネームです。"
        private const val ERROR_NO13_MSG = "性別を選択してください。"
        private const val ERROR_NO14_MSG = "郵便番号を入力してください。"
        private const val ERROR_NO15_MSG = "郵便番号は7桁の半角数字で入力してください。"
        private const val ERROR_NO16_MSG = "秘密の質問の答えを入力してください。"
        private const val ERROR_NO17_MSG = "秘密の質問はひらがなで入力してください。"
        private const val ERROR_NO18_MSG = "メルマガ希望を選択してください。"
        private const val ERROR_NO22_MSG = "パスワードは半角英数・記号のうち2種類以上を組み合わせて、8桁以上で入力してください。"
    }
}
