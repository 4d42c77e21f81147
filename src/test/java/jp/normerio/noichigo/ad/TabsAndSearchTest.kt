/*
 * Opens MainActivity directly with the splash's intent, then drives the bottom tabs and the search
 * slider through view clicks. Each test checks both what appears on screen and which requests
 * StandInServer recorded. Loading is asynchronous, so the helpers poll. shown() waits for a
 * resumed fragment of a type anywhere in the nested fragment tree. waitFor() and waitForRow() poll
 * for up to LOAD_MS and fail with the screen text and the request log. tap() and selectTab()
 * settle after each action. startMain() stores its controller in main, which waitFor() and the
 * lifecycle steps use. The h1200dp qualifier gives a 1200dp-high screen.
 */
package jp.normerio.noichigo.ad

import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import jp.normerio.noichigo.ad.db.NoichigoDB
import jp.normerio.noichigo.ad.fragment.BookListFragment
import jp.normerio.noichigo.ad.fragment.EasyImpressionFragment
import jp.normerio.noichigo.ad.fragment.HomeContentsFragment
import jp.normerio.noichigo.ad.fragment.ReviewDetailFragment
import jp.normerio.noichigo.ad.fragment.ReviewListFragment
import jp.normerio.noichigo.ad.fragment.SearchFragment
import jp.normerio.noichigo.ad.fragment.SearchResultFragment
import jp.normerio.noichigo.ad.fragment.SelectFeelingFragment
import jp.normerio.noichigo.ad.fragment.SelectGenreFragment
import jp.normerio.noichigo.ad.fragment.TopSliderFragment
import jp.normerio.noichigo.ad.fragment.WebViewFragment
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.Data
import standin.StandInServer
import java.util.AbstractMap.SimpleEntry

