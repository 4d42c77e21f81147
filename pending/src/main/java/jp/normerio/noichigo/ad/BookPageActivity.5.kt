package jp.normerio.noichigo.ad

import android.app.Activity
import android.content.ContentValues
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.jackson.bean.PagesBean
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.beans.CoverIndexBean
import jp.normerio.noichigo.ad.db.NoichigoDB
import jp.normerio.noichigo.ad.enums.GenreEnum
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import org.apache.commons.lang.StringUtils

class BookPageActivity : RootActivity(), AbsListView.OnScrollListener, View.OnClickListener, SecretPassInputDialogFragment.PassInpDialogFragCallable, CharSettingDialogFragment.OnCharSettingChangeListener, View.OnTouchListener {

    /*
     * listViewの表示中の先頭項目の情報
     */
    private var presentPage: Int = 0                        //ページ番号
    private var firstPageNum: Int = 0                       //表示前のページ番号
    /**
     * Compared with totalPageNum both to stop loading more and to detect an invalid page count.
     */
    private var gotMaxPageNum: Int = 0                      //追加読み込みで取得したページ番号の累積
    private var isAppIndexingStart: Boolean = false         //アプリ・インデックスの更新フラグ

    private var error: Int = 0                              // 1: エラー表示
    private var coverIndexBean: CoverIndexBean? = null      // 表紙への章・節目次選択時ジャンプ用
    private var recentlyReadPage: Int = 0                   // 読んだページ数
    private var recentlyReadPageId: Int? = null             // 読んだ最終ページのid

    private var genreId: Short? = null                      //ジャンル
    private var authorId: Int? = null                       //作者id
    private var authorName: String? = null                  //作者名
    private var bookId: String? = null                      //書籍id
    private var bookTitle: String? = null                   //書籍タイトル

    private var totalPageNum: Int = 0                       //全ページ数

    private var state: Int = 0                              // scrollState (上スクロール検知用)
    /**
     * 0 means the cover is the screen in view.
     */
    private var currentDispPage: Int = 0                    // 表示中の画面 (0: 表紙)
    private var showedInAppReview: Boolean = false          // 評価レビュー表示済みか

    private lateinit var listView: ListView                 //本文

    private lateinit var progress: View                     //プログレスバー
    private var appTitle = "" //アプリ・インデクス用
    private var appDescription = "" //アプリ・インデクス用

    //初回読込フラグ
    private var firstReadingFlg = true

    private var dataList: MutableList<PagesBean.Data.Page> = ArrayList()
    private var readAll = false //全読み済みフラグ

    private var coverDisp = false //表紙を表示しているか

    //表紙スクロール変数
    private lateinit var coverWrapView: View
    private lateinit var lastPageContentsRL: RelativeLayout
    private lateinit var nextPageLL: LinearLayout
    private var coverDisped: Boolean = false

    // 本情報
    private var book: CoverBean.DataBean.BookBean? = null

    //navi
    private lateinit var naviAreaView: View
    private lateinit var naviSectionTV: TextView
    private lateinit var naviChapterTV: TextView
    private lateinit var naviChapterSectionAreaView: View
    private lateinit var naviPageCntTV: TextView

    private fun readPageAfterCheckingSecretPassword() {
        val intent = intent
        val option: MutableMap<String, Any?> = HashMap()

        // A selected chapter or section takes priority over the pageNum extra, and section wins
        // over chapter. With coverIndexBean set, the intent page is ignored.
        coverIndexBean?.let {
            if (it.sectionId != null) {
                option[PagesBean.ApiParam.SectionId.value] = it.sectionId
            } else if (it.chapterId != null) {
                // Chapter "0" is requested as page 1 rather than as a chapter id.
                if ("0" != it.chapterId) {
                    option[PagesBean.ApiParam.ChapterId.value] = it.chapterId
                } else {
                    option[PagesBean.ApiParam.PageNumber.value] = 1
                }
            }
        } ?: run {
            if (intent.getStringExtra("pageNum") != null) {
                intent.getStringExtra("pageNum")?.let {
                    // toInt throws NumberFormatException if the extra is not numeric.
                    firstPageNum = it.toInt()
                    // ページ番号0は1ページ目として要求する
                    option[PagesBean.ApiParam.PageNumber.value] = if (firstPageNum == 0) firstPageNum + 1 else firstPageNum
                }
            }
        }

        loadPages(option)
        changeFooterVisibility()
    }

