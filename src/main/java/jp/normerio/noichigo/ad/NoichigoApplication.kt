/*
 * Holds app-wide state and runs startup work. Two flags, isBeforeLoginUsageApiCall and
 * isBeforeCheckingNotificationSetting, are reset to true by a timer task 2000 ms after
 * startActivityTransitionTimer unless stopActivityTransitionTimer cancels it first; stop also sets
 * the usage flag to false. onCreate installs LeakCanary, sets up analytics and Karte, builds the
 * User-Agent used by ContentsDataRequestTask and initializes the Five and AdMob SDKs muted. On
 * first launch, or when the stored version compares as older, it may report extra push
 * notification types and marks push settings for update. It then calls the notification setting
 * API and may preload an interstitial ad.
 */
package jp.normerio.noichigo.ad

import android.content.Context
import android.webkit.WebView
import androidx.multidex.MultiDexApplication
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdFormat
import com.google.android.gms.ads.MobileAds
import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher
import io.karte.android.KarteApp
import java.lang.ref.WeakReference
import java.util.EnumSet
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.noichigo.ad.utils.AdRateManager
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.DoubleClickChecker
import jp.normerio.noichigo.ad.utils.InterstitialAdManager
import jp.normerio.noichigo.ad.utils.PushNotificationUtil
import jp.normerio.noichigo.ad.utils.TrackingManager

class NoichigoApplication : MultiDexApplication() {
    /**
     * Null until onCreate installs LeakCanary; getRefWatcher hands it out from any context.
     */
    private var refWatcher: RefWatcher? = null
    // アクティビティのトランジションタイマー
    private var mActivityTransitionTimer: Timer? = null
    private var mActivityTransitionTimerTask: TimerTask? = null

    /**
     * Delay, in milliseconds, before the timer task resets both flags.
     */
    private val MAX_ACTIVITY_TRANSITION_TIME_MS: Long = 2000

    // UsageApiを呼び出す前かどうかを保持しておくフラグ
    var isBeforeLoginUsageApiCall = true

    // 通知設定をcheckする前かどうかを保持しておくフラグ
    var isBeforeCheckingNotificationSetting = true

    // タップが連打されないようにするクラス
    val doubleClickChecker = DoubleClickChecker()


    companion object {
        fun getRefWatcher(context: Context): RefWatcher? {
            // Requires the context's application context to be this class, or the cast throws.
            val application = context.applicationContext as NoichigoApplication
            return application.refWatcher
        }
    }


