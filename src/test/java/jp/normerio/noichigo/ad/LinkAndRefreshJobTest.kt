package jp.normerio.noichigo.ad

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import jp.normerio.books.commons.android.enums.PushDialogStatusEnum
import jp.normerio.noichigo.ad.fragment.TopFragment
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.ConstCommon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** ジョブ5〜7: リンクからの起動、通知をオンにする案内、前面に戻ったときの更新 */
@RunWith(AppTestRunner::class)
class LinkAndRefreshJobTest {

    /**
     * A custom getter reads the application on each access, so it always points at the instance
     * Robolectric created for the current test; the cast throws if that instance is not
     * NoichigoApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NoichigoApplication

    @Before
    fun setUp() {
        // Tests edit server state, such as the recorded requests and member tokens, so it is reset
        // to keep one test from seeing another's changes.
        StandInServer.reset()
    }

    /** ランチャーからスプラッシュを経てメイン画面を開く */
    private fun startMain(): ActivityController<MainActivity> = AppTest.startMain()

    /** ブラウザなどから noichigo:// のリンクを開き、DeepLinkActivity が次に起動した画面を返す */
    private fun openLink(link: String): Intent {
        // Without clearing the queue first, nextStartedActivity could return an intent left over
        // from an earlier launch instead of the one this link produced.
        shadowOf(app).clearNextStartedActivities()
        // setup runs create, start and resume, so DeepLinkActivity handles the VIEW intent inside
        // its normal lifecycle.
        Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        // If DeepLinkActivity starts nothing, the null from the shadow fails here, because the
        // declared return type is non-null.
        return shadowOf(app).nextStartedActivity
    }

    /** 2 秒より長くアプリを離れてから戻る */
    private fun comeBack(main: ActivityController<MainActivity>) {
        // Pausing before stopping follows the order a real app goes through when it leaves the
        // foreground.
        main.pause().stop()
        // 2300 ms is 300 ms above the two-second limit, so the absence still counts as longer than
        // the limit despite timing jitter.
        Thread.sleep(2300)
        main.restart().resume()
        // Lets the work that onRestart and onResume posted finish before the caller asserts.
        AppTest.settle()
    }

    /**
     * Covers two paths: a cold start, where the link reaches SplashActivity in an extra, and a
     * warm start, where every link resolves to MainActivity and arrives through newIntent.
     */
    @Test
    fun customSchemeLinksOpenTheirScreens() {
        // アプリが起動していない: スプラッシュから作品のページへ
        val splashIntent = openLink("noichigo://book/3/2")
        assertEquals("noichigo://book/3/2", splashIntent.getStringExtra(ConstCommon.STRING_EXTRA_DEEP_LINK))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
        // peekNextStartedActivity does not consume the intent, so the following
        // nextStartedActivity still returns it.
        AppTest.waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val book = shadowOf(splash).nextStartedActivity
        assertEquals(BookPageActivity::class.java.name, book.component!!.className)
        assertEquals(listOf("3", "2"), listOf(book.getStringExtra("bookId"), book.getStringExtra("pageNum")))

        // メイン画面の起動中: リンクはメイン画面 (singleTask) の onNewIntent に届き、ホームの中身を替える
        val main = startMain()
        // Each link maps to a title the home area should show; the keyword link shows its word
        // parameter and the pickup links show their title parameter, for example "青春" from
        // word=青春.
        val titles = mapOf(
            "noichigo://mypage" to "マイページ",
            "noichigo://ranking" to "ランキング",
            "noichigo://finished" to "完結作品",
            "noichigo://recommend" to "編集部オススメ",
            "noichigo://popular-keywords?word1=恋愛&word2=青春&word3=猫" to "人気キーワード",
            "noichigo://popular-keyword?word=青春" to "青春",
            "noichigo://group-pickup-frame?title=夏の特集&id=3" to "夏の特集",
            "noichigo://group-pickup?title=今週のピックアップ" to "今週のピックアップ")
        for ((link, title) in titles) {
            val next = openLink(link)
            assertEquals(MainActivity::class.java.name, next.component!!.className)
            main.newIntent(next)
            // The link is passed as the assertion message, so a failure names the link that did
            // not show its title.
            assertTrue(link, AppTest.waitUntil { AppTest.texts(main.get()).contains(title) })
        }
        // The writer link is handled while MainActivity is running, and MainActivity then starts a
        // BrowserActivity.
        main.newIntent(openLink("noichigo://writer"))
        val writer = shadowOf(app).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, writer.component!!.className)
        // The default of false means a missing needToLogin extra also fails the check.
        assertTrue(writer.getBooleanExtra("needToLogin", false))
        // ?activity=1 は別の画面で開く
        main.newIntent(openLink("noichigo://recently-read-books?activity=1"))
        // Robolectric records started activities but does not launch them, so the container is
        // built by hand from the captured intent.
        val container = Robolectric.buildActivity(FragmentContainerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        AppTest.settle()
        assertTrue(AppTest.texts(container).contains("最近読んだ作品"))
    }

