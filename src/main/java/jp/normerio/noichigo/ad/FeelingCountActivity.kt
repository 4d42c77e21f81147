/*
 * Shows the one-line review statistics for a book, or sends the user straight to the voting screen
 * when there are no votes yet. onCreate reads the book extras, starts the spinner, and sends
 * bookId to the feeling-counts XML API through ContentsDataRequestTask. The result comes back to
 * FeelingCountCallback, which holds the activity only weakly. The callback parses the XML with a
 * Simple XML Persister and then either redirects and finishes, or hides the spinner and fills the
 * pie chart and the total. onClick opens the voting screen (refused for the book's owner) or the
 * Q&A page.
 */
package jp.normerio.noichigo.ad

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.enums.FittingTypeEnum
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.views.NIImageView
import jp.normerio.books.commons.android.xml.model.FeelingCountModel
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

import org.apache.commons.lang.StringUtils
import org.simpleframework.xml.core.Persister

/**
 * ひとこと感想アクティビティ
 */
class FeelingCountActivity : RootActivity(), View.OnClickListener {

    /**
     * 自画面のトラッキング情報を返す
     */
    override val screenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.FeelingGraph)

    /** 作品ID */
    private var bookId: Int? = null
    /** 作品タイトル */
    private var bookTitle: String? = null
    /** 著者名 */
    private var authorName: String? = null
    /** ROAD */
    private var road: String? = null
    /** 作品所有？ */
    private var bookOwner: Boolean = false

    /** 統計情報部分 */
    private lateinit var feelingCountLL: LinearLayout
    /** ぐるぐる */
    private lateinit var progress: View
    /** 円グラフ画像 */
    private lateinit var imgPie: NIImageView
    /** 統計数 */
    private lateinit var tvCnt: TextView
    /** 感想投票ボタン */
    private lateinit var btnVoting: Button
    /** Q&A */
    private lateinit var QATV: TextView

    /** API通信コールバック */
    private val feelingCountCallback = FeelingCountCallback(this)

    /**
     * 作成時イベント
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // ActionBarを表示しない
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

        // プロパティ設定
        // A missing extra yields 0 rather than null, so bookId is always set after this line and 0
        // is sent to the API.
        bookId = intent.getIntExtra(INT_EXTRA_BOOK_ID, 0)
        bookTitle = intent.getStringExtra(STRING_EXTRA_BOOK_TITLE)
        authorName = intent.getStringExtra(STRING_EXTRA_AUTHOR_NAME)
        road = intent.getStringExtra(STRING_EXTRA_ROAD)
        bookOwner = intent.getBooleanExtra(BOOLEAN_EXTRA_BOOK_OWNER, false)

        // 画面設定
        setContentView(R.layout.activity_feeling_count)
        feelingCountLL = findViewById(R.id.feelingCountLL)
        // The progress view's background must be an AnimationDrawable or this cast throws. The
        // spinner keeps running until the callback hides it once the counts arrive.
        progress = findViewById(R.id.progress)
        (progress.background as AnimationDrawable).start()
        imgPie = findViewById(R.id.imgPie)
        tvCnt = findViewById(R.id.tvCnt)
        val bookTitleTV = findViewById<TextView>(R.id.bookTitleTV)
        QATV = findViewById(R.id.QATV)
        btnVoting = findViewById(R.id.btnVoting)
        btnVoting.setOnClickListener(this)
        QATV.setOnClickListener(this)

        // For example, title "A" and author "B" give "A(B/著)".
        val title = String.format("%s(%s/著)", bookTitle, authorName)
        bookTitleTV.text = title

        // API通信の準備
        val params: MutableMap<String, Any?> = HashMap()
        // bookId is the only request parameter.
        params["bookId"] = bookId
        val task = ContentsDataRequestTask(this, params)
        task.setCallback(feelingCountCallback)

        // API通信
        val url = BooksConstants.API_URL + "/api/feeling-counts.xml"
        // The task runs asynchronously. The activity learns the outcome only through
        // feelingCountCallback's onFinishTask or onFailedTask.
        task.execute(url)

        // タイトルFragment作成
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        val args = Bundle()
        val headerFragment = CommonHeaderFragment()
        args.putString("title", resources.getString(R.string.easy_impression))
        headerFragment.arguments = args
        // The shared header fragment receives its title through the "title" argument.
        transaction.replace(R.id.headerContainer, headerFragment)
        transaction.commit()
    }

    /**
     * クリック
     */
    override fun onClick(v: View) {
        // 2重起動抑止
        // One shared guard for both clickable views, so a second tap while an event is still
        // running is ignored.
        if ((application as NoichigoApplication).doubleClickChecker.nowEventRunning()) return

        // Views are compared by identity with the two views given this listener in onCreate, so
        // any other view does nothing.
        if (v === btnVoting) {
            // 感想投票ボタン
            if (bookOwner) {
                // 自分の作品には、感想を投票できない旨のエラー
                val toast = Toast.makeText(this, R.string.cannot_feeling_poll_to_your_book, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            } else {
                // 感想投票画面へ
                val intent = Intent(this, FeelingPollingActivity::class.java)
                // The id is passed as text, so 123 becomes "123". The title and ROAD values go
                // under "bookTitle" and "ROAD", not under this screen's own extra keys.
                intent.putExtra(INT_EXTRA_BOOK_ID, bookId.toString())
                intent.putExtra("bookTitle", bookTitle)
                intent.putExtra(STRING_EXTRA_AUTHOR_NAME, authorName)
                intent.putExtra("ROAD", road)
                startActivity(intent)
                // Finishing here keeps this statistics screen out of the back stack behind the
                // voting screen.
                finish()
            }
        } else if (v === QATV) {
            // Q&A
            val intent = Intent(this, BrowserActivity::class.java)
            // The help page opens inside the app's BrowserActivity with a fixed title.
            intent.putExtra("url", Const.URL_TOP + "/help/n99")
            intent.putExtra("title", "ひとこと感想って")
            startActivity(intent)
        }
    }

    /**
     * API通信コールバック
     */
    private class FeelingCountCallback(activity: FeelingCountActivity) : AsyncTaskCallback<String, Exception> {

        /**
         * The weak reference keeps a pending task from holding a closed activity in memory. get()
         * returns null once the activity has been collected.
         */
        internal var weakActivity = WeakReference(activity)

        /**
         * 終了時コールバック
         */
        override fun onFinishTask(result: String?) {
            // コールバックが帰るタイミングでActivityが破棄されるパターンがあるので
            val a = weakActivity.get()
            // Views are not touched on a screen that is already closing.
            if (a == null || a.isFinishing) return

            try {
                // A null result makes result!! throw. The catch below then handles it like a parse
                // error.
                val `is` = IOUtil.getByteArrayInputStream(result!!)
                val serializer = Persister()
                // Passing false for strict lets the Persister skip XML elements that
                // FeelingCountModel does not map.
                val feelingCountModel  = serializer.read(FeelingCountModel::class.java, `is`, false)
                val model : FeelingCountModel.Graph = feelingCountModel.graph!!
                // An empty or "0" total means nobody has voted yet. For example, totalCnt "0"
                // sends a non-owner directly to voting.
                if (StringUtils.isEmpty(model.totalCnt) || model.totalCnt == "0") {
                    // 感想データが１件も無い場合

                    if (a.bookOwner) {
                        // 自分の作品には、感想を投票できない旨のエラー
                        val toast = Toast.makeText(a, R.string.cannot_feeling_poll_to_your_book, Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    } else {
                        // 感想投票画面へ
                        val intent = Intent(a, FeelingPollingActivity::class.java)
                        intent.putExtra(INT_EXTRA_BOOK_ID, a.bookId.toString())
                        intent.putExtra("bookTitle", a.bookTitle)
                        intent.putExtra(STRING_EXTRA_AUTHOR_NAME, a.authorName)
                        intent.putExtra("ROAD", a.road)
                        a.startActivity(intent)
                    }
                    // This runs in both branches, so an owner sees the toast and the screen still
                    // closes.
                    a.finish()
                    return
                }

                // プログレスバーを非表示に
                a.progress.visibility = View.GONE
                // ひとこと感想データ部を表示
                a.feelingCountLL.visibility = View.VISIBLE
                // URL構築
                val url = Const.URL_TOP + "/feelingGraph.php?" +
                        "color=1&" + "feeling1=" + model.feeling1 + "&" +
                        "feeling2=" + model.feeling2 + "&" + "feeling3=" + model.feeling3 + "&" +
                        "feeling1Val=" + model.feeling1Val + "&" + "feeling2Val=" + model.feeling2Val +
                        "&" + "feeling3Val=" + model.feeling3Val
                // 画像の取得
                a.imgPie.fittingType = FittingTypeEnum.FIT_TO_WIDTH
                // Picasso fetches the chart image from that URL in the background and sets it into
                // imgPie when it arrives.
                Picasso.with(a.applicationContext)
                        .load(url)
                        .into(a.imgPie)

                // 統計数の設定
                val cntStr = model.totalCnt
                // totalCnt is known to be non-empty and not "0" here, because those cases returned
                // above.
                a.tvCnt.text = "全ての感想数:" + cntStr!!
            } catch (e: Exception) {
                // ログに例外を出力
                LogUtil.e(e)
                // パースエラー表示
                Utility.dispErrMsg4PersingErr(a.applicationContext)
                // Any exception while parsing or filling the views shows the parse-error message
                // and closes the screen.
                a.finish()
            }

        }

        /**
         * エラー時コールバック
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            // コールバックが帰るタイミングでActivityが破棄されるパターンがあるので
            val a = weakActivity.get()
            if (a == null || a.isFinishing) return
            // エラー表示
            Utility.dispErrMsg4FailedTask(a, err)
            // A failed request shows an error built from err and closes the screen.
            a.finish()
        }
    }

    /**
     * These keys read this screen's extras, and two of them also pass the id and author on to the
     * voting screen.
     */
    companion object {
        /** intentパラメータキー：作品ID */
        const val INT_EXTRA_BOOK_ID = "bookId"
        /** intentパラメータキー：タイトル */
        const val STRING_EXTRA_BOOK_TITLE = "name"
        /** intentパラメータキー：著者名 */
        const val STRING_EXTRA_AUTHOR_NAME = "authorName"
        /** intentパラメータキー：ROAD */
        const val STRING_EXTRA_ROAD = "road"
        /** intentパラメータキー：Bookのオーナーか否か */
        const val BOOLEAN_EXTRA_BOOK_OWNER = "bookOwner"
    }
}
