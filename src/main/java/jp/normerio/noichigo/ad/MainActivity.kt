/*
 * MainActivity hosts the home screen and routes outside entry points into it. onCreate puts a
 * TopFragment into mainContents, writes first-use flags, registers the push type on first launch
 * and asks the launcher for a shortcut once. onResume opens any stored push notification target,
 * loads pop-up ad info and may offer the notification-settings dialog. onNewIntent turns
 * custom-scheme URIs into activity launches, or into fragment transactions on the child
 * FragmentManager of HomeContentsFragment, which getHomeContentsFragmentManager finds. The
 * "pushSetting" preferences are shared state: onCreate reads pushFirstSettingFlag,
 * showPushSettingDialog clears it and writes pushDialogTime, and the dialog listeners and
 * showSysNotificationSetting move pushDialogStatus between states.
 */
package jp.normerio.noichigo.ad

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.Window

import androidx.fragment.app.FragmentManager

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.HashMap

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.enums.PushDialogStatusEnum
import jp.normerio.books.commons.android.jackson.bean.GroupPickupRecentBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.NotificationUtility
import jp.normerio.noichigo.ad.enums.CustomSchemeHostEnum
import jp.normerio.noichigo.ad.enums.DefaultSharedPreferenceKeyEnum
import jp.normerio.noichigo.ad.enums.SliderPagerItemsTypeEnum
import jp.normerio.noichigo.ad.fragment.BookListFragment
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.fragment.ContentsWithHeaderFragment
import jp.normerio.noichigo.ad.fragment.HomeContentsFragment
import jp.normerio.noichigo.ad.fragment.MyMenuFragment
import jp.normerio.noichigo.ad.fragment.SearchResultFragment
import jp.normerio.noichigo.ad.fragment.TopFragment
import jp.normerio.noichigo.ad.fragment.TopSliderFragment
import jp.normerio.noichigo.ad.fragment.WebViewFragment
import jp.normerio.noichigo.ad.utils.AdRateManager
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.PushNotificationUtil
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.URLUtil
import jp.normerio.noichigo.ad.utils.Utility

import org.apache.commons.lang.StringUtils

class MainActivity : RootActivity() {

    /**
     * Overrides the inherited screenInfo with null, so this activity supplies no TrackingManager
     * screen description of its own.
     */
    override val screenInfo = null

    /**
     * Holds the dialog most recently built by showPushSettingDialog; it is only assigned and shown
     * there.
     */
    private var pushSettingDialog: BooksDialog? = null

    /**
     * Receives the JSON from the group-pickup-recent request started in onNewIntent and shows it
     * as a header plus slider inside the home contents. The activity is held weakly, so a pending
     * request does not keep a destroyed activity alive; if the activity is gone, success and
     * failure are both dropped.
     */
    @Suppress("ClassName")
    private class GroupPickupApiCallback(activity: MainActivity) : AsyncTaskCallback<String, Exception> {

        private val weakActivity: WeakReference<MainActivity> = WeakReference(activity)
        /**
         * Set by onNewIntent from the URI's title query before each request. One callback instance
         * serves every request, so a newer intent overwrites the title that an older response
         * still in flight will use.
         */
        var title = ""

        override fun onFinishTask(result: String?) {
            weakActivity.get()?.also { activity ->

                var groupPickupRecentBean: GroupPickupRecentBean? = null
                try {
                    // A null or malformed result makes readValue throw; the exception is
                    // swallowed, the bean stays null, and the check below reports it as a parse
                    // error.
                    groupPickupRecentBean = ObjectMapper().readValue(result, GroupPickupRecentBean::class.java)
                } catch (e: Exception) {
                    /* スルー */
                }
                // Missing data or a missing pickups list counts as a parse error and ends here; an
                // empty pickups list passes and is shown.
                if (groupPickupRecentBean?.data?.pickups == null ) {
                    /* 返ってきたJSONのパースエラー */
                    Utility.dispErrMsg4PersingErr(activity)
                    return
                }

                // When no HomeContentsFragment is attached, the lambda does not run and the parsed
                // data is discarded without a message.
                activity.getHomeContentsFragmentManager()?.also { fragmentManager ->
                    val fragmentTransaction = fragmentManager.beginTransaction()

                    // All three replacements share one transaction, so dummyContents,
                    // headerContainer and contentBelowHeader change together and one back press
                    // undoes all of them.
                    val contentsWithHeaderFragment = ContentsWithHeaderFragment()
                    fragmentTransaction.replace(R.id.dummyContents, contentsWithHeaderFragment)

                    val headerFragment = CommonHeaderFragment()
                    val headerArg4HeaderFragment = Bundle()
                    headerArg4HeaderFragment.putString("title", title)
                    // Parent is the back-button target type passed to the header; every header
                    // built in this file passes the same value.
                    headerArg4HeaderFragment.putSerializable("backBtnTargetType", CommonHeaderFragment.BackBtnTargetType.Parent)
                    headerFragment.arguments = headerArg4HeaderFragment
                    fragmentTransaction.replace(R.id.headerContainer, headerFragment, CommonHeaderFragment::class.java.name)

                    val topSliderFragment = TopSliderFragment()
                    val arguments = Bundle()
                    arguments.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.GroupPickup)
                    // The !! cannot throw here because the check above returned when data was
                    // null.
                    arguments.putSerializable("groupPickupData", groupPickupRecentBean!!.data!!)
                    topSliderFragment.arguments = arguments
                    fragmentTransaction.replace(R.id.contentBelowHeader, topSliderFragment, TopSliderFragment::class.java.name)
                    // Adds the transaction to the back stack of the home contents child manager,
                    // not of the activity's own FragmentManager.
                    fragmentTransaction.addToBackStack(TopSliderFragment::class.java.name)

                    // commit() is asynchronous and must happen before the activity saves its
                    // state; a response arriving after that makes FragmentManager throw
                    // IllegalStateException.
                    fragmentTransaction.commit()
                }
            }
        }

