/*
 * Signs a member in with an id and password in two stages. First a request to the mem-ck.xml API
 * checks the credentials, then on success a web login through LoginUtility.loginNoichigoWeb opens
 * the site session. The build flavor picks the callback pair: noichigo uses LoginCallbackNi then
 * LoginNiWebCallback, and berrys uses LoginCallbackBc then LoginBcWebCallback. The check callback
 * must run first, because it starts the web login and, for noichigo, leaves the returned id and
 * password in the us and uu fields for the web callback to save. Once the web login returns (for
 * noichigo only with status 200), the web callback broadcasts Logined locally, stores cookies and
 * a session expiry in the loginData preferences, refreshes push settings and basic info, and
 * closes the screen.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.HashMap

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.callback.bean.JsonContentsWithCookies
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CookieUtility
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.Login
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_BOOKMARK_INFO
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_MAIL_COUNT
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_MEMBER_DETAIL
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_NEWS_COUNT
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_NOTICE_COUNT
import jp.normerio.noichigo.ad.utils.LoginUtility
import jp.normerio.noichigo.ad.utils.PushNotificationUtil
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

import org.apache.commons.lang.StringUtils
import org.json.JSONException
import org.json.JSONObject
import org.simpleframework.xml.core.Persister

/**
 * Holds the login form views and the running request task. The four callbacks are built once per
 * instance and hold the activity only weakly, so a result arriving after the activity has been
 * collected is dropped.
 */
class LoginActivity : RootActivity(), View.OnClickListener {

    // Instance Fields ----------------------------------------- //
    private var loginIdET: EditText? = null
    private var passwordET: EditText? = null
    private var loginBtn: Button? = null
    private var memberRegistBtn: Button? = null
    private var iforgotTV: TextView? = null
    /**
     * A new task is built on every login press and replaces the previous one here.
     */
    private var contentsDataRequestTask: ContentsDataRequestTask? = null

    /**
     * Set by LoginCallbackNi from the parsed member data and read by LoginNiWebCallback when it
     * saves to preferences; the berrys path does not use us or uu.
     */
    private var us: String? = null
    private var uu: String? = null

