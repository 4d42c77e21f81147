/*
 * Shows a serialized book: it fetches the cover data, renders it as the list's header view, then
 * pages the body text into a ListView from a pages API, with a footer that becomes an end-of-book
 * panel once every reachable page is loaded. Control runs onCreate → getCoverInfo → CoverCallback
 * (setBook, sendTrackingInfo, doAfterPost4Book) → setCoverInfo and, unless the book is locked,
 * readPageAfterCheckingSecretPassword → loadPages → PagesCallback, which merges pages into
 * dataList and calls processAfterGettingPages. Scrolling to either end of the list asks for more
 * pages, and PageAdapter.getView records reading progress, posts page counts and sends tracking
 * events as it builds rows. Nested listener and callback classes reach the activity only through
 * WeakReference, so each one does nothing once the activity is gone. The fields dataList,
 * firstPageNum, gotMaxPageNum and totalPageNum are shared by the loaders, the scroll handlers and
 * the adapter, and must stay consistent with each other.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.Indexable
import com.google.firebase.appindexing.builders.Actions
import com.google.firebase.appindexing.builders.Indexables
import com.socdm.d.adgeneration.ADG
import com.squareup.picasso.Picasso
import java.io.IOException
import java.io.Serializable
import java.lang.ref.WeakReference
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.EnumMap
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern
import jp.fluct.fluctsdk.FluctAdSize
import jp.fluct.fluctsdk.FluctAdView
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.jackson.bean.FavoriteAuthorBean
import jp.normerio.books.commons.android.jackson.bean.PagesBean
import jp.normerio.books.commons.android.jackson.bean.RelatedBookBean
import jp.normerio.books.commons.android.listener.ADGenerationListener
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CenteredImageSpan
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.beans.CoverIndexBean
import jp.normerio.noichigo.ad.db.NoichigoDB
import jp.normerio.noichigo.ad.db.SecretPasswordsTable
import jp.normerio.noichigo.ad.enums.GenreEnum
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment.CharSize
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import jp.normerio.noichigo.ad.listener.KeywordDialogListener
import jp.normerio.noichigo.ad.utils.AdRateManager
import jp.normerio.noichigo.ad.utils.BookmarkUtil
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.FavoriteAuthorUtil
import jp.normerio.noichigo.ad.utils.FiveAdHelper
import jp.normerio.noichigo.ad.utils.InterstitialAdManager
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.TrackingManager.KarteEvent
import jp.normerio.noichigo.ad.utils.TrackingManager.KarteEventParam
import jp.normerio.noichigo.ad.utils.TrackingManager.KarteViewOptionalParam
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenEnum
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenInfo
import jp.normerio.noichigo.ad.utils.Utility
import jp.normerio.noichigo.ad.views.RelatedBookLL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.commons.lang.StringUtils

/**
 * Acts as its own scroll listener (paging in more text), shared click handler (cover, footer,
 * dialog and page-row buttons), receiver of the secret-password dialog result, receiver of
 * character-setting changes and a touch listener that turns a release into a click.
 */
