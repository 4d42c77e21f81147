/*
 * Drives BookPageActivity and BookMenuActivity against StandInServer. Each test opens a book with
 * the intent a list row sends, then scrolls, taps and feeds back activity results, and checks both
 * the screen text and the requests the server recorded. setUp resets the server data and request
 * log for every test, and creates a MainActivity so that a screen sits below the book. Some tests
 * change server state while they run (broken answers, book display and secret flags,
 * bookPageRectTime) to push the app into its error and status paths. Private helpers wait with a
 * labelled assertion, tap past the double-tap guard and read a book to its last page.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import jp.normerio.noichigo.ad.beans.CoverIndexBean
import jp.normerio.noichigo.ad.db.NoichigoDB
import jp.normerio.noichigo.ad.db.SecretPasswordsTable
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.util.AbstractMap

/** 作品を読む (仕事 24〜33): 一覧の行やリンクと同じ Intent で BookPageActivity を開き、スタンドインサーバー相手に操作する */
@RunWith(AppTestRunner::class)
class BookReadingTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandInServer.reset()
        // 端末と同じく指で操作する (タッチモードでないと一覧が選択行=末尾へ勝手に動く)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // 本は一覧やリンクのあるメイン画面から開く (メイン画面がタスクの一番下に残る)
        Robolectric.buildActivity(MainActivity::class.java).create()
    }

    /** 一覧の行が送る Intent (bookId と pageNum は文字列、"0" は表紙) で本を開き、表紙が出るまで待つ */
    private fun open(bookId: Int, pageNum: String = "0"): BookPageActivity {
        val intent = Intent(app, BookPageActivity::class.java).putExtra("bookId", bookId.toString()).putExtra("pageNum", pageNum)
        // Clears earlier toasts, so toast() only reports what this book raised.
        ShadowToast.reset()
        val a = Robolectric.buildActivity(BookPageActivity::class.java, intent).setup().get()
        // Also stops waiting when the activity is finishing, so books that close at once (closed
        // book, bad page number) still return from open.
        waitFor("表紙") { a.isFinishing || a.findViewById<View>(R.id.progress).visibility == View.GONE }
        AppTest.settle(300)
        return a
    }

    /**
     * Uses waitUntil's 10-second default, and what becomes the failure message.
     */
    private fun waitFor(what: String, cond: () -> Boolean) = assertTrue(what, AppTest.waitUntil(cond = cond))

    /**
     * Requests are kept in the order the server received them, so last() is the newest one for
     * that path.
     */
    private fun requests(path: String) = StandInServer.requests.filter { it.path == path }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** 指で押す (二度押し防止の 500ms をあけて) */
    private fun tap(v: View) {
        // Sleeps in real time because the guard reads the wall clock, and 520 ms clears its 500
        // ms. idle() then runs only the tasks already due, without moving the looper clock.
        Thread.sleep(520)
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(a: Activity, id: Int) = tap(a.findViewById<View>(id))

    /** 確認ダイアログで「はい」 */
    private fun yes() = tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))

    /** 一行ずつ下へ読み進める: 最後のページの欄が出るか、行が尽きるまで */
    private fun readToEnd(a: BookPageActivity) {
        val lv = a.findViewById<ListView>(R.id.pageLV)
        val last = a.findViewById<View>(R.id.lastPageContentsRL)
        for (i in 0 until 80) {
            if (last.isShown) break
            // Moves the top row down one row, and minOf keeps the index at most count - 1. There
            // are at most 80 steps, each settling 150 ms so that later page batches can arrive.
            lv.setSelection(minOf(lv.firstVisiblePosition + 1, lv.count - 1))
            AppTest.settle(150)
        }
        // The loop can also end by running out of steps, so reaching the last page is asserted
        // here with its own label.
        waitFor("最後のページ") { last.isShown }
    }

    /** 表示中の本文の行 (ページの行) */
    private fun pageRows(a: BookPageActivity): List<View> {
        val lv = a.findViewById<ListView>(R.id.pageLV)
        // Keeps only the rows that hold a page body, which leaves out the cover and the last-page
        // area.
        return (0 until lv.childCount).map { lv.getChildAt(it) }.filter { it.findViewById<View>(R.id.pageContentsLL) != null }
    }

    /** BookPageActivity が開いた本メニュー (request 52123) を開く */
    private fun openMenu(a: BookPageActivity, icon: Int): Pair<Intent, BookMenuActivity> {
        tap(a, icon)
        // Takes the intent started for a result. It is returned with the menu so that the caller
        // can hand the menu's result back through receiveResult.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(52123, started.requestCode)
        return started.intent to Robolectric.buildActivity(BookMenuActivity::class.java, started.intent).setup().get()
    }

    private fun browserUrl(a: Activity): String? {
        val next = shadowOf(a).nextStartedActivity
        // Fails unless the screen that was started is BrowserActivity.
        assertEquals(BrowserActivity::class.java.name, next.component?.className)
        return next.getStringExtra("url")
    }

    // 24: 表紙 → ページを下へ読み進めて最後のページまで
    @Test
    fun readsCoverThenPagesToTheLastPage() {
        val a = open(1)
        val cover = AppTest.texts(a)
        assertTrue(cover.toString(), cover.containsAll(listOf("山田はなこ/著", "ジャンル:恋愛", "24ページ ", "総文字数/683", "初恋", "幼なじみ", "学園", "切ない")))
        assertTrue(cover.any { it.startsWith("放課後の約束") })

        readToEnd(a)
        // 10ページずつ、下へ読み進めるたびに続きを取る。新しく読んだページごとに count.xml
        assertEquals(listOf("1", "11", "21"), requests("/V2/pages").map { it.get("page_number") })
        waitFor("各ページの count.xml") { requests("/api/count.xml").size >= 24 }
        // There are 24 ids, 1001 to 1024, one for each page read. They are sorted because the
        // count requests may finish in any order.
        assertEquals((1001..1024).toList(), requests("/api/count.xml").map { it.get("pageId")!!.toInt() }.sorted())
        assertEquals("24", NoichigoDB.getMostRecentlyReadBook(app)!!.readPage)
        // 最後のページ: 作家のファンボタン・レビューなどのボタン・関連作品 (ajax-related-book.json)
        waitFor("最後のページの欄") { AppTest.texts(a).contains("山田はなこさんのファンになる") }
        val end = AppTest.texts(a)
        assertTrue(end.toString(), end.containsAll(listOf("最後のページです", "レビューを書く", "ひとこと感想を投票", "感想ノートに書き込む", "この作品を読んだ人におすすめ", "雨上がりの告白")))
        assertEquals("1", requests("/api/ajax-related-book.json").single().get("bookId"))
        // 最後の欄が一番上で止まっても、ページではないので章・ページ番号は出さない
        val lv = a.findViewById<ListView>(R.id.pageLV)
        // Moves the last-page area to the top. onScrollStateChanged is then called directly to run
        // the app's handling of a scroll that has stopped.
        lv.setSelection(lv.count - 1)
        waitFor("最後の欄が一番上") { lv.firstVisiblePosition == lv.count - 1 }
        a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        assertFalse(a.findViewById<View>(R.id.bookpage_navi_area).isShown)
        assertFalse(a.isFinishing)
        // 5ページの本文中の画像 ([img:…])
        lv.setSelection(5)
        waitFor("5ページの画像") {
            pageRows(a).any { row ->
                val body = row.findViewById<LinearLayout>(R.id.pageContentsLL)
                // The row must show 5/24ページ and hold an ImageView whose drawable has loaded.
                AppTest.texts(row).contains("5/24ページ") && (0 until body.childCount).any { (body.getChildAt(it) as? ImageView)?.drawable != null }
            }
        }
    }

    // 24: 読みかけのページから開き、一番上で引き下げると前の1ページを取る。止まると先頭のページの章・節・ページ番号を出す
    @Test
    fun opensAtAPageAndLoadsOnePageBack() {
        val a = open(1, "5")
        val lv = a.findViewById<ListView>(R.id.pageLV)
        waitFor("5ページから") { pageRows(a).isNotEmpty() }
        // Opening at page "5" makes a single pages request that starts at 5.
        assertEquals("5", requests("/V2/pages").single().get("page_number"))
        assertTrue(AppTest.texts(a).contains("5/24ページ"))
        // 一番上で指で引き下げる (スクロールはせず、触れて離す)
        a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
        a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        assertFalse(a.findViewById<View>(R.id.bookpage_navi_area).isShown)
        waitFor("4ページ") { requests("/V2/pages").size == 2 }
        val back = requests("/V2/pages").last()
        assertEquals("4" to "1", back.get("page_number") to back.get("limit"))
        lv.setSelection(1)
        waitFor("4ページの行") { lv.firstVisiblePosition == 1 && AppTest.texts(a).contains("4/24ページ") }
        // After the row for page 4 is on top, idle shows the navigation with the chapter, section
        // and page of that row.
        a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        assertTrue(AppTest.texts(a.findViewById(R.id.bookpage_navi_area)).containsAll(listOf("第一章　春", "始業式", "4/24ページ")))
    }

    // 24: 非公開の本、一部公開の本、読書中にサーバーが返す状態 (40001/40401/40402/40403)、読む前の広告の番
    @Test
    fun closedPartlyPublicAndPageStatuses() {
        // 非公開 → トーストを出して閉じる
        var a = open(7)
        assertEquals(a.getString(R.string.bookpage_msg_closed), toast())
        assertTrue(a.isFinishing)

        // 一部公開 (6ページ中3ページ) は公開ページで止まる
        a = open(6)
        // Only 3 of the 6 pages are public, so the first batch of ten covers them and no second
        // pages request is made.
        assertTrue(AppTest.texts(a).contains("3ページ "))
        readToEnd(a)
        assertEquals(listOf("1"), requests("/V2/pages").map { it.get("page_number") })
        assertTrue(AppTest.texts(a).contains("3ページまで公開中です"))
        assertFalse(a.isFinishing)

        // 40001 (ページ番号の誤り) → エラーを出して閉じる
        a = open(1, "-1")
        waitFor("40001") { a.isFinishing }
        assertEquals(a.getString(R.string.error_occurred), toast())

        // 40402 (最後のページより後) → 読了として最後のページの欄を出す
        StandInServer.data.bookPageRectTime = 1 // これ以降に開くときは読む前の広告の番 (広告は来ないまま読める)
        // Page 5 is past the end of book 8, so the server answers 40402 and the last-page area is
        // shown instead of closing.
        a = open(8, "5")
        waitFor("40402") { a.findViewById<View>(R.id.lastPageContentsRL).isShown }
        assertFalse(a.isFinishing)

        // 読書中に非公開になった → 40401 でトーストを出して閉じる
        a = open(1)
        // The flag changes after the book is open. Selecting row 11 goes past the first batch of
        // ten, so the next pages request gets the new status.
        StandInServer.data.book(1).display = false
        a.findViewById<ListView>(R.id.pageLV).setSelection(11)
        waitFor("40401") { a.isFinishing }
        assertEquals(a.getString(R.string.bookpage_msg_closed), toast())

        // 読書中に秘密の小説になった → 40403 で知らせ、表紙を読み直して合言葉の欄を出す
        StandInServer.data.book(1).display = true
        a = open(1)
        StandInServer.data.book(1).secretType = 1
        StandInServer.data.book(1).secretPassword = "himitsu"
        a.findViewById<ListView>(R.id.pageLV).setSelection(11)
        waitFor("40403") { a.getString(R.string.secret_setting_has_changed) == toast() }
        waitFor("合言葉の欄") { a.findViewById<View>(R.id.secretArea).isShown }
        assertFalse(a.isFinishing)
    }

    // 25: 秘密の小説を合言葉で開く (違う合言葉はトースト)、ファン限定の本はファンになって開く
    @Test
    fun unlocksSecretBookByPasswordAndFanOnlyBookByBecomingFan() {
        var a = open(4)
        assertTrue(a.findViewById<View>(R.id.secretArea).isShown)
        assertTrue(requests("/V2/pages").isEmpty())
        // A wrong password comes first, then the right one. Each pass opens a new dialog, so the
        // check-secret-password count is 1 and then 2.
        for (password in listOf("hoshi", "hoshi123")) {
            tap(a, R.id.readSecretPasswordBtn)
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.secretPassET).setText(password)
            tap(dialog.findViewById(R.id.okBtn))
            waitFor("合言葉の確認") { requests("/api/check-secret-password.json").size == if (password == "hoshi") 1 else 2 }
            AppTest.settle(300)
            if (password == "hoshi") assertEquals(a.getString(R.string.secret_password_is_not_correct), toast())
        }
        waitFor("ページ") { a.findViewById<ListView>(R.id.pageLV).count > 2 }
        // The accepted password is sent with the pages request and saved under the book id "4".
        assertEquals("hoshi123", requests("/V2/pages").last().get("secret_password"))
        assertEquals("hoshi123", SecretPasswordsTable.getSecretPasswordWithBookId(app, "4"))
        assertFalse(a.findViewById<View>(R.id.secretArea).isShown)

        // 次に開くときは保存した合言葉を送り、そのまま読める
        a = open(4)
        // On the next open, the saved password goes out with the cover request, so the password
        // area stays hidden.
        assertEquals("hoshi123", requests("/V2/cover").last().get("secret_password"))
        assertFalse(a.findViewById<View>(R.id.secretArea).isShown)
        assertEquals("4", requests("/V2/pages").last().get("book_id"))

        // ファン限定 (山田はなこさんの作品) → ファンになると読める
        AppTest.login(app, "yui")
        a = open(5)
        assertTrue(AppTest.texts(a).contains("山田はなこさんのファンになる"))
        tap(a, R.id.readSecretFanBtn)
        waitFor("ファン登録") { requests("/api/favorite-author.json").isNotEmpty() }
        waitFor("ページ") { requests("/V2/pages").lastOrNull()?.get("book_id") == "5" }
        AppTest.settle(500)
        assertEquals(a.getString(R.string.registered_as_fan), toast())
        // member(103) is the member logged in above (the bookmark test below sees mem "103" for
        // the same login), and 101 is the author of book 1.
        assertTrue(StandInServer.data.member(103).fans.contains(101))
        assertFalse(a.findViewById<View>(R.id.secretArea).isShown)
    }

    // 26: 文字の大きさと配色を変えると行が描き直され、次の本でもその設定
    @Test
    fun textSizeAndColoursChangeRowsAndStayForNextBook() {
        var a = open(8)
        val lv = a.findViewById<ListView>(R.id.pageLV)
        lv.setSelection(1)
        waitFor("1ページ") { pageRows(a).isNotEmpty() }
        tap(a, R.id.settingIB)
        val dialog = ShadowDialog.getLatestDialog()
        tap(dialog.findViewById(R.id.charSizeLarge))
        tap(dialog.findViewById(R.id.colorBlack))
        AppTest.settle(300)
        fun body(a: BookPageActivity) = pageRows(a).first().findViewById<LinearLayout>(R.id.pageContentsLL).getChildAt(0) as TextView
        // The expected pixel size is charSize times scaledDensity, compared within 0.01.
        val large = CharSettingDialogFragment.CharSize.Large.charSize * a.resources.displayMetrics.scaledDensity
        assertEquals(large, body(a).textSize, 0.01f)
        assertEquals(Color.WHITE, body(a).currentTextColor)
        assertEquals(Color.BLACK, (a.findViewById<View>(R.id.pageRL).background as ColorDrawable).color)
        tap(dialog.findViewById(R.id.finishBtn))
        assertFalse(dialog.isShowing)

        // A different book, with no settings dialog opened, must show the same size and colours,
        // so the choice outlives the activity.
        a = open(3)
        a.findViewById<ListView>(R.id.pageLV).setSelection(1)
        waitFor("1ページ") { pageRows(a).isNotEmpty() }
        assertEquals(large, body(a).textSize, 0.01f)
        assertEquals(Color.WHITE, body(a).currentTextColor)
    }

    // 27: しおり: ログインしていなければログイン画面 → ログイン後にはさむ。本棚に追加 / しおりの位置を更新
    @Test
    fun bookmarksCurrentPageAfterLogIn() {
        val a = open(1)
        a.findViewById<ListView>(R.id.pageLV).setSelection(3)
        AppTest.settle(300)
        // With no login, the bookmark icon starts LoginActivity for request 2. After login writes
        // the preferences, the RESULT_OK given back brings up the bookmark question.
        tap(a, R.id.bookmenuicon03)
        val login = shadowOf(a).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name to 2, login.intent.component?.className to login.requestCode)
        AppTest.login(app, "yui")
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, null)
        assertEquals(a.getString(R.string.bookmark_question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        yes()
        waitFor("本棚に追加") { a.getString(R.string.put_on_bookshelf) == toast() }
        val saved = requests("/V2/bookmark/save/n1").single()
        assertEquals("103", saved.get("mem"))
        // The server keeps the bookmark under book id 1 with the page number sent.
        assertEquals(saved.get("page_number")!!.toInt(), StandInServer.data.member(103).bookmarks[1])

        // もう一度はさむと位置の更新
        a.findViewById<ListView>(R.id.pageLV).setSelection(6)
        AppTest.settle(300)
        // A second bookmark on the same book gives the update toast instead of the bookshelf
        // toast.
        tap(a, R.id.bookmenuicon03)
        yes()
        waitFor("しおりの更新") { a.getString(R.string.update_bookmark_position) == toast() }
        assertEquals(requests("/V2/bookmark/save/n1").last().get("page_number")!!.toInt(), StandInServer.data.member(103).bookmarks[1])
    }

    // 28: 目次から章を選ぶとそこから読み直す。ページのない章はその旨を出す
    @Test
    fun tableOfContentsJumpsToChapter() {
        val a = open(1)
        val (menuIntent, menu) = openMenu(a, R.id.bookmenuicon01)
        val lv = menu.findViewById<ListView>(R.id.chapterlistview)
        waitFor("目次") { lv.count > 1 }
        assertTrue(AppTest.texts(menu).containsAll(listOf("第一章　春", "第二章　夏")))
        // Finds the row by chapter name instead of by a fixed index.
        val pos = (0 until lv.count).first { (lv.adapter.getItem(it) as CoverIndexBean).chapSecName == "第二章　夏" }
        lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, pos.toLong())
        waitFor("章の確認") { menu.isFinishing }
        // Before closing, the menu checks the chapter with a limit-1 request. The book then
        // reloads from chapter 102 without a limit once it gets the menu's result code 100.
        assertEquals("102" to "1", requests("/V2/pages").last().let { it.get("chapter_id") to it.get("limit") })
        assertEquals(100, shadowOf(menu).resultCode)
        shadowOf(a).receiveResult(menuIntent, 100, shadowOf(menu).resultIntent)
        waitFor("第二章から") { requests("/V2/pages").last().get("chapter_id") == "102" && requests("/V2/pages").last().get("limit") == null }
        // The second chapter starts at page 9 of 24.
        waitFor("第二章の行") { AppTest.texts(a).contains("9/24ページ") }
        assertTrue(AppTest.texts(a).containsAll(listOf("第二章　夏", "夏祭り")))

        // ページのない章
        val b = open(9)
        val (_, menu9) = openMenu(b, R.id.bookmenuicon01)
        val lv9 = menu9.findViewById<ListView>(R.id.chapterlistview)
        waitFor("目次") { lv9.count > 1 }
        // A chapter with no pages raises a toast, and the menu stays open.
        val empty = (0 until lv9.count).first { (lv9.adapter.getItem(it) as CoverIndexBean).chapSecName == "番外編（準備中）" }
        lv9.performItemClick(lv9.adapter.getView(empty, null, lv9), empty, empty.toLong())
        waitFor("空の章") { menu9.getString(R.string.menu_chapter_msg_closed) == toast() }
        // 読めない答えと data の無い 200 はエラーを出し、目次はそのまま
        for (body in listOf("x", """{"status":200}""")) {
            // broken makes the server answer /V2/pages with this status and body. "x" is not JSON,
            // and the other body has no data, so both must give the error toast.
            StandInServer.broken["/V2/pages"] = AbstractMap.SimpleEntry(200, body)
            ShadowToast.reset()
            lv9.performItemClick(lv9.adapter.getView(empty, null, lv9), empty, empty.toLong())
            waitFor(body) { menu9.getString(R.string.error_occurred) == toast() }
        }
        assertFalse(menu9.isFinishing)
    }

    // 29: 小説情報と作家のプロフィール (author-info.json)。「他の作品」は作家名検索を開く
    @Test
    fun novelInfoAndAuthorProfileAndOtherWorks() {
        val a = open(1)
        val (_, menu) = openMenu(a, R.id.bookmenuicon04)
        waitFor("作家情報") { AppTest.texts(menu).any { it.startsWith("恋愛小説を中心に") } }
        // The profile is fetched for member 101, the author of book 1.
        assertEquals("101", requests("/api/author-info.json").single().get("member_id"))
        val texts = AppTest.texts(menu)
        assertTrue(texts.toString(), texts.containsAll(listOf("放課後の約束", "山田はなこ/著", "24ページ", "女性\n", "4月12日\n")))
        assertTrue(texts.contains("月野みな、佐藤ゆい\n"))
        assertTrue(texts.any { it.contains("はなこ(初回登録:") && it.contains("山田はなこ(変更1回目:") })
        tap(menu, R.id.menu_info_button_area)
        // After the confirmation, the menu opens a username search for author 101, and the book
        // activity below it is finishing too.
        yes()
        val search = shadowOf(menu).nextStartedActivity
        assertEquals(SearchResultActivity::class.java.name, search.component?.className)
        assertEquals(SearchResultActivity.SEARCH_TYPE_USERNAME to 101, search.getIntExtra("searchType", -1) to search.getIntExtra("searchMemberId", 0))
        assertTrue(a.isFinishing)

        // 好きな作家が一人ずつの欄にだけある作家 (favorite_authors も名前の履歴も無い)
        StandInServer.broken["/api/author-info.json"] = AbstractMap.SimpleEntry(200,
            """{"status":200,"data":{"member_id":"101","favorite_author":"月野みな","favorite_author3":"佐藤ゆい"}}""")
        val (_, menu2) = openMenu(open(1), R.id.bookmenuicon04)
        waitFor("好きな作家") { AppTest.texts(menu2).contains("月野みな\n佐藤ゆい\n") }
        assertFalse("ペンネームの履歴" in AppTest.texts(menu2))
    }

    // 30: 最後のページのファンボタン: ログインが要る、解除は確認、自分の作品は 40501
    @Test
    fun becomesAndStopsBeingFanFromLastPage() {
        var a = open(8)
        readToEnd(a)
        waitFor("ファンボタン") { a.findViewById<View>(R.id.becomeFanBtn).isShown }
        tap(a, R.id.becomeFanBtn)
        val login = shadowOf(a).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name to 8941, login.intent.component?.className to login.requestCode)
        AppTest.login(app, "yui")
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, null)
        waitFor("ファン登録") { a.getString(R.string.registered_as_fan) == toast() }
        // Type "0" registers a fan and type "1" (below) removes one; 102 is the author of book 8.
        assertEquals("0" to "102", requests("/api/favorite-author.json").single().let { it.get("type") to it.get("authorId") })
        assertTrue(AppTest.texts(a).contains("月野みなさんのファン"))

        tap(a, R.id.becomeFanBtn)
        assertEquals(a.getString(R.string.quit_fan_confirm_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        yes()
        waitFor("ファン解除") { a.getString(R.string.cancel_fan_membership) == toast() }
        assertEquals("1", requests("/api/favorite-author.json").last().get("type"))
        assertFalse(StandInServer.data.member(103).fans.contains(102))

        // 自分の作品の作家 (自分) にはなれない
        AppTest.login(app, "mina")
        a = open(8)
        readToEnd(a)
        waitFor("ファンボタン") { a.findViewById<View>(R.id.becomeFanBtn).isShown }
        tap(a, R.id.becomeFanBtn)
        waitFor("40501") { a.getString(R.string.cannot_be_fan_yourself) == toast() }
    }

    // 31: 関連作品を開く・表紙のキーワードで検索する (確認してから、今の本を閉じて)
    @Test
    fun opensRelatedBookAndKeywordSearch() {
        var a = open(8)
        readToEnd(a)
        val card = a.findViewById<View>(R.id.recommendArea1)
        waitFor("関連作品") { card.isShown }
        val related = card.findViewById<TextView>(R.id.bookNameTV).text.toString()
        tap(card.findViewById(R.id.bookLinkRL))
        // Opening a related book asks first. The next book opens at its cover, pageNum "0", and
        // the current one is finishing.
        assertEquals(a.getString(R.string.menu_bookmenu_close_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        yes()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(BookPageActivity::class.java.name, next.component?.className)
        assertEquals(related, StandInServer.data.book(next.getStringExtra("bookId")!!.toInt()).name)
        assertEquals("0", next.getStringExtra("pageNum"))
        assertTrue(a.isFinishing)

        a = open(1)
        // The second keyword button searches that keyword with searchType 0.
        tap(a, R.id.keywordBtn2)
        yes()
        val search = shadowOf(a).nextStartedActivity
        assertEquals(SearchResultActivity::class.java.name, search.component?.className)
        assertEquals("幼なじみ" to 0, search.getStringExtra("searchKeyword") to search.getIntExtra("searchType", -1))
        assertTrue(a.isFinishing)
    }

    // 32: 友達に教える (ACTION_SEND に本の URL) と通報 (BrowserActivity に通報の URL)
    @Test
    fun sharesAndReportsBook() {
        val a = open(1)
        val (_, menu) = openMenu(a, R.id.bookmenuicon05)
        tap(menu, R.id.menu_comment_sns)
        val share = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text is the title in 『』 followed by a URL that ends in the book's read path
        // for book 1.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.matches(Regex("『放課後の約束』.*https://\\S+/read/book/book_id/1")))
        tap(menu, R.id.menu_comment_report)
        assertTrue(browserUrl(menu)!!.matches(Regex("https://\\S+/report\\?urikbn=1&location=2&uri=1")))
    }

    // 33: 表紙の動画・エアラブ (web view)、コミック・エアラブをもっと見る・コンテストは BrowserActivity
    @Test
    fun coverExtrasOpen() {
        var a = open(3)
        val video = a.findViewById<WebView>(R.id.videoWV)
        val airLove = a.findViewById<WebView>(R.id.airloveWV)
        waitFor("動画とエアラブ") { video.isShown && airLove.isShown }
        // The web views are filled through loadDataWithBaseURL, and the shadow keeps the last data
        // given.
        assertTrue(shadowOf(video).lastLoadDataWithBaseURL.data.contains("「消えた図書室の鍵」紹介動画"))
        assertTrue(shadowOf(airLove).lastLoadDataWithBaseURL.data.contains("図書室の先輩と秘密の約束"))
        assertEquals("3", requests("/app/video").single().get("book_id"))
        tap(a, R.id.airloveMoreBtn)
        assertTrue(browserUrl(a)!!.endsWith("/gakuen/short_story/search?ad=1&book_id=3"))

        a = open(6)
        assertTrue(AppTest.texts(a).contains("コミカライズ連載中！"))
        tap(a, R.id.mangaReadBtn)
        assertTrue(browserUrl(a)!!.endsWith("/read/viewer?book_id=6&from=appCover"))

        a = open(2)
        tap(a, R.id.contestIV)
        // The contest image opens its URL exactly as it stands, not a path built by the app.
        assertEquals("https://www.novel-site.example/contest/summer2024", browserUrl(a))
    }
}