    private fun processAfterGettingPages() {
        // An empty result with no sectionId extra still shows the cover. The scroll listener is
        // removed so no further loads are attempted. A section jump that returns nothing closes
        // the screen.
        if (dataList.size == 0) {
            progress.visibility = View.GONE
            if (TextUtils.isEmpty(intent.getStringExtra("sectionId"))) {
                // 表紙だけでも良いから表示
                getListView()
                adapter.notifyDataSetChanged()
                listView.invalidateViews()
                listView.setOnScrollListener(null)
                changeFooterVisibility()
            } else {
                finish()
            }
            return
        }

        //最初のページ
        if (firstPageNum == 0) {
            // firstPageNum 0 means no start page was requested, so the first returned page becomes
            // the start. An existing recentlyReadPageId is kept.
            if (dataList.size > 0) {
                firstPageNum = dataList.first().pageNumber
                if (recentlyReadPageId == null) {
                    recentlyReadPageId = dataList.first().id
                }
            }
        }

        //不正アクセス判定
        if(gotMaxPageNum > totalPageNum){
            // Having more pages than the book's total closes the screen, with a toast showing that
            // total.
            val toast = Toast.makeText(this, getString(R.string.part_public_err_msg, totalPageNum), Toast.LENGTH_SHORT )
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            finish()
            progress.visibility = View.GONE
            return
        }

        // The scroll listener is attached once, after the first batch. firstReadingFlg also keeps
        // onScroll from loading more before then.
        if (firstReadingFlg) {
            firstReadingFlg = false
            listView.setOnScrollListener(this)
        }

        adapter.notifyDataSetChanged() //再描画
        listView.invalidateViews()
        progress.visibility = View.GONE
        changeFooterVisibility()

        // アプリ・インデックス
        if (!isAppIndexingStart) {
            val subTitle = when("noichigo") {
                "berrys" -> "ベリカフェ"
                "noichigo" -> "野いちご"
                else -> ""
            }
            // genreId and bookTitle must be set by now, or the !! throws. Indexing runs once per
            // activity because reloadPage leaves isAppIndexingStart set.
            appDescription = "$bookTitle $authorName/著 " + GenreEnum.valueOf(genreId!!).label
            appTitle = bookTitle!! + " | " + subTitle
            FirebaseAppIndex.getInstance().update(getAppIndex())
            FirebaseUserActions.getInstance().start(getAction())
            isAppIndexingStart = true
        }
    }


    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // state上スクロール検知用のみに使用

        state = 0

        if (dataList.size > firstVisibleItem) {
            presentPage = dataList.get(firstVisibleItem).pageNumber
        }

        //表紙のスクロール表示判定
        if (firstVisibleItem == 0 && presentPage <= 1) {
            currentDispPage = 0
        }

        if (totalItemCount != 0) {
            // 追加読込判定
            // 読み込んだ最大ページ数が全ページ数より小さく、全読み済みでない場合に追加読込
            if (gotMaxPageNum > 0 && totalItemCount == firstVisibleItem + visibleItemCount
                    && !firstReadingFlg) {
                //最後読み込み判定より追加読込
                if (gotMaxPageNum < totalPageNum && !readAll) {
                    additionalReading()
                }
            }
        }

        run {
            // InAppReview
            val b = book ?: return@run
            val firstPage = b.getPartPublicPage(1, true)
            if (firstPage > 0) {
                // Threshold is counted in list items from the first loaded page. If
                // getPartPublicPage returns 10 and reading started at page 5, the review prompt
                // fires once 8 items are loaded and the last one is visible.
                val reviewPageNum = firstPage - firstPageNum + 3 // 公開ページを超えたらIn App Reviewを表示する
                if (totalItemCount >= reviewPageNum && firstVisibleItem + visibleItemCount >= reviewPageNum && !showedInAppReview) {
                    // The review prompt is offered only for books whose finished flag is set.
                    if (b.finished) {
                        // The flag is set before the asynchronous request so that later scroll
                        // callbacks cannot start a second review flow while this one is pending.
                        showedInAppReview = true
                        // IN APP REVIEW
                        val manager = ReviewManagerFactory.create(this)
                        manager.requestReviewFlow().addOnCompleteListener(OnReviewCompleteListener(manager, this, totalItemCount, firstVisibleItem, visibleItemCount))
                    }
                }
            }
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

        when (scrollState) { // スクロールの状態が変化した時
            AbsListView.OnScrollListener.SCROLL_STATE_IDLE // スクロールなし or スクロールのアニメーションが終了した時
            -> if (state == 1) {
                //上スクロール検知
                if (firstPageNum > 1 && presentPage == firstPageNum) {
                    additionalReading4Back()
                } else if (firstPageNum == 1 && listView.scrollY == 0 && listView.firstVisiblePosition == 0) {
                    // 表紙スクロール検知
                    currentDispPage = 0
                    coverWrapView.visibility = View.VISIBLE
                }
            }
            AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL // ユーザーがスクロールバー/スクロールボックスに触れている時
            -> state = 1
        }
    }

