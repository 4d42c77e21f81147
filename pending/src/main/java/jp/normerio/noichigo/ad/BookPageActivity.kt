package jp.normerio.noichigo.ad

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.socdm.d.adgeneration.ADG
import java.util.Timer
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.jackson.bean.PagesBean
import jp.normerio.books.commons.android.jackson.bean.RelatedBookBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.noichigo.ad.beans.CoverIndexBean
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import jp.normerio.noichigo.ad.listener.KeywordDialogListener
import jp.normerio.noichigo.ad.utils.AdRateManager
import jp.normerio.noichigo.ad.utils.BookmarkUtil
import jp.normerio.noichigo.ad.utils.TrackingManager

class BookPageActivity : RootActivity(), AbsListView.OnScrollListener, View.OnClickListener,
  SecretPassInputDialogFragment.PassInpDialogFragCallable,
  CharSettingDialogFragment.OnCharSettingChangeListener, View.OnTouchListener {
  private lateinit var adFooterLL: LinearLayout
  private lateinit var adHeaderLL: LinearLayout
  private lateinit var coverView: View
  private lateinit var lastPageContentsRL: RelativeLayout
  private lateinit var adProgressBar: ProgressBar
  private var rectangleAdg: ADG? = null

  private lateinit var naviChapterTV: TextView

  private lateinit var coverCommentTV: TextView
  private lateinit var coverSeparatorView: View
  private lateinit var coverSeparator2View: View
  private lateinit var coverSeparator3View: View
  private lateinit var lastPageTV: TextView
  private var bookTitleTV: TextView? = null

  private var genreId: Short? = null

  private var state = 0
  var backupScreenInfo: TrackingManager.ScreenInfo? = null
  private var book: CoverBean.DataBean.BookBean? = null
  private var mem: String? = null
  private var up: String? = null
  private var appUri: Uri? = null
  private var presentPage = 0
  private var currentDispPage = 0
  private var readCharacterCount = 0 // 読んだ字数
  private var firstPageNum = 0
  private var maxReadPageNum = 0 // 読み込んだ最大ページ数
  private var totalPageNum = 0
  private var error = 0
  private var pagetask: ContentsDataRequestTask? = null
  private var gotMaxPageNum = 0
  private var secretPassword: String? = null
  private var webUri: Uri? = null
  private var productLL: LinearLayout? = null
  private var nextPageLL: LinearLayout? = null
  private var relatedBookLL: LinearLayout? = null
  private var textColor: Int? = null
  private var backgroundColor: Int? = null
  private var textSize: CharSettingDialogFragment.CharSize? = null
  private var coverWrapView: View? = null
  private var coverBottomLL: LinearLayout? = null
  private var bookmarkUtil: BookmarkUtil? = null
  private var secretAreaView: View? = null
  private var secretRequiementTV: TextView? = null
  private var readSecretFanBtn: Button? = null
  private var readSecretPasswordBtn: Button? = null
  private var bottomBar: ViewGroup? = null
  private var sentBookReadEndToKarte = false
  private var sentFirstPageNumberToKarte = false
  private var relatedBookBean: RelatedBookBean? = null
  private var calledLastPageApi = false
  private var lastPagesApiParams: Map<String, Any>? = null

  private lateinit var naviPageCntTV: TextView

  private lateinit var naviAreaView: View
  private lateinit var naviSectionTV: TextView
  private var topBar: RelativeLayout? = null

  private var settingBtn: ImageButton? = null
  private lateinit var fanButton: Button
  private var progress: View? = null

  override var screenInfo: TrackingManager.ScreenInfo? = null

  private lateinit var pageRL: RelativeLayout

  private var authorId: Int? = null

  private lateinit var footerView: RelativeLayout

  private var authorName: String? = null

  private var shouldSetAdViews = true
  private var coverDisped = false
  private var naviChapterSectionAreaView: View? = null
  private var isAppIndexingStart = false
  private var firstReadingFlg = true
  private var bookTitle: String? = null
  private var bookId: String? = null
  private var shouldDisplayRectAd = false
  private var adRateManager: AdRateManager = AdRateManager()
  private var coverDisp = false
  private var dataList: List<PagesBean.Data.Page> = ArrayList()
  private val adapter = PageAdapter(this)
  private var countCallback: CountCallback = CountCallback(this)
  private var ratio: Float = 1f
  private var coverCallback: CoverCallback = CoverCallback(this)
  private val coverCallback4Last = CoverCallback4Last(this)
  private var coverIndexBean: CoverIndexBean? = null
  private var listView: ListView? = null

  private val coverApiParamMap: HashMap<String, Any> = HashMap()
  private var readAll = false
  private var pagesCallback: PagesCallback = PagesCallback(this)
  private var charSettingDialogFragment: CharSettingDialogFragment? = null
  private var keywordDialogListener: KeywordDialogListener? = null
  private var logined = false
  private var tabClickListener: TabClickListener = TabClickListener(this)
  private var timer: Timer? = null
  var isFanNow: Boolean = false
    set(newValue) {
      // Compared before the field is overwritten, since the old value is lost afterwards.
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
          // Fires only on a change to true, so assigning true again does not repeat the callback.
          // This check sits inside the secret-button branch, so without that button no callback
          // runs at all.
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
  private val cacheListView = HashMap<Int, View>()
  private var showedInAppReview: Boolean = false
  private val productPurchaseBtnClickCallback = ProductPurchaseBtnClick(this)
  private val authorProductBookBtnClick = AuthorProductBookBtnClick(this)
  private var recentlyReadPage = 0
  private var recentlyReadPageId: Int? = null
  private val relatedBookCallback = RelatedBookCallback(this)
  private var appTitle: String? = ""
  private var appDescription: String? = ""
  private val videoWVClient = VideoWVClient(this)
  private val videoCallback = VideoCallback(this)
  private val mangaBtnClick = MangaBtnClick(this)
  private val comicBtnClick = ComicBtnClick(this)
  private val wvClient = WVClient(this)
  private val airloveCallback = AirloveCallback(this)
  private val airloveMoreBtnClick = AirLoveMoreBtnClick(this)
  /**
   * Starts with the first two terms, 0 and 1.
   */
  private var fibonacciReadCharacters: MutableList<Int> = mutableListOf(0, 1)
  private var videoWV: WebView? = null
  private var timer2: Timer? = null

  companion object {
    const val RESULT_CODE_NORMAL = 0
    private const val REQUEST_CODE_MENU = 52123
    const val RESULT_DATA_SECRET_PASSWORD = "secretPassword"
    private const val STATUS_CODE_NOT_FOUND = 404
    private const val ADGENE_ERR_LIMIT = 10
    private const val CONTENT_MARGIN = 10
    /**
     * Held in the companion, so one value is shared by every instance of this activity.
     */
    private var paddingPx = 0
    private const val LINE_SPACING = 1.3f
    private const val LETTER_SPACING = 0.05f
    private const val CHAPTER_CHAR_SIZE = 16f
    private const val SECTION_CHAR_SIZE = 14f
    private const val PAGE_NO_CHAR_SIZE = 12f
    private const val LAST_PAGE_TEXT_CHAR_SIZE = 16f
    private const val RECT_AD_TIME_IN_MILLI_SEC: Long = 6000
    private const val LAST_COVER_DELAY = 1000L
    private const val LAST_COVER_DELAY2 = 4000L
  }

  /**
   * A null book clears book but keeps any earlier bookmarkUtil.
   */
  private fun setBook(value: CoverBean.DataBean.BookBean?) {
    book = value
    book?.let { bookmarkUtil = BookmarkUtil(this, it) }
  }

  /**
   * Null is ignored and the previous colour stays. The field is stored only after every view has
   * taken the colour.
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
   * Null is ignored. coverBottomLL may be absent and is then skipped, while the other views still
   * change.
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
   * Null leaves the current size, ratio and textSize unchanged. The cover, navigation and
   * last-page views must be initialised before this runs, or the lateinit access throws.
   */
  private fun setTextSize(newValue: CharSettingDialogFragment.CharSize?) {
    if (newValue != null) {
      coverCommentTV.textSize = newValue.charSize
      // Scale relative to Normal. For example, a size 1.5 times Normal gives ratio 1.5, so chapter
      // text becomes 24sp, the line spacing multiplier 1.95 and letter spacing 0.075 em. Normal
      // itself gives ratio 1.
      ratio = newValue.charSize / CharSettingDialogFragment.CharSize.Normal.charSize
      // Only the multiplier grows with the size; the added spacing stays 0.
      coverCommentTV.setLineSpacing(0f, ratio * LINE_SPACING)
      coverCommentTV.letterSpacing = ratio * LETTER_SPACING

      naviChapterTV.textSize = ratio * CHAPTER_CHAR_SIZE
      naviSectionTV.textSize = ratio * SECTION_CHAR_SIZE
      naviPageCntTV.textSize = ratio * PAGE_NO_CHAR_SIZE

      lastPageTV.textSize = ratio * LAST_PAGE_TEXT_CHAR_SIZE
      textSize = newValue
    }
  }

}
