/*
 * Shows the outcome of a review vote, plus a list of recommended books. onCreate reads the book
 * extras and a serialized FeelingPollingModel, then shows an already-voted notice when the model's
 * error message matches ConstCommon.ERROR_MESSAGE_POLLED. The polled feelings are rendered as HTML
 * lines. The list is built from the recommended books, plus a "作品に戻る" row when ROAD is given.
 * Tapping the row carrying this screen's own bookId finishes the screen. Tapping any other row
 * asks for confirmation, then calls goBackToActivityBy with BookPageActivity's name and opens that
 * book's cover page.
 */
package jp.normerio.noichigo.ad

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.core.text.HtmlCompat

import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.xml.model.FeelingPollingModel
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * 感想投票完了アクティビティ
 */
class FeelingPolledActivity : RootActivity() {

    /**
     * 自画面のトラッキング情報を返す
     */
    override val screenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.FeelingPolled)

    /** 作品ID */
    var bookId : String? = null
    /** 作品タイトル */
    private var bookTitle: String? = null
    /** 著者名 */
    private var authorName: String? = null
    /** ROAD */
    private var road: String? = null

    /** コメント */
    private lateinit var tvCmt1: TextView
    /** コメント */
    private lateinit var tvCmt2: TextView
    /** お勧め作品 */
    private lateinit var lvBooks: ListView
    /** タイトル */
    private lateinit var bookTitleTV: TextView

    /** お勧め作品一覧リスト */
    lateinit var listItem : ArrayList<HashMap<String, Any?>>

    /**
     * 作成時イベント
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // ActionBarを表示しない
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // The id arrives as a String, and the click handler compares the row ids against it as
        // text.
        bookId = intent.getStringExtra("bookId")
        bookTitle = intent.getStringExtra("bookTitle")
        authorName = intent.getStringExtra("authorName")
        road = intent.getStringExtra("ROAD")
        // The cast throws if "rootBean" is missing or holds another type.
        val feelingPollingBean = intent.getSerializableExtra("rootBean") as FeelingPollingModel
        setContentView(R.layout.activity_feeling_polled)
        tvCmt1 = findViewById(R.id.tvCmt1)
        tvCmt2 = findViewById(R.id.tvCmt2)
        lvBooks = findViewById(R.id.lvBooks)
        bookTitleTV = findViewById(R.id.bookTitleTV)
        val title = String.format("%s(%s/著)", bookTitle, authorName)
        bookTitleTV.text = title

        // When the message does not match, tvCmt1 keeps the text from the layout.
        if (!TextUtils.isEmpty(feelingPollingBean.errorMsg)
                && ConstCommon.ERROR_MESSAGE_POLLED == feelingPollingBean.errorMsg) {
            tvCmt1.text = "本作品には、すでに投票済みです！\nあなたはこの作品を\uff65\uff65\uff65"
        }

        // The text is built from up to three non-empty feeling ids. Each gets a red ▶ marker, and
        // the lines are joined with <br/>. For example, ids "A" and "C" give two lines: ▶A and ▶C.
        var feelingTxt1 = ""
        val feelingPoll = feelingPollingBean.feelingPoll
        // The !! throws if the model has no feelingPoll.
        if (!TextUtils.isEmpty(feelingPoll!!.pollFeelingId1)) {
            feelingTxt1 = "<font color='#ff0000'>▶</font>" + feelingPoll.pollFeelingId1
        }
        if (!TextUtils.isEmpty(feelingPoll.pollFeelingId2)) {
            feelingTxt1 += "<br/><font color='#ff0000'>▶</font>" + feelingPoll.pollFeelingId2
        }
        if (!TextUtils.isEmpty(feelingPoll.pollFeelingId3)) {
            feelingTxt1 += "<br/><font color='#ff0000'>▶</font>" + feelingPoll.pollFeelingId3
        }
        // 感想の表示
        tvCmt2.text = HtmlCompat.fromHtml(feelingTxt1, HtmlCompat.FROM_HTML_MODE_LEGACY)

        listItem = ArrayList()
        var map: HashMap<String, Any?>

        // お勧め作品のセット
        val otherBooks = feelingPoll.otherBook ?: emptyList()
        // otherBook is null when the answer has no book_other. Each row keeps bookId for click
        // handling and bookName for display.
        for (otherBook in otherBooks) {
            map = HashMap()
            map["bookId"] = otherBook.bookId
            map["bookName"] = otherBook.bookName
            listItem.add(map)
        }

        // ROADの記載が存在すれば、作品に戻るのボタンを追加
        if (!road.isNullOrEmpty()) {
            map = HashMap()
            // The back row stores this screen's own bookId, so the click handler can recognise it.
            // It has no bookName, so only ItemTitleR shows text.
            map["bookId"] = bookId
            map["previousBook"] = "作品に戻る"
            listItem.add(map)
        }

        // bookName fills ItemTitle and previousBook fills ItemTitleR. A key missing from a row
        // leaves that view empty.
        lvBooks.adapter = SimpleAdapter(this, listItem,  // 一覧データ
                R.layout.row_feeling_polled, // row_feeling_polled.xmlを使う
                arrayOf("bookName", "previousBook"), intArrayOf(R.id.ItemTitle, R.id.ItemTitleR)) // 各行のUIに設定
        // 選択
        lvBooks.onItemClickListener =  object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?,
                                     position: Int, id: Long) {
                // ２重起動を抑止します
                val application = application as NoichigoApplication
                if (application.doubleClickChecker.nowEventRunning()) return
                val bookId = listItem[position]["bookId"].toString()
                // Ids are compared as strings, so a recommended book whose id equals the current
                // one also just closes the screen.
                if (bookId == this@FeelingPolledActivity.bookId) {
                    // 元の作品に戻る場合
                    finish()
                    return
                }
                // それ以外
                val dialog = BooksDialog.getNewInstance(this@FeelingPolledActivity,
                        getString(R.string.confirm),
                        getString(R.string.menu_bookmenu_close_confirm),
                        getString(R.string.yes), getString(R.string.no),
                        object: BooksDialogListener {
                            override fun doPositiveClick() {
                                // The dialog's Yes tap is a separate event, so the double-tap
                                // guard is checked again.
                                if (application.doubleClickChecker.nowEventRunning()) return

                                val name = BookPageActivity::class.java.name
                                // goBackToActivityBy is called with BookPageActivity's class name
                                // before the new book page is started.
                                goBackToActivityBy(name)

                                // 他の作品をクリックした場合、作品ページへ遷移します
                                val intent = Intent(this@FeelingPolledActivity, BookPageActivity::class.java)
                                intent.putExtra("bookId", bookId)
                                // The chosen book opens at its cover page.
                                intent.putExtra("pageNum", Constants.PAGE_NUMBER_COVER)
                                this@FeelingPolledActivity.startActivity(intent)
                            }

                            // Choosing No only closes the dialog.
                            override fun doNegativeClick() {}
                        })
                dialog.show()
            }
        }

        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        val args = Bundle()
        // The header uses the same title resource as the statistics screen.
        val headerFragment = CommonHeaderFragment()
        args.putString("title", resources.getString(R.string.easy_impression))
        headerFragment.arguments = args
        transaction.replace(R.id.headerContainer, headerFragment)
        transaction.commit()
    }
}
