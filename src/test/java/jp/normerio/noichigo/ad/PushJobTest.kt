/*
 * Drives the push-notification flow under Robolectric against StandInServer, which setUp resets
 * before each test so devices, counters and the request log begin from the server's reset state.
 * The tests register the device and its notification settings, then deliver data messages straight
 * to MyFirebaseMessagingService and inspect the notifications it posts. They then open
 * PushActivity with the intents those notifications carry and check which screen it starts next
 * and which open counters the server records. pushIntent and openPush rebuild what a notification
 * tap delivers, and the task-root flag chooses between the running-app path and the cold-start
 * path through MainActivity.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import jp.normerio.noichigo.ad.service.MyFirebaseMessagingService
import jp.normerio.noichigo.ad.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** ジョブ2〜4: プッシュ通知の登録、受信、開封 */
@RunWith(AppTestRunner::class)
class PushJobTest {

    /**
     * A getter rather than a stored value, so each access reads the application Robolectric has
     * set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NoichigoApplication
    /**
     * The "deviceId" preferences hold the uuid written on first launch and the
     * needToUpdatePushSetting flag that the tests poll.
     */
    private val deviceId get() = app.getSharedPreferences("deviceId", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Without the reset, counters and devices from an earlier test would remain, and checks
        // such as counter(...) == 1 could see a count left by another test.
        StandInServer.reset()
    }

    /** ランチャーからスプラッシュを経てメイン画面を開く */
    private fun startMain(): MainActivity = AppTest.startMain().get()

    /** 通知をタップしたときと同じく PushActivity を開き、次に起動された画面を返す */
    private fun openPush(intent: Intent, appRunning: Boolean): Intent? {
        // The task-root flag is set after create but before start and resume, so it is already in
        // place when the activity reaches those steps. Being the task root stands for a cold
        // launch, so appRunning = true maps to "not root".
        val controller = Robolectric.buildActivity(PushActivity::class.java, intent).create()
        shadowOf(controller.get()).setIsTaskRoot(!appRunning)
        controller.start().resume()
        // Lets posted and background work run before the started intent is read.
        AppTest.settle(500)
        // This is null when PushActivity started nothing, which is why callers add !!.
        return shadowOf(controller.get()).nextStartedActivity
    }

    private fun pushIntent(type: String, url: String?, id: String) = Intent(app, PushActivity::class.java)
        .putExtra("type", type).putExtra("url", url).putExtra("id", id)

    /**
     * A counter the server has not created yet reads as 0, so waitUntil can poll before the first
     * open arrives.
     */
    private fun counter(name: String) = StandInServer.data.counters[name] ?: 0

    @Test
    fun pushSettingsReachTheServer() {
        // 初回の起動: 通知設定の送信が済むとフラグが下り、メイン画面が初期の通知種別を送る
        startMain()
        // The first launch writes the uuid; !! fails the test at once if it is missing.
        val uuid = deviceId.getString("uuid", null)!!
        // Waits for both the server record and the cleared flag, because they are written at
        // different times. The default true makes a missing flag count as "not sent yet".
        AppTest.waitUntil { StandInServer.data.devices[uuid]?.type != null && !deviceId.getBoolean("needToUpdatePushSetting", true) }
        assertFalse(deviceId.getBoolean("needToUpdatePushSetting", true))
        assertEquals(46683, StandInServer.data.devices[uuid]!!.type)

        // 新しいトークン: ログイン中の会員とともにサーバーへ
        AppTest.login(app, "hanako")
        // onNewToken is called directly on a freshly created service instance; no real messaging
        // backend is involved.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        AppTest.waitUntil { StandInServer.data.devices[uuid]!!.token == "fcm-token-1" && !deviceId.getBoolean("needToUpdatePushSetting", true) }
        // The server stores the logged-in account's member id alongside the token.
        assertEquals(101, StandInServer.data.devices[uuid]!!.member)
        assertFalse(deviceId.getBoolean("needToUpdatePushSetting", true))

        // 3.8.9 からの更新後の起動: 新しい通知種別 (13824, 32768) を足す
        app.getSharedPreferences("versionData", Context.MODE_PRIVATE).edit().putString("currentVersion", "3.8.9").commit()
        // Running onCreate again with an older stored version makes the app follow its upgrade
        // path.
        app.onCreate()
        AppTest.waitUntil { StandInServer.data.devices[uuid]!!.type != 46683 }
        // The wait on the line above only checks that the value changed, so this asserts the exact
        // result: the old mask bitwise-OR'd with the two new types, keeping every bit that was
        // already set.
        assertEquals(46683 or 13824 or 32768, StandInServer.data.devices[uuid]!!.type)
        // The upgrade launch also rewrites the stored version.
        assertEquals("4.1.0", app.getSharedPreferences("versionData", Context.MODE_PRIVATE).getString("currentVersion", null))
    }

