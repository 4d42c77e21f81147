package jp.normerio.noichigo.ad

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.socdm.d.adgeneration.ADG
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import jp.fluct.fluctsdk.FluctAdSize
import jp.fluct.fluctsdk.FluctAdView
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.listener.ADGenerationListener
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import jp.normerio.noichigo.ad.utils.AdRateManager
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.FiveAdHelper

class BookPageActivity: RootActivity(), AbsListView.OnScrollListener, View.OnClickListener,
        SecretPassInputDialogFragment.PassInpDialogFragCallable, CharSettingDialogFragment.OnCharSettingChangeListener, View.OnTouchListener {

    private lateinit var adFooterLL: LinearLayout
    private lateinit var adHeaderLL: LinearLayout
    private lateinit var fanButton: Button
    private var book: CoverBean.DataBean.BookBean? = null
    private var bookId: String? = null
    private var coverDisp = false
    private var readAll = false
    private val coverApiParamMap: HashMap<String, Any> = HashMap()
    private var gotMaxPageNum = 0
    private lateinit var footerView: RelativeLayout
    private lateinit var nextPageLL: LinearLayout
    private lateinit var lastPageContentsRL: RelativeLayout
    private lateinit var productLL: LinearLayout
    private val coverCallback4Last = CoverCallback4Last(this@BookPageActivity)
    private var totalPageNum = 0
    private var calledLastPageApi = false
    private lateinit var progress: View
    private var shouldSetAdViews = true

    private var timer: Timer? = null
    private var timer2: Timer? = null

    private fun changeFooterVisibility() {
        fanButton.visibility = View.GONE
        val commentLL = footerView.findViewById<View>(R.id.readerCommentLL)
        commentLL.visibility = View.GONE
        // The next-page footer shows only when the total is known (non-zero), more pages exist
        // than have been fetched, and the book isn't marked read. Every other case falls through
        // to the last-page footer.
        if (totalPageNum > gotMaxPageNum && totalPageNum != 0 && !readAll) {
            nextPageLL.visibility = View.VISIBLE
            lastPageContentsRL.visibility = View.GONE
            productLL.visibility = View.GONE
        } else {
            // Without book data the last-page footer isn't built and all views are left as they
            // are.
            val bookLocal = book ?: return

            // The flag is set before the request goes out, so the read-last-page report is sent at
            // most once per activity instance, and only for finished books.
            if (!calledLastPageApi && bookLocal.finished) {
                calledLastPageApi = true
                val sp = getSharedPreferences("deviceId", 0)
                val uuid = sp.getString("uuid", null)
                val params: MutableMap<String, Any?> = HashMap()
                params["uuid"] = uuid
                params["appId"] = "1"
                params["bookId"] = bookId
                ContentsDataRequestTask(this@BookPageActivity, params).execute("${ConstCommon.API_URL_TOP}/api/update-read-last-page-book.json")
            }

            if (nextPageLL.visibility != View.GONE) {
                val adL = footerView.findViewById<FrameLayout>(R.id.movieAdFL)

                val window = windowManager
                val width: Int
                val adWidth: Int
                // Window metrics are used from API 30; older versions read the size from the
                // default display.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    width = window.currentWindowMetrics.bounds.width()
                    // The ad is as wide as the window less 10 dp. For example, a 1080 px window
                    // with 10 dp converting to 30 px gives 1050 px.
                    adWidth = (width - CommonUtility.convertDp2Px(10, this@BookPageActivity).toFloat()).toInt()
                } else {
                    val display = window.defaultDisplay
                    val size = Point()
                    display.getSize(size)
                    width = size.x
                    adWidth = (width - CommonUtility.convertDp2Px(10, this@BookPageActivity).toFloat()).toInt()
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

                // Rows are rebuilt from scratch so repeat calls don't stack duplicate product
                // rows.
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
                    // A type id other than 1, 2 or 3 leaves the label as inflated from the layout.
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
                    // Author credits are joined with two spaces. An empty list sets empty text,
                    // which clears the row.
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
                    // Both buttons start hidden, so only affiliate ids 1 and 2 that are actually
                    // listed appear. If an id repeats, the last URL wins.
                    amazonBtn.visibility = View.GONE
                    rakutenBtn.visibility = View.GONE
                    if (product.affiliateUrls != null) {
                        for (affiliate in product.affiliateUrls!!) {
                            var target: View? = null
                            when (affiliate.affiliateId) {
                                1 //Amazon
                                -> target = amazonBtn
                                2 //Rakuten
                                -> target = rakutenBtn
                            }
                            if (target != null) {
                                target.visibility = View.VISIBLE
                                // The URL goes in the tag because one shared listener serves every
                                // purchase button.
                                target.tag = affiliate.url
                                target.setOnClickListener(productPurchaseBtnClickCallback)
                            }
                        }
                    }
                }

                val authorProductBtn = footerView.findViewById<Button>(R.id.authorProductBookBtn)
                // The listener is replaced on each call, so only authorProductBookBtnClick stays
                // attached.
                authorProductBtn.setOnClickListener(null)
                authorProductBtn.setOnClickListener(authorProductBookBtnClick)
            }

            // The cover is fetched twice, 1 s and 4 s after the last page is shown. Each fetch
            // runs on a Timer thread, not the main thread.
            timer = Timer()
            timer!!.schedule(Cover4LastTimerTask(this@BookPageActivity), 1000)

            timer2 = Timer()
            timer2!!.schedule(Cover4LastTimerTask(this@BookPageActivity), 4000)
        }
    }

    /**
     * Holds the activity weakly so a pending timer doesn't keep it alive. If the activity is gone,
     * run does nothing.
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
     * Reuses the cover parameters in coverApiParamMap and hands the result to coverCallback4Last.
     * It can be called from a Timer thread.
     */
    fun getCover4Last() {
        val apiTask = ContentsDataRequestTask(this, coverApiParamMap)
        apiTask.setCallback(coverCallback4Last)
        apiTask.execute(BooksConstants.API_V2_URL + "cover")
    }

    /**
     * When googleAdNg is set, each slot gets Fluct or ADG according to its company value; any
     * other value leaves that slot empty. Otherwise both slots get AdMob banners.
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

                val adg = ADG(this@BookPageActivity)
                adg.apply {
                    setLocationId("YOUR_ADG_HEADER_LOCATION_ID")
                    setAdFrameSize(ADG.AdFrameSize.SP)
                    setAdBackGroundColor(Color.WHITE)
                    setAdScale(1.0)
                    setEnableTestMode(false)
                    setReloadWithVisibilityChanged(true)
                    // Inside apply, this is the ADG view itself, the same object the footer passes
                    // as adg.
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

    private fun doAfterPost4Book() {
        val book = this.book
        // && binds tighter than ||. So the page closes when there is no book, or when the reader
        // doesn't own it and isClosed(1) holds.
        if (book == null || !book.reader.ownBook && book.isClosed(1)) {
            val toast = Toast.makeText(this, getString(R.string.bookpage_msg_closed), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            this.finish()
            return
        }

        // Ad views are added only once per activity, even if this runs again, so banners don't
        // pile up in the header and footer.
        if (shouldSetAdViews) {
            shouldSetAdViews = false
            setAdViews(book)
        }

        setCoverInfo()

        // Pages are readable by the owner, for a non-secret book, or once the secret password has
        // been accepted. Otherwise, if the cover isn't showing, the user is told the setting
        // changed and the cover reloads.
        if (book.reader.ownBook || !book.isSecret || book.reader.authedToReadSecretBook) {
            readPageAfterCheckingSecretPassword()
        }
        else if (!coverDisp) {
            val toast = Toast.makeText(this, getString(R.string.secret_setting_has_changed), Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            reloadCover()
        }

        getListView()

        this.progress.visibility = View.GONE
    }

    /**
     * These are initialised when the object is constructed, before any method that uses them can
     * run.
     */
    private val productPurchaseBtnClickCallback: View.OnClickListener = ProductPurchaseBtnClick(this@BookPageActivity)
    private val authorProductBookBtnClick: View.OnClickListener = AuthorProductBookBtnClick(this@BookPageActivity)

}
