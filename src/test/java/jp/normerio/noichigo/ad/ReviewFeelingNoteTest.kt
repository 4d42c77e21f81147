/*
 * Exercises the review list and detail, review form, feeling vote and impression-note screens
 * against StandInServer. The server is reset before each test, and tests seed data through
 * StandInServer.data or force canned responses through StandInServer.broken. Each test starts a
 * screen from an intent shaped like the one the app sends, polls with AppTest.waitUntil until
 * asynchronous loads land, and then checks views, toasts and the records the server holds. next()
 * follows the chain of screens by taking the application's next started intent and launching it
 * unchanged, so screens are consumed in the order they were started. AppTest.settle(600) comes
 * before repeated clicks, so successive clicks are spaced apart in time.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import jp.normerio.books.commons.android.xml.model.ImpressionNoteListModel.ImpressionNote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.Data
import standin.StandInServer
import java.util.AbstractMap.SimpleEntry

/** 作品への声 (ジョブ34〜37): レビュー一覧と詳細、レビューを書く・直す、ひとこと感想、感想ノート */
@RunWith(AppTestRunner::class)
class ReviewFeelingNoteTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandInServer.reset()

    /**
     * The activity class comes from the intent's component, so the intent must be explicit. The
     * unchecked cast relies on the caller's T matching that class.
     */
    private fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        // setup() takes the activity through create, start and resume, so it is already running
        // when it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** 画面が開いた次の画面を、その intent のまま起動する */
    private fun <T : Activity> next(cls: Class<T>): T {
        // Robolectric returns and removes the oldest started intent. The safe calls turn a missing
        // intent into an assertion failure rather than a crash.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return start(intent)
    }

    /**
     * Returns the text of the most recent toast, or null if none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    // メニュー (MenuCommentView) と最終ページ (BookPageActivity) が送る intent
    private fun reviewsIntent(bookId: Int) = Intent(app, ReviewByBookActivity::class.java)
        .putExtra("bookId", bookId.toString()).putExtra("bookTitle", "放課後の約束").putExtra("authorName", "山田はなこ")

    private fun writeIntent(bookId: Int) = Intent(app, ReviewCreateActivity::class.java)
        .putExtra("bookId", bookId).putExtra("title", "作品").putExtra("authorName", "作者")

    private fun feelingIntent(bookId: Int, owner: Boolean) = Intent(app, FeelingCountActivity::class.java)
        .putExtra("bookId", bookId).putExtra("name", "作品").putExtra("authorName", "作者")
        .putExtra("road", BookMenuActivity::class.java.name).putExtra("bookOwner", owner)

    private fun notesIntent(bookId: Int) = Intent(app, ImpressionNoteEditActivity::class.java)
        .putExtra("bookId", bookId.toString()).putExtra("bookTitle", "放課後の約束").putExtra("authorName", "山田はなこ")

    @Test
    fun job34_bookReviewsPageByLastIdAndOpenDetail() {
        // 11件足して2ページ目が要るようにする (1ページ10件、新しい順)
        repeat(11) { n ->
            StandInServer.data.reviews.add(Data.Review().apply {
                // Ids 100 to 110 with creation dates of the 1st to the 11th, so a larger id is
                // also newer.
                id = 100 + n; book = 1; member = 102; rating = 3; title = "レビュー$n"; comment = "本文$n"
                created = String.format("2024-01-%02d 10:00:00", n + 1); updated = created
            })
        }
        val list = start<ReviewByBookActivity>(reviewsIntent(1))
        val lv = list.findViewById<ListView>(R.id.lvRating)
        // The first page holds 10 rows.
        AppTest.waitUntil { lv.count == 10 }
        assertEquals(10, lv.count)
        // 平均 (5+4+3×11)/13 = 3.2 → 星3つ
        assertEquals(R.drawable.star30, shadowOf(list.findViewById<ImageView>(R.id.reviewStarIV).drawable).createdFromResId)
        assertTrue(AppTest.texts(list).contains("放課後の約束(山田はなこ/著)"))
        // 最後の行まで送ると、最後の rate_id で続きを読む (読めなかったときは、次に送ったときに読み直す)
        StandInServer.broken["/api/book-rate-list-by-book.xml"] = SimpleEntry(500, "")
        lv.setSelection(9)
        // The two requests are the first page and the failed next page.
        AppTest.waitUntil { StandInServer.requests.count { it.path == "/api/book-rate-list-by-book.xml" } == 2 }
        AppTest.settle()
        StandInServer.broken.clear()
        // Scrolling back to the top and down again asks for the failed page a second time, now
        // that the endpoint works.
        lv.setSelection(0)
        AppTest.settle()
        lv.setSelection(9)
        AppTest.waitUntil { lv.count == 13 }
        assertEquals(13, lv.count)
        // 13 rows means two stored reviews besides the eleven added. With those first and the
        // added ones newest-first, the tenth row is id 103, which is the id the next page is
        // requested after.
        assertEquals("103", StandInServer.requests.last { it.path == "/api/book-rate-list-by-book.xml" }.get("id"))

        // Row 0 opens the detail of the first review. The expected texts are the server's seeded
        // review, not one added above.
        lv.performItemClick(null, 0, 0)
        val detail = next(ReviewDetailActivity::class.java)
        val texts = AppTest.texts(detail)
        assertTrue(texts.toString(), texts.containsAll(listOf("胸キュンの連続", "幼なじみの距離感がとてもリアルでした。", "レビュアー：月野みな")))
    }

    @Test
    fun job35_writeThenEditReview() {
        AppTest.login(app, "yui")
        var form = start<ReviewCreateActivity>(writeIntent(8))
        // The form stays hidden until its data has loaded, so the fields are filled only once it
        // is visible.
        AppTest.waitUntil { form.findViewById<View>(R.id.reviewCreateRL).visibility == View.VISIBLE }
        form.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        form.findViewById<EditText>(R.id.reviewTitleET).setText("くまがかわいい")
        form.findViewById<EditText>(R.id.noteET).setText("読み聞かせにぴったりでした。")
        form.findViewById<CheckBox>(R.id.cbNeta).isChecked = true
        form.findViewById<View>(R.id.writeReviewBtn).performClick()
        AppTest.waitUntil { form.isFinishing }
        assertEquals("レビューを投稿しました。", toast())
        val stored = StandInServer.data.reviews.last()
        // 103 is the member id the server gives the logged-in reader, and spoiled mirrors the
        // cbNeta checkbox.
        assertEquals(listOf(8, 103, 4, "くまがかわいい", true), listOf(stored.book, stored.member, stored.rating, stored.title, stored.spoiled))
        // After posting, the form starts the review list for the same book.
        val list = next(ReviewByBookActivity::class.java)
        assertTrue(AppTest.waitUntil { AppTest.texts(list).contains("くまがかわいい") })

        // 開き直すと書いたレビューが入っていて、直すと同じレビューが書き換わる
        form = start(writeIntent(8))
        AppTest.waitUntil { form.findViewById<View>(R.id.reviewCreateRL).visibility == View.VISIBLE }
        assertEquals("くまがかわいい", form.findViewById<EditText>(R.id.reviewTitleET).text.toString())
        assertEquals(4f, form.findViewById<RatingBar>(R.id.ratingBar).rating)
        assertTrue(form.findViewById<CheckBox>(R.id.cbNeta).isChecked)
        form.findViewById<EditText>(R.id.noteET).setText("二回目もよかった。")
        // Settles before the second submit so this click is spaced from the earlier ones.
        AppTest.settle(600)
        form.findViewById<View>(R.id.writeReviewBtn).performClick()
        AppTest.waitUntil { form.isFinishing }
        // The size stays at 4 (3 seeded plus 1 posted), so the edit replaced the review instead of
        // adding one. stored is the record read earlier and now shows the new comment.
        assertEquals(4, StandInServer.data.reviews.size)
        assertEquals("二回目もよかった。", stored.comment)
    }

    @Test
    fun job35_formErrorsShowMessagesAndOwnBookIsRefused() {
        AppTest.login(app, "yui")
        val form = start<ReviewCreateActivity>(writeIntent(8))
        val button = form.findViewById<View>(R.id.writeReviewBtn)
        AppTest.waitUntil { form.findViewById<View>(R.id.reviewCreateRL).isShown }
        // 401 characters is over the 400 limit, and the title is empty with no rating. The three
        // messages come joined by newlines in the order title, body, rating.
        form.findViewById<EditText>(R.id.noteET).setText("あ".repeat(401))
        button.performClick()
        // The button is disabled during a submit and enabled again when it ends; waiting for that
        // means the attempt is over.
        AppTest.waitUntil { button.isEnabled }
        assertEquals("レビュータイトルを入力してください。\nレビュー本文は400文字以内で入力してください。\n評価を入力してください。", toast())

        AppTest.settle(600)
        form.findViewById<EditText>(R.id.reviewTitleET).setText("い".repeat(21))
        form.findViewById<EditText>(R.id.noteET).setText("")
        form.findViewById<RatingBar>(R.id.ratingBar).rating = 2f
        button.performClick()
        AppTest.waitUntil { button.isEnabled }
        assertEquals("レビュータイトルは20文字以内で入力してください。\nレビュー本文を入力してください。", toast())
        assertFalse(form.isFinishing)
        // Still 3 reviews, so neither rejected attempt stored anything.
        assertEquals(3, StandInServer.data.reviews.size)
        // 知らないエラーコードだけが返っても、入力に戻る
        StandInServer.broken["/V2/replace-review"] = SimpleEntry(200, """{"status":400,"data":{"errors":["99"]}}""")
        AppTest.settle(600)
        button.performClick()
        assertTrue(AppTest.waitUntil { button.isEnabled })
        assertFalse(form.isFinishing)

        // 自分の作品はサーバーが断り、画面を閉じる
        AppTest.login(app, "hanako")
        // Book 1 belongs to the account now logged in; the server refuses and the form finishes.
        val own = start<ReviewCreateActivity>(writeIntent(1))
        AppTest.waitUntil { own.isFinishing }
        assertEquals("自分の作品にはレビューできません。", toast())
    }

    @Test
    fun job36_voteFeelingsAndAlreadyVotedStillShowsResults() {
        AppTest.login(app, "yui")
        // 票のない作品はグラフを飛ばして投票へ。勧める作品がなくても結果を見せる
        val others = StandInServer.data.books.filter { it.id != 8 && it.display }
        others.forEach { it.display = false }
        val graph = start<FeelingCountActivity>(feelingIntent(8, false))
        // Book 8 has no votes, so the graph screen finishes and starts the poll.
        AppTest.waitUntil { graph.isFinishing }
        val poll = next(FeelingPollingActivity::class.java)
        val boxes = poll.findViewById<LinearLayout>(R.id.llCheckbox).let { ll -> (0 until ll.childCount).map { ll.getChildAt(it) as CheckBox } }
        // Four boxes is one over the limit, so only the toast appears and nothing is sent.
        listOf(0, 4, 5, 7).forEach { boxes[it].isChecked = true }
        poll.findViewById<View>(R.id.btnVoting).performClick()
        assertEquals("３つ以内で選択ください。", toast())
        boxes[7].isChecked = false
        AppTest.settle(600)
        poll.findViewById<View>(R.id.btnVoting).performClick()
        AppTest.waitUntil { poll.isFinishing }
        val vote = StandInServer.data.votes.last()
        // Box index i is feeling id i + 1, so boxes 0, 4 and 5 become feelings 1, 5 and 6.
        assertEquals(listOf(8, 103, listOf(1, 5, 6)), listOf(vote.book, vote.member, vote.feelings))
        val done = next(FeelingPolledActivity::class.java)
        assertEquals("▶泣ける\n▶胸キュン\n▶おもしろい", done.findViewById<TextView>(R.id.tvCmt2).text.toString())
        others.forEach { it.display = true }

        // 票のある作品はグラフと総数。投票済みでも自分の感想を見せる
        val graph1 = start<FeelingCountActivity>(feelingIntent(1, false))
        AppTest.waitUntil { graph1.findViewById<TextView>(R.id.tvCnt).text.isNotEmpty() }
        // Book 1 already has 3 votes.
        assertEquals("全ての感想数:3", graph1.findViewById<TextView>(R.id.tvCnt).text.toString())
        // 円グラフは上位3つの感想と割合 (胸キュン3票、泣ける・切ない1票ずつ、全6選択)
        assertTrue(AppTest.waitUntil { StandInServer.requests.any { it.path == "/feelingGraph.php" } })
        // The top three feelings by selection count with rounded percentages: 3 of 6 gives 50 and
        // 1 of 6 gives 17. Feeling ids are sent in that order.
        assertEquals(listOf("5", "1", "2", "50", "17", "17"), StandInServer.requests.first { it.path == "/feelingGraph.php" }
            .let { r -> listOf("feeling1", "feeling2", "feeling3", "feeling1Val", "feeling2Val", "feeling3Val").map { r.get(it) } })
        AppTest.tap(graph1.findViewById(R.id.btnVoting))
        val poll1 = next(FeelingPollingActivity::class.java)
        (poll1.findViewById<LinearLayout>(R.id.llCheckbox).getChildAt(2) as CheckBox).isChecked = true
        AppTest.settle(600)
        poll1.findViewById<View>(R.id.btnVoting).performClick()
        AppTest.waitUntil { poll1.isFinishing }
        val again = next(FeelingPolledActivity::class.java)
        assertTrue(again.findViewById<TextView>(R.id.tvCmt1).text.startsWith("本作品には、すでに投票済みです！"))
        // The result shows this member's earlier choices, not the newly ticked box.
        assertEquals("▶泣ける\n▶胸キュン", again.findViewById<TextView>(R.id.tvCmt2).text.toString())
        assertEquals(6, StandInServer.data.votes.size)

        // 自分の作品には投票できない
        AppTest.login(app, "hanako")
        val own = start<FeelingCountActivity>(feelingIntent(1, true))
        AppTest.waitUntil { own.findViewById<TextView>(R.id.tvCnt).text.isNotEmpty() }
        // Clearing the queue means the null check below sees only what the click itself starts.
        shadowOf(app).clearNextStartedActivities()
        AppTest.settle(600)
        own.findViewById<View>(R.id.btnVoting).performClick()
        assertEquals("自分の作品には投票できません。", toast())
        assertNull(shadowOf(app).nextStartedActivity)

        // Web のリンク (作品IDだけ) から開き、作品の情報が読めなければエラーを出して閉じる
        StandInServer.broken["/V2/cover"] = SimpleEntry(200, "")
        // Only the id is given, as a String, with no title or author name.
        val bare = start<FeelingPollingActivity>(Intent(app, FeelingPollingActivity::class.java).putExtra("bookId", "8"))
        assertTrue(AppTest.waitUntil { bare.isFinishing })
        assertEquals("エラーが発生しました。", toast())
    }

    @Test
    fun job37_notesPostDeleteAndAuthorReplies() {
        // ログアウト中は一覧だけ。入力欄に触るとログインへ
        var notes = start<ImpressionNoteEditActivity>(notesIntent(1))
        AppTest.waitUntil { AppTest.texts(notes).contains("屋上のシーン、何度読んでもドキドキします。") }
        assertTrue(AppTest.texts(notes).contains("ありがとうございます！最後まで見届けてくださいね。"))
        // Focusing the comment field is enough to show the login toast and start LoginActivity.
        notes.findViewById<EditText>(R.id.commentET).requestFocus()
        assertEquals("感想を書くにはログインが必要です。", toast())
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // 読者が書く
        AppTest.login(app, "yui")
        notes = start(notesIntent(1))
        val write = notes.findViewById<View>(R.id.writeNoteBtn)
        AppTest.waitUntil { write.isShown }
        // The settings button is hidden from a reader and shown to the author.
        assertFalse(notes.findViewById<View>(R.id.settingBtn).isShown)
        write.performClick()
        // An empty comment is refused on the device, with no request sent.
        assertEquals("感想を入力してください。", toast())
        notes.findViewById<EditText>(R.id.commentET).setText("新しい感想です。")
        AppTest.settle(600)
        write.performClick()
        // 投稿できると入力欄が空になり、読み直した一覧に出る
        AppTest.waitUntil { notes.findViewById<EditText>(R.id.commentET).text.isEmpty() && AppTest.texts(notes).contains("新しい感想です。") }
        assertEquals("投稿しました。", toast())
        assertEquals(listOf(1, 103, "新しい感想です。"), StandInServer.data.notes.last().let { listOf(it.book, it.member, it.text) })

        // 作者が返信し、確かめてから消す
        AppTest.login(app, "hanako")
        notes = start(notesIntent(1))
        val lv = notes.findViewById<ListView>(R.id.impressionNotesView)
        AppTest.waitUntil { lv.count > 3 }
        assertTrue(notes.findViewById<View>(R.id.settingBtn).isShown)
        // Searches from position 1, so position 0 is never matched. Building the row through
        // getView gives a view whose buttons act on that note.
        fun row(noteId: String): View {
            val pos = (1 until lv.adapter.count).first { (lv.adapter.getItem(it) as? ImpressionNote)?.noteId == noteId }
            return lv.adapter.getView(pos, null, lv)
        }
        // Tapping reply puts the form into reply mode, so the next post is stored as the author's
        // reply to note 2.
        AppTest.tap(row("2").findViewById(R.id.replyBtn))
        notes.findViewById<EditText>(R.id.commentET).setText("読んでくれてありがとう。")
        AppTest.settle(600)
        notes.findViewById<View>(R.id.writeNoteBtn).performClick()
        AppTest.waitUntil { notes.findViewById<EditText>(R.id.commentET).text.isEmpty() && AppTest.texts(notes).contains("読んでくれてありがとう。") }
        assertEquals("読んでくれてありがとう。", StandInServer.data.notes.first { it.id == 2 }.reply.comment)

        AppTest.settle(600)
        // Deleting first asks for confirmation; only the positive button removes the note.
        row("4").findViewById<View>(R.id.deleteBtn).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("この感想を削除しますか？", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Three notes remain once the note written above is gone.
        AppTest.waitUntil { StandInServer.data.notes.size == 3 }
        AppTest.waitUntil { !AppTest.texts(notes).contains("新しい感想です。") }
        assertFalse(AppTest.texts(notes).contains("新しい感想です。"))
        assertEquals("削除しました。", toast())

        // 返信の要素がない感想にも作者は返信でき、感想の一覧がない応答は「感想なし」を出す
        val cover = "<book_owner>true</book_owner><impressionNoteCover><book_title>放課後の約束</book_title></impressionNoteCover>"
        StandInServer.broken["/api/impression-notelist.xml"] = SimpleEntry(200, "<root>$cover<impressionNoteList><impressionNote>" +
            "<note_id>2</note_id><note>感想</note><create_date>2024-01-01 10:00:00</create_date></impressionNote></impressionNoteList></root>")
        notes = start(notesIntent(1))
        val bare = notes.findViewById<ListView>(R.id.impressionNotesView)
        // Two rows: the note plus position 0.
        AppTest.waitUntil { bare.count == 2 }
        AppTest.tap(bare.adapter.getView(1, null, bare).findViewById(R.id.replyBtn))
        assertTrue(notes.findViewById<View>(R.id.replyModeLL).isShown)
        // This response has no note list element at all, which must show the "no notes" text.
        StandInServer.broken["/api/impression-notelist.xml"] = SimpleEntry(200, "<root>$cover</root>")
        notes = start(notesIntent(1))
        assertTrue(AppTest.waitUntil { AppTest.texts(notes).contains(app.getString(R.string.impression_note_nothing)) })
    }

    @Test
    fun job35_36_ownBookIsRefusedOnTheLastPage() {
        // 作者が自分の作品の最終ページを開く: レビュー欄は出ず、ひとこと感想は投票画面の前で断る
        AppTest.login(app, "hanako")
        // Page 6 of book 9, opened by its author.
        val page = start<BookPageActivity>(Intent(app, BookPageActivity::class.java).putExtra("bookId", "9").putExtra("pageNum", "6"))
        val easy = page.findViewById<View>(R.id.easyImpressionBtn)
        AppTest.waitUntil { easy.isShown }
        // The review area stays hidden for the author's own book.
        assertFalse(page.findViewById<View>(R.id.reviewAreaLL).isShown)
        // Clearing the queue means a null next intent proves the click started no screen.
        shadowOf(app).clearNextStartedActivities()
        AppTest.settle(600)
        easy.performClick()
        assertEquals("自分の作品には投票できません。", toast())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