    override fun showToastMsg(statusCode: Int) {
        error = 1
        if (statusCode == 404) {
            val toast = Toast.makeText(this, "現在、サーバー停止中です。\r\n\r\nサービスの再開時間など詳しくは\r\nWEB版「野いちご」を確認してください。\r\n\r\n   https://www.novel-site.example", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else {
            val toast = Toast.makeText(this, "データの取得に失敗しました。\r\nアクセスし直してください。", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    /**
     * 最近読んだ書籍履歴を更新
     */
    private fun updateRecentlyReadBook() {
        val today = Date()
        // yyyyMMddHHmmss gives 14 digits, so sorting the stored text also sorts by time.
        val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN)
        val values = ContentValues()
        values.put("book_id", bookId)
        values.put("book_title", bookTitle)
        values.put("genre_id", genreId)
        values.put("author_id", authorId)
        values.put("author_name", authorName)
        values.put("read_page", recentlyReadPage)
        values.put("total_page", totalPageNum)
        values.put("updated_at", sdf.format(today))

        val helper = NoichigoDB(this)
        val db = helper.writableDatabase
        try {
            val selection = "book_id = ?"
            // A null bookId becomes the text "null" here.
            val selectionArgs = arrayOf(bookId.toString())
            val cursor = db.query("recently_read_books", arrayOf("book_id"),
                    selection, selectionArgs, null, null, null)
            db.beginTransaction()
            // Insert or update is chosen by whether a row for this book_id already exists, so each
            // book keeps one history row.
            if (cursor.count == 0) {
                db.insert("recently_read_books", null, values)
            } else {
                db.update("recently_read_books", values, selection, selectionArgs)
            }
            cursor.close()
            db.setTransactionSuccessful()
            db.endTransaction()
        } catch (e: Exception) {
            // Failures are only logged, and the history update is skipped.
            LogUtil.d("bookpage", e.message)
        } finally {
            db.close()
        }

    }

    /**
     * 表紙も読み込みなおす
     */
    private fun reloadCover() {
        coverIndexBean = null
        lastPageContentsRL.visibility = View.GONE
        reloadPage()
    }

    /**
     * ページ情報だけ読み込みなおす
     */
    private fun reloadPage() {
        // BOOK情報
        firstPageNum = 0
        gotMaxPageNum = 0
        readAll = false

        // COVER表示判定
        val hideCover = (null != coverIndexBean
                    && ((null != coverIndexBean!!.chapterId && "0" != coverIndexBean!!.chapterId)
                        || null != coverIndexBean!!.sectionId))
        if (hideCover) {
            coverDisp = false
            coverWrapView.visibility = View.GONE
        } else{
            coverDisp = true
            coverWrapView.visibility = View.VISIBLE
            nextPageLL.visibility = View.GONE
        }

        // 既読データ毎読み込みのため状態リセット
        dataList = ArrayList()
        listView.setSelection(0)
        firstReadingFlg = true
        progress.setVisibility(View.VISIBLE)
        // Cover info is fetched again only if the cover has been displayed before.
        if (coverDisped) {
            // 表紙情報取得
            getCoverInfo()
        }
    }


    private val adapter = PageAdapter(this)

    internal fun showSection() {
        val firstVisibleItem = listView.firstVisiblePosition
        // 先頭項目が表紙でないとき
        if (firstVisibleItem > 0) {
            // List position 0 is the cover, so position n shows dataList[n - 1]. For example,
            // position 3 shows dataList[2].
            val page = dataList[firstVisibleItem - 1]
            if (StringUtils.isEmpty(page.chapterName) && StringUtils.isEmpty(page.sectionName)) {
                naviChapterSectionAreaView.visibility = View.GONE
            } else {
                naviChapterSectionAreaView.visibility = View.VISIBLE
            }
            if (!StringUtils.isEmpty(page.chapterName)) {
                naviChapterTV.text = page.chapterName
                naviChapterTV.visibility = View.VISIBLE
            } else {
                naviChapterTV.visibility = View.GONE
            }
            if (!StringUtils.isEmpty(page.sectionName)) {
                naviSectionTV.text = page.sectionName
                naviSectionTV.visibility = View.VISIBLE
            } else {
                naviSectionTV.visibility = View.GONE
            }
            val msg = String.format(getString(R.string.page_number_display), page.pageNumber, totalPageNum)
            naviPageCntTV.text = msg
            naviAreaView.visibility = View.VISIBLE
        }
    }

    private class OnReviewCompleteListener(private val reviewManager: ReviewManager, private val activity: Activity, private val totalItemCount: Int, private val firstVisibleItem: Int, private val visibleItemCount: Int): OnCompleteListener<ReviewInfo> {
        override fun onComplete(task: Task<ReviewInfo>) {
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                // The review flow launches only when the request succeeded. A failed request is
                // dropped without notice.
                reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(OnReviewFlowCompleteListener(totalItemCount, firstVisibleItem, visibleItemCount))
            }
            // Otherwise continue regardless of the result.
        }
    }

    private class OnReviewFlowCompleteListener(private val totalItemCount: Int, private val firstVisibleItem: Int, private val visibleItemCount: Int): OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            // The flow has finished. The API does not indicate whether the user
            // reviewed or not, or even whether the review dialog was shown. Thus, no
            // matter the result, we continue our app flow.
        }
    }
}