        /**
         * Shows the error through Utility.dispErrMsg4FailedTask with the received exception, only
         * while the activity still exists.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            weakActivity.get()?.also { activity ->
                Utility.dispErrMsg4FailedTask(activity, err)
            }
        }
    }

    /**
     * Created once per activity instance and reused by every group pickup request from
     * onNewIntent.
     */
    private val groupPickupApiCallback =
        GroupPickupApiCallback(
            this
        )

    /**
     * Request code that hasPlayServices passes to getErrorDialog; a resolution result would return
     * under this code.
     */
    private val PLAY_SERVICES_RESOLUTION_REQUEST = 78687612

    override
    fun onCreate(savedInstanceState: Bundle?) {

        // requestWindowFeature must run before any content is set, so it precedes super.onCreate
        // and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Shows the Play services error dialog fragment under request code 10001 when the status
        // is a resolvable error; on SUCCESS nothing is shown. hasPlayServices at the end of
        // onCreate checks the same status a second time.
        GoogleApiAvailability.getInstance().showErrorDialogFragment(this, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this), 10001)

        val tf = TopFragment()
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // replace: a TopFragment restored with a recreated activity (rotation) is not stacked
        // under the new one
        ft.replace(R.id.mainContents, tf)
        // commit() is asynchronous, so the TopFragment is attached only after onCreate returns;
        // getHomeContentsFragmentManager returns null until then.
        ft.commit()

        //初回利用フラグ
        val sp2 = getSharedPreferences("versionData", Context.MODE_PRIVATE)
        // アプリ起動時
        if(BuildConfig.FLAVOR == "noichigo") {
            // Only the "noichigo" flavor writes the first-use flag here, and it always writes
            // false.
            val editor = sp2.edit()
            editor.putBoolean(Constants.SP_FIRST_USE, false)
            editor.apply()
        }

        /* 初回起動時はUUIDとプッシュ通知種別を送信する */
        val pSettingData = getSharedPreferences("pushSetting", Context.MODE_PRIVATE)
        // Defaults to true and is cleared only by showPushSettingDialog, which runs from onResume
        // after onCreate. On a fresh install, onCreate sends the registration below, then the
        // first onResume clears the flag and returns without a dialog; later launches skip both.
        val pushFirstSettingFlag = pSettingData.getBoolean("pushFirstSettingFlag", true)
        if (pushFirstSettingFlag) {
            val deviceId = getSharedPreferences("deviceId", Context.MODE_PRIVATE)
            // uuid is null when the "deviceId" preferences hold no value; the map then carries
            // null for that key.
            val uuid = deviceId.getString("uuid", null)
            val params = HashMap<String?, String?>()
            params["uuid"] = uuid
            params["appId"] = "1"
            params["type"] = 46683.toString()
            // No callback is set on this request, so its result and failures are not handled here.
            val req = ContentsDataRequestTask(this, params)
            req.execute("${ConstCommon.API_URL_TOP}/api/update-push-notification-type.json")
        }

