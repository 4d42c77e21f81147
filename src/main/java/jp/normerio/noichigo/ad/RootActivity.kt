/*
 * Base activity for the app's screens. It registers each instance under a decreasing number in the
 * application's weakActivityMap, and every finish path removes that entry again. On resume it
 * refreshes basic info, at most one Karte identify pass per day, the ad rate and a login-usage
 * call, then installs the in-app messaging delegate. onPause starts the application's transition
 * timer and onResume stops it, so these two calls must stay paired. goBackToActivityBy uses the
 * map to finish stacked activities in a batch.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import io.karte.android.inappmessaging.InAppMessaging
import io.karte.android.inappmessaging.InAppMessagingDelegate

import java.lang.ref.WeakReference
import java.util.Calendar

import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.noichigo.ad.utils.AdRateManager
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper
import jp.normerio.noichigo.ad.utils.BookmarkUtil4ListPage
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.URLUtil

/**
 * 各画面のActivityの親クラス。
 * アクティビティの挙動を定義する。
 *
 */
abstract class RootActivity : AppCompatActivity() {

    /**
     * Created in init, so it is available from construction, before onCreate runs.
     */
    val bookmarkUtil4ListPage: BookmarkUtil4ListPage
    /**
     * Key of this instance in weakActivityMap, assigned in onCreate.
     */
    private var activityNumber: Int = 0
    private var app: NoichigoApplication? = null

    init {
        bookmarkUtil4ListPage = BookmarkUtil4ListPage(this)
    }

    override fun finishAffinity() {

        app = getApplication() as NoichigoApplication
        app!!.weakActivityMap.remove(activityNumber)
        super.finishAffinity()
    }

    /**
     * Removes the map entry, then finishes this activity through the base finish rather than
     * finishFromChild.
     */
    override fun finishFromChild(child: Activity) {
        app = getApplication() as NoichigoApplication
        app!!.weakActivityMap.remove(activityNumber)
        super.finish()
    }

    override fun finishActivity(requestCode: Int) {
        app = getApplication() as NoichigoApplication
        app!!.weakActivityMap.remove(activityNumber)
        super.finishActivity(requestCode)
    }

    override fun finishActivityFromChild(child: Activity, requestCode: Int) {
        (getApplication() as NoichigoApplication).weakActivityMap
                .remove(activityNumber)
        super.finishActivityFromChild(child, requestCode)
    }


