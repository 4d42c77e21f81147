/*
 * Feeds a RecyclerView with a list of books and mixes in fixed rows around them. A "no book"
 * message sits at position 0 and a ranking-date header at position 1. When a fragment is given,
 * two native-ad slots are added, followed by a loading footer after the books. Positions are
 * mapped by adPosition, ad2Position and footerPosition, and getItemCount, getItemViewType and the
 * index arithmetic in onBindViewHolder must all agree on the same layout. Ad containers are
 * inflated once in the constructor and filled later by AdGenerationListener. Bookmark taps go
 * through BookmarkUtil4ListPage, and a Logined local broadcast receiver stays registered until the
 * owner calls unregisterReceiver.
 */
package jp.normerio.noichigo.ad.adapters

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.ads.NativeAd
import com.socdm.d.adgeneration.ADG
import com.socdm.d.adgeneration.ADGConsts
import com.socdm.d.adgeneration.ADGListener
import com.socdm.d.adgeneration.nativead.ADGNativeAd
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.jackson.bean.BookListBean
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.RootActivity
import jp.normerio.noichigo.ad.enums.GenreEnum
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.fragment.BaseFragment
import jp.normerio.noichigo.ad.fragment.BookListFragment
import jp.normerio.noichigo.ad.interfaces.ADGListFragmentable
import jp.normerio.noichigo.ad.utils.ADGNativeAdHelper
import jp.normerio.noichigo.ad.utils.BookmarkUtil4ListPage
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.TrackingManager

import org.apache.commons.lang.StringUtils

@Suppress(
    "DEPRECATION",
    "DEPRECATED_IDENTITY_EQUALS",
    "RedundantIf",
    "RedundantVisibilityModifier"
)
/**
 * A null fragment turns ads off and skips all ADG wiring. dataList is read directly on every count
 * and bind, so after replacing or changing it the caller has to notify the adapter itself. When
 * bookmarkUtil4ListPage is null, bookmark taps and login broadcasts have no effect. bookListType
 * controls rank arrows and the page a bookmark is saved at.
 */
