package jp.normerio.noichigo.ad

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import jp.normerio.noichigo.ad.fragment.BottomTabEnum
import jp.normerio.noichigo.ad.fragment.ImpressionNoteListFragment
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.views.SlidingTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import standin.StandInServer
import java.util.AbstractMap.SimpleEntry

/** 課題11 ジョブ16〜23: 検索タブ・ニュースタブとnoichigo://リンクから開く一覧、一覧の行の本棚追加と購入ボタン */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp", shadows = [ListScreensTest.PostShadowWebView::class])
class ListScreensTest {

    /** WebView.postUrlの先と本文を覚える (RobolectricのShadowWebViewは覚えない) */
    @Implements(WebView::class)
    class PostShadowWebView : ShadowWebView() {
        /**
         * Holds the URL and the body joined by one space; it stays null until postUrl runs, and
         * each later call overwrites it.
         */
        var posted: String? = null

        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) {
            // String(postData) decodes the body with the platform default charset.
            posted = url + " " + String(postData)
        }
    }

    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Some tests break endpoints or clear pickups, so the server is reset before each test.
     */
    @Before
    fun setUp() = StandInServer.reset()

    // ジョブ16: 検索タブ「感想ノート」の一覧から、一冊の感想ノートを開く
    @Test
    fun impressionNoteListOpensNotesOfTheBook() {
        val a = startMain().get()
        bottomTab(a, BottomTabEnum.Search)
        // The tab strip is drawn onto a recording canvas, and black marks the selected tab.
        assertEquals(Color.BLACK, indicatorColor(a, "感想ノート"))
        slider(a, "感想ノート")
        assertTrue(seen(a, "夏休み編はじまりましたね。合宿の話が楽しみです。", "夏空ダイアリー"))
        // 引っぱって更新: 通信に失敗すれば古い行は消え (押されない)、読めない返事には解析エラー
        val list = FragmentManager.findFragment<ImpressionNoteListFragment>(rowWith(a, "夏空ダイアリー"))
        // Two failures are tried: HTTP 500 with an empty body, and HTTP 200 with an unparsable
        // body. Both should clear the old rows and show the error toast.
        for (answer in listOf(SimpleEntry(500, ""), SimpleEntry(200, "x"))) {
            StandInServer.broken["/api/impression-notelist.xml"] = answer
            // Resetting the toasts means the latest toast must come from this round.
            ShadowToast.reset()
            list.onRefresh()
            AppTest.settle()
            assertFalse("夏空ダイアリー" in onScreen(a))
            assertEquals(app.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast())
        }
        StandInServer.broken.clear()
        list.onRefresh()
        assertTrue(seen(a, "夏空ダイアリー"))
        rowWith(a, "屋上のシーン、何度読んでもドキドキします。").performClick()
        assertTrue(seen(a, "感想ノート", "放課後の約束", "山田はなこ/著", "屋上のシーン、何度読んでもドキドキします。", "月野みな",
                "続きが楽しみです！夏祭りの場面が大好きです。", "佐藤ゆい"))
        assertFalse("夏空ダイアリー" in onScreen(a))
        // 見出しの「読む」で本を開く (連打とみなされない間をあける)
        AppTest.settle(600)
        // Only the action button that is shown is taken, which skips copies on pages that are not
        // visible.
        views(a.window.decorView).first { it.id == R.id.actionBtn && it.isShown }.performClick()
        assertEquals("1", shadowOf(a).nextStartedActivity.getStringExtra("bookId"))

        // 感想ノートの画面 (ImpressionNoteActivity): 一覧のない応答 (感想のない作品) は空の一覧
        StandInServer.broken["/api/impression-notelist.xml"] = SimpleEntry(200, "<root><book_owner>false</book_owner></root>")
        ShadowToast.reset()
        val note = Robolectric.buildActivity(ImpressionNoteActivity::class.java,
                Intent(app, ImpressionNoteActivity::class.java).putExtra("bookId", "3")).setup().get()
        val notes = note.findViewById<ListView>(R.id.impressionNotesView)
        // The adapter is set once loading finishes, so the wait ends when the response has been
        // handled.
        assertTrue(AppTest.waitUntil { notes.adapter != null })
        assertEquals(0, notes.count)
        assertFalse(ShadowToast.showedToast(app.getString(R.string.error_occurred)))
    }

    // ジョブ17: ニュースタブ: 未読バッジ(NewsCount)、タブを選ぶと消えて確認日時を保存、各ページのURL
    @Test
    fun newsTabShowsBadgeThenPages() {
        val a = startMain().get()
        // The badge sits in the custom view of the News tab, found by the tab's idx.
        val counter = a.findViewById<TabLayout>(R.id.tabs).getTabAt(BottomTabEnum.News.idx)!!.customView!!
                .findViewById<Button>(R.id.counter)
        assertTrue(AppTest.waitUntil { counter.visibility == View.VISIBLE })
        assertEquals("3", counter.text.toString())
        bottomTab(a, BottomTabEnum.News)
        // The badge is made INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, counter.visibility)
        assertEquals(Color.BLACK, indicatorColor(a, "コンテスト"))
        assertTrue(app.getSharedPreferences("basicData", Context.MODE_PRIVATE).contains("newsCheckDate"))
        // ニュースはuuidをPOSTで送る
        assertEquals(Const.NEWS_URL + "?c=n c=n&uuid=", Shadow.extract<PostShadowWebView>(webView(a)).posted)
        slider(a, "コンテスト")
        // lastLoadedUrl records only loadUrl calls, so the pages reached by tabs are checked here
        // while the news page is checked through posted.
        assertEquals(Const.URL_TOP + "/home/index/type/4#tab", webUrl(a))
        slider(a, "書籍情報")
        assertEquals(Const.URL_TOP + "/home/index/type/3#tab", webUrl(a))
    }

    // ジョブ18: noichigo://ranking は総合から、ジャンルのタブ、殿堂はログインを求める
    @Test
    fun rankingByGenreAndFameAsksLogin() {
        val c = startMain()
        val a = c.get()
        link(c, "noichigo://ranking")
        assertTrue(seen(a, "ランキング", "2024年7月8日集計", "1位", "放課後の約束", "2位", "夏空ダイアリー", "3位", "雨上がりの告白"))
        slider(a, "恋愛")
        assertTrue(seen(a, "1位", "放課後の約束", "2位", "雨上がりの告白"))
        assertFalse("夏空ダイアリー" in onScreen(a))
        slider(a, "殿堂")
        // A visible grayedOutView marks the hall-of-fame tab as locked for guests.
        assertTrue(views(a.window.decorView).any { it.id == R.id.grayedOutView && it.getGlobalVisibleRect(Rect()) })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("この機能は無料会員登録またはログインが必要です。", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTest.settle(200)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, started.intent.component!!.className)
        // 9419 is the request code that the login result comes back with.
        assertEquals(9419, started.requestCode)
    }

    // ジョブ18: 通知(4096)とサイトのランキングのリンクから開くジャンル別ランキング
    @Test
    fun rankingActivityShowsTheGenre() {
        val a = Robolectric.buildActivity(RankingActivity::class.java,
                Intent(app, RankingActivity::class.java).putExtra("genreId", "1")).setup().get()
        assertTrue(seen(a, "恋愛ランキング", "1位", "放課後の約束", "2位", "雨上がりの告白"))
        assertFalse("夏空ダイアリー" in onScreen(a))
        // URLUtil がリンクに開く画面 (恋愛のタブ)
        val c = Robolectric.buildActivity(FragmentContainerActivity::class.java, Intent(app, FragmentContainerActivity::class.java)
                .putExtra("customSchemeUrl", "${Const.URL_TOP}/love/ranking").putExtra("modal", true)).setup().get()
        assertTrue(seen(c, "ランキング", "1位", "放課後の約束", "2位", "雨上がりの告白"))
        assertFalse("夏空ダイアリー" in onScreen(c))
    }

    // ジョブ19: noichigo://finished?activity=1 (Web画面のリンクから開く画面) 長編と短編のタブ
    @Test
    fun finishedLongAndShort() {
        // The link arrives in the customSchemeUrl extra instead of as intent data.
        val a = Robolectric.buildActivity(FragmentContainerActivity::class.java, Intent(app, FragmentContainerActivity::class.java)
                .putExtra("customSchemeUrl", "noichigo://finished?activity=1")).setup().get()
        assertTrue(seen(a, "完結作品", "放課後の約束", "雨上がりの告白"))
        assertFalse("ちいさなくまのぼうけん" in onScreen(a))
        slider(a, "完結(短編)")
        assertTrue(seen(a, "ちいさなくまのぼうけん", "消えた図書室の鍵"))
        assertFalse("放課後の約束" in onScreen(a))
    }

    // ジョブ20: noichigo://recommend ジャンル別の編集部オススメ
    @Test
    fun recommendByGenre() {
        val c = startMain()
        val a = c.get()
        link(c, "noichigo://recommend")
        assertTrue(seen(a, "編集部オススメ", "雨上がりの告白", "雨の日に読みたい恋", "切なさに胸がしめつけられる"))
        slider(a, "絵本・童話")
        assertTrue(seen(a, "ちいさなくまのぼうけん", "読みきかせにもぴったり"))
        assertFalse("放課後の約束" in onScreen(a))
    }

    // ジョブ21: 人気キーワード、グループピックアップ、ピックアップ枠
    @Test
    fun popularKeywordsAndGroupPickups() {
        val c = startMain()
        val a = c.get()
        link(c, "noichigo://popular-keywords?word1=謎解き&word2=猫&word3=初恋")
        assertTrue(seen(a, "人気キーワード", "消えた図書室の鍵"))
        slider(a, "初恋")
        assertTrue(seen(a, "放課後の約束", "雨上がりの告白"))
        link(c, "noichigo://group-pickup?title=特集")
        assertTrue(seen(a, "特集", "夏休みに読みたい青春小説", "夏空ダイアリー", "放課後の約束"))
        slider(a, "ほっこり短編特集")
        assertTrue(seen(a, "ちいさなくまのぼうけん", "となりの猫は社長"))
        link(c, "noichigo://group-pickup-frame?title=夏休み&id=3")
        assertTrue(seen(a, "夏休み", "夏空ダイアリー", "雨上がりの告白"))
        assertFalse("ちいさなくまのぼうけん" in onScreen(a))
        // ピックアップが一つも無くても開ける
        StandInServer.data.pickups.clear()
        link(c, "noichigo://group-pickup?title=特集なし")
        assertTrue(seen(a, "特集なし"))
    }

    // ジョブ22: 一覧の行から本棚に追加: 確認、保存、トースト、ボタンを無効に。本棚にある本は初めから無効
    @Test
    fun addToBookshelfFromListRow() {
        AppTest.login(app, "yui")
        val c = startMain()
        val a = c.get()
        link(c, "noichigo://ranking")
        assertTrue(seen(a, "放課後の約束", "夏空ダイアリー"))
        // 夏空ダイアリー is already on yui's shelf, so its button starts disabled.
        assertFalse(bookmarkBtn(a, "夏空ダイアリー").isEnabled)
        bookmarkBtn(a, "放課後の約束").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("本棚に追加しますか？", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppTest.waitUntil { ShadowToast.getTextOfLatestToast() == "本棚に追加しました。" })
        // Saving adds an entry for book 1 with value 0 to member 103's bookmarks on the server.
        assertEquals(0, member(103).bookmarks[1])
        // The button is disabled after the save completes, so the check waits briefly first.
        AppTest.settle(300)
        assertFalse(bookmarkBtn(a, "放課後の約束").isEnabled)
    }

    // ジョブ22: ログアウト中はログイン画面へ。ログインすると保存をやり直す
    @Test
    fun addToBookshelfLoggedOutSavesAfterLogin() {
        val c = startMain()
        val a = c.get()
        link(c, "noichigo://recommend")
        assertTrue(seen(a, "雨上がりの告白"))
        bookmarkBtn(a, "雨上がりの告白").performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        // Request code 2 is what lets the list retry the save once the login result comes back.
        assertEquals(2, started.requestCode)
        logInAsYui(started.intent)
        assertTrue(AppTest.waitUntil { member(103).bookmarks.containsKey(9) })
        assertTrue(AppTest.waitUntil { ShadowToast.getTextOfLatestToast() == "本棚に追加しました。" })
    }

    // ジョブ22: ログインせずに一覧を閉じたら、後でログインしても本棚には足さない
    @Test
    fun addToBookshelfLoggedOutThenListClosedAddsNothing() {
        val c = Robolectric.buildActivity(RankingActivity::class.java,
                Intent(app, RankingActivity::class.java).putExtra("genreId", "1")).setup()
        assertTrue(seen(c.get(), "雨上がりの告白"))
        bookmarkBtn(c.get(), "雨上がりの告白").performClick()
        // Destroying the list before logging in removes the screen that would have retried the
        // save.
        c.pause().stop().destroy()
        logInAsYui(Intent(app, LoginActivity::class.java))
        assertTrue(AppTest.waitUntil { app.getSharedPreferences("loginData", Context.MODE_PRIVATE).getBoolean("logined", false) })
        AppTest.settle()
        assertFalse(member(103).bookmarks.containsKey(9))
    }

    // ジョブ22: 40101(ログイン切れ)はログイン情報を消す
    @Test
    fun addToBookshelfWithStaleLoginClearsIt() {
        val c = startMain()
        val a = c.get()
        link(c, "noichigo://recommend")
        assertTrue(seen(a, "雨上がりの告白"))
        AppTest.login(app, "yui")
        // Overwriting the token with a stale one makes the server reject the save, which should
        // clear the stored login.
        app.getSharedPreferences("loginData", Context.MODE_PRIVATE).edit().putString("uu", "tok-old").commit()
        bookmarkBtn(a, "雨上がりの告白").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppTest.waitUntil {
            !app.getSharedPreferences("loginData", Context.MODE_PRIVATE).getBoolean("logined", true)
        })
        // The stored token is emptied rather than removed, so getString returns "" and not the
        // null default.
        assertEquals("", app.getSharedPreferences("loginData", Context.MODE_PRIVATE).getString("uu", null))
        assertFalse(member(103).bookmarks.containsKey(9))
    }

    // ジョブ23: 一覧の行と表紙の購入ボタンは外部で、著者の商品ボタンはアプリ内ブラウザで開く
    @Test
    fun purchaseAndAuthorProductButtonsOpenTheirUrls() {
        val c = startMain()
        val a = c.get()
        link(c, "noichigo://ranking")
        assertTrue(seen(a, "放課後の約束", "Amazonで買う"))
        // amazonRL is the purchase area inside the matched row, and tapping it starts an external
        // VIEW intent.
        rowWith(a, "放課後の約束").findViewById<View>(R.id.amazonRL).performClick()
        val store = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://www.amazon.example/dp/4000000001", store.dataString)

        val book = Robolectric.buildActivity(BookPageActivity::class.java, Intent(app, BookPageActivity::class.java)
                .putExtra("bookId", "1").putExtra("pageNum", "0")).setup().get()
        // The cover's buttons appear only after the book data loads, so the test waits for the
        // Rakuten button to become visible.
        assertTrue(AppTest.waitUntil { book.findViewById<View>(R.id.affiliateRakutenBtn)?.visibility == View.VISIBLE })
        val cover = book.findViewById<View>(R.id.coverTopLL)
        AppTest.tap(cover.findViewById(R.id.affiliateRakutenBtn))
        assertEquals("https://books.rakuten.example/rb/4000000001", shadowOf(book).nextStartedActivity.dataString)
        AppTest.tap(cover.findViewById(R.id.authorProductBookBtn))
        val browser = shadowOf(book).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, browser.component!!.className)
        assertTrue(browser.getStringExtra("url")!!.endsWith("/bookstore/search/author_id/101"))
    }

    /**
     * first throws NoSuchElementException when no member has the id.
     */
    private fun member(id: Int) = StandInServer.data.members.first { it.id == id }

    private fun logInAsYui(intent: Intent) {
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.loginIdET).setText("yui")
        login.findViewById<EditText>(R.id.loginPasswordET).setText("yui2024pw")
        AppTest.settle(600) // 連打とみなされない間
        login.findViewById<Button>(R.id.loginBtn).performClick()
    }

    /** title のタブがあるスライダーで、選ばれたタブの下に引く線の色 */
    private fun indicatorColor(a: Activity, title: String): Int {
        // The slider is chosen as the one containing a TextView with this title, which tells apart
        // several sliders on one screen.
        val tabs = views(a.window.decorView).first { it is SlidingTabLayout && views(it).any { t -> t is TextView && t.text.toString() == title } }
        val canvas = Canvas()
        (tabs as ViewGroup).getChildAt(0).draw(canvas)
        // The first rectangle recorded is taken as the indicator, and its paint gives the color.
        return shadowOf(canvas).getDrawnRect(0).paint.color
    }

    private fun startMain(): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        // Lets the first loads started in onCreate and onResume finish before the test continues.
        AppTest.settle()
        return c
    }

    /** DeepLinkActivity がメイン画面へ渡すリンク */
    private fun link(c: ActivityController<MainActivity>, url: String) {
        // CLEAR_TOP and SINGLE_TOP match the flags of a link forwarded to a running singleTask
        // screen, so the link reaches onNewIntent.
        c.newIntent(Intent(app, MainActivity::class.java).setData(Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        AppTest.settle()
    }

    private fun bottomTab(a: Activity, tab: BottomTabEnum) {
        a.findViewById<TabLayout>(R.id.tabs).getTabAt(tab.idx)!!.select()
        AppTest.settle()
    }

    /** 表示中のスライダーのタブを押す */
    private fun slider(a: Activity, title: String) {
        // Only sliders that are shown are searched, so a tab with the same title on a hidden page
        // is not pressed; first throws if no tab matches.
        views(a.window.decorView).filter { it is SlidingTabLayout && it.isShown }.flatMap { views(it) }
                .first { it is TextView && it.text.toString() == title }.performClick()
        // Robolectricは画面を描かないので、描くたびに進むViewPagerのスクロールをここで進める
        AppTest.waitUntil(1500) {
            // Returning false keeps waitUntil polling for the full 1500 ms, and each poll calls
            // computeScroll once on every ViewPager.
            views(a.window.decorView).filterIsInstance<ViewPager>().forEach { it.computeScroll() }
            false
        }
    }

    /** 画面内に見えている文字 (ViewPagerの隣のページを除く。題名の後のアイコンの文字は除く) */
    private fun onScreen(a: Activity): List<String> = views(a.window.decorView)
            .filter { it is TextView && it.isShown && it.getGlobalVisibleRect(Rect()) }
            .map { (it as TextView).text.toString().replace("\uFFFC", "").trim() }

    private fun seen(a: Activity, vararg texts: String): Boolean {
        val ok = AppTest.waitUntil { onScreen(a).containsAll(texts.toList()) }
        // Prints what was on screen when the wait fails, to help diagnose the failure.
        if (!ok) println("on screen: " + onScreen(a))
        return ok
    }

    /** 文字を含む一覧の行 */
    private fun rowWith(a: Activity, text: String): View {
        var v = views(a.window.decorView).first {
            it is TextView && it.getGlobalVisibleRect(Rect()) && it.text.toString().replace("\uFFFC", "").trim() == text
        }
        // The loop climbs until the parent is the RecyclerView, so the view returned is the whole
        // row; a text outside any RecyclerView fails the cast at the root.
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    private fun bookmarkBtn(a: Activity, title: String): View = rowWith(a, title).findViewById(R.id.addBookmarkBtn)

    /** 見えているページのWebView */
    private fun webView(a: Activity): WebView =
            views(a.window.decorView).filterIsInstance<WebView>().last { (it.parent as View).getGlobalVisibleRect(Rect()) }

    private fun webUrl(a: Activity): String = shadowOf(webView(a)).lastLoadedUrl

    /**
     * The list is pre-order: each parent comes before its children, left to right.
     */
    private fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
