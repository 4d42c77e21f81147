package jp.normerio.noichigo.ad

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference
import java.util.Locale
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CenteredImageSpan
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import jp.normerio.noichigo.ad.utils.FiveAdHelper
import org.apache.commons.lang.StringUtils

class BookPageActivity : RootActivity(), AbsListView.OnScrollListener, View.OnClickListener,
    SecretPassInputDialogFragment.PassInpDialogFragCallable,
    CharSettingDialogFragment.OnCharSettingChangeListener, View.OnTouchListener {
    private var bookId: String? = null // 表示するBookの書籍ID
    private var book: CoverBean.DataBean.BookBean? = null
    private lateinit var lastPageTV: TextView
    private var totalPageNum = 0
    private var bookTitle: String? = null
    private lateinit var bookTitleTV: TextView
    private var genreId: Short? = null
    private var authorId: Int? = null
    private var authorName: String? = null
    private var videoWV: WebView? = null
    private lateinit var coverView: View
    private lateinit var coverBottomLL: LinearLayout
    private lateinit var coverCommentTV: TextView
    private lateinit var coverSeparatorView: View
    private lateinit var coverSeparator3View: View
    private lateinit var fanButton: Button
    private lateinit var footerView: RelativeLayout
    private var productLL: LinearLayout? = null

    /**
     * Holds the activity through a WeakReference so that a listener attached to the banner view
     * does not keep a finished activity reachable. If the activity has already been collected when
     * the click arrives, the click does nothing.
     */
    private class ContestBannerClick(activity: BookPageActivity, val url: String) :
        View.OnClickListener {
        private var weakActivity: WeakReference<BookPageActivity> = WeakReference(activity)

        override fun onClick(view: View) {
            val activity = weakActivity.get()
            if (activity != null) {
                val intent = Intent(activity, BrowserActivity::class.java)
                intent.putExtra("url", url)
                activity.startActivity(intent)
            }
        }
    }

    companion object

    private val videoWVClient: VideoWVClient = VideoWVClient(this)
    private val videoCallback = VideoCallback(this)
    private val mangaBtnClick = MangaBtnClick(this)
    private val comicBtnClick = ComicBtnClick(this)
    private val wvClient = WVClient(this)
    private val airloveCallback = AirloveCallback(this)

    private val productPurchaseBtnClickCallback = ProductPurchaseBtnClick(this)
    private val authorProductBookBtnClick = AuthorProductBookBtnClick(this)
    private var secretRequiementTV: TextView? = null
    private var readSecretPasswordBtn: Button? = null
    private var readSecretFanBtn: Button? = null
    private var textColor: Int? = null
    private var backgroundColor: Int? = null
    private var secretAreaView: View? = null

    /**
     * Fills the cover view from `book` and does nothing when `book` is null. coverView,
     * bookTitleTV, lastPageTV, coverCommentTV, coverSeparatorView, coverSeparator3View, fanButton
     * and footerView are lateinit and are read here, so they must be assigned before this runs.
     * Otherwise it throws UninitializedPropertyAccessException.
     */
    private fun setCoverInfo() {
        coverBottomLL = coverView.findViewById(R.id.coverBottomLL)
        // Copy into a local so the null check smart-casts. `book` is a mutable property and could
        // not be smart-cast directly.
        val b = book
        if (b != null) {
            setFanNow(b.reader.isFan)
            val baseContext: Context = this
            // The Original color type uses the colors stored on the book. Every other type uses
            // its own preset colors, and the `!!` asserts that such a type carries both a
            // background and a text color.
            val type = CharSettingDialogFragment.Companion.getColorType(baseContext)
            setBackgroundColor(if (type == CharSettingDialogFragment.ColorType.Original) b.backgroundIntColor else type.backgroundColor!!)
            setTextColor(if (type == CharSettingDialogFragment.ColorType.Original) b.textIntColor else type.textColor!!)
            bookTitle = b.name
            genreId = b.genre1
            authorId = b.memberId
            authorName = b.userName
            bookTitleTV.text = bookTitle
            val inflater = LayoutInflater.from(baseContext)
            val movieAdInCoverRL = coverView.findViewById<RelativeLayout>(R.id.movieAdInCoverRL)
            // Both branches pass the window width in pixels to the ad layout. The older path uses
            // Display.getSize because currentWindowMetrics exists only from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                FiveAdHelper.Companion.createAdCustomLayout(
                    applicationContext,
                    movieAdInCoverRL,
                    "YOUR_FIVE_AD_SLOT_ID",
                    windowManager.currentWindowMetrics.bounds.width()
                )
            } else {
                val display = windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                FiveAdHelper.Companion.createAdCustomLayout(
                    applicationContext,
                    movieAdInCoverRL,
                    "YOUR_FIVE_AD_SLOT_ID",
                    size.x
                )
            }
            val coverImageView = coverView.findViewById<ImageView>(R.id.coverImageIV)
            Picasso.with(applicationContext).load(b.coverImageUrl).into(coverImageView)

            // タイトル
            val coverTitleTV = coverView.findViewById<TextView>(R.id.coverTitleTV)
            // The trailing space is the character that the key icon span replaces. For the name
            // "ABC" the text is "ABC " and the span covers index 3 to 4. Without the space, the
            // icon would cover the last character of the title.
            val spannable = SpannableString(b.name + " ")
            if (b.isSecret) {
                val drawable = ContextCompat.getDrawable(baseContext, R.drawable.ico_key)
                // The bounds run from (20, 20) to (lineHeight, lineHeight), so the icon is drawn
                // lineHeight - 20 pixels square. A lineHeight of 60 gives 40x40.
                drawable!!.setBounds(20, 20, coverTitleTV.lineHeight, coverTitleTV.lineHeight)
                val imageSpan = CenteredImageSpan(drawable)
                spannable.setSpan(imageSpan, spannable.length - 1, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            coverTitleTV.text = spannable
            if ("noichigo" == "berrys") {
                val coverOriginalTitleTV = coverView.findViewById<TextView>(R.id.coverOriginalTitleTV)
                if (StringUtils.isNotEmpty(b.originalName)) {
                    coverOriginalTitleTV.text = (getString(R.string.coverOriginalTitle) + "："
                            + b.originalName)
                    coverOriginalTitleTV.visibility = View.VISIBLE
                } else {
                    coverOriginalTitleTV.visibility = View.GONE
                }
            }

            // 作者
            val coverWriterTV = coverView.findViewById<TextView>(R.id.coverWriterTV)
            coverWriterTV.text = String.format(getString(R.string.author), b.userName)

            // ジャンル
            val coverGenreTV = coverView.findViewById<TextView>(R.id.coverGenreTV)
            coverGenreTV.text = getString(R.string.bookmenu_cover_genre) + ":" + b.genreName

            // ページ数
            var coverPageTV = coverView.findViewById<TextView>(R.id.coverPageTV)
            // An owner always sees the full page count, followed by either the partly public page
            // count or a "not public" note. A non-owner of a partly public book sees only the
            // public page count. totalPageNum follows the same choice, so it holds the number of
            // pages this reader can open.
            var pageNum = ""
            var dispSamplePageInfo = 0
            if (b.reader.ownBook) {
                totalPageNum = b.pageCount
                pageNum = pageNum + String.format(
                    getString(R.string.bookmenu_cover_tatalpage),
                    String.format("%1$,d", b.pageCount)
                )
                if (b.isPartPublic(1)) {
                    pageNum = pageNum + String.format(
                        getString(R.string.cover_part_page),
                        String.format("%1$,d", b.getPartPublicPage(1))
                    )
                } else if (!b.isPublic(1)) {
                    pageNum = pageNum + getString(R.string.not_public_with_brackets)
                }
            } else {
                if (b.isPartPublic(1)) {
                    if ("noichigo" == "berrys" && b.isFameBc) {
                        totalPageNum = b.pageCount
                        dispSamplePageInfo = 1
                        pageNum = pageNum + String.format(
                            getString(R.string.bookmenu_cover_tatalpage),
                            String.format("%1$,d", b.pageCount)
                        )
                    } else {
                        totalPageNum = b.getPartPublicPage(1)
                        pageNum = pageNum + String.format(
                            getString(R.string.bookmenu_cover_tatalpage),
                            String.format("%1$,d", b.getPartPublicPage(1))
                        )
                    }
                } else {
                    totalPageNum = b.pageCount
                    pageNum = pageNum + String.format(
                        getString(R.string.bookmenu_cover_tatalpage),
                        String.format("%1$,d", b.pageCount)
                    )
                }
            }
            coverPageTV.text = pageNum
            // The last-page label is overwritten only for non-owners of a partly public book. In
            // every other case it keeps whatever text it already had.
            if (!b.reader.ownBook && b.isPartPublic(1)) {
                lastPageTV.text = String.format(
                    getString(R.string.part_pub_page_number),
                    String.format("%1$,d", b.getPartPublicPage(1))
                )
            }
            // Unfinished books lose the compound drawable on the page label. The lookup returns
            // the same view that was already held.
            if (!b.finished) {
                coverPageTV = coverView.findViewById(R.id.coverPageTV)
                coverPageTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            // The space is appended after the text is set, so it always follows the last part of
            // the page text.
            coverPageTV.text = coverPageTV.text.toString() + " "
            val samplePageCoutTV = coverView.findViewById<TextView>(R.id.samplePageCountTV)
            if (dispSamplePageInfo != 0) {
                samplePageCoutTV
                    .text = String.format(
                    getString(R.string.sample_page_count),
                    String.format("%1$,d", b.getPartPublicPage(1))
                )
                samplePageCoutTV.visibility = View.VISIBLE
            } else {
                samplePageCoutTV.visibility = View.GONE
            }

            // 総文字数
            val totalCharacterCountTV = coverView.findViewById<TextView>(R.id.totalCharacterCountTV)
            totalCharacterCountTV.visibility = View.VISIBLE
            // The character count follows the same rules as the page count. An owner sees the full
            // total plus a partial or not-public note, and a non-owner of a partly public book
            // sees only the public count.
            var totalCharacterCount = getString(R.string.bookmenu_cover_totalcharno) + "/"
            if (b.reader.ownBook) {
                totalCharacterCount += String.format("%1$,d", b.allTotalCharacterCount)
                if (b.isPartPublic(1)) {
                    totalCharacterCount += String.format(
                        getString(R.string.part_pub_char_number),
                        b.totalCharacterCount
                    )
                } else if (!b.isPublic(1)) {
                    totalCharacterCount += getString(R.string.not_public_with_brackets)
                }
            } else {
                if (b.isPartPublic(1)) {
                    if ("noichigo" == "berrys" && b.isFameBc) {
                        totalCharacterCount += String.format("%1$,d", b.allTotalCharacterCount)
                    } else {
                        totalCharacterCount += String.format("%1$,d", b.totalCharacterCount)
                    }
                } else {
                    totalCharacterCount += String.format("%1$,d", b.allTotalCharacterCount)
                }
            }
            totalCharacterCountTV.text = totalCharacterCount
            val keywordBtn1 = coverView.findViewById<Button>(R.id.keywordBtn1)
            val keywordBtn2 = coverView.findViewById<Button>(R.id.keywordBtn2)
            val keywordBtn3 = coverView.findViewById<Button>(R.id.keywordBtn3)
            val keywordBtn4 = coverView.findViewById<Button>(R.id.keywordBtn4)
            val keywordBtn5 = coverView.findViewById<Button>(R.id.keywordBtn5)
            val keywordBtn6 = coverView.findViewById<Button>(R.id.keywordBtn6)
            val keywordBtn7 = coverView.findViewById<Button>(R.id.keywordBtn7)
            val keywordBtn8 = coverView.findViewById<Button>(R.id.keywordBtn8)
            val keywordBtn9 = coverView.findViewById<Button>(R.id.keywordBtn9)
            val keywordBtn10 = coverView.findViewById<Button>(R.id.keywordBtn10)
            keywordBtn1.setOnClickListener(this)
            keywordBtn2.setOnClickListener(this)
            keywordBtn3.setOnClickListener(this)
            keywordBtn4.setOnClickListener(this)
            keywordBtn5.setOnClickListener(this)
            keywordBtn6.setOnClickListener(this)
            keywordBtn7.setOnClickListener(this)
            keywordBtn8.setOnClickListener(this)
            keywordBtn9.setOnClickListener(this)
            keywordBtn10.setOnClickListener(this)

            // キーワード
            var keys: Array<String>?
            var keywordCnt = 0
            // Only the first ten keywords get a button; any further ones fall into the empty else
            // branch. keywordCnt still counts all of them, so with more than ten keywords every
            // row stays visible and no button is hidden below.
            if (b.keywords != null) {
                keys = b.keywords
                keywordCnt = keys!!.size
                for (i in keys.indices) {
                    val key = keys[i]
                    when (i) {
                        0 -> keywordBtn1.text = key
                        1 -> keywordBtn2.text = key
                        2 -> keywordBtn3.text = key
                        3 -> keywordBtn4.text = key
                        4 -> keywordBtn5.text = key
                        5 -> keywordBtn6.text = key
                        6 -> keywordBtn7.text = key
                        7 -> keywordBtn8.text = key
                        8 -> keywordBtn9.text = key
                        9 -> keywordBtn10.text = key
                        else -> {
                        }
                    }
                }
            }
            val keyword_area1 = coverView.findViewById<LinearLayout>(R.id.keyword_area1)
            val keyword_area2 = coverView.findViewById<LinearLayout>(R.id.keyword_area2)
            val keyword_area3 = coverView.findViewById<LinearLayout>(R.id.keyword_area3)
            val keyword_area4 = coverView.findViewById<LinearLayout>(R.id.keyword_area4)
            // Rows are dropped by keyword count. Row 2 shows from 4 keywords, row 3 from 7 and row
            // 4 from 10. With 5 keywords, rows 1 and 2 stay visible and rows 3 and 4 are GONE.
            // With no keywords, the whole keyword area is GONE.
            if (keywordCnt <= 9) {
                keyword_area4.visibility = View.GONE
            }
            if (keywordCnt <= 6) {
                keyword_area3.visibility = View.GONE
            }
            if (keywordCnt <= 3) {
                keyword_area2.visibility = View.GONE
            }
            if (keywordCnt == 0) {
                val keywordArea = coverView.findViewById<RelativeLayout>(R.id.keyword_area)
                keywordArea.visibility = View.GONE
            }
            // Unused buttons are made INVISIBLE rather than GONE so they keep their space, and the
            // remaining buttons in a partly filled row stay in their positions. With 5 keywords,
            // buttons 6 to 10 are hidden. Nothing here sets a button back to VISIBLE.
            when (keywordCnt) {
                0 -> {
                    keywordBtn1.visibility = View.INVISIBLE
                    keywordBtn2.visibility = View.INVISIBLE
                    keywordBtn3.visibility = View.INVISIBLE
                    keywordBtn4.visibility = View.INVISIBLE
                    keywordBtn5.visibility = View.INVISIBLE
                    keywordBtn6.visibility = View.INVISIBLE
                    keywordBtn7.visibility = View.INVISIBLE
                    keywordBtn8.visibility = View.INVISIBLE
                    keywordBtn9.visibility = View.INVISIBLE
                    keywordBtn10.visibility = View.INVISIBLE
                }
                1 -> {
                    keywordBtn2.visibility = View.INVISIBLE
                    keywordBtn3.visibility = View.INVISIBLE
                    keywordBtn4.visibility = View.INVISIBLE
                    keywordBtn5.visibility = View.INVISIBLE
                    keywordBtn6.visibility = View.INVISIBLE
                    keywordBtn7.visibility = View.INVISIBLE
                    keywordBtn8.visibility = View.INVISIBLE
                    keywordBtn9.visibility = View.INVISIBLE
                    keywordBtn10.visibility = View.INVISIBLE
                }
                2 -> {
                    keywordBtn3.visibility = View.INVISIBLE
                    keywordBtn4.visibility = View.INVISIBLE
                    keywordBtn5.visibility = View.INVISIBLE
                    keywordBtn6.visibility = View.INVISIBLE
                    keywordBtn7.visibility = View.INVISIBLE
                    keywordBtn8.visibility = View.INVISIBLE
                    keywordBtn9.visibility = View.INVISIBLE
                    keywordBtn10.visibility = View.INVISIBLE
                }
                3 -> {
                    keywordBtn4.visibility = View.INVISIBLE
                    keywordBtn5.visibility = View.INVISIBLE
                    keywordBtn6.visibility = View.INVISIBLE
                    keywordBtn7.visibility = View.INVISIBLE
                    keywordBtn8.visibility = View.INVISIBLE
                    keywordBtn9.visibility = View.INVISIBLE
                    keywordBtn10.visibility = View.INVISIBLE
                }
                4 -> {
                    keywordBtn5.visibility = View.INVISIBLE
                    keywordBtn6.visibility = View.INVISIBLE
                    keywordBtn7.visibility = View.INVISIBLE
                    keywordBtn8.visibility = View.INVISIBLE
                    keywordBtn9.visibility = View.INVISIBLE
                    keywordBtn10.visibility = View.INVISIBLE
                }
                5 -> {
                    keywordBtn6.visibility = View.INVISIBLE
                    keywordBtn7.visibility = View.INVISIBLE
                    keywordBtn8.visibility = View.INVISIBLE
                    keywordBtn9.visibility = View.INVISIBLE
                    keywordBtn10.visibility = View.INVISIBLE
                }
                6 -> {
                    keywordBtn7.visibility = View.INVISIBLE
                    keywordBtn8.visibility = View.INVISIBLE
                    keywordBtn9.visibility = View.INVISIBLE
                    keywordBtn10.visibility = View.INVISIBLE
                }
                7 -> {
                    keywordBtn8.visibility = View.INVISIBLE
                    keywordBtn9.visibility = View.INVISIBLE
                    keywordBtn10.visibility = View.INVISIBLE
                }
                8 -> {
                    keywordBtn9.visibility = View.INVISIBLE
                    keywordBtn10.visibility = View.INVISIBLE
                }
                9 -> keywordBtn10.visibility = View.INVISIBLE
                else -> {
                }
            }

            // コンテスト
            val contestLayout = coverView.findViewById<LinearLayout>(R.id.contestLL)
            // contestEntry is re-read with `!!` because a mutable property cannot be smart-cast
            // after the null check.
            if (b.contestEntry != null) {
                val contestBannerIV = coverView.findViewById<ImageView>(R.id.contestIV)
                Picasso.with(applicationContext).load(b.contestEntry!!.contestBannerUrl).into(
                    contestBannerIV
                )
                val url = b.contestEntry!!.contestUrl
                contestBannerIV.setOnClickListener(ContestBannerClick(this, url))
                contestLayout.visibility = View.VISIBLE
            } else {
                contestLayout.visibility = View.GONE
            }

            // Video
            videoWV = coverView.findViewById(R.id.videoWV)
            // The video view starts hidden. When a video exists, only a request is sent here, and
            // its result goes to videoCallback.
            videoWV!!.visibility = View.GONE
            if ("noichigo" == "noichigo") {
                if (b.videoExists) {
                    videoWV!!.settings.javaScriptEnabled = true
                    videoWV!!.webViewClient = videoWVClient
                    val videoParamMap = HashMap<String, Any>()
                    videoParamMap["book_id"] = b.id
                    val videoTask: ContentsDataRequestTask<String, Exception> =
                        ContentsDataRequestTask<String, Exception>(baseContext, videoParamMap)
                    videoTask.setCallback(videoCallback)
                    videoTask.execute("https://www.site-one.example/app/video")
                }
            }

            // コミック
            val mangaLL = coverView.findViewById<LinearLayout>(R.id.mangaLL)
            var mangaBtn: Button
            val manga = b.manga
            if (manga != null) {
                mangaLL.visibility = View.VISIBLE
                val mangaImgView = mangaLL.findViewById<ImageView>(R.id.mangaIV)
                var url: String? = null
                if ("noichigo" == "noichigo") {
                    // The thumbnail path uses the activity's bookId field, not b.id. The manga's
                    // update time in milliseconds is appended as `t`, so the URL changes whenever
                    // the manga is updated and an old cached image is not reused. For example,
                    // bookId "123" gives ".../img/manga/123/thumb.jpg?t=<millis>".
                    url = ("https://www.site-one.example/img/manga/" + bookId + "/thumb.jpg?t="
                            + manga.updatedAt.time)
                } else if ("noichigo" == "berrys") {
                    url = ("https://www.site-two.example/img/manga/" + bookId + "/thumb.jpg?t="
                            + manga.updatedAt.time)
                }
                Picasso.with(applicationContext).load(url).into(mangaImgView)

                // タイトル
                val mangaTitleTV = mangaLL.findViewById<TextView>(R.id.mangaTitleTV)
                mangaTitleTV.text = manga.headline

                // 作画タイトル
                val mangaDrawerTitleTV = mangaLL.findViewById<TextView>(R.id.mangaIllustratorTV)
                mangaDrawerTitleTV.text = String.format(
                    getString(R.string.comic_illustrator),
                    manga.illustrator
                )

                // 作者
                val mangaAuthorTV = mangaLL.findViewById<TextView>(R.id.mangaAuthorTV)
                mangaAuthorTV.text = String.format(getString(R.string.comic_author), manga.authorName)

                // コミック開始ボタン
                mangaBtn = mangaLL.findViewById(R.id.mangaReadBtn)
                mangaBtn.setOnClickListener(null)
                mangaBtn.setOnClickListener(mangaBtnClick)
            } else {
                mangaLL.visibility = View.GONE
            }
            if ("noichigo" == "noichigo") {
                val airloveWV =
                    coverView.findViewById<WebView>(R.id.airloveWV)
                // The list WebView and its "more" button both start hidden. The contents are
                // requested for this book, and the response goes to airloveCallback.
                airloveWV.settings.javaScriptEnabled = true
                airloveWV.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                airloveWV.webViewClient = wvClient
                airloveWV.visibility = View.GONE
                val airloveParamMap = HashMap<String, Any>()
                airloveParamMap["book_id"] = b.id
                val task: ContentsDataRequestTask<String, Exception> =
                    ContentsDataRequestTask<String, Exception>(baseContext, airloveParamMap)
                task.setCallback(airloveCallback)
                task.execute("https://www.site-one.example/gakuen_api/airLoveList4Book")
                val airloveMoreBtn =
                    coverView.findViewById<View>(R.id.airloveMoreBtn)
                airloveMoreBtn.visibility = View.GONE
            }

            // 連載コミック
            if ("noichigo" == "berrys") {
                val comicLL = coverView.findViewById<LinearLayout>(R.id.comicLL)
                val comicBtn: Button
                val comic = b.comic
                if (comic != null) {
                    comicLL.visibility = View.VISIBLE
                    val comicImgView = comicLL.findViewById<ImageView>(R.id.comicIV)
                    // Pads the comic id to at least two digits, so 7 becomes "07". The fixed
                    // locale keeps the digits ASCII whatever the device locale is.
                    val numStr = String.format(Locale.JAPAN, "%02d", comic.id)
                    val url = ("https://www.site-two.example/img/comic/book-cover/" + numStr + ".png?t="
                            + comic.firstStoryUpdatedAt)
                    Picasso.with(applicationContext).load(url).into(comicImgView)

                    // タイトル
                    val comicTitleTV = comicLL.findViewById<TextView>(R.id.comicTitleTV)
                    comicTitleTV.text = comic.title

                    // 作画タイトル
                    val comicDrawerTitleTV = comicLL.findViewById<TextView>(R.id.comicIllustratorTV)
                    comicDrawerTitleTV.text = String.format(
                        getString(R.string.comic_illustrator),
                        comic.illustrator
                    )

                    // 作者
                    val comicAuthorTV = comicLL.findViewById<TextView>(R.id.comicAuthorTV)
                    comicAuthorTV.text = String.format(
                        getString(R.string.comic_author),
                        comic.authorName
                    )

                    // コミック開始ボタン
                    comicBtn = comicLL.findViewById(R.id.comicReadBtn)
                    comicBtn.setOnClickListener(null)
                    comicBtn.setOnClickListener(comicBtnClick)
                } else {
                    comicLL.visibility = View.GONE
                }

                // Video
                if (b.videoExists) {
                    videoWV!!.settings.javaScriptEnabled = true
                    videoWV!!.webViewClient = videoWVClient
                    val videoParamMap = HashMap<String, Any>()
                    videoParamMap["bookId"] = b.id
                    val videoTask: ContentsDataRequestTask<String, Exception> =
                        ContentsDataRequestTask<String, Exception>(baseContext, videoParamMap)
                    videoTask.setCallback(videoCallback)
                    videoTask.execute("https://www.site-one.example/app/video")
                }
            }

            // あらすじ
            coverCommentTV.text = b.cover
            if ("noichigo" == "noichigo") {
                // The separator is only ever made visible here, never hidden. When neither a video
                // nor a manga exists, it keeps its existing visibility.
                if (b.videoExists || b.manga != null) {
                    coverSeparatorView.visibility = View.VISIBLE
                }
            } else if ("noichigo" == "berrys") {
                if (b.videoExists || b.manga != null || b.comic != null) {
                    coverSeparatorView.visibility = View.VISIBLE
                }
            }

            // 商品情報
            val productLL = coverView.findViewById<LinearLayout>(R.id.productLL)
            val productRowContainerLL = productLL.findViewById<LinearLayout>(R.id.productRowContainerLL)
            if (b.products != null && !b.products!!.isEmpty()) {
                productLL.visibility = View.VISIBLE
                // Clears earlier rows so that running this again does not stack duplicate product
                // rows.
                productRowContainerLL.removeAllViews()
                for (product in b.products!!) {
                    // Inflating with attachToRoot false applies the container's layout params
                    // without attaching. The row is then added explicitly by the next line.
                    val productRowLL = inflater.inflate(
                        R.layout.row_product_cover,
                        productRowContainerLL,
                        false
                    )
                    productRowContainerLL.addView(productRowLL)

                    // 書影
                    if (StringUtils.isNotEmpty(product.imageUrl)) {
                        val productImgView = productRowLL.findViewById<ImageView>(R.id.productIV)
                        Picasso.with(this@BookPageActivity.applicationContext)
                            .load(product.imageUrl).into(productImgView)
                    }

                    // 種別
                    val productTypeTV = productRowLL.findViewById<TextView>(R.id.productTypeTV)
                    // Type ids 1, 2 and 3 each set a label and a background color. Any other id
                    // leaves the type label as inflated.
                    when (product.issuedBookTypeId) {
                        1 -> {
                            productTypeTV.text = getString(
                                R.string.paperback
                            )
                            productTypeTV.setBackgroundColor(
                                ContextCompat.getColor(
                                    baseContext,
                                    R.color.issued_product_paperback
                                )
                            )
                        }
                        3 -> {
                            productTypeTV.text = getString(R.string.ebook)
                            productTypeTV.setBackgroundColor(
                                ContextCompat.getColor(
                                    baseContext,
                                    R.color.issued_product_ebook
                                )
                            )
                        }
                        2 -> {
                            productTypeTV.text = getString(R.string.separate_volume)
                            productTypeTV.setBackgroundColor(
                                ContextCompat.getColor(
                                    baseContext, R.color.issued_product_separate_volume
                                )
                            )
                        }
                    }

                    // 商品名
                    val productTitleTV = productRowLL.findViewById<TextView>(R.id.productTitleTV)
                    // The product name is wrapped in 『』 brackets, so "X" is shown as 『X』.
                    productTitleTV.text = "『" + product.issuedBookName + "』"

                    // 著作者名
                    var drawer = ""
                    val productAuthorTV = productRowLL.findViewById<TextView>(R.id.productAuthorTV)
                    // Each author is formatted with the same template and separated by two spaces.
                    // Two authors give "<a1>  <a2>", and an empty detail list gives an empty
                    // label.
                    if (!product.productDetails.isEmpty()) {
                        for (i in product.productDetails.indices) {
                            val d = product.productDetails.get(i)
                            if (i > 0) {
                                drawer += "  "
                            }
                            drawer += String.format(
                                getString(R.string.issued_product_author),
                                d.authorName
                            )
                        }
                    }
                    productAuthorTV.text = drawer
                    val amazonBtn = productRowLL.findViewById<ImageButton>(R.id.affiliateAmazonBtn)
                    val rakutenBtn = productRowLL.findViewById<ImageButton>(R.id.affiliateRakutenBtn)
                    // Both purchase buttons are hidden first. Affiliate id 1 shows the first
                    // button and id 2 shows the second, with the URL stored in the view tag for
                    // the shared click callback. Other ids are ignored. If an id appears twice,
                    // the later URL replaces the tag.
                    amazonBtn.visibility = View.GONE
                    rakutenBtn.visibility = View.GONE
                    if (product.affiliateUrls != null) {
                        for (affiliate in product.affiliateUrls!!) {
                            var btn: ImageButton? = null
                            when (affiliate.affiliateId) {
                                1 -> btn = amazonBtn
                                2 -> btn = rakutenBtn
                                else -> {
                                }
                            }
                            if (btn != null) {
                                btn.visibility = View.VISIBLE
                                btn.tag = affiliate.url
                                btn.setOnClickListener(productPurchaseBtnClickCallback)
                            }
                        }
                    }
                }

                // 著者商品ボタン
                val authorProductBtn = coverView.findViewById<Button>(R.id.authorProductBookBtn)
                // The author product button is wired only when the book has products. With no
                // products, its listener is left as it was.
                authorProductBtn.setOnClickListener(null)
                authorProductBtn.setOnClickListener(authorProductBookBtnClick)
            } else {
                productLL.visibility = View.GONE
            }

            // シークレットエリア
            secretAreaView = coverView.findViewById(R.id.secretArea)
            secretRequiementTV = coverView.findViewById(R.id.secretRequirementTV)
            readSecretPasswordBtn = coverView.findViewById(R.id.readSecretPasswordBtn)
            readSecretFanBtn = coverView.findViewById(R.id.readSecretFanBtn)
            // The secret area is shown only to a reader who neither owns the book nor has been
            // authorised for it. If isSecret is set without either the password flag or the fan
            // flag, the requirement text and button visibility are left unchanged.
            if (!b.reader.ownBook && b.isSecret && !b.reader.authedToReadSecretBook) {
                secretAreaView!!.visibility = View.VISIBLE
                if (b.isSecretByPassword && b.isSecret4Fan) {
                    // パスワード・ファン限定本
                    secretRequiementTV!!.text = String.format(
                        getString(R.string.secret_book_requirement_password_or_fan),
                        b.userName
                    )
                    readSecretPasswordBtn!!.visibility = View.VISIBLE
                    readSecretFanBtn!!.visibility = View.VISIBLE
                } else if (b.isSecretByPassword) {
                    // パスワードのみ限定本
                    secretRequiementTV!!.text = getString(R.string.secret_book_requirement_password)
                    readSecretPasswordBtn!!.visibility = View.VISIBLE
                    readSecretFanBtn!!.visibility = View.GONE
                } else if (b.isSecret4Fan) {
                    // ファン限定本
                    secretRequiementTV!!.text = String.format(
                        getString(R.string.secret_book_requirement_fan),
                        b.userName
                    )
                    readSecretPasswordBtn!!.visibility = View.GONE
                    readSecretFanBtn!!.visibility = View.VISIBLE
                }
                // The dialog receives this activity as its caller, which implements
                // PassInpDialogFragCallable, and the bookId field.
                readSecretPasswordBtn!!.setOnClickListener { v ->
                    val passInpDialog = SecretPassInputDialogFragment()
                    passInpDialog.setCaller(this@BookPageActivity)
                    passInpDialog.bookId = bookId
                    passInpDialog.show(this@BookPageActivity.supportFragmentManager, "bookPage")
                }
                readSecretFanBtn!!.text = String.format(getString(R.string.become_fan), b.userName)
                // The fan button shares the activity's onClick with the keyword, fan, review and
                // impression buttons. Each click is told apart by the view it comes from.
                readSecretFanBtn!!.setOnClickListener(this)
                coverSeparator3View.visibility = View.VISIBLE
            } else {
                secretAreaView!!.visibility = View.GONE
            }
            fanButton.setOnClickListener(this)
            val reviewBtn = footerView.findViewById<View>(R.id.reviewBtn)
            reviewBtn.setOnClickListener(this)
            val easyImpressionBtn = footerView.findViewById<View>(R.id.easyImpressionBtn)
            easyImpressionBtn.setOnClickListener(this)
            val impressionNoteBtn = footerView.findViewById<View>(R.id.impressionNoteBtn)
            impressionNoteBtn.setOnClickListener(this)
        }
    }

}