    @Test
    fun dataMessagePostsNotificationThatOpensPushScreen() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val data = Bundle().apply {
            putString("title", "新着レビュー"); putString("body", "放課後の約束にレビューが届きました")
            putString("type", "1024"); putString("id", "77"); putString("url", "1")
        }
        // RemoteMessage is built from a plain Bundle of data keys with no notification payload, so
        // the service itself has to build and post the notification.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))

        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification id is taken from the "id" data key, which is 77 here.
        val notification = shadowOf(nm).getNotification(77)
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.channelId)
        assertEquals("新着レビュー", shadowOf(notification).contentTitle)
        assertEquals("放課後の約束にレビューが届きました", shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PushActivity::class.java.name, tap.component!!.className)
        assertEquals(listOf("1024", "1", "77"), listOf(tap.getStringExtra("type"), tap.getStringExtra("url"), tap.getStringExtra("id")))

        // 次のプッシュが来ても、前の通知は自分のプッシュを開く
        data.putString("type", "4096"); data.putString("id", "78"); data.putString("url", "7")
        // The same bundle is reused with new values. The check below makes sure notifications 77
        // and 78 each keep their own tap extras and are not both overwritten by the latest push.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        val taps = listOf(77, 78).map { shadowOf(shadowOf(nm).getNotification(it).contentIntent).savedIntent }
        assertEquals(listOf("1024", "4096"), taps.map { it.getStringExtra("type") })
    }

    @Test
    fun openedPushRoutesByTypeAndCountsTheOpen() {
        // アプリの起動中: PushActivity が種別で振り分け、開封を数える
        val routes = listOf<Triple<String, String?, Class<out Activity>>>(
            Triple("1", "https://www.novel-site.example/contest", BrowserActivity::class.java),
            Triple("256", null, BrowserActivity::class.java),
            Triple("512", "1", ImpressionNoteEditActivity::class.java),
            Triple("1024", "1", ReviewByBookActivity::class.java),
            Triple("2048", null, BrowserActivity::class.java),
            Triple("4096", "2", RankingActivity::class.java))
        // Each route gets its own id (i + 1), so each open counter can be expected to be exactly
        // 1.
        for ((i, route) in routes.withIndex()) {
            val next = openPush(pushIntent(route.first, route.second, "${i + 1}"), appRunning = true)!!
            assertEquals(route.third.name, next.component!!.className)
            assertTrue(AppTest.waitUntil { counter("open-push:${i + 1}") == 1 })
        }
        // Type 256 carries no url, and the browser is sent Const.BOOKMARK_ALL_URL. Type 4096
        // passes its url value on as genreId.
        assertEquals(Const.BOOKMARK_ALL_URL, openPush(pushIntent("256", null, "9"), true)!!.getStringExtra("url"))
        assertEquals("2", openPush(pushIntent("4096", "2", "9"), true)!!.getStringExtra("genreId"))

        // 運営からのプッシュ (種別0): 運営プッシュとしても数える。サポートのページも内部ブラウザで
        val support = "https://novel-support.example/faq"
        // Type 0 is counted under open-admin-push, in addition to the routing check.
        assertEquals(BrowserActivity::class.java.name, openPush(pushIntent("0", support, "31"), appRunning = true)!!.component!!.className)
        assertTrue(AppTest.waitUntil { counter("open-admin-push:31") == 1 })

        // アプリが起動していない: メイン画面を開き、メイン画面が保存されたプッシュを振り分ける
        fun openedByMain(intent: Intent): Intent {
            // The first hop only reaches MainActivity, carrying the push data. Setting up
            // MainActivity with that intent makes it perform the actual routing.
            val main = openPush(intent, appRunning = false)!!
            assertEquals(MainActivity::class.java.name, main.component!!.className)
            val mainActivity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
            AppTest.settle(500)
            return shadowOf(mainActivity).nextStartedActivity
        }
        assertEquals(support, openedByMain(pushIntent("0", support, "32")).getStringExtra("url"))
        val reviews = openedByMain(pushIntent("1024", "3", "41"))
        assertEquals(ReviewByBookActivity::class.java.name, reviews.component!!.className)
        assertEquals("3", reviews.getStringExtra("bookId"))
        assertTrue(AppTest.waitUntil { counter("open-push:41") == 1 })
        // サイトのページはアプリ内のブラウザで
        val pages = listOf("1" to "${Const.URL_TOP}/contest", "256" to Const.BOOKMARK_ALL_URL, "2048" to "${Const.URL_TOP}/writer")
        for ((type, page) in pages) {
            // Only type 1 carries its page as the url. Types 256 and 2048 get their page from the
            // type alone. Ids become "51", "5256" and "52048".
            val browser = openedByMain(pushIntent(type, if (type == "1") page else null, "5$type"))
            assertEquals(listOf(BrowserActivity::class.java.name, page), listOf(browser.component!!.className, browser.getStringExtra("url")))
        }
    }
}
