/*
 * Shows the reviews of one book as a paged list and loads more as the user scrolls to the bottom.
 * onCreate reads the book id, title and author from the intent, builds the list and header, and
 * sends the first request with the stored login values. ReviewListCallback parses each XML
 * response with Persister: the first page replaces dataList, sets the average-star image and the
 * row click handler, and later pages are appended. onScroll asks for the next page using the last
 * row's rateId. The loading flag and rateId are shared by onScroll and the callback so that only
 * one request runs at a time and the same page is not asked for twice.
 */
package jp.normerio.noichigo.ad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.BookRateListByBookModel
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

import org.apache.commons.lang.StringUtils
import org.simpleframework.xml.core.Persister

class ReviewByBookActivity : RootActivity(), AbsListView.OnScrollListener, View.OnClickListener {

    private var loading: Boolean = false
    /**
     * Starts empty; the callback uses size 0 to tell that a response is the first page.
     * ReviewAdapter and onScroll read this field directly, so replacing or appending to it changes
     * what the list shows.
     */
    var dataList: MutableList<BookRateListByBookModel.BookRate>? = ArrayList()
    private lateinit var listView: ListView
    private val reviewListCallback: ReviewListCallback = ReviewListCallback()
    var bookId: String? = null
    var bookTitle: String? = null
    var authorName: String? = null
    private lateinit var tvBookTitle: TextView
    private lateinit var QATV: TextView
    private lateinit var reviewStarIV: ImageView
    /**
     * onCreate adds the book title to this screen's tracking title before the layout is set.
     */
    override val screenInfo: TrackingManager.ScreenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.BookReviewList)

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must be called before any content is added to the window, so it
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        bookId = intent.getStringExtra("bookId")
        bookTitle = intent.getStringExtra("bookTitle")
        authorName = intent.getStringExtra("authorName")

        screenInfo.customisedTitle4Karte += "（" + bookTitle + "）"

        setContentView(R.layout.activity_review_by_book)

        tvBookTitle = findViewById(R.id.bookTitleTV)
        QATV = findViewById(R.id.QATV)
        reviewStarIV = findViewById(R.id.reviewStarIV)

        listView = findViewById(R.id.lvRating)
        // The list is empty until the first response arrives, because dataList is still empty
        // here.
        listView.adapter = ReviewAdapter()
        listView.setOnScrollListener(this)
        QATV.setOnClickListener(this)

        // The header text is only set when both extras are present; the callback can replace it
        // later with the book name and author from the server.
        if (null != bookTitle && null != authorName) {
            tvBookTitle.text = String.format("%s(%s/著)", bookTitle, authorName)
        }

        // Only the first request sends the stored login id and "uu" value, with an empty string
        // for each when nothing is stored. Paging requests from onScroll send only bookId and id.
        val pref = getSharedPreferences("loginData", Context.MODE_PRIVATE)
        val mem = pref.getString("id", "")
        val up = pref.getString("uu", "")
        val params = HashMap<String, Any?>()
        params["bookId"] = bookId
        params["mem"] = mem
        params["up"] = up
        params["appVersion"] = CommonUtility.getVersionName(applicationContext)
        val task = ContentsDataRequestTask(this, params)
        task.setCallback(reviewListCallback)
        task.execute(BooksConstants.API_URL + "/api/book-rate-list-by-book.xml")
        // Without this, a scroll event that fires before the first page arrives could send a
        // second request.
        loading = true

        val mgr = supportFragmentManager
        val transaction = mgr.beginTransaction()
        val args = Bundle()
        val fragment = CommonHeaderFragment()
        args.putString("title", this.resources.getString(R.string.book_review))
        fragment.arguments = args
        transaction.replace(R.id.headerContainer, fragment)
        transaction.commit()
    }

    override fun onClick(v: View) {
        // Ignores the click while another guarded event is still running, so a double tap opens
        // the help page once.
        if((this.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) return

        if (v === QATV) {
            val intent = Intent(this, BrowserActivity::class.java)
            intent.putExtra("url", Const.URL_TOP + "/help/n101")
            intent.putExtra("title", "レビューの書き方")
            startActivity(intent)
        }
    }

    // Requests the next page once the last row is visible and no request is running
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // The list is at the bottom when the first visible row plus the visible count equals the
        // total. For example, total 20, visible 8, first 12: 20 - 8 = 12, so the code goes on.
        if (totalItemCount - visibleItemCount != firstVisibleItem) {
            return
        }
        // With no rows there is no last rateId to page from.
        if (totalItemCount <= 0) return
        // Set while a request is in flight and cleared once a response is parsed or the request
        // fails, so repeated scroll events at the bottom send a single request.
        if (loading) return

        // If the last row has the same rateId as the previous request, that request added no rows,
        // for example at the end of the reviews, so no request is sent.
        if (!StringUtils.isEmpty(rateId) && rateId == dataList!![totalItemCount - 1].rateId) {
            return
        }

        // Kept as the paging key. onFailedTask clears it so the same page can be asked for again.
        rateId = dataList!![totalItemCount - 1].rateId

        val params = HashMap<String, Any?>()
        params["bookId"] = bookId
        params["id"] = rateId
        val task = ContentsDataRequestTask(this, params)
        task.setCallback(reviewListCallback)
        task.execute(BooksConstants.API_URL + "/api/book-rate-list-by-book.xml")
        loading = true
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

    }

    /**
     * rateId of the last row that was used for a paging request; null until the first scroll
     * request is sent.
     */
    internal var rateId : String? = null

    /**
     * Handles both the first request and the paging requests, and tells them apart by whether
     * dataList is empty.
     */
    internal inner class ReviewListCallback : AsyncTaskCallback<String, Exception> {
        override fun onFinishTask(result: String?) {

            try {
                // A null result throws here, and the catch below shows the parse error message.
                val inputStream = IOUtil.getByteArrayInputStream(result!!)
                val serializer = Persister()

                // Passing false turns off strict mode, so the parse does not fail on XML elements
                // the model does not declare.
                val dataModel = serializer.read(BookRateListByBookModel::class.java, inputStream, false)

                if (dataList!!.size == 0) {
                    dataList = dataModel.bookRateList?.toMutableList()
                    val avgStar = dataModel.star
                    if (!TextUtils.isEmpty(avgStar)) {
                        // The average is rounded to the nearest whole number, for example "3.6"
                        // becomes 4 and shows star40. Values that round to anything outside 0 to 5
                        // leave the image unchanged.
                        val star = Integer.toString(Math.round(avgStar!!.toDouble()).toInt())
                        when(star){
                            "5"->{ reviewStarIV.setImageResource(R.drawable.star50) }
                            "4"->{ reviewStarIV.setImageResource(R.drawable.star40) }
                            "3"->{ reviewStarIV.setImageResource(R.drawable.star30) }
                            "2"->{ reviewStarIV.setImageResource(R.drawable.star20) }
                            "1"->{ reviewStarIV.setImageResource(R.drawable.star10) }
                            "0"->{ reviewStarIV.setImageResource(R.drawable.star00) }
                        }
                    }
                    listView.adapter = ReviewAdapter()
                    // The click handler is only installed with the first page. It reads dataList
                    // at the clicked position, which matches the rows because the adapter reads
                    // the same list.
                    listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            if((this@ReviewByBookActivity.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) return

                            val intent = Intent(this@ReviewByBookActivity, ReviewDetailActivity::class.java)
                            intent.putExtra(ReviewDetailActivity.Companion.Args.BookId.name, bookId)
                            intent.putExtra(ReviewDetailActivity.Companion.Args.BookName.name, bookTitle)
                            // The author name is passed as UserName, while the reviewer's name is
                            // passed separately as ReviewerName.
                            intent.putExtra(ReviewDetailActivity.Companion.Args.UserName.name, authorName)
                            intent.putExtra(ReviewDetailActivity.Companion.Args.Star.name, dataList!![position].rateStar)
                            intent.putExtra(ReviewDetailActivity.Companion.Args.RateTitle.name, dataList!![position].rateTitle)
                            intent.putExtra(ReviewDetailActivity.Companion.Args.Comment.name, dataList!![position].rateComment)
                            intent.putExtra(ReviewDetailActivity.Companion.Args.ReviewerName.name, dataList!![position].userName)
                            intent.putExtra(ReviewDetailActivity.Companion.Args.Neta.name, dataList!![position].neta)
                            startActivity(intent)
                        }
                    }
                } else {
                    // Later pages are added after the existing rows, in the order the server
                    // returned them.
                    dataList!!.addAll(dataModel.bookRateList!!)
                }

                (listView.adapter as ReviewAdapter).notifyDataSetChanged()
                // Cleared only after the page is merged, so onScroll can request the next one.
                loading = false
                // Server values replace the intent extras only when both the book name and the
                // author are present in the response.
                if(null != dataModel.bookName && null != dataModel.bookUserName){
                    bookTitle = dataModel.bookName
                    authorName = dataModel.bookUserName
                    tvBookTitle.text = String.format("%s(%s/著)", bookTitle, authorName)
                }
            } catch (e: Exception) {
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(applicationContext)
            }

        }

        /**
         * Called when the request itself fails, before any parsing.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            Utility.dispErrMsg4FailedTask(this@ReviewByBookActivity, err)
            // A failed page was not added, so the next scroll to the bottom asks for it again.
            rateId = null
            loading = false
        }
    }

    /**
     * Reads the outer dataList on every call, so appends and a replaced list appear after
     * notifyDataSetChanged.
     */
    private inner class ReviewAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return dataList!!.size
        }

        override fun getItem(position: Int): Any {
            return dataList!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // Reuses a recycled row when there is one. Otherwise it inflates a new row with no
            // parent, and the ListView attaches it.
            if (null == view) {
                view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.row_review_by_book, null)
            }

            val item = getItem(position)
            if (item is BookRateListByBookModel.BookRate) {
                val userName = view!!.findViewById<TextView>(R.id.userNameTV)
                val rateTitle = view.findViewById<TextView>(R.id.rateTitleTV)
                val star = view.findViewById<ImageView>(R.id.reviewStarIV)
                val rateComment = view.findViewById<TextView>(R.id.rateCommentTV)
                val netaIV = view.findViewById<ImageView>(R.id.netaIV)
                val time = view.findViewById<TextView>(R.id.write_time)

                // Only the exact strings "0" to "5" set an image; any other value sets nothing.
                if (!TextUtils.isEmpty(item.rateStar)) {
                    if(item.rateStar.equals("5")) {
                        star.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.star50))
                    } else if(item.rateStar.equals("4")){
                        star.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.star40))
                    } else if(item.rateStar.equals("3")){
                        star.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.star30))
                    } else if(item.rateStar.equals("2")){
                        star.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.star20))
                    } else if(item.rateStar.equals("1")){
                        star.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.star10))
                    } else if(item.rateStar.equals("0")){
                        star.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.star00))
                    }
                }
                userName.text = item.userName

                // Line breaks are removed before the length check, and titles longer than 20
                // characters are cut. For example, a 25-character title shows its first 20
                // characters followed by "...".
                val rateTitleString = item.rateTitle!!.replace("[\r\n]".toRegex(), "")
                if(rateTitleString.length <= 20){
                    rateTitle.text = rateTitleString
                } else {
                    val leftStr = rateTitleString.substring(0, 20)
                    rateTitle.text = leftStr + "..."
                }

                // Comments are flattened and cut the same way as titles, but only when they are
                // shown.
                val rateCommentString = item.rateComment!!.replace("\r|\n".toRegex(), "")
                // The match is exact and case-sensitive. "TRUE" shows the spoiler icon and hides
                // the comment text.
                if (item.neta.equals("TRUE")) {
                    netaIV.visibility = View.VISIBLE
                    rateComment.visibility = View.GONE
                } else {
                    netaIV.visibility = View.GONE
                    rateComment.visibility = View.VISIBLE
                    if(rateCommentString.length <= 20){
                        rateComment.text = rateCommentString
                    } else {
                        var leftStr = rateCommentString.substring(0, 20)
                        rateComment.text = leftStr + "..."
                    }
                }

                val postedAt = item.createdAt
                val postedAtDateFormatString = "yyyy-MM-dd HH:mm:ss"
                // The server timestamp is read as yyyy-MM-dd HH:mm:ss and shown as (yyyy/MM/dd
                // kk:mm:ss), where kk counts hours 1 to 24. If parsing fails, the time text is
                // left as it was.
                val postedAtSdf = SimpleDateFormat(postedAtDateFormatString, Locale.JAPAN)
                try {
                    val postedAtDate = postedAtSdf.parse(postedAt!!)
                    time.text = DateFormat.format("(yyyy/MM/dd kk:mm:ss)", postedAtDate)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            }
            return view
        }
    }
}