        // Called on every onCreate, but createShortcut acts only until its Shortcut flag is
        // stored.
        createShortcut()
        hasPlayServices()
    }

    override
    fun onResume() {
        super.onResume()
        /* プッシュ通知からの起動を実装 */
        openPushNotification()

        // 広告のポップ表示の広告ロード
        val adRateManager = AdRateManager()
        // A fresh AdRateManager is made on every resume and given the application context rather
        // than the activity.
        adRateManager.initDisplayAdInfo(applicationContext)

        // Runs after openPushNotification on every resume, so the dialog can appear on top of the
        // screen the notification opened.
        showPushSettingDialog()
        // hasPlayServices also runs in onCreate, so a fresh launch checks twice and can show its
        // dialog on every resume while the status is not SUCCESS.
        hasPlayServices()
    }

    /**
     * Decides whether to offer the notification setting. The very first call only clears
     * pushFirstSettingFlag. After that the dialog needs all of: notifications disabled, the first
     * check in this process, at least seven days since pushDialogTime, and a status of FIRST_TIME,
     * LATER or ON. NEVER, or any other status, leaves setBtnStr null, so nothing is shown.
     */
    private fun showPushSettingDialog() {
        /* プッシュ通知の設定ダイアログを表示する処理 */
        val pSettingData = getSharedPreferences("pushSetting", Context.MODE_PRIVATE)
        val pushFirstSettingFlag = pSettingData.getBoolean("pushFirstSettingFlag", true)
        if (pushFirstSettingFlag) {
            val editor = pSettingData.edit()
            editor.putBoolean("pushFirstSettingFlag", false)
            editor.apply()
            // Returning here means no dialog is ever offered on the first resume after install.
            return
        }
        /* プッシュ通知が設定されていない場合 */
        if (!NotificationUtility.isNotificationEnabled(this@MainActivity)) {
            val mainApp = application as NoichigoApplication
            // The flag lives on the application object, so it lasts for the process. It is cleared
            // before the week check, so a resume blocked by that check does not retry until the
            // process restarts.
            if (mainApp.isBeforeCheckingNotificationSetting) {
                mainApp.isBeforeCheckingNotificationSetting = false

                /* 1週間に1回ダイアログを表示する */
                val lastTimeDispDialog = pSettingData.getLong("pushDialogTime", 0)
                val calendar = Calendar.getInstance()
                // Cutoff is now minus seven days. If the dialog was last shown at time T, a resume
                // at T plus 6 days has a cutoff before T and shows nothing; at T plus 8 days the
                // cutoff is after T and it shows.
                calendar.add(Calendar.DATE, -7)

                if (lastTimeDispDialog < calendar.timeInMillis) {
                    var setBtnStr: String? = null
                    var cancelBtnStr: String? = null
                    var dialogListener: BooksDialogListener? = null
                    // A missing status is read as FIRST_TIME.
                    val pushDialogStatus = pSettingData.getInt("pushDialogStatus", PushDialogStatusEnum.FIRST_TIME.value)
                    // Status transitions: the positive button in any state goes to ON through
                    // showSysNotificationSetting; the negative button goes FIRST_TIME to LATER,
                    // LATER to NEVER and ON back to LATER. Only LATER offers the
                    // never-display-again button.
                    when (PushDialogStatusEnum.valueOf(pushDialogStatus)) {
                        PushDialogStatusEnum.FIRST_TIME -> {
                            setBtnStr = getString(R.string.set_on)
                            cancelBtnStr = getString(R.string.later_btn)
                            dialogListener = object : BooksDialogListener {
                                override fun doPositiveClick() {
                                    showSysNotificationSetting()
                                }

                                override fun doNegativeClick() {
                                    val editor = getSharedPreferences("pushSetting", Context.MODE_PRIVATE).edit()
                                    editor.putInt("pushDialogStatus", PushDialogStatusEnum.LATER.value)
                                    editor.apply()
                                }
                            }
                        }
                        PushDialogStatusEnum.LATER -> {
                            setBtnStr = getString(R.string.set_on)
                            cancelBtnStr = getString(R.string.never_display_again)
                            dialogListener = object : BooksDialogListener {
                                override fun doPositiveClick() {
                                    showSysNotificationSetting()
                                }

                                override fun doNegativeClick() {
                                    val editor = getSharedPreferences("pushSetting", Context.MODE_PRIVATE).edit()
                                    editor.putInt("pushDialogStatus", PushDialogStatusEnum.NEVER.value)
                                    editor.apply()
                                }
                            }
                        }
                        PushDialogStatusEnum.ON -> {
                            setBtnStr = getString(R.string.set_on)
                            cancelBtnStr = getString(R.string.later_btn)
                            dialogListener = object : BooksDialogListener {
                                override fun doPositiveClick() {
                                    showSysNotificationSetting()
                                }

                                override fun doNegativeClick() {
                                    val editor = getSharedPreferences("pushSetting", Context.MODE_PRIVATE).edit()
                                    editor.putInt("pushDialogStatus", PushDialogStatusEnum.LATER.value)
                                    editor.apply()
                                }
                            }
                        }
                        else -> {/* 無視 */ }
                    }

                    // setBtnStr is set only when one of the three branches ran, and each branch
                    // also sets cancelBtnStr and dialogListener, so the !! below cannot throw. The
                    // timestamp is written before showing, so the seven days count from display
                    // whichever button is pressed.
                    if (StringUtils.isNotEmpty(setBtnStr)) {
                        val editor = pSettingData.edit()
                        val now = Calendar.getInstance()
                        editor.putLong("pushDialogTime", now.timeInMillis)
                        editor.apply()

                        pushSettingDialog = BooksDialog.getNewInstance(this@MainActivity,
                                getString(R.string.push_notification_setting),
                                getString(R.string.please_set_on_for_notification),
                                setBtnStr!!,
                                cancelBtnStr!!,
                                dialogListener!!
                        )
                        pushSettingDialog!!.show()
                    }
                }
            }
        }
    }


    /**
     * Marks the status ON before leaving the app, sends a tracking event, and opens the system
     * notification settings for this package.
     */
    private fun showSysNotificationSetting() {
        val editor = getSharedPreferences(
            "pushSetting",
            Context.MODE_PRIVATE
        ).edit()
        editor.putInt("pushDialogStatus", PushDialogStatusEnum.ON.value)
        editor.apply()

        // 「通知をONにする」選択時のトラッキング
        val className = javaClass.name
        // Frame 0 of a new Throwable's stack is the method that created it, so methodName is this
        // method's own name.
        val stackTraceElement = Throwable().stackTrace[0]
        val methodName = stackTraceElement.methodName
        TrackingManager.sendEventTracking4Activity(null,
            "プッシュ通知設定オン",
            className,
            methodName,
            TrackingManager.NiFirebaseAnalyticsEvent.TurnOnNotificationSetting.value)

        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        // The app_package and app_uid extras are sent alongside EXTRA_APP_PACKAGE, so settings
        // screens that read either form find this app.
        intent.putExtra("app_package", packageName)
        intent.putExtra("app_uid", applicationInfo.uid)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        // NEW_TASK together with MULTIPLE_TASK opens the settings screen in its own task, separate
        // from this activity's task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        startActivity(intent)
    }


    /**
     * Opens the target of a stored push notification. A karteLink takes priority over everything
     * else. Otherwise the numeric type chooses the action, and url carries either a URL, a genre
     * id or a book id depending on that type. An empty type does nothing beyond clearing the
     * stored data.
     */
    private fun openPushNotification() {
        val url = PushNotificationUtil.getUrl(applicationContext)
        val type = PushNotificationUtil.getType(applicationContext)
        val adminPushId = PushNotificationUtil.getId(applicationContext)

        /* Karte.io */
        val karteLink = PushNotificationUtil.getKarteLink(applicationContext)
        // The stored data is cleared before any branching, so the same notification is not
        // reopened on the next resume, even if a later step throws.
        PushNotificationUtil.clearData(applicationContext)
        if(karteLink != null) {
            URLUtil.startActivityByUrl(this, Uri.parse(karteLink))
            return
        }

        if (StringUtils.isNotEmpty(type)) {
            // A type that is not numeric makes Integer.parseInt throw NumberFormatException here.
            val notification = Integer.parseInt(type!!)
            // Counted for every numeric type, including those that open nothing below.
            PushNotificationUtil.countUpOpenPush(applicationContext, adminPushId)
            when (notification) {
                // These types are accepted and counted but open nothing here.
                4, 8, 16, 32, 64, 8192 -> {}
                0 -> {
                    // The category and url are combined as "category(url)"; url must be non-null
                    // for type 0, or the !! throws.
                    val category = TrackingManager.NiFirebaseAnalyticsEvent.OpenNotification.category!!
                    val categoryWithUrl = "$category(${url!!})"
                    val className = javaClass.name
                    val stackTraceElement = Throwable().stackTrace[0]
                    val methodName = stackTraceElement.methodName
                    TrackingManager.sendEventTracking4Activity(null,
                        categoryWithUrl,
                        className,
                        methodName,
                        TrackingManager.NiFirebaseAnalyticsEvent.OpenNotification.value)

                    val params = HashMap<String?, String?>()
                    params["adminPushId"] = adminPushId
                    params["appId"] = "1"
                    val req = ContentsDataRequestTask(this, params)
                    // A second, server-side count for type 0, sent with adminPushId; its result is
                    // not handled.
                    req.execute("${ConstCommon.API_URL_TOP}/api/count-up-open-admin-push.json")
                    // A url matching OWNER_URL_REGEX opens in the in-app BrowserActivity; any
                    // other url is handed to the system with ACTION_VIEW.
                    if (!CommonUtility.isURL(
                            url,
                            Const.OWNER_URL_REGEX
                        )
                    ) {
                        val uri = Uri.parse(url)
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } else {
                        val intent = Intent(applicationContext, BrowserActivity::class.java)
                        intent.putExtra("url", url)
                        startActivity(intent)
                    }
                }
                1, 2 -> {
                    // Same routing as type 0, but without tracking or the server count, and a null
                    // url throws at this !!.
                    if (!CommonUtility.isURL(
                            url!!,
                            Const.OWNER_URL_REGEX
                        )
                    ) {
                        val uri = Uri.parse(url)
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } else {
                        val intent = Intent(applicationContext, BrowserActivity::class.java)
                        intent.putExtra("url", url)
                        startActivity(intent)
                    }
                }
                4096 -> {
                    val intentGenreList = Intent(applicationContext, RankingActivity::class.java)
                    // Here the url field carries a genre id, which is passed on as genreId.
                    intentGenreList.putExtra("genreId", url)
                    startActivity(intentGenreList)
                }
                256 -> {
                    val intentBookMarkList = Intent(applicationContext, BrowserActivity::class.java)
                    intentBookMarkList.putExtra("url", Const.BOOKMARK_ALL_URL)
                    startActivity(intentBookMarkList)
                }
                512,
                32768 -> {
                    val intentImpressionNoteEditActivity =
                        Intent(applicationContext, ImpressionNoteEditActivity::class.java)
                    // For these two types, and for 1024 below, the url field carries a book id.
                    intentImpressionNoteEditActivity.putExtra("bookId", url)
                    startActivity(intentImpressionNoteEditActivity)
                }
                1024 -> {
                    val intentReviewByBook = Intent(applicationContext, ReviewByBookActivity::class.java)
                    intentReviewByBook.putExtra("bookId", url)
                    startActivity(intentReviewByBook)
                }
                2048 -> {
                    val intentWriter = Intent(applicationContext, BrowserActivity::class.java)
                    intentWriter.putExtra("url", Const.URL_TOP + "/writer")
                    startActivity(intentWriter)
                }
                else -> {}
            }
        }

    }

    /**
     * The back key pops the activity's own FragmentManager back stack when it has entries;
     * otherwise default handling runs. Entries added through getHomeContentsFragmentManager belong
     * to a child manager and are not counted here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val fragmentManager = supportFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Sets shouldSkipTrackingOnce on each WebViewFragment in the home contents whose screen is
     * Home. It does nothing when the home manager or such fragments are absent; onNewIntent calls
     * it before opening screens over the home.
     */
    private fun skipHomeTracking() {
        val homeContentsFragmentManager = getHomeContentsFragmentManager()
        if (homeContentsFragmentManager != null) {
            homeContentsFragmentManager.fragments?.forEach {  fragment ->
                when(fragment) {
                    is WebViewFragment -> {
                        if (fragment.screenInfo?.screenEnum == TrackingManager.ScreenEnum.Home) {
                            // The !! follows an equality check that succeeds only when screenInfo
                            // is non-null.
                            fragment.screenInfo!!.shouldSkipTrackingOnce = true
                        }
                    }
                }
            }
        }
    }

    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.data?.also {

            if (it.host == CustomSchemeHostEnum.GroupPickup.hostName) {
                // The parameter map is empty; the callback is attached before execute, so the
                // response reaches groupPickupApiCallback.
                val groupPickupRecentReq = ContentsDataRequestTask(this@MainActivity, hashMapOf<String, Any>())
                // A missing title query becomes an empty string for the header.
                groupPickupApiCallback.title = intent.data!!.getQueryParameter("title") ?: ""
                groupPickupRecentReq.setCallback(groupPickupApiCallback)
                groupPickupRecentReq.execute(BooksConstants.API_V2_URL + "group-pickup-recent")

                skipHomeTracking()
                return
            } else if (it.host == CustomSchemeHostEnum.Writer.hostName) {
                skipHomeTracking()
                // This local intent shadows the method parameter within the branch.
                val intent = Intent(this, BrowserActivity::class.java)
                intent.putExtra("trackingScreen",
                    TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.WriterMenu)
                )
                intent.putExtra("needToLogin", true)
                intent.putExtra("url", Const.URL_TOP + "/writer")
                startActivity(intent)
                return
            } else {
                // noichigo://カスタムスキーマか判定 + 追加でactivityクエリが1またはtrueの場合、Activityで表示
                if (StringUtils.startsWith(it.toString(), "noichigo://")) {
                    val activity = it.getQueryParameter("activity")
                    if (activity == "1" || activity == "true") {
                        // ホーム画面のトラッキングを一度スキップする
                        skipHomeTracking()

                        // Activity起動
                        val fragmentActivityLauncher = Intent(applicationContext, FragmentContainerActivity::class.java)
                        fragmentActivityLauncher.putExtra(FragmentContainerActivity.ARG_CUSTOM_SCHEME_URL,  it.toString())
                        startActivity(fragmentActivityLauncher)
                        // return@also leaves only the lambda, which is enough to skip building a
                        // transaction.
                        return@also
                    }
                }
                // Without an attached HomeContentsFragment nothing is opened for these hosts.
                getHomeContentsFragmentManager()?.also { homeContentsFragmentManager ->
                    val transaction = homeContentsFragmentManager.beginTransaction()
                    val contentsWithHeaderFragment = ContentsWithHeaderFragment()
                    // dummyContents is replaced for every host, including hosts that match no
                    // branch below.
                    transaction.replace(R.id.dummyContents, contentsWithHeaderFragment)

                    val headerFragmentArgs = Bundle()
                    val headerFragment = CommonHeaderFragment()
                    when (it.host) {
                        CustomSchemeHostEnum.MyPage.hostName -> {
                            headerFragmentArgs.putString("title", resources.getString(R.string.my_page))
                            headerFragmentArgs.putSerializable("backBtnTargetType", CommonHeaderFragment.BackBtnTargetType.Parent)
                            headerFragment.arguments = headerFragmentArgs
                            // MyPage adds its header and content instead of replacing them, so
                            // fragments already in those containers stay beneath the new ones;
                            // every other branch uses replace.
                            transaction.add(R.id.headerContainer, headerFragment, CommonHeaderFragment::class.java.name)

                            transaction.add(R.id.contentBelowHeader, MyMenuFragment(), MyMenuFragment::class.java.name)
                            transaction.addToBackStack(MyMenuFragment::class.java.name)
                        }
                        CustomSchemeHostEnum.GroupPickupFrame.hostName -> {
                            val title = it.getQueryParameter("title")
                            val groupPickupId = it.getQueryParameter("id")
                            val contentsArguments = Bundle()
                            val screenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GroupPickupFrameList)
                            // The title is appended in full-width parentheses, for example base
                            // plus "（A）" for title A; a missing title is concatenated as the text
                            // "null".
                            screenInfo.customisedTitle4Karte = screenInfo.customisedTitle4Karte + "（" + title + "）"
                            contentsArguments.putSerializable("trackingScreen", screenInfo)
                            contentsWithHeaderFragment.arguments = contentsArguments
                            headerFragmentArgs.putString("title", title)
                            headerFragmentArgs.putSerializable("backBtnTargetType", CommonHeaderFragment.BackBtnTargetType.Parent)
                            headerFragment.arguments = headerFragmentArgs
                            transaction.replace(R.id.headerContainer, headerFragment, CommonHeaderFragment::class.java.name)

                            val contentBelowHeaderFragmentArg = Bundle()
                            contentBelowHeaderFragmentArg.putSerializable("type", BookListFragment.BookListType.GroupPickupFrame)
                            val paramMap = HashMap<String?, String?>()
                            // A missing id query stores null in the map.
                            paramMap["id"] = groupPickupId
                            contentBelowHeaderFragmentArg.putSerializable("paramMap", paramMap)

                            val contentBelowHeaderFragment = BookListFragment()
                            contentBelowHeaderFragment.arguments = contentBelowHeaderFragmentArg
                            transaction.replace(R.id.contentBelowHeader, contentBelowHeaderFragment, BookListFragment::class.java.name)
                            transaction.addToBackStack(BookListFragment::class.java.name)
                        }
                        CustomSchemeHostEnum.Ranking.hostName -> {
                            headerFragmentArgs.putString("title", resources.getString(R.string.ranking))
                            headerFragmentArgs.putSerializable("backBtnTargetType", CommonHeaderFragment.BackBtnTargetType.Parent)
                            headerFragment.arguments = headerFragmentArgs
                            transaction.replace(R.id.headerContainer, headerFragment, CommonHeaderFragment::class.java.name)

                            val contentBelowHeaderFragment = TopSliderFragment()
                            val contentBelowHeaderFragmentArg = Bundle()
                            // The flavor picks Ranking or RankingBc; any other flavor leaves
                            // sliderPagerItemsType unset.
                            if (BuildConfig.FLAVOR == "noichigo") {
                                contentBelowHeaderFragmentArg.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.Ranking)
                            } else if (BuildConfig.FLAVOR == "berrys") {
                                contentBelowHeaderFragmentArg.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.RankingBc)
                            }
                            contentBelowHeaderFragment.arguments = contentBelowHeaderFragmentArg
                            transaction.replace(R.id.contentBelowHeader, contentBelowHeaderFragment, TopSliderFragment::class.java.name)
                            transaction.addToBackStack(TopSliderFragment::class.java.name)
                        }
                        CustomSchemeHostEnum.Finished.hostName -> {
                            headerFragmentArgs.putString("title", resources.getString(R.string.label_finished_book))
                            headerFragmentArgs.putSerializable("backBtnTargetType", CommonHeaderFragment.BackBtnTargetType.Parent)
                            headerFragment.arguments = headerFragmentArgs
                            transaction.replace(R.id.headerContainer, headerFragment, CommonHeaderFragment::class.java.name)

                            val contentBelowHeaderFragment = TopSliderFragment()
                            val contentBelowHeaderFragmentArg = Bundle()
                            contentBelowHeaderFragmentArg.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.Finished)
                            contentBelowHeaderFragment.arguments = contentBelowHeaderFragmentArg
                            transaction.replace(R.id.contentBelowHeader, contentBelowHeaderFragment, TopSliderFragment::class.java.name)
                            transaction.addToBackStack(TopSliderFragment::class.java.name)
                        }
                        CustomSchemeHostEnum.Recommend.hostName -> {
                            headerFragmentArgs.putString("title", resources.getString(R.string.editor_recommend))
                            headerFragmentArgs.putSerializable("backBtnTargetType", CommonHeaderFragment.BackBtnTargetType.Parent)
                            headerFragment.arguments = headerFragmentArgs
                            transaction.replace(R.id.headerContainer, headerFragment, CommonHeaderFragment::class.java.name)

                            val contentBelowHeaderFragment = TopSliderFragment()
                            val contentBelowHeaderFragmentArg = Bundle()
                            contentBelowHeaderFragmentArg.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.Recommend)
                            contentBelowHeaderFragment.arguments = contentBelowHeaderFragmentArg
                            transaction.replace(R.id.contentBelowHeader, contentBelowHeaderFragment, TopSliderFragment::class.java.name)
                            transaction.addToBackStack(TopSliderFragment::class.java.name)
                        }
                        CustomSchemeHostEnum.PopularKeywords.hostName -> {
                            // All three word queries are required; a missing one makes its !!
                            // throw NullPointerException before anything is committed.
                            val keywords = arrayListOf<String>(
                                it.getQueryParameter("word1")!!,
                                it.getQueryParameter("word2")!!,
                                it.getQueryParameter("word3")!!
                            )
                            headerFragmentArgs.putString("title", resources.getString(R.string.popular_keyword))
                            headerFragmentArgs.putSerializable("backBtnTargetType", CommonHeaderFragment.BackBtnTargetType.Parent)
                            headerFragment.arguments = headerFragmentArgs
                            transaction.replace(R.id.headerContainer, headerFragment, CommonHeaderFragment::class.java.name)

                            val contentBelowHeaderFragment = TopSliderFragment()
                            val contentBelowHeaderFragmentArg = Bundle()
                            contentBelowHeaderFragmentArg.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.PopularKeyword)
                            contentBelowHeaderFragmentArg.putStringArrayList("keywords", keywords)
                            contentBelowHeaderFragment.arguments = contentBelowHeaderFragmentArg
                            transaction.replace(R.id.contentBelowHeader, contentBelowHeaderFragment, TopSliderFragment::class.java.name)
                            transaction.addToBackStack(TopSliderFragment::class.java.name)
                        }
                        CustomSchemeHostEnum.PopularKeyword.hostName -> {
                            val keyword = it.getQueryParameter("word")
                            val contentArguments = Bundle()
                            val screenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.AttentionKeywordList)
                            screenInfo.customisedTitle4Karte = screenInfo.customisedTitle4Karte + "（" + keyword + "）"
                            contentArguments.putSerializable("trackingScreen", screenInfo)
                            contentsWithHeaderFragment.arguments = contentArguments
                            headerFragmentArgs.putString("title", keyword)
                            headerFragmentArgs.putSerializable("backBtnTargetType", CommonHeaderFragment.BackBtnTargetType.Parent)
                            headerFragment.arguments = headerFragmentArgs
                            transaction.replace(R.id.headerContainer, headerFragment, CommonHeaderFragment::class.java.name)

                            val contentBelowHeaderFragmentArg = Bundle()
                            // A missing word query makes keyword!! throw here, after the tracking
                            // title has already been built with "null".
                            contentBelowHeaderFragmentArg.putSerializable("paramMap", SearchResultFragment.getApiParams(null, false, false, false, null, keyword!!, null, 0))
                            contentBelowHeaderFragmentArg.putSerializable("type", BookListFragment.BookListType.Search)

                            val contentBelowHeaderFragment = BookListFragment()
                            contentBelowHeaderFragment.arguments = contentBelowHeaderFragmentArg
                            // This BookListFragment is tagged with TopSliderFragment's class name,
                            // so a tag lookup by that name finds it, while its back stack entry
                            // uses BookListFragment's name.
                            transaction.replace(R.id.contentBelowHeader, contentBelowHeaderFragment, TopSliderFragment::class.java.name)
                            transaction.addToBackStack(BookListFragment::class.java.name)
                        }
                        else -> {
                        }
                    }
                    // For hosts that match no branch, this commits only the dummyContents
                    // replacement, with no back stack entry.
                    transaction.commit()
                }
            }
        }
    }

    /**
     * Asks the launcher for a shortcut to SplashActivity once per install: below Android O through
     * the INSTALL_SHORTCUT broadcast, from O on through ShortcutManager.requestPinShortcut. The
     * Shortcut flag in the "default" preferences is stored after the request, whatever the
     * launcher or the user does with it.
     */
    private fun createShortcut() {
        val defaultPrefs = getSharedPreferences("default", MODE_PRIVATE)
        if (!defaultPrefs.getBoolean(DefaultSharedPreferenceKeyEnum.Shortcut.name, false)) {
            val shortLabel = getString(R.string.app_name)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val shortcutIntent = Intent(this, SplashActivity::class.java)
                shortcutIntent.action = Intent.ACTION_MAIN
                shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val shortcutManager =
                        getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
                    val shortcutInfo = ShortcutInfo.Builder(
                        this,
                        "shortcut-main"
                    )
                        .setShortLabel(getString(R.string.app_name))
                        .setIcon(
                            Icon.createWithResource(
                                this,
                                R.mipmap.ic_launcher
                            )
                        )
                        .setIntent(
                            intent
                        )
                        .build()

                    // This branch pins the shortcut with this activity's current intent rather
                    // than shortcutIntent.
                    shortcutManager.requestPinShortcut(shortcutInfo, null)
                } else {
                    val installShortcutIntent = Intent()
                    installShortcutIntent.putExtra(
                        Intent.EXTRA_SHORTCUT_INTENT,
                        shortcutIntent
                    )
                    installShortcutIntent.putExtra(
                        Intent.EXTRA_SHORTCUT_NAME,
                        getString(R.string.app_name)
                    )
                    installShortcutIntent.putExtra(
                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(
                            this,
                            R.mipmap.ic_launcher
                        )
                    )
                    installShortcutIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
                    // The duplicate extra set to false asks launchers handling the broadcast not
                    // to create a second shortcut with the same name.
                    installShortcutIntent.putExtra("duplicate", false)
                    sendBroadcast(installShortcutIntent)
                }

            } else {
                val shortcutIntent = Intent(this, SplashActivity::class.java)
                shortcutIntent.action = Intent.ACTION_MAIN
                shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                val shortcutManager = getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
                val shortcutInfo = ShortcutInfo.Builder(this, "defaultShortcut")
                    .setShortLabel(shortLabel)
                    .setLongLabel(shortLabel)
                    .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                    .setIntent(shortcutIntent)
                    .build()
                // requestPinShortcut returns false when the launcher does not support pinning;
                // that result is ignored.
                shortcutManager.requestPinShortcut(shortcutInfo, null)
            }
            // Stored after the request regardless of its outcome, so the request is never
            // repeated.
            defaultPrefs.edit().putBoolean(DefaultSharedPreferenceKeyEnum.Shortcut.name, true).apply()
        }
    }

    /**
     * Returns true only on SUCCESS; for a user-resolvable error it also shows the Play services
     * dialog. Both callers ignore the returned value.
     */
    private fun hasPlayServices(): Boolean {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        if (status != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                val dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    this,
                    status,
                    PLAY_SERVICES_RESOLUTION_REQUEST
                )
                // getErrorDialog can return null, in which case nothing is shown.
                dialog?.show()
            }
            return false
        }
        return true
    }

    /**
     * Walks the activity's fragments for a TopFragment, then that fragment's children for a
     * HomeContentsFragment, and returns the child FragmentManager of the last match. It returns
     * null when either fragment is not attached yet.
     */
    private fun getHomeContentsFragmentManager(): FragmentManager? {
        var homeContentsFragmentManager: FragmentManager? = null
        supportFragmentManager.fragments.forEach { rootFragment ->
            if (rootFragment is TopFragment) {
                rootFragment.childFragmentManager.fragments.forEach { homeContentsFragment ->
                    if (homeContentsFragment is HomeContentsFragment) {
                        homeContentsFragmentManager = homeContentsFragment.childFragmentManager
                    }
                }
            }
        }
        return homeContentsFragmentManager
    }


}
