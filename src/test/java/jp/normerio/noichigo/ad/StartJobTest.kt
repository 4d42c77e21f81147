/*
 * Drives the app's launch path under Robolectric. The launcher intent opens SplashActivity, which
 * sends requests to StandInServer and then either starts MainActivity or shows a dialog. launch()
 * builds the splash and polls until one of those two outcomes appears, then returns the splash and
 * whatever it started. dialogTexts() and click() read and press the latest dialog. Every test
 * starts from StandInServer.reset(), and a test that launches more than once resets or
 * reconfigures the server between launches so each launch sees only its own answers.
 */
package jp.normerio.noichigo.ad

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import com.google.android.material.tabs.TabLayout
import jp.normerio.books.commons.android.util.CookieUtility
import jp.normerio.noichigo.ad.fragment.TopFragment
import jp.normerio.noichigo.ad.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer
import java.net.HttpCookie

/** ジョブ1: アプリの起動 (スプラッシュの確認からメイン画面まで) */
@RunWith(AppTestRunner::class)
class StartJobTest {

    /**
     * Being a getter, this asks RuntimeEnvironment on every access instead of holding the
     * application from construction time.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Both tests change the server's answers (maintenance, versions), so each one starts from
        // the defaults.
        StandInServer.reset()
    }

    /** ランチャーのインテント (manifest の MAIN/LAUNCHER) でスプラッシュを開き、確認が済んで次に起動された画面を返す (ダイアログなら null) */
    private fun launch(): Pair<SplashActivity, Intent?> {
        // Without this reset, a dialog from an earlier launch in the same test would already
        // satisfy the wait below and end it before this splash has answered.
        ShadowAlertDialog.reset()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails the test if the manifest's launcher entry stops pointing at SplashActivity.
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // The splash works asynchronously, so the wait ends on either outcome: a started screen or
        // a dialog that is showing.
        AppTest.waitUntil {
            shadowOf(splash).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
        }
        // nextStartedActivity removes the intent from the queue and is null when only a dialog
        // came up; the wait above uses peek so the intent is still there to take.
        return splash to shadowOf(splash).nextStartedActivity
    }

