/*
 * Splash screen that records the launch's deep link and push data, sets an app cookie, and makes
 * sure a device UUID and a notification channel exist. It then starts two server requests through
 * UpdateChecker: a health check and an app-version lookup. Each request's callback sets flags on
 * the checker and calls callbackAll. Only the second call acts: it shows a network-error,
 * maintenance, forced-update or recommended-update dialog, or moves to the next screen. The next
 * screen is MainActivity unless the deep link names a book. Callbacks and listeners hold weak
 * references, so they never keep the activity or checker alive.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.webkit.CookieManager

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.HttpCookie
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.jackson.bean.AppVersionBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.CookieUtility
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.PushNotificationUtil
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.apache.commons.lang.StringUtils

/**
 * スプラッシュ用のアクティビティ
 */
class SplashActivity : RootActivity() {

    override val screenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Splash)
    /**
     * Held strongly here because both request callbacks reference the checker only weakly; without
     * this field the checker could be collected before both requests report back.
     */
    private var updateChecker: UpdateChecker? = null
    /**
     * Default destination; parseDeepLink may replace it before goToNextActivity reads it.
     */
    private var nextActivity : Class<out Activity> = MainActivity::class.java
    /**
     * Copied key by key into the next screen's intent; values may be null.
     */
    private val nextActivityExtra : MutableMap<String, String?> = HashMap()

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE) //アクションバーを消す
        super.onCreate(savedInstanceState)

        // タスクが既にある状態でランチャーから起動された場合は終了する
        if (!isTaskRoot
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            val action = intent.action
            // A launcher intent with no action skips this early exit and runs the normal splash.
            if (action != null) {
                if (action == Intent.ACTION_MAIN) {
                    finish()
                    return
                }
            }
        }

        // Intentからの情報を保持
        parseDeepLink(intent.getStringExtra(ConstCommon.STRING_EXTRA_DEEP_LINK))
        // Saved before navigation so the push payload is stored even if this launch ends in a
        // dialog or exit.
        PushNotificationUtil.savePushData(this, intent)

        // コンテントビューのレイアウトファイルを指定
        setContentView(R.layout.activity_splash)

        // クッキー設定
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // アプリ区分(=2)の設定
        val cookie = HttpCookie("appkbn", "2")
        cookie.domain = Const.COOKIE_DOMAIN
        cookie.path = "/"
        // Registered for the top URL, so the server sees the app category on WebView requests to
        // that domain.
        CookieUtility.setCookie(Const.URL_TOP, cookie)

        // UUID作成
        val sharedPreferences = getSharedPreferences("deviceId", Context.MODE_PRIVATE)
        val devId = sharedPreferences.getString("uuid", null)
        // Generated only when absent, so the same UUID is reused on every later launch.
        if(devId == null) {
            val editor = sharedPreferences.edit()
            editor.putString("uuid", Utility.generateAuthKey(128))
            editor.apply()
        }

        // Oreo対応
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // チャンネルが存在しない場合だけ作成
            if (notificationManager.getNotificationChannel(channelId) == null) {
                val channel = NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH)
                channel.description = getString(R.string.default_notification_channel_description)
                notificationManager.createNotificationChannel(channel)
            }
        }

        // アプリの更新が必要かの問い合わせ
        updateChecker = UpdateChecker(this)
        // Only starts the requests; navigation or a dialog happens later in callbackAll once both
        // have reported.
        updateChecker?.check()
    }

    /**
     * プッシュ通知のDeepLink(Intentに格納される形式)のURLをパースして次にすすむ画面を決める
     * @param url Intentから取り出したURL
     */
    private fun parseDeepLink(url : String?) {
        // Null or empty input keeps the defaults: MainActivity with no extras.
        if(StringUtils.isEmpty(url)) {
            return
        }
        // The path is everything after the last occurrence of the scheme-host constant. For
        // example, that constant followed by "book/42/7/" gives "book/42/7/", which splits into
        // book, 42 and 7 once the trailing empty piece is dropped.
        val deepLinkPathStart = url!!.lastIndexOf(Const.DEEP_LINK_SCHEME_HOST) + Const.DEEP_LINK_SCHEME_HOST.length
        val path = url.substring(deepLinkPathStart)
        val pathList = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }

        // Needs both the "book" segment and an id; any other first segment, or "book" alone, keeps
        // MainActivity.
        if(pathList.size >= 2 && "book".equals(pathList[0])) {
            // 書籍ページ
            nextActivity = BookPageActivity::class.java
            nextActivityExtra["bookId"] = pathList[1]
            // Starts at the cover page and is overwritten only when a third segment is present.
            nextActivityExtra["pageNum"] = Constants.PAGE_NUMBER_COVER

            if(pathList.size >= 3) {
                nextActivityExtra["pageNum"] = pathList[2]           }
        }
    }

    /**
     * 次の画面へ遷移
     */
    private fun goToNextActivity() {
        CoroutineScope(Dispatchers.Main).launch {
            // Waits 500 ms on the main thread before leaving, so the splash stays visible briefly
            // even when checks finish instantly.
            delay(500)
            val intent = Intent(application, nextActivity)
            // CLEAR_TASK with NEW_TASK removes the splash and any earlier activities, so Back from
            // the next screen does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            for((key, value) in nextActivityExtra) {
                intent.putExtra(key, value)
            }
            startActivity(intent)
            // Zero resources disable the transition animation between splash and next screen.
            overridePendingTransition(0, 0)
            finish()
        }
    }

    /**
     * メンテナンス表示
     */
    private fun createMaintenanceDialog(): AlertDialog {
        // Every button ends the process with System.exit, after its own action where it has one.
        val dialogBuilder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
        dialogBuilder.setTitle(getString(R.string.maintenance_title))
        dialogBuilder.setMessage(getString(R.string.maintenance_msg))

        dialogBuilder.setPositiveButton(getString(R.string.close)) { dialog, which ->
            System.exit(0)
        }
        // Opens the top page in a browser, then exits.
        dialogBuilder.setNegativeButton(getString(R.string.maintenance_btn_web)) { dialog, which ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Const.URL_TOP))
            startActivity(intent)
            System.exit(0)
        }
        dialogBuilder.setNeutralButton(getString(R.string.maintenance_btn_report)) { dialog, which ->
            var subjectParam = "?subject="
            var bodyParam = "&body="
            try {
                val packageInfo = baseContext.packageManager.getPackageInfo(packageName, 0)
                // The subject template is filled with the OS release string and the app's
                // versionName.
                val subject = String.format(Const.REPORT_MAIL_SUBJECT, Build.VERSION.RELEASE, packageInfo.versionName)
                subjectParam = "?subject=" + URLEncoder.encode(subject, "UTF-8")
                bodyParam = "&body=" + URLEncoder.encode(Const.REPORT_MAIL_BODY, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                // 件名・本文なしで送信
            } catch (e: PackageManager.NameNotFoundException) {
                // 件名・本文なしで送信
            }
            val mailtoStr = "mailto:" + Const.REPORT_MAIL_ADDRESS + subjectParam + bodyParam

            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoStr))
            // NEW_TASK lets the mail app start in its own task, since the process exits right
            // after.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            System.exit(0)
        }

        return dialogBuilder.create()
    }

    /**
     * Gathers the outcome of both requests. Callbacks write the flags and appVerResult, and
     * callbackAll decides once all results are in.
     */
    private class UpdateChecker(activity: SplashActivity) {
        internal var appVerResult: String? = null
        internal var healthErrorFlg = false
        internal var appVerErrorFlg = false
        internal var healthNetErrorFlg = false
        private val weakActivity: WeakReference<SplashActivity>
        private var dialog: BooksDialog? = null
        /**
         * Counts callbacks; both requests must report before any dialog or navigation.
         */
        private var finishCount = 0
        private var maintenanceDialog: AlertDialog? = null
        private var optionalUpdateDialogListener: OptionalUpdateDialogListener? = null
        private var forceUpdateDialogListener: ForceUpdateDialogListener? = null
        private val healthCallBk: HealthCheckCallback
        private val appVerCallBk: AppVersionCallback
        private val forceTerminateDialogListener: ForceTerminateDialogListener = ForceTerminateDialogListener()

        init {
            weakActivity = WeakReference(activity)
            healthCallBk = HealthCheckCallback(this)
            appVerCallBk = AppVersionCallback(this)
        }

        internal fun check() {
            // If the activity is already gone, no request starts and the splash never moves on.
            val activity = weakActivity.get() ?: return


            // ヘルスチェック
            val contentsDataRequestTaskHealth = ContentsDataRequestTask(activity, null)
            contentsDataRequestTaskHealth.setCallback(healthCallBk)

            // Sent with null post parameters; only its status or failure type matters to
            // HealthCheckCallback.
            contentsDataRequestTaskHealth.execute(BooksConstants.API_URL + "/healthcheck_berryscafe.html")

            // アプリの最新バージョンチェック
            val postParams = HashMap<String, Any>()
            // Posted with the version request.
            postParams["appId"] = "1"
            val contentsDataRequestTaskAppVer = ContentsDataRequestTask(activity, postParams)
            contentsDataRequestTaskAppVer.setCallback(appVerCallBk)

            contentsDataRequestTaskAppVer.execute(BooksConstants.API_URL + "/api/app-version.json")
        }

        /**
         * Synchronized so two callbacks arriving on different threads cannot both read the same
         * count.
         */
        @Synchronized
        internal fun callbackAll() {
            finishCount++

            // すべての処理が終わらなければここでリターン
            if (finishCount != 2) {
                return
            }

            val activity = weakActivity.get() ?: return
            // Flags are checked in a fixed priority: health network error, then health server
            // error, then version-request failure, then the version comparison.
            if (healthNetErrorFlg) {
                val title = activity.getString(R.string.network_error_title)
                val msg = activity.getString(R.string.network_error_msg)
                val okStr = activity.getString(R.string.ok)
                // No negative button text is passed; the OK button goes to
                // ForceTerminateDialogListener, which exits the process.
                val dialog = BooksDialog.getNewInstance(activity, title, msg, okStr, null, forceTerminateDialogListener)
                this.dialog = dialog
                dialog!!.show()
                return
            }

            if (healthErrorFlg) {
                // ヘルスチェック関係のエラーなのでとりあえずメンテナンス表示
                maintenanceDialog = activity.createMaintenanceDialog()
                maintenanceDialog!!.setCanceledOnTouchOutside(false)
                // The dialog is built but not shown if the activity is already finishing.
                if (!activity.isFinishing) {
                    maintenanceDialog!!.show()
                }
                return
            }

            if (appVerErrorFlg) {
                // ネットワークエラー関係でダイアログ
                val title = activity.getString(R.string.network_error_title)
                val msg = activity.getString(R.string.network_error_msg)
                val okStr = activity.getString(R.string.ok)
                val dialog = BooksDialog.getNewInstance(activity, title, msg, okStr, null, forceTerminateDialogListener)
                this.dialog = dialog
                dialog!!.show()
                return

            }

            // バージョンの比較が必要
            val mapper = ObjectMapper()
            try {
                // appVerResult is the raw response body stored by AppVersionCallback.
                val data = mapper.readValue(appVerResult, AppVersionBean::class.java).data
                val currentVersion = CommonUtility.getVersionName(activity.applicationContext)
                val sharedPreferences = activity.getSharedPreferences("versionData", Context.MODE_PRIVATE)
                // Empty string when no recommended version has been stored yet.
                val prevChecked = sharedPreferences.getString("latestCheckedVersion", "")

                // A false result from comparing the required version with the current one takes
                // the forced-update path.
                if (!CommonUtility.isOverAppVersion(data!!.requiredVersion!!, currentVersion)) {
                    // 更新必須で遷移なし
                    val url = data.updateUrl!!
                    forceUpdateDialogListener = ForceUpdateDialogListener(activity, url)
                    val title = activity.getString(R.string.required_update_error_title)
                    val msg = data.requiredVersionMsg!!
                    val addStr = activity.getString(R.string.version_update_btn)

                    // Only a positive button is offered, and the listener's negative action does
                    // nothing, so updating is the only way forward.
                    val dialog = BooksDialog.getNewInstance(activity, title, msg, addStr, null, forceUpdateDialogListener!!)
                    this.dialog = dialog
                    dialog!!.show()
                    return
                }

                // The same comparison against the latest version; a true result falls to the else
                // branch and navigates directly.
                if (!CommonUtility.isOverAppVersion(data.latestVersion!!, currentVersion)) {
                    // 推奨で遷移あり
                    // 確認したバージョンを保持
                    val editor = sharedPreferences.edit()
                    // Stored before deciding whether to show the dialog, so the next launch
                    // compares against this version.
                    editor.putString("latestCheckedVersion", data.latestVersion)
                    editor.apply()

                    // On the first recommended check (nothing stored yet) the dialog is always
                    // shown. After that it is skipped unless the latest version is newer than the
                    // stored one, so a declined version is offered only once.
                    if (!StringUtils.isEmpty(prevChecked)) {
                        if (!CommonUtility.isOverAppVersion(prevChecked!!, data.latestVersion!!)) {
                            // 前回確認済みのバージョンならダイアログを出さずに遷移
                            activity.goToNextActivity()
                            return
                        }
                    }

                    // 推奨更新のダイアログ表示
                    val url = data.updateUrl!!
                    optionalUpdateDialogListener = OptionalUpdateDialogListener(activity, url)
                    val title = activity.getString(R.string.recommend_update_title)
                    val msg = data.latestVersionMsg!!
                    val addStr = activity.getString(R.string.yes)
                    val cancelStr = activity.getString(R.string.no)

                    // Yes opens the update URL; No continues to the next screen through
                    // goToNextActivity.
                    val dialog = BooksDialog.getNewInstance(activity, title, msg, addStr, cancelStr, optionalUpdateDialogListener!!)
                    this.dialog = dialog
                    dialog!!.show()

                } else {
                    // 最新なので遷移あり
                    activity.goToNextActivity()
                }

            } catch (e: JsonParseException) {
                // Jackson's parse and mapping exceptions are subclasses of IOException, so they
                // must be caught before it; all three log and end the process.
                LogUtil.e(e)
                System.exit(0)
            } catch (e: JsonMappingException) {
                LogUtil.e(e)
                System.exit(0)
            } catch (e: IOException) {
                LogUtil.e(e)
                System.exit(0)
            }

        }


    }

    /**
     * アプリの最新バージョン取得のコールバック
     */
    private class AppVersionCallback internal constructor(updateChecker: UpdateChecker) : AsyncTaskCallback<String, Exception> {
        /**
         * If the checker has been collected, the callback does nothing and callbackAll is never
         * reached.
         */
        private val weakChecker: WeakReference<UpdateChecker> = WeakReference(updateChecker)

        override fun onFailedTask(status: String?, err: Exception?) {
            val checker = weakChecker.get() ?: return
            // A failed version request is treated as a network error regardless of status or
            // exception.
            checker.appVerErrorFlg = true
            checker.callbackAll()
        }

        override fun onFinishTask(t: String?) {
            val checker = weakChecker.get() ?: return
            // The body is only stored here; parsing waits until callbackAll has both results.
            checker.appVerResult = t
            checker.callbackAll()
        }
    }

    /**
     * ヘルスチェック機能のコールバック
     */
    private class HealthCheckCallback internal constructor(updateChecker: UpdateChecker) : AsyncTaskCallback<String, Exception> {
        private val weakChecker: WeakReference<UpdateChecker> = WeakReference(updateChecker)

        override fun onFinishTask(s: String?) {
            val checker = weakChecker.get() ?: return
            // A successful health check sets no flag; it only counts as finished.
            checker.callbackAll()
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            val checker = weakChecker.get() ?: return

            // Check Status Code
            var errorCode = 200

            try {
                errorCode = Integer.parseInt(status!!)
            } catch (e: NumberFormatException) {
                // Do nothing
            }

            // For example, a status of "503" marks a server error; a 404 with no exception sets no
            // flag and proceeds like success.
            if (errorCode in 500..599) {
                // サーバーエラー
                checker.healthErrorFlg = true
            }

            // Check Error Type
            if (err != null) {
                val typeName = err.javaClass.name
                // Matched by exact class name, so subclasses of these two exceptions count as
                // server errors. Both flags can end up set; callbackAll checks the network flag
                // first.
                if (typeName == SocketTimeoutException::class.java.name || typeName == UnknownHostException::class.java.name) {
                    // ネットワークエラー
                    checker.healthNetErrorFlg = true

                } else {
                    // サーバーエラー
                    checker.healthErrorFlg = true

                }
            }

            // Always counts the request as finished, whether or not a flag was set.
            checker.callbackAll()
        }
    }

    /**
     * 最新推奨バージョンに対するリスナー
     */
    private class OptionalUpdateDialogListener(activity: SplashActivity, private val url: String) : BooksDialogListener {
        private val weakActivity: WeakReference<SplashActivity> = WeakReference(activity)

        override fun doPositiveClick() {
            val activity = weakActivity.get()!!
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
            // The splash finishes without going to the next screen; the user leaves for the update
            // URL.
            activity.finish()
        }

        override fun doNegativeClick() {
            val activity = weakActivity.get()!!
            // Declining the recommended update continues to the deep-link or default screen.
            activity.goToNextActivity()
        }
    }

    /**
     * 必須更新に対するリスナー
     */
    private class ForceUpdateDialogListener(activity: SplashActivity, private val url: String) : BooksDialogListener {
        private val weakActivity: WeakReference<SplashActivity> = WeakReference(activity)

        override fun doPositiveClick() {
            val activity = weakActivity.get()!!
            val application = activity.application as NoichigoApplication
            // Returns early while the application's doubleClickChecker reports an event running,
            // so repeated taps do not open the URL again.
            if (application.doubleClickChecker.nowEventRunning()) {
                return
            }

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
            activity.finish()
        }

        override fun doNegativeClick() {
            // Noop
        }
    }

    /**
     * Used by the network-error dialogs; OK ends the process, and the negative action does
     * nothing.
     */
    private class ForceTerminateDialogListener : BooksDialogListener {
        override fun doPositiveClick() {
            System.exit(0)
        }

        override fun doNegativeClick() {
            // Noop
        }
    }

}