    /**
     * Each call creates a fresh Timer and task and overwrites the fields, so stop cancels only the
     * latest pair.
     */
    fun startActivityTransitionTimer() {

        this.mActivityTransitionTimer = Timer()
        this.mActivityTransitionTimerTask = object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own background thread, not the main thread.
                this@NoichigoApplication.isBeforeLoginUsageApiCall = true
                this@NoichigoApplication.isBeforeCheckingNotificationSetting = true
            }
        }

        this.mActivityTransitionTimer!!.schedule(
            this.mActivityTransitionTimerTask,
            MAX_ACTIVITY_TRANSITION_TIME_MS
        )
    }

    fun stopActivityTransitionTimer() {
        // Null checks let stop be called before any start.
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask!!.cancel()
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer!!.cancel()
        }
        // Only the usage flag is cleared here; isBeforeCheckingNotificationSetting keeps its
        // value.
        this.isBeforeLoginUsageApiCall = false
    }

    // ActivityIdとそれに対するweakReferenceを保持しておくMap
    // キーがint型の昇順にsortされるTreeMapを利用
    var weakActivityMap: MutableMap<Int, WeakReference<RootActivity>> = TreeMap()

    /**
     * Starting value for activity numbering; clearWeakActivityMap restores it.
     */
    var lastActivityNumber = 2000000000

    // 全activityのObjectを保持しているMapを削除する。
    fun clearWeakActivityMap() {
        // Replaces the map rather than clearing it, so anyone holding the old map still sees its
        // entries.
        weakActivityMap = TreeMap()
        lastActivityNumber = 2000000000
    }

    override fun onCreate() {
        super.onCreate()
        refWatcher = LeakCanary.install(this)
        TrackingManager.initFirebaseAnalytics(this)

        // Karte.io SDK 初期化
        val karteApplicationKey = BuildTypeConfig.KARTE_APPLICATION_KEY
        // Karte is set up only when the build type supplies a key.
        if (karteApplicationKey != null) {
            KarteApp.setup(this, karteApplicationKey)
        }

        // ContentsDataRequestTaskで使うUser-Agent値をセットしておく
        val webView = WebView(this)
        val settings = webView.getSettings()
        val defaultUserAgent = settings.getUserAgentString()

        val appVersion = CommonUtility.getVersionName(applicationContext)


        val strFormattedUserAgent: String
        strFormattedUserAgent = String.format(
            ConstCommon.ADDITIONAL_UA_FORMAT, // %1$s = Product名, %2$s = パッケージ名, %3$s = APPバージョン番号
            Const.UA_API, packageName, appVersion
        )

        // The default User-Agent plus the formatted product, package and version suffix is stored
        // class-wide, so later ContentsDataRequestTask requests use it.
        val newUserAgent = defaultUserAgent + strFormattedUserAgent
        ContentsDataRequestTask.userAgent = newUserAgent

        // F@iv(Five)の設定値をセット
        // ユースケース① SDK 初期化 (Application ID の設定)
        val config = FiveAdConfig("YOUR_FIVE_APP_ID")
        // ユースケース② 利用するフォーマットの宣言
        config.formats = EnumSet.of(FiveAdFormat.CUSTOM_LAYOUT, FiveAdFormat.W320_H180)
        // ユースケース③ テストモードの設定
        config.isTest = false
        // ユースケース④ SDK初期化
        if (!FiveAd.isInitialized()) {
            // The isInitialized guard keeps the Five SDK from being initialized twice.
            FiveAd.initialize(this, config)
        }
        // ミュート設定
        val five: FiveAd = FiveAd.getSingleton()
        five.enableSound(false)

        // AdMob SDK 初期化
        MobileAds.initialize(this);
        MobileAds.setAppVolume(0f)
        MobileAds.setAppMuted(true)

        // アプリバージョンと最後に起動されたバージョンを比較し、
        // 初回起動またはアップグレード後の起動の場合に通知設定を更新する
        val versionCode = CommonUtility.getVersionName(this)
        val sharedPref = this.getSharedPreferences("versionData", Context.MODE_PRIVATE)
        val savedVersionCode = sharedPref.getString("currentVersion", null)
        // Runs when no version is stored or isOverAppVersion(saved, current) holds; the current
        // version is saved at the end, so the block does not run again for the same stored
        // version.
        if (savedVersionCode == null || CommonUtility.isOverAppVersion(savedVersionCode, versionCode)) {
            // UUIDを取得
            val sharedPrefUUID = this.getSharedPreferences("deviceId", Context.MODE_PRIVATE)
            val uuid = sharedPrefUUID.getString("uuid", null)
            // A fresh install has no saved version, so neither check below adds a type and no
            // request is sent.
            var androidNotificationType = 0

            // 最後に起動したバージョンが3.8.9以前なら通知タイプを追加する
            if (savedVersionCode != null &&
                !CommonUtility.isOverAppVersion("3.8.9", savedVersionCode)
            ) {
                val notificationAll = 13824
                androidNotificationType += notificationAll
            }

            // 最後に起動したバージョンが4.0.0以前なら通知タイプを追加する
            if (savedVersionCode != null &&
                !CommonUtility.isOverAppVersion("4.0.0", savedVersionCode)
            ) {
                // When both checks hold, the type is 13824 + 32768 = 46592; when only this one
                // holds, it is 32768.
                androidNotificationType += 32768
            }


            // 追加する通知タイプがある場合のみAPIを呼ぶ
            if (androidNotificationType > 0) {
                val myParams = java.util.HashMap<String, Any?>()
                myParams.put("uuid", uuid)
                myParams.put("type", androidNotificationType.toString())
                val task = ContentsDataRequestTask(this, myParams)
                // No callback is set, so the response is not handled here.
                task.execute(ConstCommon.API_URL_TOP + "/V2/add-push-notification-type")
            }

            // プッシュ設定の更新が必要であることを保存
            val sharedPrefDeviceId = getSharedPreferences("deviceId", Context.MODE_PRIVATE)
            val editor4DeviceId = sharedPrefDeviceId.edit()
            // Stored in the same "deviceId" preferences that hold the uuid.
            editor4DeviceId.putBoolean("needToUpdatePushSetting", true)
            editor4DeviceId.apply()

            // APPバージョンの保存
            val editor = sharedPref.edit()
            // apply writes asynchronously, so the stored value may reach disk after onCreate
            // continues.
            editor.putString("currentVersion", versionCode)
            editor.apply()
        }

        // Runs on every launch, whether or not the version block above ran.
        PushNotificationUtil.callUpdateNotificationSettingAPI(this)

        // インタースティシャル広告をプリロード
        val adRateManager = AdRateManager()
        // The interstitial is preloaded only when AdRateManager says an ad should show before
        // reading.
        if (adRateManager.shouldDisplayAdBeforeReading(this)) {
            InterstitialAdManager.loadAdBeforeReading(this)
        }
    }
}
