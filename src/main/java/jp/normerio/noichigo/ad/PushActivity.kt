/*
 * Opens the screen a push notification points to, then closes itself. onCreate stores the launch
 * intent's payload through PushNotificationUtil, and onResume reads it back, clears it and
 * dispatches on it, so onCreate must run before any read. If this activity is the task root,
 * MainActivity starts instead and the stored data is left in place. Otherwise a karte link wins
 * over the numeric type, and the type picks the target activity and what the url field carries.
 */
package jp.normerio.noichigo.ad

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Window
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.PushNotificationUtil
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.URLUtil
import org.apache.commons.lang.StringUtils

class PushActivity : RootActivity() {
    /**
     * Its customisedTitle4GA is the screen title sent with the open-notification event for type 0.
     */
    override val screenInfo: TrackingManager.ScreenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Push)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the title bar is removed before the base class sets up
        // any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        PushNotificationUtil.savePushData(this, intent)
    }

    override fun onResume() {
        super.onResume()
        // When nothing of this app sits under it in the task, MainActivity is started and the
        // finish at the end runs without clearing the stored data.
        if (isTaskRoot) {
            startActivity(Intent(applicationContext, MainActivity::class.java))
        } else {
            val url = PushNotificationUtil.getUrl(applicationContext)
            val type = PushNotificationUtil.getType(applicationContext)
            val pushNotificationId = PushNotificationUtil.getId(applicationContext)
            val karteLink = PushNotificationUtil.getKarteLink(applicationContext)

            // The values are already copied into locals, so clearing here keeps a later resume
            // from acting on the same notification twice.
            PushNotificationUtil.clearData(applicationContext)
            if (karteLink != null) {
                URLUtil.startActivityByUrl(this, Uri.parse(karteLink))
                // Finishes and returns here, so the finish at the end is skipped on this path.
                finish()
                return
            } else if (StringUtils.isNotEmpty(type)) {
                // The emptiness check only rules out null and ""; text that is not a number throws
                // NumberFormatException here.
                val sendType = type!!.toInt()
                // Counted for every numeric type, including values that match no branch below.
                PushNotificationUtil.countUpOpenPush(applicationContext, pushNotificationId)
                when (sendType) {
                    1, 2 -> {
                        // Only the site's own URLs (Const.OWNER_URL_REGEX) open in BrowserActivity; any
                        // other URL goes to whatever app handles ACTION_VIEW.
                        if (CommonUtility.isURL(url!!, Const.OWNER_URL_REGEX)) {
                            val i = Intent(applicationContext, BrowserActivity::class.java)
                            i.putExtra("url", url)
                            startActivity(i)
                        } else {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }

                    0 -> {
                        // The event label is the category followed by the URL in parentheses, such
                        // as category "(" + url + ")".
                        TrackingManager.sendEventTracking4Activity(
                                screenInfo.customisedTitle4GA,
                                "${TrackingManager.NiFirebaseAnalyticsEvent.OpenNotification.category}(${url!!})",
                                javaClass.name,
                                Throwable().stackTrace[0].methodName,
                                TrackingManager.NiFirebaseAnalyticsEvent.OpenNotification.value)

                        TrackingManager.sendEvent4Karte(
                                TrackingManager.KarteEvent.OpenPushNotification,
                                mapOf(TrackingManager.KarteEventParam.PushNotificationId to pushNotificationId!!))

                        // ALLの場合はAPIでカウントアップ
                        val params = HashMap<String, String>()
                        // pushNotificationId is non-null here because the !! in the map above
                        // already asserted it.
                        params["adminPushId"] = pushNotificationId
                        params["appId"] = "1"
                        ContentsDataRequestTask(this, params)
                                .execute(ConstCommon.API_URL_TOP + "/api/count-up-open-admin-push.json")
                        if (CommonUtility.isURL(url, Const.OWNER_URL_REGEX)) {
                            val i = Intent(applicationContext, BrowserActivity::class.java)
                            i.putExtra("url", url)
                            startActivity(i)
                        } else {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                    // Routes exactly as types 1 and 2 do.
                    4, 8, 16, 32, 64, 8192 -> {
                        if (CommonUtility.isURL(url!!, Const.OWNER_URL_REGEX)) {
                            val i = Intent(applicationContext, BrowserActivity::class.java)
                            i.putExtra("url", url)
                            startActivity(i)
                        } else {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                    // The notification's URL is ignored and a fixed bookmark page opens.
                    256 -> {
                        val i = Intent(applicationContext, BrowserActivity::class.java)
                        i.putExtra("url", Const.BOOKMARK_ALL_URL)
                        startActivity(i)
                    }
                    // For these types the url field holds a book ID, passed on as the "bookId"
                    // extra.
                    512, 32768 -> {
                        val intent = Intent(applicationContext, ImpressionNoteEditActivity::class.java)
                        intent.putExtra("bookId", url)
                        startActivity(intent)
                    }
                    1024 -> {
                        val intent = Intent(applicationContext, ReviewByBookActivity::class.java)
                        intent.putExtra("bookId", url)
                        startActivity(intent)
                    }
                    2048 ->{
                        val intent = Intent(applicationContext, BrowserActivity::class.java)
                        intent.putExtra("url", Const.URL_TOP + "/writer")
                        startActivity(intent)
                    }
                    // Here url holds a genre ID, which RankingActivity parses as an integer.
                    4096, 16384 -> {
                        //ランキングの内容をみせる
                        val intent = Intent(applicationContext, RankingActivity::class.java)
                        intent.putExtra("genreId", url)
                        startActivity(intent)
                    }
                }
            }
        }
        // Removes this activity once a target has been started, or when the type matches no
        // branch.
        finish()
    }
}
