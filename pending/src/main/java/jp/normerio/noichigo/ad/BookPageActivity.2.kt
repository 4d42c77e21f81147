package jp.normerio.noichigo.ad

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.noichigo.ad.db.SecretPasswordsTable
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import jp.normerio.noichigo.ad.utils.AdRateManager
import jp.normerio.noichigo.ad.utils.InterstitialAdManager
import jp.normerio.noichigo.ad.utils.TrackingManager

class BookPageActivity
    : RootActivity(),
        AbsListView.OnScrollListener,
        View.OnClickListener,
        SecretPassInputDialogFragment.PassInpDialogFragCallable,
        CharSettingDialogFragment.OnCharSettingChangeListener,
        View.OnTouchListener {

    companion object {
        var paddingPx = 0
    }

    private var topBar: RelativeLayout? = null
    private var bottomBar: ViewGroup? = null
    private var coverDisp: Boolean = false
    private lateinit var adHeaderLL: LinearLayout
    private lateinit var adFooterLL: LinearLayout
    private var logined: Boolean = false
    private var mem: String? = null
    private var up: String? = null

    private val adapter = PageAdapter(this)
    private var tabClickListener = TabClickListener(this)
    private val relatedBookCallback = RelatedBookCallback(this)
    private val coverApiParamMap = HashMap<String, Any?>()

    private lateinit var pageRL: RelativeLayout
    private lateinit var bookTitleTV: TextView
    private var bookId: String? = null
    private lateinit var listView: ListView
    private var currentDispPage: Int = 0
    private lateinit var naviAreaView: View
    private lateinit var naviChapterTV: TextView
    private lateinit var naviSectionTV: TextView
    private lateinit var naviPageCntTV: TextView
    private lateinit var naviChapterSectionAreaView: View


    //カバー関連
    private lateinit var coverView: View
    private lateinit var coverCommentTV: TextView
    private lateinit var coverSeparatorView: View
    private lateinit var coverSeparator2View: View
    private lateinit var coverSeparator3View: View
    private lateinit var coverWrapView: View
    private var adRateManager: AdRateManager = AdRateManager()
    private var shouldDisplayRectAd = false

    private lateinit var footerView: RelativeLayout

    private lateinit var nextPageLL: LinearLayout
    private lateinit var lastPageContentsRL: RelativeLayout
    private lateinit var productLL: LinearLayout
    private lateinit var lastPageTV: TextView
    private lateinit var fanButton: Button

    private lateinit var settingBtn: ImageButton

    // Noichigo Secret Password
    private var secretPassword: String? = null

    // ロード中表示する
    private lateinit var progress: View

    private var webUri: Uri? = null
    private var appUri: Uri? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content view is set, so this call comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bookpage)
        // 10 dp converted to pixels and rounded to the nearest whole pixel: density 2.0 gives
        // 20.5, which becomes 20, and density 1.5 gives 15.5, which becomes 15. The value is
        // shared through the companion object.
        paddingPx = (10 * resources.displayMetrics.density + 0.5f).toInt()


        progress = findViewById(R.id.progress)
        (progress.background as AnimationDrawable).start()

        bottomBar = findViewById(R.id.bottomBar)

        // When an ad is due and already cached, it is shown now. When none is cached, one is only
        // loaded for a later visit and the counter is not advanced.
        shouldDisplayRectAd = adRateManager.shouldDisplayAdBeforeReading(applicationContext)
        if (shouldDisplayRectAd) {
            val mAdBeforeReading = InterstitialAdManager.mAdBeforeReading
            if(mAdBeforeReading != null) {
                mAdBeforeReading.setFullScreenContentCallback(object : FullScreenContentCallback() {

                    override fun onAdShowedFullScreenContent() {
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // The reference is cleared so that an ad which failed to show is never
                        // reused.
                        InterstitialAdManager.mAdBeforeReading = null
                    }

                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        InterstitialAdManager.mAdBeforeReading = null
                        // The counter advances only after the ad is dismissed. A failed show does
                        // not count.
                        adRateManager.countUpAdBeforeReading(applicationContext)
                    }

                })
                mAdBeforeReading.show(this)
            }
            else {
                InterstitialAdManager.loadAdBeforeReading(this)
            }
        } else {
            // When no ad is due, the counter still advances on every visit.
            adRateManager.countUpAdBeforeReading(applicationContext)
        }

        pageRL = findViewById(R.id.pageRL)

        bookTitleTV = findViewById(R.id.pageBookTitleTV)

        listView = findViewById<View>(R.id.pageLV) as ListView

        val inflater = LayoutInflater.from(this)

        //ページのフッター
        val footerView = inflater.inflate(R.layout.view_bookpage_footer, listView, false) as RelativeLayout
        this.footerView = footerView
        footerView.findViewById<View>(R.id.readerCommentLL).visibility = View.GONE

        this.nextPageLL = footerView.findViewById(R.id.nextPageLL)
        this.lastPageContentsRL = footerView.findViewById(R.id.lastPageContentsRL)
        this.productLL = footerView.findViewById(R.id.productLL)
        this.fanButton = footerView.findViewById(R.id.becomeFanBtn)
        this.lastPageTV = footerView.findViewById(R.id.lastPageTV)

        // The footer is added before the adapter is set, which older Android versions require.
        listView.addFooterView(footerView)

        listView.setOnTouchListener(object : View.OnTouchListener {

            var startY = 0f
            var endY = 0f

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // A startY of 0 means no gesture is tracked (ACTION_UP resets it), so the first
                // event of a gesture seeds the start point.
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
                        // Moves of 5 px or less are ignored so the ad bars do not jump on tiny
                        // drags. Moving the finger up (endY < startY) passes true.
                        if (Math.abs(startY - endY) > 5) {
                            val completelyShown = endY < startY
                            // The start point follows each applied step, so the next 5 px
                            // threshold is measured from here.
                            startY = endY
                            changeAdView(completelyShown)
                        }
                    }
                    MotionEvent.ACTION_UP -> startY = 0f
                }
                // Returning false leaves the touch to the ListView, so scrolling still works.
                return false
            }
        })


        listView.isScrollingCacheEnabled = false
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Clicks arrive only after onCreate has assigned topBar and bottomBar, so the
                // non-null assertions hold.
                topBar!!.visibility = View.VISIBLE
                adHeaderLL.visibility = View.GONE
                bottomBar!!.visibility = View.VISIBLE
                adFooterLL.visibility = View.GONE
            }
        }
        listView.adapter = adapter

        coverView = inflater.inflate(R.layout.view_cover, listView, false)
        coverWrapView = coverView.findViewById(R.id.coverTopLL)
        coverView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                changeAdView(false)
            }
        })

        coverView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {

                if (event.action == MotionEvent.ACTION_MOVE) {
                    // Any drag on the cover resets the displayed page to 0.
                    currentDispPage = 0
                }
                return false
            }
        })

        coverCommentTV = coverView.findViewById(R.id.coverCommentTV)

        coverSeparatorView = coverView.findViewById(R.id.coverSeparator)
        coverSeparator2View = coverView.findViewById(R.id.coverSeparator2)
        coverSeparator3View = coverView.findViewById(R.id.coverSeparator3)

        val i = intent
        bookId = i.getStringExtra("bookId")
        // A pageNum of "0" opens on the cover. A deep link below can override this.
        if ("0" == i.getStringExtra("pageNum")) {
            coverDisp = true
        }
        // Deep links end in "book/{bookId}" or "book/{bookId}/{pageNum}"
        val action = i.action
        val dataString = i.dataString
        if (Intent.ACTION_VIEW == action && dataString != null) {
            // Everything after the last "book/" is split on "/". For example, ".../book/123/4"
            // gives ["123", "4"], which means bookId 123 and page 4. Any other segment count
            // leaves the intent values unchanged.
            val path = dataString.substring(dataString.lastIndexOf("book/") + 5)
            val list = path.split("/")
            if (list.size == 1) {
                bookId = list[0]
                coverDisp = true
            } else if (list.size == 2) {
                bookId = list[0]
                // The page number is written back into the intent so that later reads of the
                // "pageNum" extra see it.
                i.putExtra("pageNum", list[1])
                coverDisp = false
            }
        }

        if ("noichigo" == "noichigo") {
            appUri = Uri.parse("android-app://" + getPackageName() + "/noichigo/book/" + bookId)
            webUri = Uri.parse("https://www.reading.example/read/book/book_id/" + bookId)
        } else if ("noichigo" == "berrys") {
            appUri = Uri.parse("android-app://" + getPackageName() + "/berrys/book/" + bookId)
            webUri = Uri.parse("https://www.reading.example/spn/book/n" + bookId + "/")
        }

        val prefs = getSharedPreferences("loginData", Context.MODE_PRIVATE)
        logined = prefs.getBoolean("logined", false)
        // Missing credentials default to empty strings, but they are only sent when the user is
        // logged in.
        mem = prefs.getString("id", "")
        up = prefs.getString("uu", "")

        coverApiParamMap["book_id"] = bookId
        if (prefs.getBoolean("logined", false)) {
            coverApiParamMap["mem"] = mem
            coverApiParamMap["up"] = up
        }
        // This throws if neither the extra nor the deep link supplied a bookId.
        secretPassword = SecretPasswordsTable.getSecretPasswordWithBookId(this, bookId!!)
        if (secretPassword != null) {
            coverApiParamMap["secret_password"] = secretPassword
        }

        val closeBtn = findViewById<View>(R.id.closeBtn) as Button

        settingBtn = findViewById(R.id.settingIB)
        topBar = findViewById(R.id.topBar)

        naviAreaView = findViewById(R.id.bookpage_navi_area)
        naviAreaView.visibility = View.GONE
        naviChapterTV = findViewById(R.id.bookpage_navi_chapter)
        naviSectionTV = findViewById(R.id.bookpage_navi_section)
        naviPageCntTV = findViewById(R.id.bookpage_navi_pagecnt)

        naviChapterSectionAreaView = findViewById(R.id.bookpage_navi_chapter_section_area)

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


        val param = HashMap<String, Any?>()

        param["bookId"] = bookId
        param["unescape"] = 1

        val relatedBookTask = ContentsDataRequestTask(this, param)
        relatedBookTask.setCallback(relatedBookCallback)
        relatedBookTask.execute(BooksConstants.API_URL + "/api/ajax-related-book.json")

        // stackTrace[0] of a new Throwable names the current method, here onCreate.
        TrackingManager.sendEventTracking4Activity(screenInfo?.customisedTitle4GA, "作品画面到達", javaClass.name, Throwable().stackTrace[0].methodName, TrackingManager.NiFirebaseAnalyticsEvent.BookPageScreenView.value)

        // This runs last, after coverApiParamMap holds the book id, the login values and any
        // secret password.
        getCoverInfo()

    }
}