    override fun finish() {
        (getApplication() as NoichigoApplication).weakActivityMap.remove(activityNumber)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = getApplication() as NoichigoApplication
        // Numbers count down. For example, if lastActivityNumber is 10, this activity gets 9, and
        // 9 becomes the new lastActivityNumber below.
        activityNumber = app.lastActivityNumber - 1


        // At this number the method returns before updating lastActivityNumber or the map, so
        // nothing is registered for DeepLinkActivity or for screens sent back to the splash. Main,
        // Splash and UserRegistration fall through and are registered as usual.
        if (activityNumber == 1999999999) {
            //この番号になった場合、ディープリンク・メイン・スプラッシュ・会員登録以外の画面はMapに登録せず、スタックをクリアしてスプラッシュから起動し直す
            if (javaClass.getName() == DeepLinkActivity::class.java.getName()) {
                return
            } else if (javaClass.getName() != MainActivity::class.java.getName() && javaClass.getName() != SplashActivity::class.java.getName() && javaClass.getName() != UserRegistrationActivity::class.java.getName()) {
                val intent = Intent(getApplicationContext(), SplashActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                return
            }
        }
        val weakActivityMap = app.weakActivityMap
        app.lastActivityNumber = activityNumber
        weakActivityMap[activityNumber] = WeakReference<RootActivity>(this)
    }

    override fun onPause() {
        super.onPause()

        val app = getApplication() as NoichigoApplication
        app.startActivityTransitionTimer()
    }

    override fun onResume() {
        super.onResume()

        // Subclasses that return null for screenInfo send no screen tracking.
        screenInfo?.track(this)
        val app = getApplication() as NoichigoApplication
        this.app = app
        if (app.isBeforeLoginUsageApiCall) {
            val sp = this.getSharedPreferences("loginData", Context.MODE_PRIVATE)
            val login = sp.getBoolean("logined", false)
            val c = Calendar.getInstance()
            val nextTime = sp.getLong("nextBasicInfoTime4Karte", 0)
            //現在時間がnextTimeより大きければ
            if (nextTime < c.getTimeInMillis()) {
                if (login) {
                    //何もなければ、実行されたことがないので、次回実行からは一日後
                    var flag: Int = 0
                    // The flag is a bitmask. Each OR adds one content type for the logged-in
                    // helper request.
                    flag = flag or BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_BOOKMARK_INFO.rawValue
                    flag = flag or BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_NOTICE_COUNT.rawValue
                    flag = flag or BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_MAIL_COUNT.rawValue
                    flag = flag or BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_NEWS_COUNT.rawValue
                    flag = flag or BasicInfoNotificationHelper.BasicInfoContentBflag.CONTENT_MEMBER_DETAIL.rawValue
                    val basicInfoNotificationHelper = BasicInfoNotificationHelper(this.applicationContext, null, flag, true)
                    basicInfoNotificationHelper.getBasicInfo()
                } else {
                    val map = HashMap<TrackingManager.KarteIdentifyParam, Any>()
                    map.put(TrackingManager.KarteIdentifyParam.IsLogin,false)
                    TrackingManager.sendIdentifyInfo4Karte(map)
                    val basicInfoNotificationHelper = BasicInfoNotificationHelper(applicationContext)
                    basicInfoNotificationHelper.getBasicInfo()
                }

                val edit = sp.edit()
                // The next Karte refresh is allowed one calendar day after the current time.
                c.add(Calendar.DAY_OF_MONTH, 1)
                edit.putLong("nextBasicInfoTime4Karte", c.getTimeInMillis())
                edit.apply()
            } else {
                //ユーザーの有無にかかわらず、Karte以外の情報は取得
                val basicInfoNotificationHelper = BasicInfoNotificationHelper(applicationContext)
                basicInfoNotificationHelper.getBasicInfo()
            }

            AdRateManager().getAppAdRate(this)
            //ログインできていればこのタイミングでログインAPIを呼ぶ
            if (login) {
                val id = sp.getString("id", null)
                val up = sp.getString("uu", null)
                val apiPostMap = HashMap<String, Any?>()
                apiPostMap["mem"] = id
                apiPostMap["up"] = up
                apiPostMap["appId"] = "1"
                val apiRequestTask = ContentsDataRequestTask(this, apiPostMap)
                apiRequestTask.setCallback(null)
                apiRequestTask.execute(BooksConstants.API_URL + "/api/login-usage.json")
            }
        }

        // Uses the app field assigned just above, so the non-null assertion holds on this path.
        this.app!!.stopActivityTransitionTimer()
        // The delegate is replaced on every resume, so URLs open against the activity that is
        // currently in front.
        if (BuildTypeConfig.KARTE_APPLICATION_KEY != null) {
            InAppMessaging.delegate = AppMessagingDelegate(this)
        }
    }

    /**
     * 指定のアクティビティまで戻る
     *
     * @param actvityClassName
     */
    protected fun goBackToActivityBy(actvityClassName: String) {

        // Walks the map keys in iteration order. Each live activity visited is finished and
        // removed, up to and including the first one whose class name matches. The last key in
        // iteration order is never visited.
        app = getApplication() as NoichigoApplication
        val weakActivityMap = app!!.weakActivityMap
        val keys = weakActivityMap.keys
        val it = keys.iterator()
        val size = keys.size
        var i = 0
        while (it.hasNext()) {
            val key = it.next()
            i++
            if (i == size) {
                break
            }
            val reference = weakActivityMap[key]
            // Entries whose activity has already been collected are skipped and stay in the map.
            val activity = reference!!.get() ?: continue
            if (actvityClassName == activity.javaClass.getName()) {
                activity.callSuperFinish()
                // The entry is removed through the iterator because callSuperFinish does not touch
                // the map while the keys are being iterated.
                it.remove()
                break
            } else {
                activity.callSuperFinish()
                it.remove()
            }
        }
    }

    fun callSuperFinish() {
        // Bypasses this class's finish override, so the caller is responsible for removing the map
        // entry.
        super.finish()
    }

    /**
     * トーストのメッセージを表示する
     *
     * @param statusCode
     */
    open fun showToastMsg(statusCode: Int) {
        var t: Toast
        // Status 404 gets a long, centered server-stopped message. Every other code gets the short
        // network error message.
        if (statusCode == 404) {
            t = Toast.makeText(this, "現在、サーバー停止中です。\r\n\r\nサービスの再開時間など詳しくは\r\nWEB版「野いちご」を確認してください。\r\n\r\n   https://www.reading-service.example", Toast.LENGTH_LONG)
            t.setGravity(Gravity.CENTER, 0, 0)
            t.show()
        } else {
            t = Toast.makeText(this, ConstCommon.NETWORK_ERROR_MSG, Toast.LENGTH_SHORT)
            t.setGravity(Gravity.CENTER, 0, 0)
            t.show()
        }
    }

    private class AppMessagingDelegate internal constructor(activity: RootActivity) : InAppMessagingDelegate() {

        /**
         * A weak reference, so the delegate does not keep a finished activity alive.
         */
        private val weakActivity: WeakReference<RootActivity>

        init {
            weakActivity = WeakReference<RootActivity>(activity)
        }

        /**
         * Returns false in every case, after handing the URL to URLUtil if the activity still
         * exists.
         */
        override fun shouldOpenURL(url: Uri): Boolean {
            val activity = weakActivity.get()
            if (activity != null) {
                URLUtil.startActivityByUrl(activity, url, true)
            }
            return false
        }
    }

    /**
     * Screen tracking data used on resume. A null value turns tracking off for that screen.
     */
    abstract val screenInfo: TrackingManager.ScreenInfo?

    companion object {

        /**
         * 書き込み、削除系のAPIキー
         */
        const val API_ACTION_WRITE = "3"
        const val API_ACTION_DELETE = "4"
        const val ACTIVITY_REQUEST_FAME_LOGIN = 9419
        const val ACTIVITY_REQUEST_CODE_LOGIN = 2

        /**
         * API呼び出しに対するHTTPレスポンスステータスがエラーの場合の値
         */
        const val STATUS_CODE_ERROR = 500
    }


}