class BookListAdapter(
    activity: RootActivity, fragment: BaseFragment?, var dataList: List<BookListBean.Data.Book>,
    private val bookmarkUtil4ListPage: BookmarkUtil4ListPage?,
    private val bookListType: BookListFragment.BookListType?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The position handed to onItemClick is the dataList index kept in the title view's tag, not
     * the adapter position.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Held weakly, so onBindViewHolder and every click handler return early without doing anything
     * once the activity has been collected.
     */
    private val weakActivity: WeakReference<RootActivity> = WeakReference(activity)
    private val weakFragment: WeakReference<BaseFragment?> = WeakReference(fragment)
    /**
     * One listener instance is shared by all rows; it finds the book from the tapped button's tag,
     * so it keeps no per-row state.
     */
    private val addBookmarkBtnClickListener =
        AddBookmarkBtnClickListener(this)
    private val productPurchaseBtnClick =
        ProductPurchaseBtnClick(this)
    // 広告の枠はフラグメントがあるときだけ作るので、無いときは広告を出さない
    private var advertisementType: Int = if (null != fragment) ADVETISEMENT_TYPE_HOME else ADVETISEMENT_TYPE_NONE
    /**
     * Set by the owner; when null, taps on book rows are ignored.
     */
    internal var onItemClickListener: OnItemClickListener? = null
    /**
     * Resolves the img tags appended to titles in onBindViewHolder. It takes the application
     * context, so it holds no reference to the activity.
     */
    private val imageGetter = TitleImageGetter(activity.applicationContext)
    private val localBroadcastReceiver =
        LocalBroadcastReceiver(bookmarkUtil4ListPage)
    /**
     * Only the Logined action passes this filter, so the receiver sees no other local broadcasts.
     */
    private var messageFilter = IntentFilter(LocalBroadcastActionEnum.Logined.actionName)
    /**
     * Copied into each book row's itemView on bind. The setter rebinds every row so rows already
     * on screen pick up the change.
     */
    internal var isEnabled: Boolean = true
        set(isEnabled) {
            field = isEnabled
            this.notifyDataSetChanged()
        }
    /**
     * The header always lives at adapter position 1, so the setter refreshes only that row; bind
     * hides it with GONE when this is false.
     */
    internal var shouldDisplayHeader: Boolean = false
        set(shouldDisplayHeader) {
            field = shouldDisplayHeader
            this.notifyItemChanged(1)
        }
    /**
     * The setter notifies the footer position computed from the current dataList and ad slots,
     * e.g. 14 for ten books with both ads on.
     */
    internal var shouldDisplayFooter: Boolean = false
        set(shouldDisplayFooter) {
            field = shouldDisplayFooter
            this.notifyItemChanged(footerPosition)
        }
    /**
     * Row 0 is always counted even when hidden; bind collapses it by setting GONE and a zero text
     * height.
     */
    internal var shouldDisplayNoBook: Boolean = false
        set(shouldDisplayNoBook) {
            field = shouldDisplayNoBook
            this.notifyItemChanged(0)
        }
    /**
     * Formatted into R.string.ranking_date only while shouldDisplayHeader is true. The setter
     * refreshes row 1 so the new date appears.
     */
    internal var rankingDate: String? = null
        internal set(rankingDate) {
            field = rankingDate
            this.notifyItemChanged(1)
        }

    /**
     * Shared by every book row; it reads the data index from bookTitleTV's tag.
     */
    private val itemClickListener = ListItemClickListener(this)
    /**
     * Each ad slot uses one pre-inflated view. onCreateViewHolder wraps this same FrameLayout
     * whenever it is asked for that ad view type.
     */
    private var adContainerView1: FrameLayout? = null
    private var adContainerView2: FrameLayout? = null
    private var weakAdg1: WeakReference<ADG>? = null
    private var weakAdg2: WeakReference<ADG>? = null

    /**
     * Ad containers are inflated only when a fragment is given and ads are on. Listeners are
     * attached only when that fragment is ADGListFragmentable and supplies both ADG instances.
     * Otherwise the ad rows still take their positions but stay as empty containers.
     */
    init {
        if (null != fragment) {
            val inflater: LayoutInflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            if (hasAdvertisement()) {
                adContainerView1 =
                    inflater.inflate(
                        R.layout.row_adgene_native,
                        null
                    ) as FrameLayout
                adContainerView2 =
                    inflater.inflate(
                        R.layout.row_adgene_native,
                        null
                    ) as FrameLayout
            }

            // Both ADG instances are required; if either one is null, neither gets a listener.
            if (fragment is ADGListFragmentable) {
                if (null != fragment.getAdg1() && null != fragment.getAdg2()) {
                    val adg1: ADG = fragment.getAdg1()!!
                    val adg2: ADG = fragment.getAdg2()!!
                    // Each listener adds its received ad view into its own container. The !!
                    // relies on hasAdvertisement() being true, which holds whenever a fragment was
                    // passed.
                    adg1.setAdListener(AdGenerationListener(activity, adg1, adContainerView1!!))
                    adg2.setAdListener(AdGenerationListener(activity, adg2, adContainerView2!!))
                    weakAdg1 = WeakReference(adg1)
                    weakAdg2 = WeakReference(adg2)
                }
            }
        }
        // Registered on the application context. A Logined broadcast triggers saving of any
        // bookmark that was waiting for login. The owner releases it with unregisterReceiver.
        LocalBroadcastManager.getInstance(activity.applicationContext)
            .registerReceiver(localBroadcastReceiver, messageFilter)
    }

    /**
     * 持ち主の画面が破棄されるときに呼び、ログイン通知の受信をやめる
     */
    fun unregisterReceiver(context: Context) {
        // Uses the application context, matching the LocalBroadcastManager instance the receiver
        // was registered on in init.
        LocalBroadcastManager.getInstance(context.applicationContext).unregisterReceiver(localBroadcastReceiver)
    }

    /**
     * With ads on: ten books give 13, then 13 >= 6 adds ad 1 to make 14, then 14 >= 10 adds ad 2
     * to make 15. With three books: 6 becomes 7, and 7 < 10 leaves ad 2 out. An ad is counted only
     * once the rows reach its slot, so a short list has no trailing empty ad rows.
     */
    override fun getItemCount(): Int {
        // NoBook・ヘッダー・フッター用の3枠
        var count = dataList.size + 3
        // 広告が表示されるポジションは通常のセルとは別枠なので別途個数に入れる
        val ad1 = adPosition
        if (null != ad1 && count >= ad1 + 1) {
            count++
        }
        val ad2 = ad2Position
        if (null != ad2 && count >= ad2 + 1) {
            count++
        }
        return count
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The two ad types wrap the pre-inflated containers instead of inflating new views. The
        // other fixed rows inflate their own layouts.
        if (viewType == ViewType.Ad1.value) {
            return AdViewHolder(adContainerView1!!)
        } else if (viewType == ViewType.Ad2.value) {
            return AdViewHolder(adContainerView2!!)
        } else if (viewType == ViewType.NoBook.value) {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.view_no_book_footer, null, false)
            return GenericViewHolder(view)
        } else if (viewType == ViewType.RankingHeader.value) {
            val v: RelativeLayout =
                LayoutInflater.from(parent.context).inflate(R.layout.view_ranking_date, null, false) as RelativeLayout
            return RankingHeaderHolder(v)
        } else if (viewType == ViewType.Footer.value) {
            val v: RelativeLayout =
                LayoutInflater.from(parent.context).inflate(R.layout.view_loading_footer, null, false) as RelativeLayout
            return GenericViewHolder(v)
        }
        // Book rows are inflated against parent so the RecyclerView's layout params apply.
        // attachToRoot is false because the RecyclerView attaches the view itself.
        val v: LinearLayout =
            LayoutInflater.from(parent.context).inflate(R.layout.row_base_book, parent, false) as LinearLayout
        return BookViewHolder(v)
    }

    /**
     * The first slot is at adapter position 5: content index 3 plus the NoBook and header rows,
     * i.e. right after the third book.
     */
    private val adPosition: Int?
        get() {
            return if (advertisementType == ADVETISEMENT_TYPE_NONE) {
                null
            } else AD_POSITION1_INDEX + 2
        }

    /**
     * Adapter position 9. Books 0-2 sit at 2-4, ad 1 at 5 and books 3-5 at 6-8, so this slot
     * follows the sixth book.
     */
    private val ad2Position: Int?
        get() {
            // 広告非表示の場合は固定位置から消す
            return if (advertisementType == ADVETISEMENT_TYPE_NONE) {
                null
            } else AD_POSITION2_INDEX + 2
        }

    /**
     * Starts after the NoBook row, the header and the books, then shifts past each ad slot at or
     * before it. Ad 1 is checked first so ad 2 is compared with the shifted value. Ten books: 12,
     * then 13, then 14. Six books: 8, then 9 (5 <= 8), then 10 (9 <= 9).
     */
    private val footerPosition: Int
        get() {
            var nowFooterPosition = dataList.size + 2
            val ad1 = adPosition
            if (null != ad1 && ad1 <= nowFooterPosition) {
                nowFooterPosition++
            }
            val ad2 = ad2Position
            if (null != ad2 && ad2 <= nowFooterPosition) {
                nowFooterPosition++
            }
            return nowFooterPosition
        }

    private val headerPosition: Int
        get() = 1

    /**
     * The order of checks matters: rows 0 and 1 win first, then ad slots, then the footer, and
     * everything else is a book. With an empty list the footer is at 2, and positions 5 and 9 lie
     * beyond getItemCount, so they are never asked for.
     */
    override fun getItemViewType(position: Int): Int {
        val ad1 = adPosition
        val ad2 = ad2Position
        return if (position == 0) {// 0番目はnobookセル
            ViewType.NoBook.value
        } else if (position == headerPosition) {
            ViewType.RankingHeader.value
        } else if (null != ad1 && position == ad1) {
            ViewType.Ad1.value
        } else if (null != ad2 && position == ad2) {
            ViewType.Ad2.value
        } else if (position == footerPosition) {
            ViewType.Footer.value
        } else {
            ViewType.Normal.value
        }
    }

    /**
     * The id is the adapter position, so an id follows the slot rather than the book in it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // If the activity is gone, the holder is left with whatever it showed before.
        val activity: RootActivity = weakActivity.get() ?: return
        val viewType: Int = getItemViewType(position)
        if (viewType == ViewType.NoBook.value) {
            val tv: TextView = holder.itemView.findViewById(R.id.footerTV)
            // Both the row and its TextView are collapsed or restored, so the fixed row takes no
            // visible space while it is still counted.
            if (shouldDisplayNoBook) {
                holder.itemView.visibility = View.VISIBLE
                tv.height = FOOTER_TEXT_VIEW_HEIGHT
                tv.visibility = View.VISIBLE
            } else {
                holder.itemView.visibility = View.GONE
                tv.height = 0
                tv.visibility = View.GONE
            }
        } else if (viewType == ViewType.RankingHeader.value) {
            val rankingHolder: RankingHeaderHolder =
                holder as RankingHeaderHolder
            if (shouldDisplayHeader) {
                rankingHolder.rankingDateTV.text =
                    String.format(activity.getString(R.string.ranking_date), rankingDate)
                rankingHolder.rankingDateTV.visibility = View.VISIBLE
                holder.itemView.visibility = View.VISIBLE
            } else {
                rankingHolder.rankingDateTV.visibility = View.GONE
                holder.itemView.visibility = View.GONE
            }
        } else if (viewType == ViewType.Footer.value) {
            val tv: TextView = holder.itemView.findViewById(R.id.footerTV)
            if (shouldDisplayFooter) {
                holder.itemView.visibility = View.VISIBLE
                tv.height = FOOTER_TEXT_VIEW_HEIGHT
                tv.visibility = View.VISIBLE
            } else {
                holder.itemView.visibility = View.GONE
                tv.height = 0
                tv.visibility = View.GONE
            }
        } else if (viewType == ViewType.Normal.value) {
            // Rows are recycled, so every state set below is assigned in both branches to clear
            // what a previous book left behind.
            holder.itemView.isEnabled = isEnabled
            val bookHolder: BookViewHolder = holder as BookViewHolder
            // NoBookとヘッダーの2つ分を差し引く
            var tmpPosition = position - 2
            // 広告表示があるなら、広告分の差分も考慮する。
            if (hasAdvertisement()) {
                if (tmpPosition >= AD_POSITION1_INDEX) {
                    tmpPosition--
                }
                if (tmpPosition >= AD_POSITION2_INDEX) {
                    tmpPosition--
                }
            }
            val adjustedPosition: Int = tmpPosition
            // Relies on getItemCount and footerPosition matching this mapping; a mismatch would
            // index past the list.
            val adaptableBean: BookListBean.Data.Book = dataList[tmpPosition]
            // The itemView keeps the adapter position, while the title and the bookmark button
            // keep the dataList index that the click listeners read.
            holder.itemView.tag = position
            bookHolder.bookTitleTV.tag = tmpPosition
            var genre: GenreEnum = GenreEnum.OTHER

            // A genre name that matches no GenreEnum constant is logged, and the cover falls back
            // to OTHER.
            try {
                genre = GenreEnum.valueOf(adaptableBean.genre1!!)
            } catch (e: IllegalArgumentException) {
                LogUtil.e(e)
            }

            // The genre cover is shown at once and stays as Picasso's error image if the cover URL
            // fails to load.
            bookHolder.bookIV.setImageResource(genre.drawableCoverId)
            val app: Context = activity.applicationContext
            Picasso.with(app).load(adaptableBean.coverImage).error(genre.drawableCoverId)
                .into(bookHolder.bookIV)
            // Ranked books show "N位". Otherwise the row shows page progress, and with neither the
            // label is hidden.
            if (null != adaptableBean.rank) {
                bookHolder.rankingTV.visibility = View.VISIBLE
                bookHolder.rankingTV.text = adaptableBean.rank.toString() + "位 "

                // 人気本は矢印なし
                if (bookListType != BookListFragment.BookListType.Fame) {
                    // 新規入ランクイン
                    if (null == adaptableBean.lastRank || adaptableBean.lastRank != null && adaptableBean.lastRank == 0) {
                        bookHolder.rankingTV.setCompoundDrawablesWithIntrinsicBounds(
                            null, null,
                            ContextCompat.getDrawable(activity, R.drawable.ico_rank_new), null
                        )
                    } else if (bookListType != BookListFragment.BookListType.Fame) {
                        // Rank 3 with lastRank 5 gets the up arrow. An equal or worse rank clears
                        // the drawable, which otherwise would remain from a recycled row.
                        val rank = adaptableBean.rank!!
                        val lastRank = adaptableBean.lastRank!!
                        // ランクアップ（※下位移動やランキング圏外落ちは考慮しない）
                        if (rank < lastRank) {
                            bookHolder.rankingTV.setCompoundDrawablesWithIntrinsicBounds(
                                null, null,
                                ContextCompat.getDrawable(activity, R.drawable.ico_rank_up), null
                            )
                        } else {
                            bookHolder.rankingTV.setCompoundDrawablesWithIntrinsicBounds(
                                null, null, null, null
                            )
                        }
                    }
                } else {
                    // Lists of the Fame type never show an arrow, so any drawable from a recycled
                    // row is cleared.
                    bookHolder.rankingTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }
            } else if (null != adaptableBean.mostPageNumber) {
                bookHolder.rankingTV.text =
                    adaptableBean.mostPageNumber.toString() + "/" + adaptableBean.pageCount + "ページ"
                bookHolder.rankingTV.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null
                )
                bookHolder.rankingTV.visibility = View.VISIBLE
            } else if (null != adaptableBean.recentlyReadPageNumber) {
                bookHolder.rankingTV.text =
                    adaptableBean.recentlyReadPageNumber.toString() + "/" + adaptableBean.pageCount + "ページ"
                bookHolder.rankingTV.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null
                )
                bookHolder.rankingTV.visibility = View.VISIBLE
            } else {
                bookHolder.rankingTV.visibility = View.GONE
            }
            // The name is HTML-escaped so markup inside a title shows literally. Only the img tags
            // appended here are interpreted, and TitleImageGetter resolves them.
            var bookTitleText = Html.escapeHtml(adaptableBean.name!!)
            if (adaptableBean.finished!!) {
                bookTitleText += "&nbsp;<img src='finish'/>"
            }

            if (adaptableBean.secret!!) {
                bookTitleText += "&nbsp;<img src='secret'/>"
            }

            val spanned = HtmlCompat.fromHtml(bookTitleText, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null)
            bookHolder.bookTitleTV.text = spanned
            bookHolder.userNameTV.text = String.format(
                activity.resources.getString(R.string.author),
                adaptableBean.userName
            )
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // between books.
            if (null != adaptableBean.hasVideo && adaptableBean.hasVideo!!) {
                bookHolder.videoIV.visibility = View.VISIBLE
            } else {
                bookHolder.videoIV.visibility = View.INVISIBLE
            }
            if (null != adaptableBean.hasComic && adaptableBean.hasComic!!) {
                bookHolder.mangaIV.visibility = View.VISIBLE
            } else {
                bookHolder.mangaIV.visibility = View.INVISIBLE
            }

            // ブックマークの状態をアイコンに反映する
            BookmarkUtil4ListPage.updateAddBookmarkBtnView(
                bookHolder.addBookmarkBtn,
                adaptableBean.bookmarkStatus
            )

            // The button keeps the dataList index, which AddBookmarkBtnClickListener uses to find
            // the book.
            bookHolder.addBookmarkBtn.tag = adjustedPosition
            bookHolder.addBookmarkBtn.setOnClickListener(addBookmarkBtnClickListener)

            // レコメンド項目領域の可視制御
            if (adaptableBean.headline.isNullOrEmpty()
                && adaptableBean.comment.isNullOrEmpty()
            ) {
                bookHolder.recommendLL.visibility = View.GONE
            } else {
                bookHolder.recommendLL.visibility = View.VISIBLE
            }

            // キャッチコピー
            if (adaptableBean.headline.isNullOrEmpty()) {
                bookHolder.catchTV.visibility = View.GONE
            } else {
                bookHolder.catchTV.visibility = View.VISIBLE
                bookHolder.catchTV.text = adaptableBean.headline
            }

            if (adaptableBean.comment.isNullOrEmpty()) {
                bookHolder.commentTV.visibility = View.GONE
            } else {
                bookHolder.commentTV.visibility = View.VISIBLE
                bookHolder.commentTV.text = adaptableBean.comment
            }

            // KW：塗りつぶしの灰色のHTML #DDDDDD  テキスト濃いめの灰色#444444
            val accentColor = if (BuildConfig.FLAVOR == "berrys") {
                "FF7D99"
            } else {
                "E5006E"
            }
            // genreName is inserted as is, while keywords are escaped before being wrapped in the
            // font tag.
            val keywordHtml: String =
                ("<span style=\"background:#DDDDDD;\">" + "<font color=\"#444444\">" + adaptableBean.genreName + "</font>" + "</span>" +
                        "&nbsp;" +
                        "<font color=\"#" + accentColor + "\">" + Html.escapeHtml(adaptableBean.keywords) + "</font>")

            // Both branches parse in legacy mode. API level M and below go through HtmlCompat,
            // newer ones through the framework overload.
            bookHolder.keywordsTV.text = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                HtmlCompat.fromHtml(keywordHtml, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
            } else {
                Html.fromHtml(keywordHtml, Html.FROM_HTML_MODE_LEGACY, null, null)
            }
            // The statistics line needs all three values; if any is null, the line is hidden.
            if (null != adaptableBean.pageCount && null != adaptableBean.totalCharacterCount && null != adaptableBean.pvCount) {
                bookHolder.bookDataTV.visibility = View.VISIBLE
                val pageCountAndTotalCharacterCount = String.format(
                    activity.getString(R.string.book_data),
                    adaptableBean.pageCount,
                    adaptableBean.totalCharacterCount,
                    adaptableBean.pvCount
                )
                bookHolder.bookDataTV.text = pageCountAndTotalCharacterCount
            } else {
                bookHolder.bookDataTV.visibility = View.GONE
            }
            // The buy area appears only when the product has a non-empty image URL and at least
            // one affiliate.
            if (adaptableBean.product != null
                && StringUtils.isNotEmpty(adaptableBean.product!!.imageUrl)
                && adaptableBean.product!!.affiliates != null
                && adaptableBean.product!!.affiliates!!.isNotEmpty()
            ) {
                // Both store buttons start hidden. Each affiliate with a recognised id shows its
                // button and stores its URL in the tag for ProductPurchaseBtnClick. Unknown ids
                // are skipped, and a duplicate id leaves the last URL. If no id matches, the area
                // shows with both buttons hidden.
                bookHolder.buyArea.visibility = View.VISIBLE
                bookHolder.amazonBtn.visibility = View.INVISIBLE
                bookHolder.rakutenBtn.visibility = View.INVISIBLE
                for (affiliate: BookListBean.Data.Book.Product.Affiliate in adaptableBean.product!!.affiliates!!) {
                    var target: RelativeLayout? = null
                    when (affiliate.id!!) {
                        ConstCommon.AFFILIATE_ID_AMAZON -> target = bookHolder.amazonBtn
                        ConstCommon.AFFILIATE_ID_RAKUTEN -> target = bookHolder.rakutenBtn
                    }

                    if (target != null) {
                        target.visibility = View.VISIBLE
                        target.tag = affiliate.url
                        target.setOnClickListener(productPurchaseBtnClick)
                    }
                }
            } else {
                bookHolder.buyArea.visibility = View.GONE
            }

            // A null active flag is treated as active; only an explicit false gives the grey
            // background.
            if (null == adaptableBean.active || adaptableBean.active!!) {
                holder.itemView.background =
                    ContextCompat.getDrawable(activity, R.drawable.normal_row)
            } else {
                holder.itemView.background =
                    ContextCompat.getDrawable(activity, R.color.gray6)
            }
            holder.itemView.setOnClickListener(itemClickListener)
        }
    }

    /**
     * Ignores the tap when the adapter, the activity or the view is gone, or when the
     * application's doubleClickChecker reports an event in progress.
     */
    private class ListItemClickListener
        (adapter: BookListAdapter) : View.OnClickListener {
        private val weakAdapter: WeakReference<BookListAdapter> = WeakReference(adapter)

        override fun onClick(v: View?) {
            val thisAdapter: BookListAdapter = weakAdapter.get() ?: return
            val act: RootActivity = thisAdapter.weakActivity.get() ?: return
            v ?: return
            val ap: NoichigoApplication = act.application as NoichigoApplication
            if (ap.doubleClickChecker.nowEventRunning()) {
                return
            }
            val titleTV: TextView = v.findViewById(R.id.bookTitleTV)
            // This is the dataList index set in onBindViewHolder, not the adapter position.
            val pos: Int = titleTV.tag as Int
            val listener: OnItemClickListener? = thisAdapter.onItemClickListener
            listener?.onItemClick(
                v,
                pos
            )
        }
    }

    /**
     * Opens the store URL stored in the tapped button's tag, after sending one analytics event and
     * one Karte event.
     */
    private class ProductPurchaseBtnClick
        (adapter: BookListAdapter) : View.OnClickListener {
        private val weakAdapter: WeakReference<BookListAdapter> = WeakReference(adapter)

        override fun onClick(view: View) {
            val thisAdapter: BookListAdapter = weakAdapter.get() ?: return
            val act: RootActivity = thisAdapter.weakActivity.get() ?: return
            val fragment: BaseFragment? = thisAdapter.weakFragment.get()
            val ap: NoichigoApplication = act.application as NoichigoApplication
            if (ap.doubleClickChecker.nowEventRunning()) {
                return
            }
            var storeName = ""
            var targetStore = ""
            // The view id chooses the tracking labels. An unknown id leaves both labels empty, but
            // the URL is still opened.
            when (view.id) {
                R.id.amazonRL -> {
                    storeName = TrackingManager.Store.Amazon.storeName
                    targetStore = "amazon購入ボタン"
                }
                R.id.rakutenRL -> {
                    storeName = TrackingManager.Store.Rakuten.storeName
                    targetStore = "楽天購入ボタン"
                }
                else -> {}
            }
            // Prefers the fragment's screen title and falls back to the activity's when the
            // fragment or its screenInfo is missing.
            val screenTitle : String? = if (fragment?.screenInfo != null) fragment.screenInfo?.customisedTitle4GA else act.screenInfo?.customisedTitle4GA
            TrackingManager.sendEventTracking4Activity(
                screenTitle,
                targetStore,
                this.javaClass.name,
                Throwable().stackTrace[0].methodName,
                TrackingManager.NiFirebaseAnalyticsEvent.GoToBookstore.value
            )
            TrackingManager.sendEvent4Karte(
                TrackingManager.KarteEvent.GoToBookstore,
                mapOf(TrackingManager.KarteEventParam.Store to storeName)
            )
            // The tag holds the affiliate URL from bind. ACTION_VIEW hands it to whichever app
            // handles that URL.
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(view.tag.toString())))
        }

    }

    /**
     * Holds the book object itself, so the status lands on that book even if row positions have
     * changed since the tap. On success, notifyDataSetChanged rebinds the rows so
     * updateAddBookmarkBtnView shows the new status. On failure the status stays null, so the
     * button can be tapped again.
     */
    private class AddBookmarkDoneCallback
    internal constructor(
        private val simpleListAdaptableBean: BookListBean.Data.Book,
        adapter: BookListAdapter
    ) : AsyncTaskCallback<String, Exception> {
        private val weakAdapter: WeakReference<BookListAdapter> = WeakReference(adapter)

        override fun onFinishTask(bookId: String?) {
            val thisAdapter: BookListAdapter = weakAdapter.get() ?: return
            simpleListAdaptableBean.bookmarkStatus = BookmarkUtil4ListPage.BOOKMARK_STATUS_ALREADY
            thisAdapter.notifyDataSetChanged()
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            // 処理なし
        }
    }

    /**
     * Saves a bookmark for the book whose dataList index is in the button's tag. Repeat taps are
     * filtered by doubleClickChecker.
     */
    private class AddBookmarkBtnClickListener
        (adapter: BookListAdapter) : View.OnClickListener {
        private val weakAdapter: WeakReference<BookListAdapter> = WeakReference(adapter)

        override fun onClick(v: View) {
            val thisAdapter: BookListAdapter = weakAdapter.get() ?: return
            val act: RootActivity = thisAdapter.weakActivity.get() ?: return
            val ap: NoichigoApplication = act.application as NoichigoApplication
            if (ap.doubleClickChecker.nowEventRunning()) {
                return
            }
            val position: Int = v.tag as Int
            val book: BookListBean.Data.Book = thisAdapter.dataList[position]
            val bookPage: String
            // On a RecentlyRead list with a known page, that page is saved, e.g. "37" for
            // recentlyReadPageNumber 37. Otherwise the cover page constant is used.
            bookPage =
                if (thisAdapter.bookListType == BookListFragment.BookListType.RecentlyRead
                    && null != book.recentlyReadPageNumber
                ) {
                    book.recentlyReadPageNumber.toString()
                } else {
                    Constants.PAGE_NUMBER_COVER
                }
            // A save runs only while bookmarkStatus is null. Any status, including
            // BOOKMARK_STATUS_ALREADY set by the callback, blocks another save. When the utility
            // is null, nothing happens.
            if (null == book.bookmarkStatus) {
                thisAdapter.bookmarkUtil4ListPage?.save(
                    book.id.toString(),
                    book.name,
                    bookPage,
                    AddBookmarkDoneCallback(
                        thisAdapter.dataList[position],
                        thisAdapter
                    ),
                    false
                )
            }
        }
    }


    /**
     * Maps the two image names used in titles to drawables. Any other name yields null.
     */
    private class TitleImageGetter
    internal constructor(  context: Context ) : Html.ImageGetter {

        private val context : Context = context

        override fun getDrawable(source: String?): Drawable? {
            if (source == null) {
                return null
            }
            var id: Int = 0
            when (source) {
                "finish" -> {
                    id = R.drawable.ico_finish
                }
                "secret" -> {
                    id = R.drawable.ico_key
                }
                else -> return null
            }
            // Html image spans draw at the drawable's bounds, so each icon is fixed at 60x60
            // pixels.
            val drawable = ContextCompat.getDrawable(context, id)
            if (null != drawable) {
                drawable.setBounds(0, 0, 60, 60)
            }
            return drawable
        }
    }

    /**
     * Shares the adapter's BookmarkUtil4ListPage; when that is null, the Logined broadcast is
     * ignored.
     */
    private class LocalBroadcastReceiver
        (private val bookmarkUtil4ListPage: BookmarkUtil4ListPage?) :
        BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action: String? = intent!!.action
            when (action) {
                LocalBroadcastActionEnum.Logined.actionName -> bookmarkUtil4ListPage?.saveAfterLogin()
            }
        }
    }

    /**
     * The values only need to be distinct. getItemViewType returns Normal for every position that
     * is not a fixed row.
     */
    private enum class ViewType(val value: Int) {
        Normal(1),
        Ad1(2),
        Ad2(3),
        NoBook(4),
        RankingHeader(5),
        Footer(6);
    }

    /**
     * Wraps one of the pre-inflated ad containers.
     */
    private class AdViewHolder(itemView: FrameLayout) : RecyclerView.ViewHolder(itemView) {}

    private class GenericViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    class RankingHeaderHolder(v: View) :
        RecyclerView.ViewHolder(v) {
        var rankingDateTV: TextView = v.findViewById(R.id.rankingDateTV)
    }

    /**
     * Each view is looked up once per holder, so repeated binds do no view searches.
     */
    class BookViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var bookIV: ImageView = v.findViewById(R.id.coverImageIV)
        var rankingTV: TextView = v.findViewById(R.id.rankingTV)
        var bookTitleTV: TextView = v.findViewById(R.id.bookTitleTV)
        var userNameTV: TextView = v.findViewById(R.id.authorNameTV)
        var addBookmarkBtn: ImageButton = v.findViewById(R.id.addBookmarkBtn)
        var videoIV: ImageView = v.findViewById(R.id.videoIV)
        var mangaIV: ImageView = v.findViewById(R.id.mangaIV)
        var recommendLL: LinearLayout = v.findViewById(R.id.recommendLL)
        var catchTV: TextView = v.findViewById(R.id.catchTV)
        var commentTV: TextView = v.findViewById(R.id.commentTV)
        var keywordsTV: TextView = v.findViewById(R.id.keywordTV)
        var bookDataTV: TextView = v.findViewById(R.id.bookDataTV)
        var buyArea: LinearLayout = v.findViewById(R.id.buyArea)
        var amazonBtn: RelativeLayout = v.findViewById(R.id.amazonRL)
        var rakutenBtn: RelativeLayout = v.findViewById(R.id.rakutenRL)
    }

    /**
     * Fills one ad container when an ad arrives and restarts loading after some failures. Its
     * references are weak, so callbacks after teardown do nothing.
     */
    private class AdGenerationListener
    internal constructor(
        activity: Activity, adg: ADG,
        container: FrameLayout
    ) : ADGListener() {

        companion object {
            private const val TAG = "ADGListener"
        }

        private val weakActivity: WeakReference<Activity> = WeakReference(activity)
        private val weakADG: WeakReference<ADG> = WeakReference(adg)
        private val weakContainer: WeakReference<FrameLayout> =
            WeakReference(container)

        // Exceeding the limit, no ad and no connection stop here without retrying. Every other
        // code, including null, calls start() again.
        override fun onFailedToReceiveAd(code: ADGConsts.ADGErrorCode?) {
            val adg: ADG? = weakADG.get()
            when (code) {
                ADGConsts.ADGErrorCode.EXCEED_LIMIT, ADGConsts.ADGErrorCode.NO_AD, ADGConsts.ADGErrorCode.NEED_CONNECTION ->
                    // 上限を超えた場合とコネクションが無い場合は、処理を行わない
                    return
                else -> {
                    // その他は、広告取得を再開するロジック
                }
            }
            adg?.start()
        }


        override fun onReceiveAd() {}

        // Two ad kinds are handled, and any other object is ignored. Each built view is added to
        // the container at full width and wrapped height.
        override fun onReceiveAd(ad: Any?) {
            val activity: Activity = weakActivity.get() ?: return
            val adg: ADG = weakADG.get() ?: return
            val container: FrameLayout = weakContainer.get() ?: return
            if (ad is NativeAd) {
                // FAN Ad
                val adView = ADGNativeAdHelper.createAdView(ad, activity.applicationContext)
                // Registers the built view with the NativeAd so the ad SDK handles clicks and
                // impressions on it. ADG is then given management of that view.
                ad.registerViewForInteraction(adView)
                adg.delegateViewManagement(adView)
                container.addView(
                    adView,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            } else if (ad is ADGNativeAd) {
                // ADGのアイコンをFANに合わせた
                adg.setInformationIconViewDefault(false)

                val adView = ADGNativeAdHelper.createAdView(ad, activity.applicationContext)

                adg.delegateViewManagement(adView, ad)
                container.addView(
                    adView,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }

        // Only logs the click; nothing else reacts to it.
        override fun onClickAd() {
            Log.d(
                TAG,
                "onClickAd"
            )
        }
    }

    companion object {
        /**
         * advertisementType starts as HOME when a fragment is given, so ads are on unless it is
         * set to NONE; without a fragment it starts as NONE.
         */
        const val ADVETISEMENT_TYPE_NONE: Int = 0
        const val ADVETISEMENT_TYPE_HOME: Int = 1
        /**
         * Ad slots are indices among the rows after the NoBook row and the header, so they map to
         * adapter positions 5 and 9.
         */
        const val AD_POSITION1_INDEX: Int = 3
        const val AD_POSITION2_INDEX: Int = 7
        /**
         * TextView.setHeight takes pixels, so this height is not scaled for screen density.
         */
        const val FOOTER_TEXT_VIEW_HEIGHT: Int = 50
    }

    /**
     * True whenever a fragment was given, since advertisementType only takes its initial value.
     */
    private fun hasAdvertisement(): Boolean {
        return advertisementType != ADVETISEMENT_TYPE_NONE
    }
}