class BookPageActivity : RootActivity(), AbsListView.OnScrollListener, View.OnClickListener,
    SecretPassInputDialogFragment.PassInpDialogFragCallable,
    CharSettingDialogFragment.OnCharSettingChangeListener, View.OnTouchListener {
    /**
     * Footer banner container; changeAdView(true) shows it in place of bottomBar, and setAdViews
     * fills it once per activity.
     */
    private lateinit var adFooterLL: LinearLayout
    /**
     * Header banner container, shown in place of topBar while the reader is in full-screen mode.
     */
    private lateinit var adHeaderLL: LinearLayout
    //カバー関連
    private lateinit var coverView: View
    /**
     * End-of-book panel inside the list footer; changeFooterVisibility shows it in place of
     * nextPageLL once no more pages can be loaded.
     */
    private lateinit var lastPageContentsRL: RelativeLayout
    private lateinit var adProgressBar: ProgressBar
    private var rectangleAdg: ADG? = null

    /**
     * Chapter label in the floating navigation overlay; showSection fills it from the first
     * visible page when scrolling stops.
     */
    private lateinit var naviChapterTV: TextView

    /**
     * Synopsis text on the cover; it follows the chosen character size and text color, just like
     * the page rows.
     */
    private lateinit var coverCommentTV: TextView
    private lateinit var coverSeparatorView: View
    private lateinit var coverSeparator2View: View
    private lateinit var coverSeparator3View: View
    private lateinit var lastPageTV: TextView
    private lateinit var bookTitleTV: TextView

    /**
     * Set from book.genre1 in setCoverInfo; processAfterGettingPages reads it with !! for the app
     * index description, so the cover must be processed before any pages arrive, which
     * doAfterPost4Book ensures by calling setCoverInfo before loading pages.
     */
    private var genreId: Short? = null                      //ジャンル

    /**
     * Set to 1 when a touch scroll begins and reset to 0 by every onScroll call, so at idle it is
     * 1 only if no onScroll call came after the touch started; onScrollStateChanged uses that to
     * detect a drag against the top of the list.
     */
    private var state: Int = 0                              // scrollState (上スクロール検知用)
    // 本情報
    private var book: CoverBean.DataBean.BookBean? = null
    /**
     * Member id from the "loginData" preferences; sent as "mem" with cover, pages and count
     * requests while logged in.
     */
    private var mem: String? = null
    /**
     * Companion credential to mem, read from the "uu" preference key and sent as "up".
     */
    private var up: String? = null
    /**
     * App deep-link URI for app indexing; set only for the "noichigo" and "berrys" flavors.
     */
    private var appUri: Uri? = null
    /*
     * listViewの表示中の先頭項目の情報
     */
    private var presentPage: Int = 0                        //ページ番号
    /**
     * Page shown to the reader: each getView call sets it to the page number of the row it builds,
     * and it is reset to 0 whenever the cover is back in view. It is saved as the bookmark and
     * sent to the book menu.
     */
    private var currentDispPage: Int = 0                    // 表示中の画面 (0: 表紙)
    /**
     * Running total of characters read; each time a new furthest page is rendered, the previous
     * page's characterCount is added, and the total drives the stepped reading events.
     */
    private var readCharacterCount = 0 // 読んだ字数
    /**
     * Lowest page number loaded so far, where 0 means not yet known. It comes from the pageNum
     * extra or the first loaded page, and additionalReading4Back lowers it by one before each
     * backward request.
     */
    private var firstPageNum: Int = 0                       //表示前のページ番号
    /**
     * Furthest page rendered in this activity; a row counts as newly read only when its page
     * number exceeds this, so each page is recorded and counted once. reloadPage does not reset
     * it.
     */
    private var maxReadPageNum = 0 // 読み込んだ最大ページ数
    /**
     * Number of pages the reader may reach, set in setCoverInfo to the full count or to the
     * partially public limit; it bounds forward loading, the footer state and rows that are
     * recorded.
     */
    private var totalPageNum: Int = 0                       //全ページ数
    /**
     * Set to 1 by showToastMsg; while it is non-zero, neither forward nor backward additional
     * reading sends a request, and nothing shown here sets it back to 0.
     */
    private var error: Int = 0                              // 1: エラー表示
    /**
     * Most recent pages request; its isActive flag keeps forward and backward loads from
     * overlapping.
     */
    private var pagetask: ContentsDataRequestTask? = null
    /**
     * Highest page number in dataList after the latest successful load, or 0 before any; a forward
     * load asks for gotMaxPageNum + 1.
     */
    private var gotMaxPageNum: Int = 0                      //追加読み込みで取得したページ番号の累積
    // Noichigo Secret Password
    private var secretPassword: String? = null
    /**
     * Web URL registered with app indexing; only the two known flavors set it, and appIndex
     * dereferences it with !!.
     */
    private var webUri: Uri? = null
    /**
     * Product list in the end-of-book panel, rebuilt from book.products by changeFooterVisibility.
     */
    private lateinit var productLL: LinearLayout
    /**
     * "Next page" prompt in the footer, shown while totalPageNum is still above gotMaxPageNum.
     */
    private lateinit var nextPageLL: LinearLayout
    private lateinit var relatedBookLL:LinearLayout
    /**
     * Current text color, stored only by setTextColor with a non-null value; getView reads it with
     * !!, so setCoverInfo must have run before any page row is built.
     */
    private var textColor: Int? = null
    private var backgroundColor: Int? = null
    /**
     * Chosen character size, stored by setTextSize; addContentTextView reads its charSize with !!,
     * which holds because onCreate sets it first.
     */
    private var textSize: CharSettingDialogFragment.CharSize? = null
    //表紙スクロール変数
    private lateinit var coverWrapView: View
    /**
     * Cover bottom container, looked up in setCoverInfo; setBackgroundColor skips it until then.
     */
    private var coverBottomLL: LinearLayout? = null
    /**
     * Bookmark helper for the current book, rebuilt by setBook whenever a non-null book arrives.
     */
    private var bookmarkUtil: BookmarkUtil? = null
    /**
     * Secret-book notice on the cover, shown while the reader is neither the owner nor authorized
     * to read.
     */
    private var secretAreaView: View? = null
    private var secretRequirementTV: TextView? = null
    /**
     * Fan button inside the secret notice; while it is non-null, the isFanNow setter also updates
     * it and can unlock the book.
     */
    private var readSecretFanBtn: Button? = null
    private var readSecretPasswordBtn: Button? = null
    private var bottomBar: ViewGroup? = null
    /**
     * One-shot flag so the read-end event is sent only once per activity.
     */
    private var sentBookReadEndToKarte = false
    /**
     * One-shot flag so the read-start event carries only the first page rendered.
     */
    private var sentFirstPageNumberToKarte = false
    /**
     * Related-book response, handed to BookMenuActivity when a tab is opened.
     */
    private var relatedBookBean: RelatedBookBean? = null
    /**
     * Makes the last-page API call happen at most once per activity, even across reloads.
     */
    private var calledLastPageApi = false
    private var lastPagesApiParams: MutableMap<String, Any?>? = null

    private lateinit var naviPageCntTV: TextView

    //navi
    private lateinit var naviAreaView: View
    private lateinit var naviSectionTV: TextView
    /**
     * Top toolbar, swapped with adHeaderLL by changeAdView and by item clicks.
     */
    private var topBar: RelativeLayout? = null

    private lateinit var settingBtn: ImageButton
    private lateinit var fanButton: Button
    // ロード中表示する
    private lateinit var progress: View                     //プログレスバー

    // 遷移復帰時用フィールド
    override var screenInfo: TrackingManager.ScreenInfo? = null
    /**
     * Holds screenInfo while the book menu is open, so the return can track the same screen again.
     */
    var backupScreenInfo: TrackingManager.ScreenInfo? = null

    private lateinit var pageRL: RelativeLayout

    private var authorId: Int? = null                       //作者id

    /**
     * List footer holding the next-page prompt, end-of-book panel, review and impression buttons
     * and the fan button.
     */
    private lateinit var footerView: RelativeLayout

    private var authorName: String? = null                  //作者名

    /**
     * One-shot flag so repeated cover callbacks do not add more banner views to the header and
     * footer.
     */
    private var shouldSetAdViews = true
    /**
     * True once the cover has been added as the list header; addHeaderView runs only once, and
     * reloadPage fetches the cover again only after this.
     */
    private var coverDisped = false
    private lateinit var naviChapterSectionAreaView: View
    /**
     * True while an app indexing view action is open; onStart, onStop and processAfterGettingPages
     * use it to start and end the action in pairs.
     */
    private var isAppIndexingStart: Boolean = false         //アプリ・インデックスの更新フラグ
    //初回読込フラグ
    private var firstReadingFlg = true
    private var bookTitle: String? = null                   //書籍タイトル
    private var bookId: String? = null // 表示するBookの書籍ID
    /**
     * Whether an interstitial should appear before reading, as decided by AdRateManager in
     * onCreate.
     */
    private var shouldDisplayRectAd = false
    private var adRateManager: AdRateManager = AdRateManager()
    /**
     * Whether the cover's top part should be shown: true for a cover request or a plain deep link,
     * false when a page number was given.
     */
    private var coverDisp = false //表紙を表示しているか
    /**
     * Loaded pages, kept sorted by page number without duplicates; PageAdapter reads it through
     * the activity, so reloadPage can swap in a new list.
     */
    private var dataList: MutableList<PagesBean.Data.Page> = ArrayList()
    private val adapter = PageAdapter(this)
    private var countCallback: CountCallback = CountCallback(this)
    /**
     * Chosen character size divided by the Normal size; chapter, section, page number and
     * last-page text sizes are all scaled by it.
     */
    private var ratio: Float = 1f
    private var coverCallback: CoverCallback = CoverCallback(this)
    private val coverCallback4Last = CoverCallback4Last(this)
    /**
     * Chapter or section chosen in the book menu; while set, readPageAfterCheckingSecretPassword
     * requests that position instead of the pageNum extra.
     */
    private var coverIndexBean: CoverIndexBean? = null      // 表紙への章・節目次選択時ジャンプ用
    private lateinit var listView: ListView                 //本文

    /**
     * Parameters for every cover request, shared by the first load and the later refreshes; login
     * and secret-password updates write into it.
     */
    private val coverApiParamMap: MutableMap<String, Any?> = HashMap()
    /**
     * Set when the server reports that no more pages exist, which makes the footer switch to its
     * end state.
     */
    private var readAll = false //全読み済みフラグ
    private var pagesCallback: PagesCallback = PagesCallback(this)
    /**
     * Assigned only in showSettingDialog; the cancelBtn and finishBtn branches of onClick dismiss
     * it, so those clicks can only come from an open dialog.
     */
    private lateinit var charSettingDialogFragment: CharSettingDialogFragment
    private var keywordDialogListener: KeywordDialogListener? = null
    /**
     * Login flag from preferences; decides whether count requests carry mem and up.
     */
    private var logined = false
    private var tabClickListener: TabClickListener = TabClickListener(this)
    /**
     * Timer holding the delayed cover refreshes scheduled by changeFooterVisibility; it is
     * replaced on each schedule.
     */
    private var timer: Timer? = null
    /**
     * Fan state for the book's author; the setter restyles fanButton and, when present,
     * readSecretFanBtn, and needs a non-null book for the author name.
     */
    var isFanNow: Boolean = false
        set(newValue) {
            // Computed before the assignment so that only a real switch to true runs the unlock
            // check.
            val valueChanged = field != newValue
            field = newValue
            if (newValue) {
                fanButton.text = String.format(getString(R.string.i_am_fan), book!!.userName)
                fanButton.setTextColor(ContextCompat.getColor(this, R.color.white))
                fanButton.setBackgroundResource(R.drawable.fan_icon_nine_h)
            } else {
                fanButton.text = String.format(getString(R.string.become_fan), book!!.userName)
                fanButton.setTextColor(ContextCompat.getColor(this, R.color.orange))
                fanButton.setBackgroundResource(R.drawable.fan_icon_nine)
            }
            if (readSecretFanBtn != null) {
                if (newValue) {
                    readSecretFanBtn!!.text = String.format(getString(R.string.i_am_fan), book!!.userName)
                    readSecretFanBtn!!.setTextColor(ContextCompat.getColor(this, R.color.white))
                    readSecretFanBtn!!.setBackgroundResource(R.drawable.fan_icon_nine_h)
                    // A fan-only secret book can unlock right after fan registration, but only
                    // when the value actually changed.
                    if (valueChanged) {
                        callbackAfterFanRegistration()
                    }
                } else {
                    readSecretFanBtn!!.text = String.format(getString(R.string.become_fan), book!!.userName)
                    readSecretFanBtn!!.setTextColor(ContextCompat.getColor(this, R.color.orange))
                    readSecretFanBtn!!.setBackgroundResource(R.drawable.fan_icon_nine)
                }
            }
        }
    private val favoriteAuthorCallBack = FavoriteAuthorCallBack(this)
    /**
     * Built page rows keyed by page id; getView reuses a cached row instead of rebuilding it, and
     * onSettingChange clears the cache so rows are rebuilt with new colors and sizes.
     */
    private val cacheListView = HashMap<Int, View>()
    /**
     * Makes the in-app review request happen at most once per activity.
     */
    private var showedInAppReview: Boolean = false          // 評価レビュー表示済みか
    private val productPurchaseBtnClickCallback: View.OnClickListener = ProductPurchaseBtnClick(this@BookPageActivity)
    private val authorProductBookBtnClick: View.OnClickListener = AuthorProductBookBtnClick(this@BookPageActivity)
    /**
     * Furthest page number read, stored in the recently read table.
     */
    private var recentlyReadPage: Int = 0                   // 読んだページ数
    /**
     * Id of the last page row built, or of the first loaded page if no row was built yet; sent to
     * the book menu.
     */
    private var recentlyReadPageId: Int? = null             // 読んだ最終ページのid
    private val relatedBookCallback = RelatedBookCallback(this)
    /**
     * Title for app indexing; stays empty until the first pages arrive, so onStart skips indexing
     * before then.
     */
    private var appTitle = "" //アプリ・インデクス用
    private var appDescription = "" //アプリ・インデクス用
    private val videoWVClient = VideoWVClient(this)
    private val videoCallback = VideoCallback(this)
    private val mangaBtnClick = MangaBtnClick(this)
    private val comicBtnClick = ComicBtnClick(this)
    private val wvClient = WVClient(this)
    private val airloveCallback = AirloveCallback(this)
    private val airloveMoreBtnClick = AirLoveMoreBtnClick(this)
    /**
     * The two values of the current Fibonacci step, smaller first. Their sum times 1000 is the
     * next reading-event threshold.
     * Starts with the first two terms, 0 and 1.
     */
    private var fibonacciReadCharacters: MutableList<Int> = mutableListOf(0, 1)
    /**
     * Cover video WebView; paused and resumed with the activity and destroyed in onDestroy.
     */
    private var videoWV: WebView? = null
    /**
     * Second timer, for the later of the two delayed cover refreshes.
     */
    private var timer2: Timer? = null

    /**
     * Stores the book and builds a new bookmark helper for it; a null value clears book but leaves
     * the old helper in place.
     */
    private fun setBook(value: CoverBean.DataBean.BookBean?) {
        book = value
        book?.let { bookmarkUtil = BookmarkUtil(this, it) }
    }

    /**
     * Applies a text color to the navigation counter, last-page text, synopsis and separators;
     * null is ignored, so the previous color stays.
     */
    private fun setTextColor(newValue: Int?) {
        if (newValue != null) {
            naviPageCntTV.setTextColor(newValue)

            lastPageTV.setTextColor(newValue)
            coverCommentTV.setTextColor(newValue)

            coverSeparatorView.setBackgroundColor(newValue)
            coverSeparator2View.setBackgroundColor(newValue)
            coverSeparator3View.setBackgroundColor(newValue)
            textColor = newValue
        }
    }

    /**
     * Applies a background color to the page area, navigation counter and, once looked up, the
     * cover bottom; null is ignored.
     */
    private fun setBackgroundColor(newValue: Int?) {
        if (newValue != null) {
            pageRL.setBackgroundColor(newValue)
            naviPageCntTV.setBackgroundColor(newValue)
            coverBottomLL?.setBackgroundColor(newValue)
            backgroundColor = newValue
        }
    }

    /**
     * Derives ratio from the new size, for example a size 1.25 times Normal gives ratio 1.25, so
     * chapter headings become 16 × 1.25 = 20 and page numbers 12 × 1.25 = 15.
     */
    private fun setTextSize(newValue: CharSettingDialogFragment.CharSize?) {
        if (newValue != null) {
            coverCommentTV.textSize = newValue.charSize
            ratio = newValue.charSize / CharSettingDialogFragment.CharSize.Normal.charSize
            coverCommentTV.setLineSpacing(0f, ratio * LINE_SPACING)
            coverCommentTV.letterSpacing = ratio * LETTER_SPACING

            naviChapterTV.textSize = ratio * CHAPTER_CHAR_SIZE
            naviSectionTV.textSize = ratio * SECTION_CHAR_SIZE
            naviPageCntTV.textSize = ratio * PAGE_NO_CHAR_SIZE

            lastPageTV.textSize = ratio * LAST_PAGE_TEXT_CHAR_SIZE
            textSize = newValue
        }
    }

    /**
     * Builds the list with its footer and cover header, parses the book id from extras or a deep
     * link, prepares request parameters and starts the related-book and cover requests.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bookpage)
        // Converts 10 dp to pixels with rounding, for example density 2.0 gives 20.5, which
        // truncates to 20; the value is shared through the companion.
        paddingPx = (10 * resources.displayMetrics.density + 0.5f).toInt()


        progress = findViewById(R.id.progress)
        (progress.background as AnimationDrawable).start()

        bottomBar = findViewById(R.id.bottomBar)

        shouldDisplayRectAd = adRateManager.shouldDisplayAdBeforeReading(applicationContext)
        if (shouldDisplayRectAd) {
            val mAdBeforeReading = InterstitialAdManager.mAdBeforeReading
            if(mAdBeforeReading != null) {
                // The callback is attached before show so dismissal and failure are seen.
                mAdBeforeReading.setFullScreenContentCallback(object : FullScreenContentCallback() {

                    override fun onAdShowedFullScreenContent() {
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Clearing the shared ad lets a new one be loaded later.
                        InterstitialAdManager.mAdBeforeReading = null
                    }

                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        InterstitialAdManager.mAdBeforeReading = null
                        // The before-reading counter advances only when the shown ad is dismissed.
                        adRateManager.countUpAdBeforeReading(applicationContext)
                    }

                })
                mAdBeforeReading.show(this)
            }
            else {
                // No ad is ready, so one is loaded for a later opening and nothing is shown now.
                InterstitialAdManager.loadAdBeforeReading(this)
            }
        } else {
            // When no ad is due, this opening still counts toward the next one.
            adRateManager.countUpAdBeforeReading(applicationContext)
        }

        pageRL = findViewById(R.id.pageRL)

        bookTitleTV = findViewById(R.id.pageBookTitleTV)

        listView = findViewById<ListView>(R.id.pageLV)

        val inflater = LayoutInflater.from(this)

        //ページのフッター
        val footerView = inflater.inflate(R.layout.view_bookpage_footer, listView, false) as RelativeLayout
        this.footerView = footerView
        // Reader comments stay hidden until CoverCallback4Last shows them.
        footerView.findViewById<View>(R.id.readerCommentLL).visibility = View.GONE

        this.nextPageLL = footerView.findViewById(R.id.nextPageLL)
        this.lastPageContentsRL = footerView.findViewById(R.id.lastPageContentsRL)
        this.productLL = footerView.findViewById(R.id.productLL)
        this.fanButton = footerView.findViewById(R.id.becomeFanBtn)
        this.lastPageTV = footerView.findViewById(R.id.lastPageTV)

        // Added before the adapter is assigned below, an order older ListView versions require.
        listView.addFooterView(footerView)

        // Follows vertical drags on the list to switch between the toolbars and the ad banners.
        listView.setOnTouchListener(object : View.OnTouchListener {

            var startY = 0f
            var endY = 0f

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Covers a gesture whose down event was missed, so a move still has a start point.
                if (startY == 0f)
                    startY = event.y
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> startY = event.y

                    MotionEvent.ACTION_MOVE -> {

                        /**
                         * 上にスクロールすると広告が動くようにすると
                         * サクっと動きすぎて変になるので
                         * 差分の最小値を設ける
                         */
                        naviAreaView.visibility = View.GONE
                        endY = event.y
                        // Changes under 6 pixels are ignored; for example startY 100 and endY 94
                        // differ by 6, and since the finger moved up the banners replace the bars.
                        // Returning false lets the list scroll normally.
                        if (Math.abs(startY - endY) > 5) {
                            val completelyShown = endY < startY
                            startY = endY
                            changeAdView(completelyShown)
                        }
                    }
                    // Zero marks no gesture in progress for the next touch.
                    MotionEvent.ACTION_UP -> startY = 0f
                }
                return false
            }
        })


        listView.isScrollingCacheEnabled = false
        // Tapping the list brings the toolbars back and hides the banners.
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                topBar!!.visibility = View.VISIBLE
                adHeaderLL.visibility = View.GONE
                bottomBar!!.visibility = View.VISIBLE
                adFooterLL.visibility = View.GONE
            }
        }
        listView.adapter = adapter

        // Not attached yet; getListView adds it as the list header once the cover has loaded.
        coverView = inflater.inflate(R.layout.view_cover, listView, false)
        coverWrapView = coverView.findViewById(R.id.coverTopLL)
        coverView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                changeAdView(false)
            }
        })

        // Any drag on the cover resets the current page to 0, so a bookmark saved then points at
        // the cover.
        coverView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {

                if (event.action == MotionEvent.ACTION_MOVE) {
                    currentDispPage = 0
                }
                return false
            }
        })

        coverCommentTV = coverView.findViewById(R.id.coverCommentTV)

        coverSeparatorView = coverView.findViewById(R.id.coverSeparator)
        coverSeparator2View = coverView.findViewById(R.id.coverSeparator2)
        coverSeparator3View = coverView.findViewById(R.id.coverSeparator3)

        bookId = intent.getStringExtra("bookId")
        // A pageNum equal to the cover constant means open at the cover.
        if (Constants.PAGE_NUMBER_COVER == intent.getStringExtra("pageNum")) {
            coverDisp = true
        }
        // Deep links end in "book/{bookId}" or "book/{bookId}/{pageNum}"
        val action = intent.action
        val dataString = intent.dataString
        // For example ".../book/123/5" gives path "123/5", so bookId becomes "123" and pageNum
        // "5"; ".../book/123" opens book 123 at the cover.
        if (Intent.ACTION_VIEW == action && dataString != null) {
            val path = dataString.substring(dataString.lastIndexOf("book/") + 5)
            val list = path.split("/")
            if (list.size == 1) {
                bookId = list[0]
                coverDisp = true
            } else if (list.size == 2) {
                bookId = list[0]
                intent.putExtra("pageNum", list[1])
                coverDisp = false
            }
        }

        // App and web URIs differ per flavor, and other flavors leave both null.
        if (BuildConfig.FLAVOR == "noichigo") {
            appUri = Uri.parse("android-app://" + getPackageName() + "/noichigo/book/" + bookId)
            webUri = Uri.parse(Const.URL_TOP + "/read/book/book_id/" + bookId)
        } else if (BuildConfig.FLAVOR == "berrys") {
            appUri = Uri.parse("android-app://" + getPackageName() + "/berrys/book/" + bookId)
            webUri = Uri.parse(Const.URL_TOP + "/spn/book/n" + bookId + "/")
        }

        val prefs = getSharedPreferences("loginData", Context.MODE_PRIVATE)
        logined = prefs.getBoolean("logined", false)
        mem = prefs.getString("id", "")
        up = prefs.getString("uu", "")

        coverApiParamMap["book_id"] = bookId
        // Credentials go into cover requests only when logged in.
        if (prefs.getBoolean("logined", false)) {
            coverApiParamMap["mem"] = mem
            coverApiParamMap["up"] = up
        }
        // A password saved earlier for this book is sent with the first cover request.
        secretPassword = SecretPasswordsTable.getSecretPasswordWithBookId(this, bookId!!)
        if (secretPassword != null) {
            coverApiParamMap["secret_password"] = secretPassword
        }

        val closeBtn = findViewById<Button>(R.id.closeBtn)

        settingBtn = findViewById(R.id.settingIB)
        topBar = findViewById(R.id.topBar)

        naviAreaView = findViewById(R.id.bookpage_navi_area)
        // The navigation overlay stays hidden until showSection fills it.
        naviAreaView.visibility = View.GONE
        naviChapterTV = findViewById(R.id.bookpage_navi_chapter)
        naviSectionTV = findViewById(R.id.bookpage_navi_section)
        naviPageCntTV = findViewById(R.id.bookpage_navi_pagecnt)

        naviChapterSectionAreaView = findViewById(R.id.bookpage_navi_chapter_section_area)

        // Size is applied now so later text views use the stored size and ratio.
        setTextSize(CharSettingDialogFragment.getSize(this))

        closeBtn.setOnClickListener(this)
        settingBtn.setOnClickListener(this)

        adHeaderLL = findViewById(R.id.adHeaderLL)
        adFooterLL = findViewById(R.id.adFooterLL)

        adRateManager.initDisplayAdInfo(applicationContext)

        findViewById<View>(R.id.bookmenuicon01).setOnClickListener(tabClickListener)
        findViewById<View>(R.id.bookMenuRelatedBookIB).setOnClickListener(tabClickListener)
        findViewById<View>(R.id.bookmenuicon03).setOnClickListener(tabClickListener)
        findViewById<View>(R.id.bookmenuicon04).setOnClickListener(tabClickListener)
        findViewById<View>(R.id.bookmenuicon05).setOnClickListener(tabClickListener)


        // Related-book request, independent of the cover chain; its result is kept for the book
        // menu and the end panel.
        val param = HashMap<String, Any?>()

        param["bookId"] = bookId
        param["unescape"] = 1

        val relatedBookTask = ContentsDataRequestTask(this, param)
        relatedBookTask.setCallback(relatedBookCallback)
        relatedBookTask.execute(BooksConstants.API_URL + "/api/ajax-related-book.json")

        // Tracks that the screen was reached, before any book data exists.
        TrackingManager.sendEventTracking4Activity(screenInfo?.customisedTitle4GA, "作品画面到達", javaClass.name, Throwable().stackTrace[0].methodName, TrackingManager.NiFirebaseAnalyticsEvent.BookPageScreenView.value)

        // Starts the chain that leads to cover rendering and page loading.
        getCoverInfo()

    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPause() {
        super.onPause()
        // Pauses the cover video and the rectangle ad while the activity is paused.
        videoWV?.onPause()
        rectangleAdg?.pause() //広告
    }

    override fun onResume() {
        super.onResume()
        videoWV?.onResume()
        rectangleAdg?.start() //広告
    }

    public override fun onStart() {
        super.onStart()
        // On a first start the titles are still blank, so indexing starts in
        // processAfterGettingPages instead; later starts reopen it here.
        if (!isAppIndexingStart && StringUtils.isNotBlank(appTitle) && StringUtils.isNotBlank(appDescription)) {
            FirebaseAppIndex.getInstance().update(appIndex)
            FirebaseUserActions.getInstance().start(action)
            isAppIndexingStart = true
        }
    }

    /**
     * Built fresh on each read from the current title, description and web URL.
     */
    private val appIndex: Indexable
        get() = Indexables.noteDigitalDocumentBuilder()
                .setName(appTitle)
                .setDescription(appDescription)
                .setUrl(webUri!!.toString())
                .build()

    /**
     * A new view action on each read; onStop ends an action equal in content to the one started.
     */
    private val action: Action
        get() = Actions.newView(appTitle, appUri.toString())

    public override fun onStop() {
        // Ends the view action only if one was started, and clears the flag so the next start
        // opens it again.
        if (isAppIndexingStart) {
            FirebaseUserActions.getInstance().end(action)
            isAppIndexingStart = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Destroys the cover video WebView and drops the reference before the activity goes.
        if (videoWV != null) {
            videoWV!!.destroy()
            videoWV = null
        }
        super.onDestroy()
    }

    /**
     * Any result that carries data updates fan state and the secret password before the request
     * code is checked, so a missing isFanNow extra sets fan state to false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var bundle: Bundle? = null
        if (data != null) {
            bundle = data.extras
            val isFanNow = bundle!!.getBoolean("isFanNow", false)
            this.isFanNow = isFanNow
            val secretPassword = bundle.getString(RESULT_DATA_SECRET_PASSWORD, null)
            if (secretPassword != null) {
                this.secretPassword = secretPassword
            }
            // A non-empty password, newly returned or already held, is sent with later cover
            // requests.
            if (StringUtils.isNotEmpty(this.secretPassword)) {
                coverApiParamMap["secret_password"] = this.secretPassword!!
            }
        }
        when (requestCode) {
            REQUEST_CODE_MENU -> {
                // Restores the screen that was tracked before the menu opened and tracks it again.
                screenInfo =
                        if (backupScreenInfo != null) backupScreenInfo else screenInfo

                screenInfo?.track(this)
                if (data == null) {
                    return
                }
                // Result code 100 carries a chapter or section choice, and the pages reload from
                // there.
                if (resultCode == 100) {
                    coverIndexBean = bundle!!.getSerializable("chapter") as CoverIndexBean
                    reloadPage()
                }
            }
            ACTIVITY_REQUEST_CODE_LOGIN -> if (RESULT_OK == resultCode) {
                if (bookmarkUtil != null) {
                    // Saves the current page as a bookmark after login, then refreshes
                    // credentials.
                    bookmarkUtil!!.save(currentDispPage)
                }
                updateLoginState()
            }
            FavoriteAuthorUtil.REQUEST_CODE_FAVORITE_AUTHOR -> if (RESULT_OK == resultCode) {
                // Retries the fan toggle once the reader has logged in.
                val favoriteAuthorUtil = FavoriteAuthorUtil(this@BookPageActivity, favoriteAuthorCallBack)
                if (null != book) {
                    favoriteAuthorUtil.processFavoriteAuthor(isFanNow, book!!.memberId, book!!.userName)
                    updateLoginState()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Shared click handler; the double-click checker drops a tap while another event is running.
     */
    override fun onClick(v: View) {
        if ((application as NoichigoApplication).doubleClickChecker.nowEventRunning()) return

        when (v.id) {
            R.id.settingIB -> showSettingDialog()
            R.id.closeBtn -> {
                val app = application as NoichigoApplication
                // When this is the only tracked activity, the main screen opens before this one
                // closes.
                if (app.weakActivityMap.size <= 1) {
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    startActivity(intent)
                }
                finish()
            }
            R.id.becomeFanBtn -> {
                if (book != null) {
                    FavoriteAuthorUtil(this@BookPageActivity, favoriteAuthorCallBack)
                            .processFavoriteAuthor(isFanNow, book!!.memberId, book!!.userName)
                }
            }
            R.id.cancelBtn -> charSettingDialogFragment.dismiss()
            R.id.finishBtn -> charSettingDialogFragment.dismiss()
            R.id.impressionNoteBtn -> {
                if (book != null) {
                    val intent = Intent(this, ImpressionNoteEditActivity::class.java)
                    intent.putExtra("bookId", book!!.id.toString())
                    intent.putExtra("bookTitle", book!!.name)
                    intent.putExtra("authorName", book!!.userName)
                    startActivity(intent)
                }
            }
            R.id.readSecretFanBtn -> {
                if (book != null) {
                    FavoriteAuthorUtil(this@BookPageActivity, favoriteAuthorCallBack)
                            .processFavoriteAuthor(isFanNow, book!!.memberId, book!!.userName)
                }
            }
            // Owners cannot review their own book, so they get a centered toast instead.
            R.id.reviewBtn -> if (book != null) {
                if (book!!.reader.ownBook) {
                    val toast = Toast.makeText(this, getString(R.string.cannot_write_review_to_your_book), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                } else {
                    val intent = Intent(this, ReviewCreateActivity::class.java)
                    intent.putExtra(ReviewCreateActivity.INT_EXTRA_BOOK_ID, book!!.id)
                    intent.putExtra(ReviewCreateActivity.STRING_EXTRA_BOOK_TITLE, book!!.name)
                    intent.putExtra(ReviewCreateActivity.STRING_EXTRA_AUTHOR_NAME, book!!.userName)
                    startActivity(intent)
                }
            }
            R.id.easyImpressionBtn -> if (book != null) {
                if (book!!.reader.ownBook) {
                    val toast1 = Toast.makeText(this, getString(R.string.cannot_feeling_poll_to_your_book), Toast.LENGTH_SHORT)
                    toast1.setGravity(Gravity.CENTER, 0, 0)
                    toast1.show()
                } else {
                    val intent = Intent(this, FeelingCountActivity::class.java)
                    intent.putExtra(FeelingCountActivity.INT_EXTRA_BOOK_ID, book!!.id)
                    intent.putExtra(FeelingCountActivity.STRING_EXTRA_BOOK_TITLE, book!!.name)
                    intent.putExtra(FeelingCountActivity.STRING_EXTRA_AUTHOR_NAME, book!!.userName)
                    intent.putExtra(FeelingCountActivity.STRING_EXTRA_ROAD, BookMenuActivity::class.java.name)
                    startActivity(intent)
                }
            }
            // Keyword buttons open a confirmation dialog whose listener gets the tapped keyword
            // text.
            R.id.keywordBtn1, R.id.keywordBtn2, R.id.keywordBtn3, R.id.keywordBtn4, R.id.keywordBtn5, R.id.keywordBtn6, R.id.keywordBtn7, R.id.keywordBtn8, R.id.keywordBtn9, R.id.keywordBtn10 -> {
                //クリックしたキーワード名を取得
                val keywordName = (v as Button).text.toString()
                //ダイアログのリスナー作成
                keywordDialogListener = KeywordDialogListener(this, keywordName)
                //ダイアログ表示
                val dialog: BooksDialog = BooksDialog.getNewInstance(
                        this, getString(R.string.confirm),
                        getString(R.string.menu_bookmenu_close_confirm),
                        getString(R.string.yes),
                        getString(R.string.no), keywordDialogListener!!
                )
                dialog.show()
            }
            // Toggles synopsis and read button, both found through tags on the tapped button.
            R.id.showCoverBtn -> {
                val commentTV = v.getTag(R.id.coverCommentTV) as TextView
                val readBtn = v.getTag(R.id.readBookBtn) as Button
                val btn = v as Button
                if (commentTV.visibility == View.VISIBLE) {
                    commentTV.visibility = View.GONE
                    readBtn.visibility = View.GONE
                    btn.setText(R.string.show_cover)
                } else {
                    commentTV.visibility = View.VISIBLE
                    readBtn.visibility = View.VISIBLE
                    btn.setText(R.string.close_cover)
                }
            }
        }
    }

    /**
     * Needs a loaded book, whose own colors are offered in the character setting dialog.
     */
    private fun showSettingDialog() {
        if (book != null) {
            charSettingDialogFragment = CharSettingDialogFragment(this, book!!.textIntColor, book!!.backgroundIntColor)
            val fm = supportFragmentManager
            charSettingDialogFragment.show(fm, null)
        }
    }

    /**
     * Refreshes credentials from preferences and writes them into cover parameters, even when
     * logged out.
     */
    private fun updateLoginState() {
        val prefs = getSharedPreferences("loginData", Context.MODE_PRIVATE)
        logined = prefs.getBoolean("logined", false)
        mem = prefs.getString("id", "")
        up = prefs.getString("uu", "")
        coverApiParamMap["mem"] = mem
        coverApiParamMap["up"] = up
    }

    /**
     * True hides both toolbars and shows both banners; false does the reverse.
     */
    internal fun changeAdView(isFullScreen: Boolean) {
        if (isFullScreen) {
            topBar!!.visibility = View.GONE
            adHeaderLL.visibility = View.VISIBLE
            bottomBar!!.visibility = View.GONE
            adFooterLL.visibility = View.VISIBLE
        } else {
            topBar!!.visibility = View.VISIBLE
            adHeaderLL.visibility = View.GONE
            bottomBar!!.visibility = View.VISIBLE
            adFooterLL.visibility = View.GONE
        }
    }

    /**
     * Adds the cover as a non-selectable header only once; when the reader did not open at the
     * cover, its top part is hidden.
     */
    private fun getListView() {
        if (!coverDisped) {
            coverDisped = true
            listView.addHeaderView(coverView, null, false)
            if (!coverDisp) {
                coverWrapView.visibility = View.GONE
            }
        }
    }


    /**
     * Completes the caller's map with book id, credentials and secret password, then asks the
     * pages endpoint; PagesCallback handles the reply.
     */
    private fun loadPages(apiParam: MutableMap<String, Any?>) {

        lastPagesApiParams = apiParam
        apiParam[PagesBean.ApiParam.BookId.value] = bookId
        val prefs = getSharedPreferences("loginData", MODE_PRIVATE)
        val loginFlg = prefs.getBoolean("logined", false)
        if (loginFlg) {
            apiParam[PagesBean.ApiParam.Mem.value] = prefs.getString("id", "")
            apiParam[PagesBean.ApiParam.Up.value] = prefs.getString("uu", "")
        }
        if (secretPassword != null) {
            apiParam["secret_password"] = secretPassword!!
        }

        pagetask = ContentsDataRequestTask(this@BookPageActivity, apiParam)
        pagetask!!.setCallback(pagesCallback)
        pagetask!!.execute(BooksConstants.API_V2_URL + "pages")
    }

    /**
     * Forward load, sent only when an earlier pages task exists and is idle; for example
     * gotMaxPageNum 20 requests page 21.
     */
    private fun additionalReading() {
        if (pagetask == null || pagetask!!.isActive) return
        if (error == 0) {
            val params: MutableMap<String, Any?> = HashMap()
            params[PagesBean.ApiParam.PageNumber.value] = gotMaxPageNum + 1
            loadPages(params)
        }
    }

    /**
     * Backward load of exactly one page; for example firstPageNum 5 becomes 4 and page 4 is
     * requested. The decrement happens even if an error blocks the request.
     */
    private fun additionalReading4Back() {
        if (pagetask != null && pagetask!!.isActive) return
        firstPageNum--
        if (error == 0) {
            val params: MutableMap<String, Any?> = HashMap()
            params[PagesBean.ApiParam.PageNumber.value] = firstPageNum
            params[PagesBean.ApiParam.Limit.value] = 1
            loadPages(params)
        }
    }

    /**
     * Chooses the footer state: with totalPageNum 30 and gotMaxPageNum 20 the next-page prompt
     * shows, while at 30 of 30, or after readAll, the end panel shows with products and delayed
     * cover refreshes.
     */
    private fun changeFooterVisibility() {
        fanButton.visibility = View.GONE
        val commentLL = footerView.findViewById<View>(R.id.readerCommentLL)
        commentLL.visibility = View.GONE
        // A totalPageNum of 0, before cover data, counts as the end state.
        if (totalPageNum > gotMaxPageNum && totalPageNum != 0 && !readAll) {
            nextPageLL.visibility = View.VISIBLE
            lastPageContentsRL.visibility = View.GONE
            productLL.visibility = View.GONE
        } else {
            val bookLocal = book ?: return

            // A finished book reports that its last page was reached, once per activity, with
            // device uuid and app id.
            if (!calledLastPageApi && bookLocal.finished) {
                calledLastPageApi = true
                val sp = getSharedPreferences("deviceId", Context.MODE_PRIVATE)
                val uuid = sp.getString("uuid", null)
                val params: MutableMap<String, Any?> = HashMap()
                params["uuid"] = uuid
                params["appId"] = "1"
                params["bookId"] = bookId
                ContentsDataRequestTask(this@BookPageActivity, params).execute("${ConstCommon.API_URL_TOP}/api/update-read-last-page-book.json")
            }

            // The video ad is built only while the prompt is still visible, so repeated end-state
            // calls do not add another.
            if (nextPageLL.visibility != View.GONE) {
                val adL = footerView.findViewById<FrameLayout>(R.id.movieAdFL)

                val window = windowManager
                val width: Int
                val adWidth: Int
                // Android 11 and later use window metrics and older versions use the display size;
                // both leave a 10 dp margin for the ad width.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    width = window.currentWindowMetrics.bounds.width()
                    adWidth = (width - CommonUtility.convertDp2Px(10f, this@BookPageActivity).toFloat()).toInt()
                } else {
                    val display = window.defaultDisplay
                    val size = Point()
                    display.getSize(size)
                    width = size.x
                    adWidth = (width - CommonUtility.convertDp2Px(10f, this@BookPageActivity).toFloat()).toInt()
                }
                FiveAdHelper.createAdCustomLayout(applicationContext, adL, "YOUR_FIVE_SLOT_ID", adWidth)
            }

            nextPageLL.visibility = View.GONE
            lastPageContentsRL.visibility = View.VISIBLE

            val row = productLL.findViewById<LinearLayout>(R.id.productRowContainerLL)
            if (bookLocal.products == null || bookLocal.products!!.isEmpty()) {
                productLL.visibility = View.GONE
            } else {
                productLL.visibility = View.VISIBLE

                // Clears old rows so repeated calls do not duplicate products.
                row.removeAllViews()

                val inflater = LayoutInflater.from(this@BookPageActivity)
                for (product in bookLocal.products!!) {
                    inflater.inflate(R.layout.row_product_cover, row)
                    // inflate attaches the row and returns the container, so take the row just added
                    val rowLL = row.getChildAt(row.childCount - 1)
                    if (product.imageUrl != null) {
                        val img = rowLL.findViewById<ImageView>(R.id.productIV)
                        Picasso.with(applicationContext).load(product.imageUrl).into(img)
                    }
                    val tv = rowLL.findViewById<TextView>(R.id.productTypeTV)
                    // Type ids 1, 2 and 3 set label and color, and any other id keeps the layout
                    // default.
                    when (product.issuedBookTypeId) {
                        1 -> {
                            tv.text = getString(R.string.paperback)
                            tv.setBackgroundColor(ContextCompat.getColor(this@BookPageActivity, R.color.issued_product_paperback))
                        }
                        2 -> {
                            tv.text = getString(R.string.separate_volume)
                            tv.setBackgroundColor(ContextCompat.getColor(this@BookPageActivity, R.color.issued_product_separate_volume))
                        }
                        3 -> {
                            tv.text = getString(R.string.ebook)
                            tv.setBackgroundColor(ContextCompat.getColor(this@BookPageActivity, R.color.issued_product_ebook))
                        }
                    }

                    val productTitle = rowLL.findViewById<TextView>(R.id.productTitleTV)
                    productTitle.text = String.format(getString(R.string.product_title), product.issuedBookName)

                    val productAuthor = rowLL.findViewById<TextView>(R.id.productAuthorTV)
                    val sb = StringBuilder()
                    // Authors are joined with two spaces, for example "A  B" for two authors.
                    if (!product.productDetails.isEmpty()) {
                        for ((i, author) in product.productDetails.withIndex()) {
                            if (i > 0) {
                                sb.append("  ")
                            }
                            sb.append(String.format(getString(R.string.issued_product_author), author.authorName))
                        }
                    }
                    productAuthor.text = sb.toString()

                    val amazonBtn = rowLL.findViewById<ImageButton>(R.id.affiliateAmazonBtn)
                    val rakutenBtn = rowLL.findViewById<ImageButton>(R.id.affiliateRakutenBtn)
                    amazonBtn.visibility = View.GONE
                    rakutenBtn.visibility = View.GONE
                    // Each known affiliate id reveals its button and stores the purchase URL in
                    // the tag for ProductPurchaseBtnClick.
                    if (product.affiliateUrls != null) {
                        for (affiliate in product.affiliateUrls!!) {
                            var target: View? = null
                            when (affiliate.affiliateId) {
                                ConstCommon.AFFILIATE_ID_AMAZON -> target = amazonBtn
                                ConstCommon.AFFILIATE_ID_RAKUTEN -> target = rakutenBtn
                            }
                            if (target != null) {
                                target.visibility = View.VISIBLE
                                target.tag = affiliate.url
                                target.setOnClickListener(productPurchaseBtnClickCallback)
                            }
                        }
                    }
                }

                val authorProductBtn = footerView.findViewById<Button>(R.id.authorProductBookBtn)
                authorProductBtn.setOnClickListener(null)
                authorProductBtn.setOnClickListener(authorProductBookBtnClick)
            }

            // Two cover refreshes, 1 and 4 seconds later, update the end panel with fresh reader
            // state.
            timer = Timer()
            timer!!.schedule(Cover4LastTimerTask(this@BookPageActivity), LAST_COVER_DELAY)

            timer2 = Timer()
            timer2!!.schedule(Cover4LastTimerTask(this@BookPageActivity), LAST_COVER_DELAY2)
        }
    }

    /**
     * Re-fetches the cover with the shared parameters; called from timer tasks on a background
     * thread.
     */
    fun getCover4Last() {
        val apiTask = ContentsDataRequestTask(this, coverApiParamMap)
        apiTask.setCallback(coverCallback4Last)
        apiTask.execute(BooksConstants.API_V2_URL + "cover")
    }

    /**
     * Fills both ad containers: when googleAdNg is set, header and footer each use the ad company
     * the book names; otherwise two banners with an ad request from AdRateManager.
     */
    private fun setAdViews(book: CoverBean.DataBean.BookBean){
        if (book.googleAdNg) {
            if (book.headerAdCompany == CoverBean.DataBean.BookBean.AdCompany.FLUCT.value){
                val fluctAdView = FluctAdView(
                    this@BookPageActivity,
                    "YOUR_FLUCT_HEADER_GROUP_ID",
                    "YOUR_FLUCT_HEADER_UNIT_ID",
                    FluctAdSize.BANNER,
                    null, null)
                adHeaderLL.addView(fluctAdView)
                fluctAdView.loadAd()
            }else if (book.headerAdCompany == CoverBean.DataBean.BookBean.AdCompany.ADGENERATION.value){
                val adgLayout = RelativeLayout(this@BookPageActivity)
                adHeaderLL.addView(adgLayout, RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT))

                // The ADG view reloads when its visibility changes, so hiding the header pauses
                // refreshes.
                val adg = ADG(this@BookPageActivity)
                adg.apply {
                    setLocationId("YOUR_ADG_HEADER_LOCATION_ID")
                    setAdFrameSize(ADG.AdFrameSize.SP)
                    setAdBackGroundColor(Color.WHITE)
                    setAdScale(1.0)
                    setEnableTestMode(false)
                    setReloadWithVisibilityChanged(true)
                    setAdListener(ADGenerationListener(this))
                }
                adgLayout.addView(adg)
            }

            if (book.footerAdCompany == CoverBean.DataBean.BookBean.AdCompany.FLUCT.value){
                val fluctAdView = FluctAdView(
                    this@BookPageActivity,
                    "YOUR_FLUCT_FOOTER_GROUP_ID",
                    "YOUR_FLUCT_FOOTER_UNIT_ID",
                    FluctAdSize.BANNER,
                    null, null)

                adFooterLL.addView(fluctAdView)
                fluctAdView.loadAd()

            } else if (book.footerAdCompany == CoverBean.DataBean.BookBean.AdCompany.ADGENERATION.value){

                val adgLayout = RelativeLayout(this@BookPageActivity)
                adFooterLL.addView(adgLayout, RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT))

                val adg = ADG(this@BookPageActivity)
                adg.apply {
                    setLocationId("YOUR_ADG_FOOTER_LOCATION_ID")
                    setAdFrameSize(ADG.AdFrameSize.SP)
                    setAdBackGroundColor(Color.WHITE)
                    setAdScale(1.0)
                    setEnableTestMode(false)
                    setReloadWithVisibilityChanged(true)
                    setAdListener(ADGenerationListener(adg))
                }

                adgLayout.addView(adg)
            }

        } else {
            val headerAdView = AdView(this@BookPageActivity)
            headerAdView.adSize = AdSize.BANNER
            headerAdView.adUnitId = BuildTypeConfig.AdmobAdUnitId.Header.value
            adHeaderLL.addView(headerAdView)
            headerAdView.loadAd(AdRateManager.createAdRequest())

            val footerAdView = AdView(this@BookPageActivity)
            footerAdView.adSize = AdSize.BANNER
            footerAdView.adUnitId = BuildTypeConfig.AdmobAdUnitId.Footer.value
            adFooterLL.addView(footerAdView)
            footerAdView.loadAd(AdRateManager.createAdRequest())
        }
    }

    /**
     * Closes the screen when the book is missing, or closed to a reader who does not own it;
     * otherwise it sets ads once, renders the cover, starts page loading if allowed and attaches
     * the header.
     */
    private fun doAfterPost4Book() {
        val book = this.book
        if (book == null || !book.reader.ownBook && book.isClosed(1)) {
            val toast = Toast.makeText(this, getString(R.string.bookpage_msg_closed), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            this.finish()
            return
        }

        if (shouldSetAdViews) {
            shouldSetAdViews = false
            setAdViews(book)
        }

        setCoverInfo()

        // Owners, non-secret books and authorized readers go straight to pages.
        if (book.reader.ownBook || !book.isSecret || book.reader.authedToReadSecretBook) {
            readPageAfterCheckingSecretPassword()
        }
        else if (!coverDisp) {
            val toast = Toast.makeText(this, getString(R.string.secret_setting_has_changed), Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            reloadCover()
        }

        // Runs after setCoverInfo so the header is filled before it is attached.
        getListView()

        this.progress.visibility = View.GONE
    }

    /**
     * Picks the start position: the chosen section, the chosen chapter, page 1 for chapter "0", or
     * else the pageNum extra. Without any of these, no position is sent.
     */
    private fun readPageAfterCheckingSecretPassword() {
        val option: MutableMap<String, Any?> = HashMap()

        coverIndexBean?.let {
            if (it.sectionId != null) {
                option[PagesBean.ApiParam.SectionId.value] = it.sectionId
            } else if (it.chapterId != null) {
                if ("0" != it.chapterId) {
                    option[PagesBean.ApiParam.ChapterId.value] = it.chapterId
                } else {
                    option[PagesBean.ApiParam.PageNumber.value] = 1
                }
            }
        } ?: run {
            if (intent.getStringExtra("pageNum") != null) {
                intent.getStringExtra("pageNum")?.let {
                    // For example pageNum "7" sets firstPageNum to 7 and requests page 7.
                    firstPageNum = it.toInt()
                    // ページ番号0は1ページ目として要求する
                    option[PagesBean.ApiParam.PageNumber.value] = if (firstPageNum == 0) firstPageNum + 1 else firstPageNum
                }
            }
        }

        loadPages(option)
        // Runs before the pages arrive, so it works from the previous gotMaxPageNum.
        changeFooterVisibility()
    }

    /**
     * Updates the list after each pages reply, ending the screen when the reply exceeds what the
     * reader may see.
     */
    private fun processAfterGettingPages() {
        // Without pages, the cover alone is shown unless a section was asked for.
        if (dataList.size == 0) {
            progress.visibility = View.GONE
            if (TextUtils.isEmpty(intent.getStringExtra("sectionId"))) {
                // 表紙だけでも良いから表示
                getListView()
                adapter.notifyDataSetChanged()
                listView.invalidateViews()
                // Detaching the scroll listener stops further paging for an empty book.
                listView.setOnScrollListener(null)
                changeFooterVisibility()
            } else {
                finish()
            }
            return
        }

        //最初のページ
        if (firstPageNum == 0) {
            if (dataList.size > 0) {
                firstPageNum = dataList.first().pageNumber
                if (recentlyReadPageId == null) {
                    recentlyReadPageId = dataList.first().id
                }
            }
        }

        //不正アクセス判定
        if(gotMaxPageNum > totalPageNum){
            val toast = Toast.makeText(this, getString(R.string.part_public_err_msg, totalPageNum), Toast.LENGTH_SHORT )
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            finish()
            progress.visibility = View.GONE
            return
        }

        // The scroll listener is attached only after the first batch, so initial layout cannot
        // trigger paging.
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
            // Indexing starts once, when titles first become available.
            val subTitle = when(BuildConfig.FLAVOR) {
                "berrys" -> "ベリカフェ"
                "noichigo" -> "野いちご"
                else -> ""
            }
            appDescription = "$bookTitle $authorName/著 " + GenreEnum.valueOf(genreId!!.toInt()).label
            appTitle = bookTitle!! + " | " + subTitle
            FirebaseAppIndex.getInstance().update(appIndex)
            FirebaseUserActions.getInstance().start(action)
            isAppIndexingStart = true
        }
    }


    /**
     * Tracks the top page, returns to the cover, pages forward at the end and may ask for an
     * in-app review.
     */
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
            // For example a first page of 10 and firstPageNum 1 give 12, so the review is
            // requested once 12 items exist and reach the screen.
            val firstPage = b.getPartPublicPage(1, true)
            if (firstPage > 0) {
                val reviewPageNum = firstPage - firstPageNum + 3 // 公開ページを超えたらIn App Reviewを表示する
                if (totalItemCount >= reviewPageNum && firstVisibleItem + visibleItemCount >= reviewPageNum && !showedInAppReview) {
                    if (b.finished) {
                        // Finished books only; the flag is set before the request so it happens
                        // once.
                        showedInAppReview = true
                        // IN APP REVIEW
                        val manager = ReviewManagerFactory.create(this)
                        manager.requestReviewFlow().addOnCompleteListener(OnReviewCompleteListener(manager, this, totalItemCount, firstVisibleItem, visibleItemCount))
                    }
                }
            }
        }
    }

    /**
     * At idle, shows the section overlay and handles drags against the top edge.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        // 止まったときに先頭のページの章・節・ページ番号を表示
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) showSection()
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

    /**
     * Any reported error sets error to 1, which stops additional reading; status 404 gets a longer
     * server-down message.
     */
    override fun showToastMsg(statusCode: Int) {
        error = 1
        if (statusCode == STATUS_CODE_NOT_FOUND) {
            val toast = Toast.makeText(this, "現在、サーバー停止中です。\r\n\r\nサービスの再開時間など詳しくは\r\nWEB版「野いちご」を確認してください。\r\n\r\n   https://www.novel-site.example", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else {
            val toast = Toast.makeText(this, ConstCommon.NETWORK_ERROR_MSG, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    /**
     * 最近読んだ書籍履歴を更新
     */
    private fun updateRecentlyReadBook() {
        val today = Date()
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
            val selectionArgs = arrayOf(bookId.toString())
            val cursor = db.query("recently_read_books", arrayOf("book_id"),
                    selection, selectionArgs, null, null, null)
            // The transaction starts after the existence query, covering only the insert or
            // update.
            db.beginTransaction()
            if (cursor.count == 0) {
                db.insert("recently_read_books", null, values)
            } else {
                db.update("recently_read_books", values, selection, selectionArgs)
            }
            cursor.close()
            db.setTransactionSuccessful()
            db.endTransaction()
        } catch (e: Exception) {
            LogUtil.d("bookpage", e.message)
        } finally {
            db.close()
        }

    }

    /**
     * 表紙も読み込みなおす
     */
    private fun reloadCover() {
        // Drops the chapter choice, so reloadPage shows the cover again.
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
        // The cover is fetched only after it was first shown as the header.
        if (coverDisped) {
            // 表紙情報取得
            getCoverInfo()
        }
    }

    /**
     * Fills the overlay from the first visible page; position 0 is the cover, so position 3 reads
     * dataList[2].
     */
    internal fun showSection() {
        val firstVisibleItem = listView.firstVisiblePosition
        // 先頭項目が表紙でも最後のページの欄 (フッター) でもないとき
        if (firstVisibleItem > 0 && firstVisibleItem <= dataList.size) {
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

    /**
     * Renders the cover from the loaded book: colors, title, counts, keywords, extras, products
     * and the secret notice; it also sets totalPageNum, title, genre and author fields.
     */
    private fun setCoverInfo() {
        coverBottomLL = coverView.findViewById(R.id.coverBottomLL)
        val b = book
        if (b != null) {
            isFanNow = b.reader.isFan
            val context: Context = this
            val type = CharSettingDialogFragment.getColorType(context)
            // The Original color type uses the book's own colors, and any other type uses its
            // preset colors.
            setBackgroundColor(if (type == CharSettingDialogFragment.ColorType.Original) b.backgroundIntColor else type.backgroundColor!!)
            setTextColor(if (type == CharSettingDialogFragment.ColorType.Original) b.textIntColor else type.textColor!!)
            bookTitle = b.name
            genreId = b.genre1
            authorId = b.memberId
            authorName = b.userName
            bookTitleTV.text = bookTitle
            val inflater = LayoutInflater.from(context)
            val movieAdInCoverRL = coverView.findViewById<RelativeLayout>(R.id.movieAdInCoverRL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                FiveAdHelper.createAdCustomLayout(
                    applicationContext,
                    movieAdInCoverRL,
                    "YOUR_FIVE_AD_SLOT_ID",
                    windowManager.currentWindowMetrics.bounds.width()
                )
            } else {
                val display = windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                FiveAdHelper.createAdCustomLayout(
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
            // A trailing space gives the key icon a character to replace.
            val spannable = SpannableString(b.name + " ")
            if (b.isSecret) {
                val drawable = ContextCompat.getDrawable(context, R.drawable.ico_key)
                // The icon scales with line height, starting 20 pixels in from the left and top.
                drawable!!.setBounds(20, 20, coverTitleTV.lineHeight, coverTitleTV.lineHeight)
                val imageSpan = CenteredImageSpan(drawable)
                spannable.setSpan(imageSpan, spannable.length - 1, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            coverTitleTV.text = spannable
            if (BuildConfig.FLAVOR == "berrys") {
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
            // Owners see the full count and their publish state; other readers see the partial
            // limit, except in berrys fame books, which show the full count with a sample note.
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
                    if (BuildConfig.FLAVOR == "berrys" && b.isFameBc) {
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
            if (!b.reader.ownBook && b.isPartPublic(1)) {
                lastPageTV.text = String.format(
                    getString(R.string.part_pub_page_number),
                    String.format("%1$,d", b.getPartPublicPage(1))
                )
            }
            if (!b.finished) {
                coverPageTV = coverView.findViewById(R.id.coverPageTV)
                coverPageTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            // Appends a space after the page count.
            coverPageTV.text = coverPageTV.text.toString() + " "
            val samplePageCountTV = coverView.findViewById<TextView>(R.id.samplePageCountTV)
            if (dispSamplePageInfo != 0) {
                samplePageCountTV
                    .text = String.format(
                    getString(R.string.sample_page_count),
                    String.format("%1$,d", b.getPartPublicPage(1))
                )
                samplePageCountTV.visibility = View.VISIBLE
            } else {
                samplePageCountTV.visibility = View.GONE
            }

            // 総文字数
            val totalCharacterCountTV = coverView.findViewById<TextView>(R.id.totalCharacterCountTV)
            totalCharacterCountTV.visibility = View.VISIBLE
            // Character counts follow the same owner and public rules as pages.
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
                    if (BuildConfig.FLAVOR == "berrys" && b.isFameBc) {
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
            // Up to ten keywords fill buttons in order, and any beyond ten are ignored.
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
            // Rows hold three buttons, so for example 5 keywords hide rows three and four.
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
            // Unused buttons become INVISIBLE, keeping their place in the row.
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
            // A contest banner opens its URL in the in-app browser.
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
            videoWV!!.visibility = View.GONE
            // The noichigo flavor sends the key "book_id", while berrys below sends "bookId".
            if (BuildConfig.FLAVOR == "noichigo") {
                if (b.videoExists) {
                    videoWV!!.settings.javaScriptEnabled = true
                    videoWV!!.webViewClient = videoWVClient
                    val videoParamMap = HashMap<String, Any>()
                    videoParamMap["book_id"] = b.id
                    val videoTask: ContentsDataRequestTask =
                        ContentsDataRequestTask(context, videoParamMap)
                    videoTask.setCallback(videoCallback)
                    videoTask.execute(Const.COVER_VIDEO_URL)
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
                // The cache-busting query uses the manga update time in milliseconds.
                if (BuildConfig.FLAVOR == "noichigo") {
                    url = (Const.URL_TOP + "/img/manga/" + bookId + "/thumb.jpg?t="
                            + manga.updatedAt.time)
                } else if (BuildConfig.FLAVOR == "berrys") {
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
            // The airlove view and its more button stay hidden until AirloveCallback has content.
            if (BuildConfig.FLAVOR == "noichigo") {
                val airloveWV =
                    coverView.findViewById<WebView>(R.id.airloveWV)
                airloveWV.settings.javaScriptEnabled = true
                airloveWV.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                airloveWV.webViewClient = wvClient
                airloveWV.visibility = View.GONE
                val airloveParamMap = HashMap<String, Any>()
                airloveParamMap["book_id"] = b.id
                val task: ContentsDataRequestTask =
                    ContentsDataRequestTask(context, airloveParamMap)
                task.setCallback(airloveCallback)
                task.execute(Const.COVER_AIRLOVE_URL)
                val airloveMoreBtn =
                    coverView.findViewById<View>(R.id.airloveMoreBtn)
                airloveMoreBtn.visibility = View.GONE
            }

            // 連載コミック
            if (BuildConfig.FLAVOR == "berrys") {
                val comicLL = coverView.findViewById<LinearLayout>(R.id.comicLL)
                val comicBtn: Button
                val comic = b.comic
                if (comic != null) {
                    comicLL.visibility = View.VISIBLE
                    val comicImgView = comicLL.findViewById<ImageView>(R.id.comicIV)
                    // Comic ids pad to two digits, for example 7 becomes "07".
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
                    val videoTask: ContentsDataRequestTask =
                        ContentsDataRequestTask(context, videoParamMap)
                    videoTask.setCallback(videoCallback)
                    videoTask.execute(Const.COVER_VIDEO_URL)
                }
            }

            // あらすじ
            coverCommentTV.text = b.cover
            // The separator shows when media appear above the synopsis.
            if (BuildConfig.FLAVOR == "noichigo") {
                if (b.videoExists || b.manga != null) {
                    coverSeparatorView.visibility = View.VISIBLE
                }
            } else if (BuildConfig.FLAVOR == "berrys") {
                if (b.videoExists || b.manga != null || b.comic != null) {
                    coverSeparatorView.visibility = View.VISIBLE
                }
            }

            // 商品情報
            val productLL = coverView.findViewById<LinearLayout>(R.id.productLL)
            val productRowContainerLL = productLL.findViewById<LinearLayout>(R.id.productRowContainerLL)
            // Same product rows as the footer panel, built here inside the cover.
            if (b.products != null && !b.products!!.isEmpty()) {
                productLL.visibility = View.VISIBLE
                productRowContainerLL.removeAllViews()
                for (product in b.products!!) {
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
                    when (product.issuedBookTypeId) {
                        1 -> {
                            productTypeTV.text = getString(
                                R.string.paperback
                            )
                            productTypeTV.setBackgroundColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.issued_product_paperback
                                )
                            )
                        }
                        3 -> {
                            productTypeTV.text = getString(R.string.ebook)
                            productTypeTV.setBackgroundColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.issued_product_ebook
                                )
                            )
                        }
                        2 -> {
                            productTypeTV.text = getString(R.string.separate_volume)
                            productTypeTV.setBackgroundColor(
                                ContextCompat.getColor(
                                    context, R.color.issued_product_separate_volume
                                )
                            )
                        }
                    }

                    // 商品名
                    val productTitleTV = productRowLL.findViewById<TextView>(R.id.productTitleTV)
                    productTitleTV.text = "『" + product.issuedBookName + "』"

                    // 著作者名
                    var drawer = ""
                    val productAuthorTV = productRowLL.findViewById<TextView>(R.id.productAuthorTV)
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
                    amazonBtn.visibility = View.GONE
                    rakutenBtn.visibility = View.GONE
                    if (product.affiliateUrls != null) {
                        for (affiliate in product.affiliateUrls!!) {
                            var btn: ImageButton? = null
                            when (affiliate.affiliateId) {
                                ConstCommon.AFFILIATE_ID_AMAZON -> btn = amazonBtn
                                ConstCommon.AFFILIATE_ID_RAKUTEN -> btn = rakutenBtn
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
                authorProductBtn.setOnClickListener(null)
                authorProductBtn.setOnClickListener(authorProductBookBtnClick)
            } else {
                productLL.visibility = View.GONE
            }

            // シークレットエリア
            secretAreaView = coverView.findViewById(R.id.secretArea)
            secretRequirementTV = coverView.findViewById(R.id.secretRequirementTV)
            readSecretPasswordBtn = coverView.findViewById(R.id.readSecretPasswordBtn)
            readSecretFanBtn = coverView.findViewById(R.id.readSecretFanBtn)
            // The notice offers only the unlock methods this book allows: password, fan, or both.
            if (!b.reader.ownBook && b.isSecret && !b.reader.authedToReadSecretBook) {
                secretAreaView!!.visibility = View.VISIBLE
                if (b.isSecretByPassword && b.isSecret4Fan) {
                    // パスワード・ファン限定本
                    secretRequirementTV!!.text = String.format(
                        getString(R.string.secret_book_requirement_password_or_fan),
                        b.userName
                    )
                    readSecretPasswordBtn!!.visibility = View.VISIBLE
                    readSecretFanBtn!!.visibility = View.VISIBLE
                } else if (b.isSecretByPassword) {
                    // パスワードのみ限定本
                    secretRequirementTV!!.text = getString(R.string.secret_book_requirement_password)
                    readSecretPasswordBtn!!.visibility = View.VISIBLE
                    readSecretFanBtn!!.visibility = View.GONE
                } else if (b.isSecret4Fan) {
                    // ファン限定本
                    secretRequirementTV!!.text = String.format(
                        getString(R.string.secret_book_requirement_fan),
                        b.userName
                    )
                    readSecretPasswordBtn!!.visibility = View.GONE
                    readSecretFanBtn!!.visibility = View.VISIBLE
                }
                // The dialog reports back through callbackAfterChecking.
                readSecretPasswordBtn!!.setOnClickListener { v ->
                    val passInpDialog = SecretPassInputDialogFragment()
                    passInpDialog.setCaller(this@BookPageActivity)
                    passInpDialog.bookId = bookId
                    passInpDialog.show(this@BookPageActivity.supportFragmentManager, "bookPage")
                }
                readSecretFanBtn!!.text = String.format(getString(R.string.become_fan), b.userName)
                readSecretFanBtn!!.setOnClickListener(this)
                coverSeparator3View.visibility = View.VISIBLE
            } else {
                secretAreaView!!.visibility = View.GONE
            }
            // Footer buttons go to the shared click handler once a book exists.
            fanButton.setOnClickListener(this)
            val reviewBtn = footerView.findViewById<View>(R.id.reviewBtn)
            reviewBtn.setOnClickListener(this)
            val easyImpressionBtn = footerView.findViewById<View>(R.id.easyImpressionBtn)
            easyImpressionBtn.setOnClickListener(this)
            val impressionNoteBtn = footerView.findViewById<View>(R.id.impressionNoteBtn)
            impressionNoteBtn.setOnClickListener(this)
        }
    }

    // Sends a reading event each time the read character count passes the next Fibonacci step (in thousands).
    private fun sendReadPageEvent4Karte(pageNumber: Int, characterCount: Int) {
        // Threshold from the current pair; for example pair 0 and 1 gives 1000.
        val targetCharacterCount = (fibonacciReadCharacters[0] + fibonacciReadCharacters[1]) * 1000
        // Strictly greater, so exactly 1000 does not yet send an event.
        if (characterCount > targetCharacterCount) {
            val eventParams: Map<KarteEventParam, Any> = mapOf(
                KarteEventParam.Page to pageNumber,
                KarteEventParam.ReadCharacterCount to targetCharacterCount
            )
            sendEventToKarte(TrackingManager.KarteEvent.BookReading, eventParams)
            // Pair 0 and 1 becomes 1 and 1, then 1 and 2, 2 and 3, so thresholds run 1000, 2000,
            // 3000, 5000.
            fibonacciReadCharacters[0] += fibonacciReadCharacters[1]
            fibonacciReadCharacters.sort()
            // Repeats until the total falls below the next threshold; for example 3500 sends 1000,
            // 2000 and 3000, then stops at 5000.
            sendReadPageEvent4Karte(pageNumber, characterCount)
        }
    }

    /**
     * Adds a text block with the stored size, padding and ratio-based spacing.
     */
    private fun addContentTextView(linearLayout: LinearLayout, contentText: String, color: Int) {
        val textView = TextView(this.applicationContext)
        textView.text = contentText
        textView.setTextColor(color)
        textView.setPadding(BookPageActivity.paddingPx, BookPageActivity.paddingPx, BookPageActivity.paddingPx, BookPageActivity.paddingPx)
        textView.textSize = textSize!!.charSize
        textView.setLineSpacing(0f, ratio * LINE_SPACING)
        textView.letterSpacing = ratio * LETTER_SPACING
        linearLayout.addView(textView, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * The ImageView is already in place, and addImageCoroutine fills it on the main dispatcher.
     */
    private fun addImage(linearLayout: LinearLayout, imageView: ImageView, url: URL) {
        CoroutineScope(Dispatchers.Main).launch {
            addImageCoroutine(this@BookPageActivity, url, imageView, linearLayout)
        }
    }

    /**
     * Tracks the cover screen only when nothing is tracked yet, then sends a cover-open event if a
     * book exists.
     */
    private fun sendTrackingInfo() {
        if (screenInfo == null) {
            screenInfo = ScreenInfo(ScreenEnum.BookCover)
            val bookName = book?.name ?: "不明"
            screenInfo!!.customisedTitle4Karte += "（$bookName）"
            screenInfo!!.karteOptionalParams[KarteViewOptionalParam.ViewId] = bookId!!
            screenInfo!!.track(this)

            if (book != null) {
                sendEventToKarte(TrackingManager.KarteEvent.BookCoverOpen)
            }
        }
    }

    /**
     * Nothing is sent without a book; extra parameters override the book defaults.
     */
    private fun sendEventToKarte(event: KarteEvent, additionalParams: Map<KarteEventParam, Any> = EnumMap(KarteEventParam::class.java)) {
        book?.let {
            val isProduct = it.products?.let { products ->
                products.size > 0
            } ?: false
            val parameters: HashMap<KarteEventParam, Any?> = hashMapOf(
                KarteEventParam.BookId to it.id.toString(),
                KarteEventParam.BookName to it.name,
                KarteEventParam.AuthorId to it.memberId.toString(),
                KarteEventParam.AuthorName to it.userName,
                KarteEventParam.GenreName to it.genreName,
                KarteEventParam.TotalCharacterCount to it.totalCharacterCount,
                KarteEventParam.IsFinished to it.finished,
                KarteEventParam.IsProduct to isProduct,
                KarteEventParam.AuthorProductCount to it.authorProductCount
            )
            for (param in additionalParams) {
                parameters[param.key] = param.value
            }

            TrackingManager.sendEvent4Karte(event, parameters)
        }
    }

    /**
     * Before any page is loaded, an owner or a new fan of a fan-only book unlocks reading.
     */
    private fun callbackAfterFanRegistration() {
        book?.let {
            if (firstPageNum == 0 && (it.reader.ownBook || it.isSecret4Fan && isFanNow)) {
                callbackAfterChecking(null)
            }
        }
    }

    /**
     * Marks the reader authorized, hides the notice, stores any password and loads pages.
     */
    override fun callbackAfterChecking(password: String?) {
        book?.let {
            it.reader.authedToReadSecretBook = true
            secretAreaView!!.visibility = View.GONE
            password?.let {
                secretPassword = password
                coverApiParamMap.put("secret_password", password)
            }
            readPageAfterCheckingSecretPassword()
        }
    }

    /**
     * First cover request, handled by CoverCallback.
     */
    private fun getCoverInfo() {
        val task = ContentsDataRequestTask(this, coverApiParamMap)
        task.setCallback(coverCallback)
        task.execute(BooksConstants.API_V2_URL + "cover")
    }

    /**
     * Consumes the whole gesture and turns release into a click.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            v.performClick()
        }
        return true
    }

    /**
     * Applies new settings and rebuilds every page row.
     */
    override fun onSettingChange(size: CharSize?,
                                 textColor: Int?,
                                 bgColor: Int?) {
        size?.let {
            setTextSize(it)
        }
        setTextColor(textColor)
        setBackgroundColor(bgColor)
        cacheListView.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * Refreshes the cover from a Timer thread, holding the activity only weakly.
     */
    private class Cover4LastTimerTask(activity: BookPageActivity) : TimerTask() {

        private val weakActivity: WeakReference<BookPageActivity>

        init {
            weakActivity = WeakReference(activity)
        }

        override fun run() {
            val activity = weakActivity.get() ?: return
            activity.getCover4Last()
        }
    }

    /**
     * Launches the review flow once its info arrives, and ignores failure.
     */
    private class OnReviewCompleteListener(private val reviewManager: ReviewManager, private val activity: Activity, private val totalItemCount: Int, private val firstVisibleItem: Int, private val visibleItemCount: Int): OnCompleteListener<ReviewInfo> {
        override fun onComplete(task: Task<ReviewInfo>) {
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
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

    /**
     * Holds the activity through a WeakReference so that a listener attached to the banner view
     * does not keep a finished activity reachable. If the activity has already been collected when
     * the click arrives, the click does nothing.
     * The URL is fixed when the listener is built, not read from the activity on click.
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

    /**
     * Serves dataList to the list and builds rendered page rows, recording reading progress as it
     * goes.
     */
    private class PageAdapter(activity: BookPageActivity) : BaseAdapter() {
        val weakActivity = WeakReference(activity)
        override fun getCount(): Int {
            if (weakActivity.get() != null) {
                return weakActivity.get()?.dataList?.size ?: 0
            }
            return 0
        }

        override fun getItem(position: Int): Any {
            if (weakActivity.get() != null) {
                return weakActivity.get()?.dataList?.get(position) as PagesBean.Data.Page
            }
            // Without the activity, an empty page is returned.
            return PagesBean.Data.Page()
        }

        /*
    * リストの上で行を選択出来ないようにする
    * trueだとタップすると色が変わって選択できる。
    * */
        override fun isEnabled(position: Int): Boolean {
            return false
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Ignores convertView: each call inflates a fresh row and discards it when a cached row
         * exists.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val activity = weakActivity.get() ?: return null
            val inflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            var row = inflater.inflate(R.layout.row_page, null)
            // Taps on a page row go to the activity's click handling.
            row.setOnClickListener { activity.onClick(it) }
            val page: PagesBean.Data.Page = getItem(position) as PagesBean.Data.Page
            if (!activity.sentFirstPageNumberToKarte) {
                activity.sentFirstPageNumberToKarte = true
                activity.sendEventToKarte(TrackingManager.KarteEvent.BookReadStart, mapOf(KarteEventParam.Page to page.pageNumber))
            }
            // Every call, cached or not, updates these with the row's page.
            activity.recentlyReadPageId = page.id
            activity.currentDispPage = page.pageNumber
            val retListView = activity.cacheListView[page.id]
            if (retListView == null) {
                // カウントと、記録
                val prev: PagesBean.Data.Page? = if (position > 0) getItem(position - 1) as PagesBean.Data.Page else null
                // Pages beyond totalPageNum get a bare row that is neither recorded nor cached.
                if (page.pageNumber > activity.totalPageNum) {
                    return row
                }
                // A new furthest page is saved, adds the previous page's characters, posts a view
                // count and tracks the screen.
                if (activity.maxReadPageNum < page.pageNumber) {
                    activity.maxReadPageNum = page.pageNumber
                    activity.recentlyReadPage = page.pageNumber
                    activity.updateRecentlyReadBook()
                    if (prev != null) {
                        // For example moving to page 5 adds page 4's characterCount.
                        activity.readCharacterCount += prev.characterCount
                        activity.sendReadPageEvent4Karte(prev.pageNumber, activity.readCharacterCount)
                    }
                    val param = HashMap<String, Any?>()
                    param["bookId"] = activity.bookId
                    param["pageId"] = page.id
                    param["appId"] = "1"
                    if (activity.logined) {
                        param["mem"] = activity.mem
                        param["up"] = activity.up
                    }
                    val notSendCount = (activity.recentlyReadPage < activity.book!!.getPartPublicPage(1, true))
                    // The count callback is only set from the partial public page onwards.
                    val client = ContentsDataRequestTask(activity, param)
                    // The request is sent either way.
                    if (!notSendCount) {
                        client.setCallback(activity.countCallback)
                    }
                    client.execute(BooksConstants.API_URL + "/api/count.xml")
                    activity.screenInfo = ScreenInfo(ScreenEnum.BookPage)
                    activity.screenInfo!!.track(activity)
                    // The read-end event fires once the furthest page reaches totalPageNum.
                    if (!activity.sentBookReadEndToKarte && activity.gotMaxPageNum != 0 && activity.maxReadPageNum >= activity.totalPageNum) {
                        activity.sentBookReadEndToKarte = true
                        activity.sendEventToKarte(TrackingManager.KarteEvent.BookReadEnd, mapOf(KarteEventParam.Page to activity.gotMaxPageNum))
                    }
                }
                val headerLL: LinearLayout = row.findViewById(R.id.headerLL)
                val chapterTitelTV: TextView = row.findViewById(R.id.ChapterTitelTV)
                val sectionTitelTV: TextView = row.findViewById(R.id.SectionTitelTV)
                val pageNuTV: TextView = row.findViewById(R.id.pageNuTV)
                val pageContentLL: LinearLayout = row.findViewById(R.id.pageContentsLL)
                pageContentLL.removeAllViews()
                pageContentLL.gravity = Gravity.CENTER
                val dividerView: View = row.findViewById(R.id.pageRowDivider)
                dividerView.setBackgroundColor(activity.textColor!!)
                val el: String = activity.getString(R.string.page_number_display)
                val pageNumText: String = String.format(el, page.pageNumber, activity.totalPageNum)
                pageNuTV.text = pageNumText
                pageNuTV.setTextColor(activity.textColor!!)
                pageNuTV.textSize = PAGE_NO_CHAR_SIZE * activity.ratio
                // Splits the body on image tokens of the form "[img:…]"; text between them becomes
                // TextViews and each token an ImageView, so "a[img:…]b" gives text, image, text.
                val pattern = "\\[img:(http|https)://(www)\\.novel-site\\.example/img/member/[0-9]+/[a-zA-Z0-9]{10}\\.(gif|jpg|png)\\]"
                val pageBody = page.body
                val r = Pattern.compile(pattern)
                val m = r.matcher(pageBody)
                var index = 0
                while (m.find()) {
                    val match: String = m.group()
                    if (m.start() != index) {
                        val s = pageBody.substring(index, m.start())
                        activity.addContentTextView(pageContentLL, s, activity.textColor!!)
                    }
                    // Strips the token's leading marker and trailing bracket, leaving the URL.
                    val urlBuf = match.replace("[img:", "", false)
                    val url = urlBuf.substring(0, urlBuf.length - 1)
                    val image = ImageView(activity.applicationContext)
                    pageContentLL.addView(image)
                    activity.addImage(pageContentLL, image, URL(url))
                    index = m.end()
                }
                if (index < pageBody.length) {
                    val s = pageBody.substring(index, pageBody.length)
                    activity.addContentTextView(pageContentLL, s, activity.textColor!!)
                }
                when {
                    page.chapterId == null -> {
                        if (page.sectionId == null) {
                            headerLL.visibility = LinearLayout.GONE
                        } else {
                            when {
                                page.sectionId == prev?.sectionId -> headerLL.visibility = LinearLayout.GONE
                                else -> headerLL.visibility = LinearLayout.VISIBLE
                            }
                        }
                    }
                    page.chapterId == prev?.chapterId -> {
                        if (page.sectionId == null) {
                            headerLL.visibility = LinearLayout.GONE
                        } else {
                            when {
                                page.sectionId == prev?.sectionId -> headerLL.visibility = LinearLayout.GONE
                                else -> headerLL.visibility = LinearLayout.VISIBLE
                            }
                        }
                    }
                    else -> headerLL.visibility = LinearLayout.VISIBLE
                }
                // For example chapter 3 section 8 followed by chapter 3 section 9 shows only the
                // section title.
                if (page.chapterId != null && prev?.chapterId != page.chapterId) {
                    chapterTitelTV.text = page.chapterName
                    chapterTitelTV.textSize = activity.ratio * CHAPTER_CHAR_SIZE
                    chapterTitelTV.visibility = TextView.VISIBLE
                } else {
                    chapterTitelTV.visibility = TextView.GONE
                }
                if (page.sectionId != null && prev?.sectionId != page.sectionId) {
                    sectionTitelTV.text = page.sectionName
                    sectionTitelTV.textSize = activity.ratio * SECTION_CHAR_SIZE
                    sectionTitelTV.visibility = TextView.VISIBLE
                } else {
                    sectionTitelTV.visibility = TextView.GONE
                }
                // Cached by page id so later calls reuse this row.
                activity.cacheListView[page.id] = row
            } else {
                row = retListView
            }
            return row
        }
    }

    /**
     * Merges page replies into dataList and acts on server status codes.
     */
    private class PagesCallback(bookPageActivity: BookPageActivity) :
            AsyncTaskCallback<String, Exception> {

        private val weakActivity = WeakReference(bookPageActivity)

        override fun onFinishTask(result: String?) {
            weakActivity.get()?.apply{
                val mapper = ObjectMapper()
                val pages = mapper.readValue(result, PagesBean::class.java)
                when (pages.status) {
                    200 -> {
                        pages.data!!.apply {
                            // Sorted and de-duplicated by page number; the stable sort keeps the
                            // earlier copy of a duplicate.
                            dataList.addAll(this.pages)
                            // 順序が崩れていることがあるのでソートする
                            // 必ずしもソートされている状態で返ってくるわけではない
                            if (dataList.size > 1)
                                dataList.sortBy { it.pageNumber }
                            // 重複が存在するときは取り除く
                            val distinctPages = dataList.distinctBy { it.pageNumber }
                            dataList.clear()
                            dataList.addAll(distinctPages)
                        }

                        // 取得済みの最大ページ番号を記録する
                        dataList.lastOrNull()?.apply {
                            // The last page after sorting is the highest one loaded.
                            gotMaxPageNum = this.pageNumber
                        }

                        processAfterGettingPages()
                    }
                    40001 -> {
                        Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG)
                                .apply { setGravity(Gravity.CENTER, 0, 0); show() }
                        finish()
                    }
                    40401 -> {
                        Toast.makeText(this, getString(R.string.bookpage_msg_closed), Toast.LENGTH_SHORT).apply() {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                        finish()
                    }
                    // Status 40402 means no more pages, so the footer moves to its end state.
                    40402 -> {
                        readAll = true
                        processAfterGettingPages()
                    }
                    // The secret setting changed, so the cover reloads.
                    40403 -> {
                        Toast.makeText(this, getString(R.string.secret_setting_has_changed), Toast.LENGTH_LONG).apply() {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                        reloadCover()
                    }
                    else -> Unit    // nop


                }
            }
        }

        /**
         * A failed pages request ends the screen after showing an error.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            weakActivity.get()?.apply {
                Utility.dispErrMsg4FailedTaskAndFinishAct(this, err)
            }
        }
    }


    /**
     * Book menu tabs; the bookmark icon saves a bookmark instead of opening the menu.
     */
    private class TabClickListener(activity: BookPageActivity) : View.OnClickListener {
        private val weakActivity = WeakReference(activity)


        override fun onClick(view: View) {
            weakActivity.get()?.apply {
                val app = application as NoichigoApplication
                if (app.doubleClickChecker.nowEventRunning()) return

                val book = book ?: return
                if(view.id == R.id.bookmenuicon03){
                    bookmarkUtil?.save(currentDispPage)
                    return
                }
                val intent = Intent(this,BookMenuActivity::class.java);

                intent.putExtra(BookMenuActivity.EXTRA_BOOKMENU_COVER, book)
                intent.putExtra(BookMenuActivity.EXTRA_BOOKMENU_RELATED_BOOK, relatedBookBean as Serializable?)
                when(view.id){
                    R.id.bookmenuicon01 -> intent.putExtra(BookMenuActivity.EXTRA_BOOKMENU_TAB_INDEX, BookMenuActivity.BOOKMENU_TAB_INDEX.CHAPTER.id)
                    R.id.bookmenuicon04 -> intent.putExtra(BookMenuActivity.EXTRA_BOOKMENU_TAB_INDEX, BookMenuActivity.BOOKMENU_TAB_INDEX.INFO.id)
                    R.id.bookmenuicon05 -> intent.putExtra(BookMenuActivity.EXTRA_BOOKMENU_TAB_INDEX, BookMenuActivity.BOOKMENU_TAB_INDEX.COMMENT.id)
                    R.id.bookMenuRelatedBookIB -> intent.putExtra(BookMenuActivity.EXTRA_BOOKMENU_TAB_INDEX, BookMenuActivity.BOOKMENU_TAB_INDEX.KEYWORD.id)
                }
                intent.putExtra(BookMenuActivity.EXTRA_BOOKMENU_CURRENT_PAGENO, currentDispPage)
                intent.putExtra(BookMenuActivity.EXTRA_BOOKMENU_CURRENT_PAGEID, recentlyReadPageId as Serializable?)
                intent.putExtra(BookMenuActivity.EXTRA_BOOKMENU_IS_FAN_NOW,isFanNow)
                intent.putExtra(BookMenuActivity.EXTRA_BOOKMENU_SECRET_PASSWORD,secretPassword)

                // Tracking moves aside so the menu's return can restore it.
                backupScreenInfo = screenInfo
                screenInfo = null

                startActivityForResult(intent, REQUEST_CODE_MENU);
                overridePendingTransition(R.anim.menu_show, 0);
            }
        }
    }


    /**
     * When a count request ends, successfully or not, a cover refresh is scheduled a second later.
     */
    private class CountCallback(act:BookPageActivity):AsyncTaskCallback<String,Exception>{

        var timer: Timer? = null
        var weakActivity = WeakReference(act)


        override fun onFinishTask(result: String?) {
            callCover4LastTimer()
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            callCover4LastTimer()
        }

        private fun callCover4LastTimer(){
            weakActivity.get()?.apply{
                this@CountCallback.timer = Timer()
                val task = Cover4LastTimerTask(this)
                this@CountCallback.timer!!.schedule(task,LAST_COVER_DELAY)
            }
        }
    }


    /**
     * Refreshes the book near the end, reloading if it became locked, then shows the footer
     * extras.
     */
    private class CoverCallback4Last(activity: BookPageActivity): AsyncTaskCallback<String, Exception> {

        var weakActivity = WeakReference(activity)

        override fun onFinishTask(result: String?) {
            weakActivity.get()?.apply {
                val mapper = ObjectMapper()
                val cover = mapper.readValue(result, CoverBean::class.java)

                if (cover.isStatusOK) {
                    val newBook = cover.data!!.book!!
                    setBook(newBook)

                    // The book became locked while reading, so the view returns to the cover.
                    if(!newBook.reader.ownBook && newBook.isSecret && !newBook.reader.authedToReadSecretBook){
                        Toast.makeText(this, getString(R.string.secret_setting_has_changed), Toast.LENGTH_LONG).apply() {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                        reloadCover()
                        return
                    }

                    if(newBook.reader.canReview){
                        footerView.findViewById<View>(R.id.reviewAreaLL).visibility = View.VISIBLE
                    }else{
                        footerView.findViewById<View>(R.id.reviewAreaLL).visibility = View.GONE
                    }
                    if(newBook.existsNote){
                        footerView.findViewById<View>(R.id.impressionNoteAreaLL).visibility = View.VISIBLE
                    }else{
                        footerView.findViewById<View>(R.id.impressionNoteAreaLL).visibility = View.GONE
                    }

                    isFanNow = newBook.reader.isFan
                }

                // 読者コメント欄を表示する
                footerView.findViewById<View>(R.id.readerCommentLL).visibility = View.VISIBLE
                // 最後のページのコメント入れが見える
                footerView.findViewById<View>(R.id.lastPageCommentRL).visibility = View.VISIBLE
                // ファン登録ボタンを表示する
                footerView.findViewById<View>(R.id.becomeFanBtn).visibility = View.VISIBLE



                adapter.notifyDataSetChanged()


            }
        }

        override fun onFailedTask(status: String?, err: Exception?) = Unit    // nop
    }


    /**
     * ファン登録・解除の結果を受け取るコールバック。
     */
    private class FavoriteAuthorCallBack(activity: BookPageActivity) : AsyncTaskCallback<String,Exception> {

        /**
         * Weak reference to the activity, so a finished activity is not kept alive.
         */
        private var weakActivity = WeakReference(activity)

        companion object {
            private const val STATUS_NORMAL = 200
            private const val STATUS_SELF_ERR = 40501
        }

        override fun onFinishTask(result: String?) {
            weakActivity.get()?.apply {
                val mapper = ObjectMapper()
                try {
                    val author = mapper.readValue(result, FavoriteAuthorBean::class.java)
                    // A normal reply flips the stored fan state, since the request toggled it.
                    if(author.getStatus() == STATUS_NORMAL){
                        if(isFanNow){
                            isFanNow = false
                            // ファン登録解除をトースト
                            Toast.makeText(applicationContext,R.string.cancel_fan_membership,Toast.LENGTH_SHORT).apply() {
                                setGravity(Gravity.CENTER, 0, 0)
                                show()
                            }
                        }else{
                            isFanNow = true
                            book?.let{
                                val eventParam = mapOf(TrackingManager.KarteEventParam.AuthorId to it.memberId.toString(),
                                        TrackingManager.KarteEventParam.AuthorName to it.userName)
                                TrackingManager.sendEvent4Karte(TrackingManager.KarteEvent.FanRegistration,eventParam)
                            }
                            // ファンになったトースト
                            Toast.makeText(applicationContext,R.string.registered_as_fan,Toast.LENGTH_SHORT).apply() {
                                setGravity(Gravity.CENTER, 0, 0)
                                show()
                            }
                        }
                    }else if(author.getStatus() == STATUS_SELF_ERR){
                        // 自分の作品の作家にはファン登録できない
                        book!!.apply{
                            // The server said this is the reader's own book, so it is marked owned
                            // and unlocked.
                            reader.ownBook = true
                        }
                        callbackAfterFanRegistration()
                        Toast.makeText(applicationContext,getString(R.string.cannot_be_fan_yourself),Toast.LENGTH_LONG).apply() {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                    }else{
                        // 更新失敗
                        Toast.makeText(applicationContext, getString(R.string.menu_msg_failedtoupdate), Toast.LENGTH_LONG).apply() {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                    }
                } catch(e: IOException) {
                    Utility.dispErrMsg4PersingErr(applicationContext)
                }

            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            weakActivity.get()?.apply{
                Utility.dispErrMsg4FailedTaskAndFinishAct(this, err)
            }
        }
    }

    /**
     * Stores related books and adds them to the end panel on a normal reply.
     */
    private class RelatedBookCallback(activity: BookPageActivity) : AsyncTaskCallback<String,Exception> {

        private val weakActivity = WeakReference(activity)

        companion object {
            private const val STATUS_NORMAL = 200
        }

        override fun onFinishTask(result: String?) {
            weakActivity.get()?.apply {
                val mapper = ObjectMapper()
                try {
                    relatedBookBean = mapper.readValue(result, RelatedBookBean::class.java)
                    relatedBookBean!!.apply{
                        if (status == STATUS_NORMAL) {
                            relatedBookLL = RelatedBookLL(
                                    this@RelatedBookCallback.weakActivity.get()!!,
                                    this@RelatedBookCallback.weakActivity.get()!!,
                                    relatedBookBean)
                            lastPageContentsRL.findViewById<FrameLayout>(R.id.recommendBookFL).addView(relatedBookLL)
                        }
                    }
                } catch (e: IOException) {
                    LogUtil.e(e)
                }
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) = Unit        // nop
    }

    /**
     * Links inside the airlove view open in external apps.
     */
    private class WVClient(activity:BookPageActivity):WebViewClient(){
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val activity = weakActivity.get()?:return false
            activity.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))
            return true
        }

        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            handler.proceed("", "")
        }
    }
    /**
     * Links inside the video view open in external apps.
     */
    private class VideoWVClient(activity:BookPageActivity):WebViewClient(){
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val activity = weakActivity.get()?:return false
            activity.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))
            return true
        }
        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            handler.proceed("", "")
        }
    }
    /**
     * Opens the manga viewer for this book, choosing the URL by service provider.
     */
    private class MangaBtnClick(activity: BookPageActivity):View.OnClickListener{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            val url = when(BuildConfig.SERVICE_PROVIDER){
                "noichigo" ->String.format(Const.COVER_MANGA_VIEWER_URL_FORMAT, activity.bookId, "appCover")
                "berrys" ->String.format("https://www.novels-app.example/read/viewer?book_id=%s&from=%s",activity.bookId)
                else->null
            }
            val i = Intent(activity, BrowserActivity::class.java)
            i.putExtra("url", url!!)
            activity.startActivity(i)
        }
    }
    /**
     * Stores the cover's book, which is null when missing, so doAfterPost4Book then closes the
     * screen.
     */
    private class CoverCallback(activity: BookPageActivity):AsyncTaskCallback<String,Exception>{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get()?:return
            val bean = ObjectMapper().readValue(result, CoverBean::class.java)
            with(activity){
                setBook(bean.data?.book)
                sendTrackingInfo()
                doAfterPost4Book()
            }
        }

        /**
         * Shows the error and still tracks the screen.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get()?:return
            Utility.dispErrMsg4FailedTask(activity,err)
            activity.sendTrackingInfo()
        }
    }
    /**
     * Loads the returned HTML into the video view with a provider base URL, then shows it.
     */
    private class VideoCallback(activity: BookPageActivity):AsyncTaskCallback<String,Exception>{
        val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get()?:return
            activity.videoWV = activity.coverView.findViewById<WebView>(R.id.videoWV)
            when (BuildConfig.SERVICE_PROVIDER) {
                "noichigo" -> activity.videoWV!!.loadDataWithBaseURL(Const.URL_TOP, result!!, "text/html", "UTF-8", null)
                "berrys" -> activity.videoWV!!.loadDataWithBaseURL("https://www.novels-app.example", result!!, "text/html", "UTF-8", null)
                else -> {
                }
            }
            activity.coverView.findViewById<View>(R.id.videoWV).visibility = View.VISIBLE
        }

        override fun onFailedTask(status: String?, err: Exception?) {
        }
    }
    /**
     * Loads airlove HTML and reveals the view and its more button.
     */
    private class AirloveCallback(activity: BookPageActivity):AsyncTaskCallback<String,Exception>{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get()?:return
            activity.coverView.findViewById<View>(R.id.airloveWV).let {
                val wv = it as WebView
                wv.loadDataWithBaseURL(Const.URL_TOP, result!!, "text/html", "UTF-8", null)
            }
            activity.airloveMoreBtnClick.run {
                activity.coverView.findViewById<View>(R.id.airloveWV).visibility = View.VISIBLE
                val btn = activity.coverView.findViewById<Button>(R.id.airloveMoreBtn)
                btn.visibility = View.VISIBLE
                btn.setOnClickListener(null)
                btn.setOnClickListener(activity.airloveMoreBtnClick)
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
        }
    }
    /**
     * Opens the airlove list for this book in the in-app browser.
     */
    private class AirLoveMoreBtnClick(activity: BookPageActivity):View.OnClickListener{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            if(StringUtils.isNotEmpty(activity.bookId)){
                val i = Intent(activity, BrowserActivity::class.java)
                val url = Const.COVER_AIRLOVE_LIST_URL_FORMAT
                i.putExtra("url", String.format(url,activity.bookId))
                activity.startActivity(i)
            }
        }
    }
    /**
     * Opens the first comic story; needs a book with a comic.
     */
    private class ComicBtnClick(activity: BookPageActivity):View.OnClickListener{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            val url = String.format("", activity.book!!.comic!!.firstStoryId.toString())
            val i = Intent(activity, BrowserActivity::class.java)
            i.putExtra("url", url)
            activity.startActivity(i)
        }
    }
    /**
     * Opens the author's product page once the author id is known.
     */
    private class AuthorProductBookBtnClick(activity:BookPageActivity):View.OnClickListener{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            if(activity.authorId!=null){
                val url = String.format(Const.AUTHOR_PRODUCT_BOOK_URL_FORMAT, activity.authorId.toString())
                val i = Intent(activity, BrowserActivity::class.java)
                i.putExtra("url", url)
                activity.startActivity(i)
            }
        }
    }

    /**
     * Tracks the store tap, then opens the URL held in the button's tag.
     */
    private class ProductPurchaseBtnClick(activity: BookPageActivity):View.OnClickListener{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            if ((activity.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
                return
            }
            var storeName = ""
            val event: String =
                when (view.id) {
                    R.id.affiliateAmazonBtn -> {
                        storeName = TrackingManager.Store.Amazon.storeName
                        "amazon購入ボタン"
                    }
                    R.id.affiliateRakutenBtn -> {
                        storeName = TrackingManager.Store.Rakuten.storeName
                        "楽天購入ボタン"
                    }
                else -> ""
            }
            TrackingManager.sendEventTracking4Activity( //     ActitvityName    Event         Class      Method
                activity.screenInfo?.customisedTitle4GA,
                event,
                javaClass.name,
                Throwable().stackTrace[0].methodName,
                TrackingManager.NiFirebaseAnalyticsEvent.GoToBookstore.value)
            //Karte
            TrackingManager.sendEvent4Karte(TrackingManager.KarteEvent.GoToBookstore, mapOf(TrackingManager.KarteEventParam.Store to storeName))
            val url = view.tag.toString()//Amazonか楽天
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * Request codes, text size bases and refresh delays shared by every instance.
     */
    companion object {
        const val RESULT_CODE_NORMAL = 0
        /**
         * Request code for BookMenuActivity, matched in onActivityResult.
         */
        private const val REQUEST_CODE_MENU = 52123
        const val RESULT_DATA_SECRET_PASSWORD = "secretPassword"
        private const val STATUS_CODE_NOT_FOUND = 404
        private const val ADGENE_ERR_LIMIT = 10
        private const val CONTENT_MARGIN = 10
        /**
         * Held in the companion, so one value is shared by every instance of this activity.
         * Text views use it as padding on every side.
         */
        private var paddingPx = 0
        private const val LINE_SPACING = 1.3f
        private const val LETTER_SPACING = 0.05f
        private const val CHAPTER_CHAR_SIZE = 16f
        private const val SECTION_CHAR_SIZE = 14f
        private const val PAGE_NO_CHAR_SIZE = 12f
        private const val LAST_PAGE_TEXT_CHAR_SIZE = 16f
        private const val RECT_AD_TIME_IN_MILLI_SEC: Long = 6000
        /**
         * Delay for the first cover refresh, also used after each count reply.
         */
        private const val LAST_COVER_DELAY = 1000L
        /**
         * Delay for the second end-of-book cover refresh.
         */
        private const val LAST_COVER_DELAY2 = 4000L
    }
}