    /**
     * Each link is delivered as the karteLink extra to PushActivity, and the activity it starts is
     * compared with the expected class.
     */
    @Test
    fun pushLinksOpenTheScreensTheyName() {
        // KARTE のプッシュのリンクは URLUtil が画面を選ぶ
        val links = mapOf(
            "noichigo://push-setting" to PushNotificationSettingActivity::class.java,
            "noichigo://recently-read-books" to FragmentContainerActivity::class.java,
            "https://www.novel-site.example/review/input/book_id/1" to ReviewCreateActivity::class.java,
            "https://www.novel-site.example/feeling/poll/book_id/2" to FeelingPollingActivity::class.java,
            "https://www.novel-site.example/read/page/book_id/3/page/2" to BookPageActivity::class.java,
            "${Const.URL_TOP}/recommend/love" to FragmentContainerActivity::class.java,
            "${Const.URL_TOP}/love/ranking" to FragmentContainerActivity::class.java,
            "${Const.URL_TOP}/login" to LoginActivity::class.java,
            "${Const.URL_TOP}/signup/mail?email=sora%40mail.example&key=k" to SendEmailActivity::class.java,
            "${Const.URL_TOP}/read/book/book_id/4" to BookPageActivity::class.java)
        // mapOf keeps insertion order, so opened[i] lines up with the i-th link: 2 is the review,
        // 3 the feeling poll, 4 the page read and 9 the book read.
        val opened = links.keys.map { link ->
            shadowOf(app).clearNextStartedActivities()
            val push = Robolectric.buildActivity(PushActivity::class.java, Intent(app, PushActivity::class.java).putExtra("karteLink", link)).create()
            // The task-root flag is set between create and start, so it is already in place when
            // start and resume run.
            shadowOf(push.get()).setIsTaskRoot(false)
            push.start().resume()
            shadowOf(app).nextStartedActivity
        }
        assertEquals(links.values.map { it.name }, opened.map { it.component!!.className })
        // The review screen takes bookId as an Int, while the feeling poll takes it as a String.
        assertEquals(1, opened[2].getIntExtra("bookId", 0))
        assertEquals("2", opened[3].getStringExtra("bookId"))
        assertEquals(listOf("3", "2"), listOf(opened[4].getStringExtra("bookId"), opened[4].getStringExtra("pageNum")))
        // /read/book/book_id/4 carries no page, and pageNum comes out as "0".
        assertEquals(listOf("4", "0"), listOf(opened[9].getStringExtra("bookId"), opened[9].getStringExtra("pageNum")))
    }

