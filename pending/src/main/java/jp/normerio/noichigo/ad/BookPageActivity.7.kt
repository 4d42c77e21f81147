package jp.normerio.noichigo.ad

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.net.URL
import java.util.EnumMap
import java.util.TimerTask
import java.util.regex.Pattern
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.jackson.bean.PagesBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment.CharSize
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.TrackingManager.KarteEvent
import jp.normerio.noichigo.ad.utils.TrackingManager.KarteEventParam
import jp.normerio.noichigo.ad.utils.TrackingManager.KarteViewOptionalParam
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenEnum
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BookPageActivity : RootActivity(),
    AbsListView.OnScrollListener,
    View.OnClickListener,
    SecretPassInputDialogFragment.PassInpDialogFragCallable,
    CharSettingDialogFragment.OnCharSettingChangeListener,
    View.OnTouchListener {
    companion object {
        /**
         * Shared by all instances. Text views use it as padding on every side.
         */
        var paddingPx: Int = 0
    }

    /**
     * Each of these flags makes its event fire at most once per activity instance.
     */
    private var sentFirstPageNumberToKarte = false
    private var sentBookReadEndToKarte = false
    private var gotMaxPageNum = 0
    private var readCharacterCount = 0
    /**
     * The two values of the current Fibonacci step, smaller first. Their sum times 1000 is the
     * next reading-event threshold.
     */
    private var fibonacciReadCharacters: MutableList<Int> = mutableListOf(0, 1)
    private var bookId: String? = null
    private var book: CoverBean.DataBean.BookBean? = null
    private var firstPageNum: Int = 0
    private var totalPageNum = 0
    private var recentlyReadPageId: Int? = null
    private var recentlyReadPage = 0
    private var maxReadPageNum: Int = 0
    private var currentDispPage: Int = 0
    private var dataList: MutableList<PagesBean.Data.Page> = mutableListOf()

    var screenInfo: TrackingManager.ScreenInfo? = null

    private var textColor: Int? = null
    private var textSize: CharSize? = null

    private var logined = false
    private val adapter = PageAdapter(this)
    private var countCallback = CountCallback(this)
    private var ratio = 1.0f

    private var secretAreaView: View? = null
    private var isFanNow: Boolean = false
    private var secretPassword: String? = null
    private var mem: String? = null
    private var up: String? = null
    private var coverCallback = CoverCallback(this)

    private val coverApiParamMap = HashMap<String, Any?>()

    private class PageAdapter(activity: BookPageActivity) : BaseAdapter() {
        // Held weakly so the adapter does not keep the activity alive. With no activity it reports
        // no rows.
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

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val activity = weakActivity.get() ?: return null
            val inflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            var row = inflater.inflate(R.layout.row_page, null)
            // Taps on a page row go to the activity's click handling.
            row.setOnClickListener { activity.onClick(it) }
            val page: PagesBean.Data.Page = getItem(position) as PagesBean.Data.Page
            // BookReadStart is sent once per activity, with the page of the first row built. The
            // two fields set below are updated even for cached rows.
            if (!activity.sentFirstPageNumberToKarte) {
                activity.sentFirstPageNumberToKarte = true
                activity.sendEventToKarte(TrackingManager.KarteEvent.BookReadStart, mapOf(KarteEventParam.Page to page.pageNumber))
            }
            activity.recentlyReadPageId = page.id
            activity.currentDispPage = page.pageNumber
            // Rows are cached by page id, so the counting, tracking and layout below run only the
            // first time a page's row is built. A cached row is returned as it is.
            val retListView = activity.cacheListView[page.id]
            if (retListView == null) {
                // カウントと、記録
                val prev: PagesBean.Data.Page? = if (position > 0) getItem(position - 1) as PagesBean.Data.Page else null
                // Pages beyond the total get an empty row, which is not cached and never counted.
                if (page.pageNumber > activity.totalPageNum) {
                    return row
                }
                // Only going past the highest page read so far counts. Scrolling back, or
                // rebuilding after a settings change, does not count again.
                if (activity.maxReadPageNum < page.pageNumber) {
                    activity.maxReadPageNum = page.pageNumber
                    activity.recentlyReadPage = page.pageNumber
                    activity.updateRecentlyReadBook()
                    // Reaching a page counts the previous row's characters as read; reaching page
                    // 3 adds page 2's count. The first row has no previous row and adds nothing.
                    if (prev != null) {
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
                    // book must be non-null here. The count request below is sent for every newly
                    // reached page; notSendCount only drops its callback.
                    val notSendCount = (activity.recentlyReadPage < activity.book!!.getPartPublicPage(1, true))
                    // The count callback is only set from the partial public page onwards.
                    val client = ContentsDataRequestTask(activity, param)
                    if (!notSendCount) {
                        client.setCallback(activity.countCallback)
                    }
                    client.execute(BooksConstants.API_URL + "/api/count.xml")
                    activity.screenInfo = ScreenInfo(ScreenEnum.BookPage)
                    activity.screenInfo!!.track(activity)
                    // BookReadEnd is sent once, and only after gotMaxPageNum has been set to a
                    // non-zero value.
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
                // textColor and textSize must be set before any row is built, or the !! throws.
                dividerView.setBackgroundColor(activity.textColor!!)
                val el: String = activity.getString(R.string.page_number_display)
                val pageNumText: String = String.format(el, page.pageNumber, activity.totalPageNum)
                pageNuTV.text = pageNumText
                pageNuTV.setTextColor(activity.textColor!!)
                pageNuTV.textSize = 12.0f * activity.ratio
                // Only image tags of exactly this form become images. Any other text, including
                // tags that do not match, is shown as text.
                val pattern = "\\[img:(http|https)://(www)\\.novel-site\\.example/img/member/[0-9]+/[a-zA-Z0-9]{10}\\.(gif|jpg|png)\\]"
                val pageBody = page.body
                val r = Pattern.compile(pattern)
                val m = r.matcher(pageBody)
                var index = 0
                while (m.find()) {
                    val match: String = m.group()
                    // Text between the previous match and this one gets its own text view, keeping
                    // text and images in body order.
                    if (m.start() != index) {
                        val s = pageBody.substring(index, m.start())
                        activity.addContentTextView(pageContentLL, s, activity.textColor!!)
                    }
                    val urlBuf = match.replace("[img:", "", false)
                    val url = urlBuf.substring(0, urlBuf.length - 1)
                    val image = ImageView(activity.applicationContext)
                    // The image view is added before its image loads, so it keeps its place among
                    // the text views.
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
                if (page.chapterId != null && prev?.chapterId != page.chapterId) {
                    chapterTitelTV.text = page.chapterName
                    chapterTitelTV.textSize = activity.ratio * 16.0f
                    chapterTitelTV.visibility = TextView.VISIBLE
                } else {
                    chapterTitelTV.visibility = TextView.GONE
                }
                if (page.sectionId != null && prev?.sectionId != page.sectionId) {
                    sectionTitelTV.text = page.sectionName
                    sectionTitelTV.textSize = activity.ratio * 14.0f
                    sectionTitelTV.visibility = TextView.VISIBLE
                } else {
                    sectionTitelTV.visibility = TextView.GONE
                }
                activity.cacheListView[page.id] = row
            } else {
                row = retListView
            }
            return row
        }
    }

    private val cacheListView = HashMap<Int, View>()

    // Sends a reading event each time the read character count passes the next Fibonacci step (in thousands).
    private fun sendReadPageEvent4Karte(pageNumber: Int, characterCount: Int) {
        val targetCharacterCount = (fibonacciReadCharacters[0] + fibonacciReadCharacters[1]) * 1000
        if (characterCount > targetCharacterCount) {
            val eventParams: Map<KarteEventParam, Any> = mapOf(
                KarteEventParam.Page to pageNumber,
                KarteEventParam.ReadCharacterCount to targetCharacterCount
            )
            sendEventToKarte(TrackingManager.KarteEvent.BookReading, eventParams)
            fibonacciReadCharacters[0] += fibonacciReadCharacters[1]
            // Sorting keeps the smaller value first, so the pair walks the Fibonacci sequence:
            // [0,1] gives a 1000 target, then [1,1] 2000, [1,2] 3000, [2,3] 5000, [3,5] 8000.
            fibonacciReadCharacters.sort()
            // Recursing lets one large jump in the count send one event per step passed. It stops
            // once the count is no longer strictly above the next target.
            sendReadPageEvent4Karte(pageNumber, characterCount)
        }
    }

    private fun addContentTextView(linearLayout: LinearLayout, contentText: String, color: Int) {
        val textView = TextView(this.applicationContext)
        textView.text = contentText
        textView.setTextColor(color)
        textView.setPadding(BookPageActivity.paddingPx, BookPageActivity.paddingPx, BookPageActivity.paddingPx, BookPageActivity.paddingPx)
        textView.textSize = textSize!!.charSize
        textView.setLineSpacing(0f, ratio * 1.3f)
        // Line and letter spacing scale with ratio, as the header text sizes do.
        textView.letterSpacing = ratio * 0.05f
        linearLayout.addView(textView, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun addImage(linearLayout: LinearLayout, imageView: ImageView, url: URL) {
        CoroutineScope(Dispatchers.Main).launch {
            addImageCoroutine(this@BookPageActivity, url, imageView, linearLayout)
        }
    }

    private fun sendTrackingInfo() {
        // Runs only while screenInfo is null. Once a page row sets it to the book page screen,
        // this does nothing. bookId must be non-null here.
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
     * Nothing is sent while book is null. Additional params overwrite base params that have the
     * same key.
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

    private fun callbackAfterFanRegistration() {
        book?.let {
            // && binds tighter than ||, so this reads: ownBook, or (secret for fans and already a
            // fan). It applies only when firstPageNum is 0.
            if (firstPageNum == 0 && (it.reader.ownBook || it.isSecret4Fan && isFanNow)) {
                callbackAfterChecking(null)
            }
        }
    }

    /**
     * A null password means access was granted without one. A given password is kept in the cover
     * API parameters, so later cover requests send it.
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

    private fun getCoverInfo() {
        val task = ContentsDataRequestTask(this, coverApiParamMap)
        task.setCallback(coverCallback)
        task.execute(BooksConstants.API_V2_URL + "cover")
    }

    /**
     * Every touch is consumed. A click is performed on release so click listeners still run.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            v.performClick()
        }
        return true
    }

    override fun onSettingChange(size: CharSize?,
                                 textColor: Int?,
                                 bgColor: Int?) {
        size?.let {
            setTextSize(it)
        }
        setTextColor(textColor)
        setBackgroundColor(bgColor)
        // Clearing the cache forces rows to be rebuilt with the new size and colors. Without it
        // the adapter would return rows styled with the old settings.
        cacheListView.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * The weak reference lets the activity be collected while the timer is pending. run does
     * nothing after that.
     */
    private class Cover4LastTimerTask(activity: BookPageActivity) : TimerTask() {
        private val activity = WeakReference(activity)
        override fun run() {
            activity.get()?.getCover4Last()
        }
    }
}