/**
 * 下タブ (ホーム・履歴・本棚・検索) と検索タブのスライダー (探す・新着・新着エアラブ・レビュー・ひとこと感想) の仕事 8〜15。
 * どれもスプラッシュが起動するのと同じ形で MainActivity を開き、タブを選ぶところから始める。
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h1200dp")
class TabsAndSearchTest {

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by startMain(); calling waitFor() before it throws, because waitFor() reads main.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        StandInServer.reset()
    }

    // 8. ホームタブ: 最後に読んだ本の id を付けてトップページを読み込む
    @Test
    fun homeTabLoadsTopPageWithLastBookRead() {
        readBook(3, "消えた図書室の鍵", 2, 3, "20240601120000")
        readBook(1, "放課後の約束", 5, 24, "20240602120000")
        val activity = startMain()
        // Book 1 is both the later insert and the later updated_at, and the URL must name it.
        val home = shown<HomeContentsFragment>(activity)
        // single() also asserts that the home subtree holds exactly one WebViewFragment.
        val web = all(home.childFragmentManager).filterIsInstance<WebViewFragment>().single()
        assertEquals("${Const.APP_TOP_URL}?recent_book_id=1", shadowOf(web.webView).lastLoadedUrl)
        assertTrue(AppTest.texts(activity).containsAll(listOf("ホーム", "履歴", "本棚", "検索", "ニュース")))
    }

    // 9. 履歴タブ: SQLite の本を recently-read で一覧にし、保存したページから開く。空なら「作品がありません」
    @Test
    fun historyTabListsRecentBooksAndOpensAtStoredPage() {
        val activity = startMain()
        selectTab(activity, 1)
        val list = shown<BookListFragment>(activity)
        // The database is still empty here, so the list shows the empty-state text first.
        waitForRow(list.requireView(), "作品がありません")

        readBook(1, "放課後の約束", 5, 24, "20240601120000")
        readBook(3, "消えた図書室の鍵", 2, 3, "20240602120000")
        // Calls the refresh listener directly instead of performing a swipe.
        list.onRefresh()  // 引っ張って更新
        waitForRow(list.requireView(), "放課後の約束")
        val request = requests().last { it.path == "/V2/recently-read" }
        // Book 3 (20240602…) comes before book 1 (20240601…), so ids go out newest first.
        assertEquals(listOf("3", "1"), request.params["ids[]"])
        val texts = AppTest.texts(list.requireView())
        // "5/24ページ" is read_page/total_page of book 1; the empty-state text must be gone once rows
        // exist.
        assertTrue(texts.toString(), "5/24ページ" in texts && "2/3ページ" in texts && "作品がありません" !in texts)

        tap(row(list.requireView(), "放課後の約束"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BookPageActivity::class.java.name, started.component!!.className)
        assertEquals("1", started.getStringExtra("bookId"))
        // The page opened is the stored read_page (5), not the first page.
        assertEquals("5", started.getStringExtra("pageNum"))
    }

    // 10. 本棚タブ: ブラウザ画面でウェブの本棚を開き、戻るとタブは前のタブに戻る
    @Test
    fun bookshelfTabOpensWebBookmarkListAndTabBarReturns() {
        val activity = startMain()
        selectTab(activity, 2)
        // Selecting tab 2 starts another activity instead of showing a page.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        assertEquals(Const.BOOKMARK_LIST_URL, started.getStringExtra("url"))

        val browser = Robolectric.buildActivity(BrowserActivity::class.java, started).setup().get()
        AppTest.settle(500)
        assertEquals(Const.BOOKMARK_LIST_URL, shadowOf(browser.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // Walks main through the lifecycle of returning from the browser; afterwards tab 0 must be
        // selected again, with the home page resumed.
        main.pause().stop().restart().start().resume()
        AppTest.settle(500)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(0, tabs.selectedTabPosition)
        shown<HomeContentsFragment>(activity)
    }

    // 11. 検索: キーワード・ジャンル・気分・完結で探し、完結は長さ別のタブで見る
    @Test
    fun searchByKeywordWithGenreFeelingAndFinished() {
        val activity = startMain()
        selectTab(activity, 3)
        val slider = shown<TopSliderFragment>(activity)
        assertTrue(AppTest.texts(slider.requireView()).containsAll(listOf("探す", "新着", "新着エアラブ", "レビュー", "ひとこと感想", "感想ノート")))
        // var, because the search form is looked up again after each picker screen below.
        var search = shown<SearchFragment>(activity).requireView()
        search.findViewById<EditText>(R.id.titleKeywordInputET).setText("学園")

        tap(search.findViewById<View>(R.id.genreRowRL))
        clickListRow(shown<SelectGenreFragment>(activity).requireView(), "恋愛")
        search = shown<SearchFragment>(activity).requireView()
        tap(search.findViewById<View>(R.id.feelingRowRL))
        clickListRow(shown<SelectFeelingFragment>(activity).requireView(), "胸キュン")
        search = shown<SearchFragment>(activity).requireView()
        // Both picks and the typed keyword must survive the trips to the picker screens.
        assertEquals("恋愛", search.findViewById<TextView>(R.id.selectedGenreTV).text.toString())
        assertEquals("胸キュン", search.findViewById<TextView>(R.id.selectedFeelingTV).text.toString())
        assertEquals("学園", search.findViewById<EditText>(R.id.titleKeywordInputET).text.toString())
        tap(search.findViewById<CheckBox>(R.id.finishedCB))
        tap(search.findViewById<View>(R.id.searchTitleKeywordBtn))

        val result = shown<SearchResultFragment>(activity).requireView()
        waitForRow(result, "放課後の約束")
        val texts = AppTest.texts(result)
        // The header lines echo the conditions, and the length tabs appear above the results.
        assertTrue(texts.toString(), texts.containsAll(listOf("タイトル・キーワード : 学園", "ジャンル : 恋愛  完結作品", "気分 : 胸キュン",
            "すべての作品", "長編作品", "中編作品", "短編作品")))
        // This book does not match the conditions, so no row may start with its title.
        assertTrue(texts.toString(), texts.none { it.startsWith("雨上がりの告白") })
        // length=0 marks the "all works" query; genre and feeling go out as ids, not as their
        // labels.
        val request = requests().last { it.path == "/V2/search" && it.get("length") == "0" }
        assertEquals(listOf("学園", "100", "5", "true", "0", "0"),
            listOf("words", "genre", "feeling", "finish", "search_type", "length").map { request.get(it) })

        // The short-works tab sends a second search with length=1, and that list is empty.
        tap(find(result, "短編作品")!!)
        waitFor { requests().any { it.path == "/V2/search" && it.get("length") == "1" } }
        waitForRow(shown<BookListFragment>(activity).requireView(), "作品がありません")
    }

    // 11. キーワードは空でもよい (「指定なし」)。動画ありの条件
    @Test
    fun searchWithEmptyKeywordAndVideo() {
        val activity = startMain()
        selectTab(activity, 3)
        val search = shown<SearchFragment>(activity).requireView()
        tap(search.findViewById<CheckBox>(R.id.videoCB))
        tap(search.findViewById<View>(R.id.searchTitleKeywordBtn))

        val result = shown<SearchResultFragment>(activity).requireView()
        waitForRow(result, "消えた図書室の鍵")
        val texts = AppTest.texts(result)
        // An empty keyword is shown as 指定なし.
        assertTrue(texts.toString(), "タイトル・キーワード : 指定なし" in texts && "ジャンル : 全ジャンル 動画あり" in texts)
        // Exactly one row carries an author line, so the search returned one book.
        assertEquals(1, texts.count { it.endsWith("/著") })
        val request = requests().last { it.path == "/V2/search" }
        // The empty keyword is sent as an empty words value; only the video flag is true.
        assertEquals(listOf("", "true", "false", "false"), listOf("words", "video", "comic", "finish").map { request.get(it) })
    }

    // 11. 一覧は下までスクロールすると次のページを読む
    @Test
    fun searchResultListPagesOnScrolling() {
        // Adds 25 finished books with ids 101–125. Each has one page whose id is (100+i)*1000+1,
        // for example 101001 for i=1, and updated dates 2023-01-01 to 2023-01-25.
        for (i in 1..25) {
            StandInServer.data.books.add(Data.Book().apply {
                id = 100 + i; author = 102; genre = 2; name = "追加の本%02d".format(i); finished = true
                updated = "2023-01-%02d 10:00:00".format(i); bgColor = "FFFFFF"
                flat.add(Data.Page().apply { id = (100 + i) * 1000 + 1; number = 1; body = "本文" })
            })
        }
        val activity = startMain()
        selectTab(activity, 3)
        val search = shown<SearchFragment>(activity).requireView()
        tap(search.findViewById<CheckBox>(R.id.finishedCB))
        tap(search.findViewById<View>(R.id.searchTitleKeywordBtn))

        val list = shown<BookListFragment>(activity).requireView()
        waitFor { requests().any { it.path == "/V2/search" } }
        AppTest.settle()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        // None of the added books is on the first page of results.
        assertTrue(find(list, "追加の本01") == null)
        // Forty scrolls of 2000px reach the end of the list, which triggers the load of page 2.
        for (i in 1..40) {
            recycler.scrollBy(0, 2000)
            AppTest.settle(100)
        }
        waitForRow(list, "追加の本01")
        // Exactly two length=0 searches: page 1, then page 2.
        assertEquals(listOf("1", "2"), requests().filter { it.path == "/V2/search" && it.get("length") == "0" }.map { it.get("page") })

        // 次のページを読んでいる間に引っぱって更新しても、1ページ目から読み直す
        val fragment = shown<BookListFragment>(activity)
        // The first refresh requests page 1. The scroll to the end comes next, then the second
        // refresh. The request log must end 1, 1, with no extra page 2, and the added books must
        // be gone again.
        fragment.onRefresh()
        AppTest.settle()
        recycler.scrollBy(0, 100000)
        fragment.onRefresh()
        AppTest.settle()
        assertEquals(listOf("1", "2", "1", "1"), requests().filter { it.path == "/V2/search" && it.get("length") == "0" }.map { it.get("page") })
        assertTrue(find(list, "追加の本01") == null)
    }

    // 12. 作家名で探すと検索結果画面で作家の本が並ぶ
    @Test
    fun searchByAuthorOpensResultScreen() {
        val activity = startMain()
        selectTab(activity, 3)
        val search = shown<SearchFragment>(activity).requireView()
        search.findViewById<EditText>(R.id.authorNameInputET).setText("山田")
        tap(search.findViewById<View>(R.id.searchAuthorBtn))
        // Author search starts SearchResultActivity instead of showing a fragment inside the tab.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SearchResultActivity::class.java.name, started.component!!.className)

        val result = Robolectric.buildActivity(SearchResultActivity::class.java, started).setup().get()
        waitForRow(result.window.decorView, "雨上がりの告白")
        val texts = AppTest.texts(result)
        assertTrue(texts.toString(), "作家名 : 山田" in texts && "ジャンル" !in texts.joinToString())
        // The author line appears on exactly four rows, and no genre header is shown for an author
        // search.
        assertEquals(4, texts.count { it == "山田はなこ/著" })
        val request = requests().last { it.path == "/V2/search" }
        // search_type is 2 here, while the title search above sent 0.
        assertEquals(listOf("山田", "2", "false"), listOf("words", "search_type", "finish").map { request.get(it) })
    }

    // 13. 新着: updated-book の一覧 (新しい順、タップで表紙から開く) と、となりの新着エアラブのウェブ一覧
    @Test
    fun newArrivalsAndAirLoveWebList() {
        val activity = startMain()
        selectTab(activity, 3)
        val slider = shown<TopSliderFragment>(activity).requireView()
        tap(find(slider, "新着")!!)
        val list = shown<BookListFragment>(activity).requireView()
        waitForRow(list, "となりの猫は社長")
        // Keeps only texts that start with a known book name, giving the titles in screen order.
        val titles = AppTest.texts(list).filter { t -> StandInServer.data.books.any { t.startsWith(it.name) } }
        // Strips whatever follows a non-breaking space in each title text before comparing.
        assertEquals(listOf("となりの猫は社長", "夏空ダイアリー", "星降る森の魔法使い"), titles.take(3).map { it.substringBefore('\u00a0') })
        tap(row(list, "夏空ダイアリー"))
        val started = shadowOf(activity).nextStartedActivity
        // A new-arrivals row opens the book at page 0.
        assertEquals(listOf("2", "0"), listOf(started.getStringExtra("bookId"), started.getStringExtra("pageNum")))

        tap(find(slider, "新着エアラブ")!!)
        AppTest.settle(500)
        val web = shown<WebViewFragment>(activity)
        assertEquals(Constants.ADVERTISE_AIRLOVE_URL, shadowOf(web.webView).lastLoadedUrl)
    }

    // 検索結果から戻っても、となりの新着の一覧に同じ本が二度並ばない
    @Test
    fun newArrivalsListOnceAfterBackFromSearchResult() {
        // Runs a search and goes back before opening new arrivals, which is the path checked for
        // duplicate rows.
        val activity = startMain()
        selectTab(activity, 3)
        tap(shown<SearchFragment>(activity).requireView().findViewById(R.id.searchTitleKeywordBtn))
        tap(shown<SearchResultFragment>(activity).requireView().findViewById(R.id.backBtn))
        tap(find(shown<TopSliderFragment>(activity).requireView(), "新着")!!)
        val recycler = shown<BookListFragment>(activity).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        AppTest.settle()
        // 下までスクロールしながら、並んだ本の題名を行ごとに集める
        val titles = sortedMapOf<Int, String>()
        // Titles are keyed by adapter position, so rows seen again on later scroll passes
        // overwrite the same entry; a duplicated load would add positions beyond 8.
        repeat(20) {
            for (row in (0 until recycler.childCount).map { recycler.getChildAt(it) }) {
                val title = row.findViewById<TextView>(R.id.bookTitleTV)
                if (title != null && title.isShown) titles[recycler.getChildAdapterPosition(row)] = title.text.toString()
            }
            recycler.scrollBy(0, 300)
            AppTest.settle(100)
        }
        assertEquals(titles.values.toString(), 8, titles.size)
    }

    // 14. レビュー: 新しい順の一覧。ネタバレは本文を隠して注意を出し、詳細から本を開ける
    @Test
    fun latestReviewsAndDetail() {
        val activity = startMain()
        selectTab(activity, 3)
        tap(find(shown<TopSliderFragment>(activity).requireView(), "レビュー")!!)
        val list = shown<ReviewListFragment>(activity).requireView()
        waitForRow(list, "犯人に驚き")
        val texts = AppTest.texts(list)
        // Filtering to the three titles keeps their on-screen order, newest review first.
        assertEquals(listOf("胸キュンの連続", "何度も読み返しました", "犯人に驚き"), texts.filter { it in setOf("胸キュンの連続", "何度も読み返しました", "犯人に驚き") })
        assertTrue(texts.toString(), "幼なじみの距離感がとてもリアルでした。" in texts && "※ネタバレを含みます" in texts)
        // The spoiler review's body must not be shown in the list; only the warning appears.
        assertTrue(texts.none { it.startsWith("まさか鍵が") })

        tap(row(list, "犯人に驚き"))
        val detail = shown<ReviewDetailFragment>(activity).requireView()
        val detailTexts = AppTest.texts(detail)
        assertTrue(detailTexts.toString(), detailTexts.containsAll(listOf("レビュー詳細", "消えた図書室の鍵", "月野みな/著",
            "犯人に驚き", "レビュアー：佐藤ゆい", "※ネタバレを含みます")))
        tap(detail.findViewById<View>(R.id.actionBtn))
        val started = shadowOf(activity).nextStartedActivity
        // The detail's action button opens the reviewed book (id 3) at page 0.
        assertEquals(listOf("3", "0"), listOf(started.getStringExtra("bookId"), started.getStringExtra("pageNum")))
        tap(detail.findViewById<View>(R.id.backBtn))
        // Runs the refresh failure checks on the list shown after going back from the detail.
        refreshFails(shown<ReviewListFragment>(activity), "/api/book-ratelist.xml", "犯人に驚き")
    }

    // 15. ひとこと感想: 新しい投票順に本と気分 (最大3つ) を並べ、タップで本を開く
    @Test
    fun latestOneWordImpressions() {
        val activity = startMain()
        selectTab(activity, 3)
        tap(find(shown<TopSliderFragment>(activity).requireView(), "ひとこと感想")!!)
        val list = shown<EasyImpressionFragment>(activity).requireView()
        waitForRow(list, "雨上がりの告白")
        val texts = AppTest.texts(list)
        assertEquals(listOf("雨上がりの告白", "山田はなこ/著", "切ない", "放課後の約束", "山田はなこ/著", "胸キュン"), texts.take(6))
        assertTrue(texts.toString(), texts.containsAll(listOf("胸キュン", "切ない", "感動した", "怖い", "ビックリ")))
        tap(row(list, "雨上がりの告白"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("9", "0"), listOf(started.getStringExtra("bookId"), started.getStringExtra("pageNum")))
        refreshFails(shown<EasyImpressionFragment>(activity), "/api/feeling-poll-list.xml", "雨上がりの告白")
    }

    /** 引っぱって更新: 通信に失敗すれば古い行は消え (押されない)、読めない返事には解析エラーを出す */
    private fun refreshFails(fragment: Fragment, path: String, row: String) {
        // Two failures in turn: HTTP 500 with an empty body, then 200 with the unparsable body
        // "x". Each must clear the rows and show the error toast.
        for (answer in listOf(SimpleEntry(500, ""), SimpleEntry(200, "x"))) {
            // The broken answer is keyed by path and stays set after this helper returns.
            StandInServer.broken[path] = answer
            // Clears earlier toasts so the check reads only this round's toast.
            ShadowToast.reset()
            (fragment as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            AppTest.settle()
            assertTrue(find(fragment.requireView(), row) == null)
            assertEquals(context.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast())
        }
    }

    // ---- 手順 ----

    /** スプラッシュと同じ Intent で MainActivity を開く */
    private fun startMain(): MainActivity {
        // Same flag the splash sets; Robolectric builds the activity regardless of the task flag.
        val intent = Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        AppTest.settle(1000)
        return main.get()
    }

    private fun selectTab(activity: MainActivity, position: Int) {
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(position)!!.select()
        AppTest.settle(1000)
    }

    /** BookPageActivity が書くのと同じ形で、読んだ本を履歴に残す */
    private fun readBook(bookId: Int, title: String, page: Int, total: Int, at: String) {
        // Writes one row per call with fixed genre_id 1, author_id 101 and author name; closes the
        // database so the app opens its own connection.
        val db = NoichigoDB(context).writableDatabase
        db.insert("recently_read_books", null, ContentValues().apply {
            put("book_id", bookId); put("book_title", title); put("genre_id", 1); put("author_id", 101)
            put("author_name", "山田はなこ"); put("read_page", page); put("total_page", total); put("updated_at", at)
        })
        db.close()
    }

    /**
     * A snapshot copy, so filtering does not run over requests that keep arriving.
     */
    private fun requests() = StandInServer.requests.toList()

    /**
     * Pre-order walk: each fragment is followed by all of its descendants.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /** cond が成り立つまで待つ。成り立たなければ画面の文字と届いた要求を添えて失敗する */
    private fun waitFor(cond: () -> Boolean) {
        if (!AppTest.waitUntil(LOAD_MS, cond)) {
            // The failure message holds the screen's texts and every recorded request path with
            // its params.
            throw AssertionError("${AppTest.texts(main.get())} ${requests().map { it.path + it.params }}")
        }
    }

    /**
     * 一覧 (list の下の RecyclerView) に text で始まる行が出るまで待つ。下タブのページ送りの最中に届いた一覧は、
     * ViewPager2 がそのレイアウト要求を捨てるので指で触れるまで並ばないことがある。触れたときと同じく 0 だけなぞる。
     */
    private fun waitForRow(list: View, text: String) = waitFor {
        // The scroll by zero triggers the layout that a real touch would.
        list.findViewById<RecyclerView>(R.id.recyclerView)?.scrollBy(0, 0)
        find(list, text) != null
    }

    /** 画面に出ている (RESUMED の) T */
    private inline fun <reified T : Fragment> shown(activity: MainActivity): T {
        var found: T? = null
        AppTest.waitUntil(5000) {
            // Takes the last match in pre-order among fragments that are resumed and have a view,
            // waiting up to 5 s.
            found = all(activity.supportFragmentManager).filterIsInstance<T>().lastOrNull { it.isResumed && it.view != null }
            found != null
        }
        return found ?: throw AssertionError("${T::class.java.simpleName} is not shown")
    }

    /** root の下で、見えていて文字が text で始まる View */
    private fun find(root: View, text: String): View? {
        // A hidden view ends the search for its whole subtree.
        if (!root.isShown) return null
        // Prefix match, so titles followed by extra text still match.
        if (root is TextView && root.text.toString().startsWith(text)) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        }
        return null
    }

    /** text を含む一覧の行 */
    private fun row(root: View, text: String): View {
        var v = find(root, text)!!
        // Climbs to the direct child of a RecyclerView; the text must lie inside a list row, or
        // the climb fails.
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    /** 連打とみなされない間をおいてタップする */
    private fun tap(view: View) {
        AppTest.tap(view)
        // The 500ms settle keeps consecutive taps apart.
        AppTest.settle(500)
    }

    private fun clickListRow(root: View, text: String) {
        // Exactly one picker list exists on either picker screen; single() fails otherwise.
        val list = listOf(R.id.searchGenreListView, R.id.searchFeelingtListView).mapNotNull { root.findViewById<ListView>(it) }.single()
        var v = find(list, text)!!
        // getPositionForView needs the row itself, so the climb stops at the ListView's direct
        // child.
        while (v.parent !== list) v = v.parent as View
        val position = list.getPositionForView(v)
        AppTest.settle(600)
        // Clicks through the ListView with the row, its position and its item id.
        list.performItemClick(v, position, list.getItemIdAtPosition(position))
        AppTest.settle(1000)
    }

    companion object {
        /** 一覧の読み込みを待つ長さ (同じ機械で他のビルドが走っていても足りるように) */
        const val LOAD_MS = 30000L
    }
}