    @Test
    fun notificationsPromptWhenOffNotOnFirstLaunchOncePerWeek() {
        // With notifications disabled, the prompt's precondition holds for the whole test.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        val pushSetting = app.getSharedPreferences("pushSetting", Context.MODE_PRIVATE)
        // 表示中の案内のダイアログ (Play 開発者サービスのダイアログとは別)
        fun promptDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .lastOrNull { it.isShowing && AppTest.texts(it.window!!.decorView).contains("プッシュ通知設定") }
        fun prompt() = promptDialog()?.let { AppTest.texts(it.window!!.decorView) }
        fun click(which: Int) {
            promptDialog()!!.getButton(which).performClick()
            // Lets the click handler write its preference and start its activity before the checks
            // run.
            AppTest.settle(100)
        }

        // 初回の起動では出さない
        val main = startMain()
        assertEquals(null, prompt())
        // 次に戻ったとき: 「ONにする」「あとで」。あとで → LATER
        comeBack(main)
        assertTrue(prompt()!!.containsAll(listOf("ONにする", "あとで")))
        // The negative button is "あとで" and stores LATER in pushDialogStatus; the default of -1
        // makes a missing key fail.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(PushDialogStatusEnum.LATER.value, pushSetting.getInt("pushDialogStatus", -1))
        // 7 日の間は出さない
        comeBack(main)
        assertEquals(null, prompt())
        // 7 日を過ぎると「ONにする」「今後表示しない」。ONにする → 通知の設定画面
        pushSetting.edit().putLong("pushDialogTime", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit()
        comeBack(main)
        assertTrue(prompt()!!.containsAll(listOf("ONにする", "今後表示しない")))
        click(AlertDialog.BUTTON_POSITIVE)
        // The positive button opens the system notification settings for the app and stores ON.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(app).nextStartedActivity.action)
        assertEquals(PushDialogStatusEnum.ON.value, pushSetting.getInt("pushDialogStatus", -1))
    }

    /**
     * The test runs three returns: the first with news marked read, the second after cached data
     * is wiped, and the third after the server token no longer matches.
     */
    @Test
    fun comingBackRefreshesLoginUsageBasicInfoAndAdRates() {
        AppTest.login(app, "hanako")
        val main = startMain()
        main.newIntent(openLink("noichigo://mypage"))
        AppTest.settle()
        val top = main.get().supportFragmentManager.fragments.first { it is TopFragment } as TopFragment
        // The counter badge inside TopFragment's news layout shows the unread news count.
        val badge = top.newsLayout!!.findViewById<Button>(R.id.counter)
        // ニュースは読んだことにしておく
        app.getSharedPreferences("basicData", Context.MODE_PRIVATE).edit().putLong("newsCheckDate", System.currentTimeMillis()).commit()
        comeBack(main)
        assertTrue(AppTest.waitUntil { badge.text.toString() == "0" })
        // Clearing the basic data, the ad rate and the request log forces the next return to fetch
        // them again, and the checks below prove that it does.
        app.getSharedPreferences("basicData", Context.MODE_PRIVATE).edit().clear().commit()
        app.getSharedPreferences(ConstCommon.SP_DATA_AD_RATE, Context.MODE_PRIVATE).edit().clear().commit()
        StandInServer.requests.clear()

        comeBack(main)
        val adRate = app.getSharedPreferences(ConstCommon.SP_DATA_AD_RATE, Context.MODE_PRIVATE)
        AppTest.waitUntil {
            badge.text.toString() == "3" && adRate.contains(ConstCommon.SP_AD_RATE) && StandInServer.requests.any { it.path == "/api/login-usage.json" }
        }
        // Exactly one login-usage request, sent with mem=101, is expected per return.
        assertEquals(1, StandInServer.requests.count { it.path == "/api/login-usage.json" && it.get("mem") == "101" })
        assertNotNull(adRate.getString(ConstCommon.SP_AD_RATE, null))
        assertEquals("3", badge.text.toString())
        assertTrue(AppTest.texts(main.get()).contains("山田はなこさん"))

        // サーバーではログインしていない: ログインの情報を消し、マイページはゲストに
        StandInServer.data.members.first { it.loginId == "hanako" }.token = "tok-changed"
        comeBack(main)
        val login = app.getSharedPreferences("loginData", Context.MODE_PRIVATE)
        // The default of true means a missing key reads as still logged in, so the wait ends only
        // once "logined" is explicitly false.
        AppTest.waitUntil { !login.getBoolean("logined", true) }
        assertFalse(login.getBoolean("logined", true))
        assertTrue(AppTest.texts(main.get()).contains("ゲスト"))
    }
}