    /**
     * Supplies customisedTitle4GA, the label both web callbacks send with the login-complete
     * tracking event.
     */
    override val screenInfo: TrackingManager.ScreenInfo =
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Login)

    private val loginCallbackNi = LoginCallbackNi(this)
    private val loginCallbackBc = LoginCallbackBc(this)
    private val loginNiWebCallback = LoginNiWebCallback(this)
    private val loginBcWebCallback = LoginBcWebCallback(this)

    // Overwrited methods -------------------------------------- //
    override fun onCreate(savedInstanceState: Bundle?) {
        // This must come before super.onCreate and setContentView, because the platform rejects a
        // window feature requested after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        loginIdET = findViewById(R.id.loginIdET)
        // Focuses the id field and forces the soft keyboard up so typing can start at once; the
        // second showSoftInput on the password field asks for the same keyboard without moving
        // focus.
        loginIdET!!.requestFocus()
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(loginIdET, InputMethodManager.SHOW_FORCED)

        passwordET = findViewById(R.id.loginPasswordET)
        inputManager.showSoftInput(passwordET, InputMethodManager.SHOW_FORCED)

        loginBtn = findViewById(R.id.loginBtn)
        iforgotTV = findViewById(R.id.iforgotTV)
        memberRegistBtn = findViewById(R.id.loginMemberRegistBtn)

        // All three views route to onClick, which tells them apart by reference identity.
        loginBtn!!.setOnClickListener(this)
        memberRegistBtn!!.setOnClickListener(this)
        iforgotTV!!.setOnClickListener(this)

        // Headerフラグメント作成
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val bundle = Bundle()
        val fragment = CommonHeaderFragment()
        // The header shows the login title, and its arguments set the back button to send the
        // LoginBackBtn local broadcast instead of acting directly.
        bundle.putString("title", this.resources.getString(R.string.login))
        bundle.putSerializable("backBtnTargetType", CommonHeaderFragment.BackBtnTargetType.Broadcast)
        bundle.putSerializable("backLocalBroadcastAction", LocalBroadcastActionEnum.LoginBackBtn)
        fragment.arguments = bundle
        transaction.replace(R.id.headerContainer, fragment)
        transaction.commit()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onClick(view: View) {
        // Drops the tap while the application-wide doubleClickChecker reports an event as running.
        if ((application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
            return
        }

        // The login button is disabled here and re-enabled only by the check callbacks, in their
        // finally block or in onFailedTask, so a second request cannot be started from it while
        // one is pending.
        if (view === loginBtn) {
            // ログインボタン押下

            loginBtn?.isEnabled = false

            // The casts assume the field content is a SpannableStringBuilder; any other Editable
            // type would throw ClassCastException.
            val loginId = (loginIdET!!.text as SpannableStringBuilder).toString()
            val loginPassword = (passwordET!!.text as SpannableStringBuilder).toString()
            // The check API receives the id as mem, the password as up and a fixed appId of 1.
            val params = HashMap<String, Any>()
            params.put("mem", loginId)
            params.put("up", loginPassword)
            params.put("appId", "1")
            contentsDataRequestTask = ContentsDataRequestTask(this, params)

            // The flavor decides which check callback runs. Both parse the same Login XML but
            // differ in when loginData is written.
            if (BuildConfig.FLAVOR == "noichigo") {
                contentsDataRequestTask!!.setCallback(loginCallbackNi)
            } else if (BuildConfig.FLAVOR == "berrys") {
                contentsDataRequestTask!!.setCallback(loginCallbackBc)
            }

            // The request goes to mem-ck.xml under BooksConstants.API_URL, and its string result
            // reaches onFinishTask or onFailedTask of the chosen callback.
            contentsDataRequestTask!!.execute(BooksConstants.API_URL + "/api/mem-ck.xml")

        } else if (view === memberRegistBtn) {

            // メール会員登録

            val intent = Intent(this, SendEmailActivity::class.java)
            // Registration and password reset only open other screens; neither changes the login
            // state.
            startActivity(intent)
        } else if (view === iforgotTV) {
            // パスワード忘れタップ
            val intent = Intent(this, BrowserActivity::class.java)
            // BrowserActivity receives the reset page through the url extra.
            intent.putExtra("url", Const.RESET_PASSWORD_URL)
            startActivity(intent)
        }

    }

    // Inner classes ---------------------------------------------//

    private class LoginCallbackNi(activity: LoginActivity) : AsyncTaskCallback<String, Exception> {
        /**
         * Weak so that a pending task does not keep the activity alive; every callback method
         * returns at once if the reference was cleared.
         */
        private val weakActivity: WeakReference<LoginActivity>

        init {
            weakActivity = WeakReference(activity)
        }

        /**
         * Parses the body into Login in non-strict mode, so XML elements the model lacks are
         * ignored. A non-empty member id means the credentials were accepted: id and password go
         * into us and uu, and the web login starts with loginNiWebCallback. A null or empty id
         * shows the failure toast. A null body, a missing member or data, or bad XML throws and
         * ends in the parse-error message. The finally block re-enables the button in every case.
         */
        override fun onFinishTask(returnData: String?) {
            val activity = weakActivity.get() ?: return
            try {
                try {
                    val cis = IOUtil.getByteArrayInputStream(returnData!!)

                    val xmlPerser = Persister()
                    val login = xmlPerser.read(Login::class.java, cis, false)

                    if (!StringUtils.isEmpty(login.member!!.data!!.id)) {
                        // idが存在すればログイン成功

                        activity.us = login.member!!.data!!.id
                        activity.uu = login.member!!.data!!.password

                        LoginUtility.loginNoichigoWeb(
                                activity,
                                activity.us!!,
                                activity.uu!!,
                                activity.loginNiWebCallback)

                    } else {
                        // 失敗時はtoastで出す
                        val toast = Toast.makeText(activity, ConstCommon.MSG_LOGIN_FAIL, Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                    Utility.dispErrMsg4PersingErr(activity.applicationContext)
                }
            } finally {
                activity.loginBtn?.isEnabled = true
            }
        }

        /**
         * Called when the request itself fails rather than returning a body; re-enables the button
         * before showing the error.
         */
        override fun onFailedTask(status: String?, exception: Exception?) {
            val activity = weakActivity.get() ?: return
            activity.loginBtn?.isEnabled = true
            Utility.dispErrMsg4FailedTask(activity, exception)
        }

    }


    private class LoginCallbackBc(activity: LoginActivity) : AsyncTaskCallback<String, Exception> {
        private val weakActivity: WeakReference<LoginActivity>

        init {
            weakActivity = WeakReference(activity)
        }

        /**
         * Uses the same parse and id check as LoginCallbackNi. On success it saves the login to
         * loginData before the web login starts, and it passes the id and password straight from
         * the parsed data instead of through us and uu.
         */
        override fun onFinishTask(returnData: String?) {
            val activity = weakActivity.get() ?: return
            try {
                try {
                    val cis = IOUtil.getByteArrayInputStream(returnData!!)

                    val xmlPerser = Persister()
                    val login = xmlPerser.read(Login::class.java, cis, false)

                    if (!StringUtils.isEmpty(login.member!!.data!!.id)) {
                        // idが存在すればログイン成功
                        val pref = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
                        val e = pref.edit()
                        e.putString("id", login.member!!.data!!.id)
                        e.putString("uu", login.member!!.data!!.password)
                        e.putBoolean("logined", true)
                        e.putBoolean("webSynced", true)
                        e.putBoolean("shoedMsg", false)
                        e.putBoolean("onceLogined", true)
                        // Expiry stays 0 until LoginBcWebCallback writes now plus
                        // SESSION_COOKIE_TIME_OUT_TIME seconds.
                        e.putLong("webLoginExpireTime", 0)
                        e.apply()

                        // プッシュIDアップデート
                        val pushIdPref = activity.getSharedPreferences("deviceId", Context.MODE_PRIVATE)
                        val pushIdEditor = pushIdPref.edit()
                        // Marks that push settings need updating for the newly logged-in member;
                        // commit writes this synchronously, unlike the apply used for loginData
                        // above.
                        pushIdEditor.putBoolean("needToUpdatePushSetting", true)
                        pushIdEditor.commit()


                        LoginUtility.loginNoichigoWeb(
                                activity,
                                login.member!!.data!!.id,
                                login.member!!.data!!.password,
                                activity.loginBcWebCallback)

                    } else {
                        // 失敗時はtoastで出す
                        val toast = Toast.makeText(activity, ConstCommon.MSG_LOGIN_FAIL, Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                    Utility.dispErrMsg4PersingErr(activity.applicationContext)
                }
            } finally {
                activity.loginBtn?.isEnabled = true
            }
        }

        /**
         * Only re-enables the button; this path shows no error.
         */
        override fun onFailedTask(status: String?, exception: Exception?) {
            val activity = weakActivity.get() ?: return
            activity.loginBtn?.isEnabled = true
        }

    }

    private class LoginNiWebCallback(activity: LoginActivity) : AsyncTaskCallback<JsonContentsWithCookies, Exception> {
        private val weakActivity: WeakReference<LoginActivity>

        init {
            weakActivity = WeakReference(activity)

        }

        /**
         * Treats the web login as successful only when the JSON status field is the string 200.
         * Any other status shows the failure toast and returns before anything is broadcast or
         * saved. Malformed JSON shows the parse-error message and also returns.
         */
        override fun onFinishTask(returnData: JsonContentsWithCookies?) {
            val activity = weakActivity.get() ?: return
            try {
                //webログイン成功なら200
                val json = JSONObject(returnData!!.jsonStr!!)
                val status = json.getString("status")
                if ("200" != status) {
                    val toast = Toast.makeText(activity, ConstCommon.MSG_LOGIN_FAIL, Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    return
                }
            } catch (e: JSONException) {
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(activity.applicationContext)
                return
            }

            // 通知転送
            val i = Intent(LocalBroadcastActionEnum.Logined.actionName)
            val lbm = LocalBroadcastManager.getInstance(activity.applicationContext)
            lbm.sendBroadcast(i)


            // ga
            val e = activity.screenInfo
            val ga = e.customisedTitle4GA
            // Throwable().stackTrace[0] names this method, onFinishTask, and javaClass.name names
            // the callback class. customisedTitle4GA must be non-null here.
            TrackingManager.sendEventTracking(ga!!, "ログイン完了", javaClass.name, Throwable().stackTrace[0].methodName, "login")

            // クッキーセット
            val cookies = returnData.cookies
            if (cookies != null) {
                for (cookie in cookies) {
                    // Each returned cookie is stored against Const.URL_TOP.
                    CookieUtility.setCookie(Const.URL_TOP, cookie)
                }
            }

            // アプデのための各pref設定
            val pref = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
            val prefEditor = pref.edit()
            // us and uu were set by LoginCallbackNi before it started this web login.
            prefEditor.putString("id", activity.us)
            prefEditor.putString("uu", activity.uu)
            prefEditor.putBoolean("logined", true)
            prefEditor.putBoolean("webSynced", true)
            prefEditor.putBoolean("shoedMsg", false)
            prefEditor.putBoolean("onceLogined", true)
            // Example: a login completing at time T stores T plus SESSION_COOKIE_TIME_OUT_TIME
            // seconds as webLoginExpireTime, in milliseconds since the epoch.
            val cal = Calendar.getInstance()
            cal.add(Calendar.SECOND, ConstCommon.SESSION_COOKIE_TIME_OUT_TIME) // 58分後
            prefEditor.putLong("webLoginExpireTime", cal.timeInMillis)
            prefEditor.apply()

            //更新通知用
            val pushIdPref = activity.getSharedPreferences("deviceId", Context.MODE_PRIVATE)
            val pushIdEditor = pushIdPref.edit()
            pushIdEditor.putBoolean("needToUpdatePushSetting", true)
            pushIdEditor.commit()


            // PUSH通知アップロード
            val context = activity as Context
            // Runs after needToUpdatePushSetting has been committed, so the flag is already set
            // when the update is called.
            PushNotificationUtil.callUpdateNotificationSettingAPI(context)

            // ブックマークほか、お知らせのカウントなどの基本情報を取得、更新する
            val containBflag = CONTENT_BOOKMARK_INFO.rawValue or
                    CONTENT_NOTICE_COUNT.rawValue or
                    CONTENT_MAIL_COUNT.rawValue or
                    CONTENT_NEWS_COUNT.rawValue or
                    CONTENT_MEMBER_DETAIL.rawValue
            BasicInfoNotificationHelper(activity.applicationContext, null, containBflag, true).getBasicInfo()


            // 画面終了またはメッセージ
            val callingAct = activity.callingActivity
            // callingActivity is non-null only when this screen was started for a result. Without
            // a caller the screen just closes. With one, shoedMsg is changed from the false
            // written above to true, a logged-in toast is shown, and RESULT_OK is set before
            // closing.
            if (callingAct == null) {
                activity.finish()
            } else {
                // nullでないとき==呼び出し元の画面から起動されたので、もとの画面に戻る

                prefEditor.putBoolean("shoedMsg", true)
                prefEditor.apply()

                val toast = Toast.makeText(context, R.string.logged_in, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()

                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }

        }//end onFinishTask

        /**
         * Shows the failure message; the login button was already re-enabled by the check
         * callback.
         */
        override fun onFailedTask(status: JsonContentsWithCookies?, exception: Exception?) {

            val activity = weakActivity.get() ?: return

            Utility.dispErrMsg4FailedTask(activity, exception)

        }
    }//end LoginNiWebCallback

    private class LoginBcWebCallback(activity: LoginActivity) : AsyncTaskCallback<JsonContentsWithCookies, Exception> {
        private val weakActivity: WeakReference<LoginActivity>

        init {
            weakActivity = WeakReference(activity)

        }

        /**
         * Does not read a status from the result, unlike LoginNiWebCallback. Credentials and login
         * flags were already saved by LoginCallbackBc, so this refreshes push settings and basic
         * info, stores cookies and the session expiry, and closes.
         */
        override fun onFinishTask(returnData: JsonContentsWithCookies?) {
            val activity = weakActivity.get() ?: return

            PushNotificationUtil.callUpdateNotificationSettingAPI(activity.applicationContext)

            val callingAct = activity.callingActivity

            // 通知転送
            val i = Intent(LocalBroadcastActionEnum.Logined.actionName)
            val lbm = LocalBroadcastManager.getInstance(activity.applicationContext)
            lbm.sendBroadcast(i)


            // ga
            val e = activity.screenInfo
            val ga = e.customisedTitle4GA
            // Sends the same login-complete event as the noichigo path, but through
            // sendEventTracking4Activity and without asserting the title non-null.
            TrackingManager.sendEventTracking4Activity(ga, "ログイン完了", javaClass.name, Throwable().stackTrace[0].methodName, "login")

            val containBflag = CONTENT_BOOKMARK_INFO.rawValue or
                    CONTENT_NOTICE_COUNT.rawValue or
                    CONTENT_MAIL_COUNT.rawValue or
                    CONTENT_NEWS_COUNT.rawValue or
                    CONTENT_MEMBER_DETAIL.rawValue
            BasicInfoNotificationHelper(activity.applicationContext, null, containBflag, true).getBasicInfo()


            // クッキーセット
            val cookies = returnData!!.cookies

            if (cookies != null) {
                for (cookie in cookies) {
                    CookieUtility.setCookie(Const.URL_TOP, cookie)
                }
            }

            val pref = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
            val prefEditor = pref.edit()
            val cal = Calendar.getInstance()
            cal.add(Calendar.SECOND, ConstCommon.SESSION_COOKIE_TIME_OUT_TIME) // 58分後
            // Replaces the 0 expiry written by LoginCallbackBc with now plus
            // SESSION_COOKIE_TIME_OUT_TIME seconds.
            prefEditor.putLong("webLoginExpireTime", cal.timeInMillis)
            prefEditor.apply()

            // 画面終了またはメッセージ
            if (callingAct == null) {
                // Both branches show the logged-in toast and close. Only the caller branch also
                // sets shoedMsg and returns RESULT_OK.
                val toast = Toast.makeText(activity, R.string.logged_in, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()

                activity.finish()
            } else {
                // nullでないとき==呼び出し元の画面から起動されたので、もとの画面に戻る

                prefEditor.putBoolean("shoedMsg", true)
                prefEditor.apply()

                val toast = Toast.makeText(activity, R.string.logged_in, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()

                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }


        }

        override fun onFailedTask(status: JsonContentsWithCookies?, exception: Exception?) {
        }
    }//end LoginBcWebCallback
}