    /**
     * Collects every text under the dialog's window; callers use contains/containsAll, so order
     * and extra texts do not matter.
     */
    private fun dialogTexts(): List<String> = AppTest.texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)

    /** ダイアログのボタンを押す (クリックは主スレッドのメッセージで届く) */
    private fun click(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        // Lets the posted click run before the caller checks for started activities.
        AppTest.settle(100)
    }

    @Test
    fun launcherReachesMainScreenAndEachTab() {
        // With default server data, no dialog appears and the splash goes straight on to
        // MainActivity.
        val (_, next) = launch()
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(StandInServer.requests.any { it.path == "/healthcheck_berryscafe.html" })
        // The first app-version request must carry appId=1.
        assertEquals("1", StandInServer.requests.first { it.path == "/api/app-version.json" }.get("appId"))
        // スプラッシュが用意するもの: appkbn クッキー、端末の UUID、通知チャンネル
        assertEquals("2", CookieUtility.getCookies(Const.COOKIE_DOMAIN, Const.URL_TOP)!!.first { it.name == "appkbn" }.value)
        // 有効期限のあるクッキーは Expires つきで渡り、セッションのクッキーを消しても残る (アプリが持つ CookieManager で)
        CookieUtility.setCookie(Const.URL_TOP, HttpCookie("kept", "1").apply { maxAge = 3600 })
        (CookieUtility::class.java.getDeclaredField("webkitCookieManager").apply { isAccessible = true }.get(CookieUtility) as CookieManager).removeSessionCookies(null)
        // Only "kept" (maxAge 3600) survives removeSessionCookies, done through CookieUtility's
        // own webkit manager; appkbn, checked just above, disappears with the session cookies.
        assertEquals(listOf("kept"), CookieUtility.getCookies(Const.COOKIE_DOMAIN, Const.URL_TOP)!!.map { it.name })
        // 36 is the length of a standard UUID string (32 hex digits and 4 hyphens); a missing
        // value falls back to "" and gives 0.
        assertEquals(36, app.getSharedPreferences("deviceId", Context.MODE_PRIVATE).getString("uuid", "")!!.length)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel(app.getString(R.string.default_notification_channel_id)))

        // Builds MainActivity from the exact intent the splash started, so its extras and flags
        // carry over.
        val controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val main = controller.get()
        AppTest.settle()
        // The tab pages are children of TopFragment, so they are looked up through its
        // childFragmentManager.
        val top = main.supportFragmentManager.fragments.first { it is TopFragment }
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("ホーム", "履歴", "本棚", "検索", "ニュース"), AppTest.texts(tabs).take(5))
        // 各タブのページ (本棚はブラウザ画面) が作られて表示される
        val pageTexts = listOf(null, "作品がありません", null, "検索する", "コンテスト")
        // Tab 2 shows no page of its own; it starts BrowserActivity on the bookmark list, hence
        // the continue.
        for (i in 0 until 5) {
            tabs.getTabAt(i)!!.select()
            AppTest.settle(500)
            if (i == 2) {
                val browser = shadowOf(main).nextStartedActivity
                assertEquals(BrowserActivity::class.java.name, browser.component!!.className)
                assertEquals(Const.BOOKMARK_LIST_URL, browser.getStringExtra("url"))
                continue
            }
            // FragmentStateAdapter tags each page "f" plus its item id, which here equals the tab
            // position.
            val page = top.childFragmentManager.findFragmentByTag("f$i")!!
            assertTrue(page.isResumed && page.requireView().isShown)
            // A null entry means the page is only checked for being resumed and shown.
            pageTexts[i]?.let { assertTrue(AppTest.texts(page.requireView()).contains(it)) }
        }
        // 画面を回して作り直しても、メイン画面はひとつ
        controller.recreate()
        AppTest.settle()
        // After recreate, restored state must not add a second TopFragment next to the restored
        // one.
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is TopFragment })
    }

    @Test
    fun serverAnswersShowMaintenanceAndUpdateDialogs() {
        // ヘルスチェックが 503: メンテナンスのダイアログ、先へ進まない
        StandInServer.maintenance = true
        // A maintenance answer from the health check stops the splash at a dialog, so nothing is
        // started.
        assertNull(launch().second)
        assertTrue(dialogTexts().containsAll(listOf("メンテナンス", "現在メンテナンス中です。", "WEB版を見る")))

        // 必須バージョンより古い: 更新のダイアログ、押すとストアを開く
        StandInServer.reset()
        // Raising requiredVersion makes the splash demand an update instead of moving on.
        StandInServer.data.appVersion.requiredVersion = "5.0.0"
        val (splash, next) = launch()
        assertNull(next)
        assertTrue(dialogTexts().containsAll(listOf("アップデートが必要です", StandInServer.data.appVersion.requiredVersionMsg)))
        click(AlertDialog.BUTTON_POSITIVE)
        // The positive button starts an activity whose data is exactly updateUrl.
        assertEquals(StandInServer.data.appVersion.updateUrl, shadowOf(splash).nextStartedActivity.dataString)

        // 推奨バージョンがある: 一度だけ尋ね、「いいえ」でメイン画面へ。次の起動では尋ねない
        StandInServer.reset()
        StandInServer.data.appVersion.latestVersion = "4.2.0"
        val (first, _) = launch()
        assertTrue(dialogTexts().contains("アップデートのお知らせ"))
        click(AlertDialog.BUTTON_NEGATIVE)
        // MainActivity is started asynchronously after the negative button, so the test waits
        // again.
        AppTest.waitUntil { shadowOf(first).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        // No reset since the previous launch, so latestVersion is still 4.2.0; the second launch
        // still goes straight to MainActivity without asking.
        assertEquals(MainActivity::class.java.name, launch().second!!.component!!.className)
    }
}
