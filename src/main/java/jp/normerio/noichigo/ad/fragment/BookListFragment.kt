/*
 * Shows a paged list of books fetched from the endpoint chosen by BookListType, with two native ad
 * slots. onCreateView reads the arguments into diffParams, fixes the page size and builds the
 * adapter over the shared books list. onActivityCreated then calls onRefresh, which empties the
 * list and requests page 1 through callAPI4List. ContentsDataRequestTask hands the JSON to
 * ListApiCallback, which appends it through parseListData and advances page. ScrollListener asks
 * for the next page when the last row shows, and ads start and pause with onResume and onPause,
 * gated by a slider parent when there is one.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fasterxml.jackson.databind.ObjectMapper
import com.socdm.d.adgeneration.ADG
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.jackson.bean.BookListBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.AdgeneUtilities
import jp.normerio.noichigo.ad.BookPageActivity
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.RootActivity
import jp.normerio.noichigo.ad.adapters.BookListAdapter
import jp.normerio.noichigo.ad.beans.RecentlyReadBookBean
import jp.normerio.noichigo.ad.db.NoichigoDB
import jp.normerio.noichigo.ad.interfaces.ADGListFragmentable
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

class BookListFragment : BaseFragment() , ADGListFragmentable, SwipeRefreshLayout.OnRefreshListener, BookListAdapter.OnItemClickListener {

    /**
     * Each constant holds a full endpoint URL, which callAPI4List passes to the request task; Fame
     * and Ranking share the "ranking" path.
     */
    enum class BookListType(val apiUrl: String) {
        Finished(BooksConstants.API_V2_URL + "finished-book"),
        Updated(BooksConstants.API_V2_URL + "updated-book"),
        GroupPickup(BooksConstants.API_V2_URL + "group-pickup"),
        GroupPickupFrame(BooksConstants.API_V2_URL + "group-pickup-frame"),
        RecentlyRead(BooksConstants.API_V2_URL + "recently-read"),
        Recommend(BooksConstants.API_V2_URL + "recommend"),
        Ranking(BooksConstants.API_V2_URL + "ranking"),
        Fame(BooksConstants.API_V2_URL + "ranking"),
        Search(BooksConstants.API_V2_URL + "search")
    }

    enum class FinishApiType (val value: Int) {
        Long(4), LongAndMid(6), MidAndShort(3), Short(1)
    }
    companion object {
        const val ARG_TYPE = "type"
        const val ARG_PARAM_MAP = "paramMap"
        const val TRACKING_SCREEN = "trackingScreen"
        /**
         * Pages are counted from 1, and 100 books per page is used when neither the arguments nor
         * params give a "limit".
         */
        private val FIRST_PAGE = 1
        private val LIMIT = 100
    }

    override var screenInfo: TrackingManager.ScreenInfo? = null
    /**
     * Caller parameters plus "page" and "ids[]"; they are copied into params before every request,
     * so on equal keys they override what params held.
     */
    private var diffParams: HashMap<String, Any?> = HashMap()
    private var type: BookListType? = null
    private lateinit var viewManager: LinearLayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: BookListAdapter
    private lateinit var grayedOutView: View
    private lateinit var progress: View
    private lateinit var swipeRefresher: SwipeRefreshLayout
    /**
     * This one list instance is handed to the adapter and assigned again as dataList; refresh
     * clears it and each page is appended to it.
     */
    private var books: ArrayList<BookListBean.Data.Book> = ArrayList()
    private var dataRequestTask: ContentsDataRequestTask? = null
    private var listApiCallback = ListApiCallback(this)
    private var adg1: ADG? = null
    private var adg2: ADG? = null
    /**
     * Set by ScrollListener before asking for a page and cleared by either callback, so repeated
     * scroll events while a page is loading trigger no more requests.
     */
    private var loading: Boolean = false
    /**
     * Accumulates across requests and is never cleared, so every key sent once is sent again with
     * later requests.
     */
    private val params: HashMap<String, Any?> = HashMap()
    private var page = FIRST_PAGE
    private var limit =  LIMIT
    /**
     * Keyed by book id; filled only for RecentlyRead and used to set each book's read page and to
     * open a book at that page.
     */
    private var recentlyReadBooks: HashMap<Int, RecentlyReadBookBean> = LinkedHashMap()
    //1つ目のADGを返します。
    override fun getAdg1(): ADG? {
        return adg1
    }

    //2つ目のADGを返します。
    override fun getAdg2(): ADG? {
        return adg2
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Returns no view when the fragment has no host activity.
        val activity = activity as RootActivity? ?:return null
        val view = inflater.inflate(R.layout.fragment_basic_rv, container, false)
        // Arguments are required; without them this line throws.
        arguments!!.let{
            type = it.getSerializable(ARG_TYPE) as BookListType?
            val paramMap = it.getSerializable(ARG_PARAM_MAP) as HashMap<String, Any?>?
            if(paramMap != null) {
                diffParams.putAll(paramMap)
            }
            // RecentlyRead asks the server for exactly the books stored in the local database by
            // sending their ids as "ids[]".
            if (type == BookListType.RecentlyRead) {
                val recentlyReadBookList = NoichigoDB.getRecentlyReadBooks(activity.applicationContext)
                val ids: MutableList<Int> = mutableListOf()
                for (recentlyReadBook in recentlyReadBookList) {
                    ids.add(recentlyReadBook.bookId!!.toInt())
                    recentlyReadBooks.put(recentlyReadBook.bookId!!.toInt(),recentlyReadBook)
                }
                diffParams.put("ids[]", ids)
            }
        }
        recyclerView = view.findViewById(R.id.recyclerView)
        swipeRefresher = view.findViewById(R.id.swipeRefresher)
        viewManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = viewManager
        val itemDecor = DividerItemDecoration(recyclerView.context, LinearLayoutManager(this.activity).orientation)
        recyclerView.addItemDecoration(itemDecor)
        //デフォルトでFIRST_PAGEになるようにする
        if(params["page"] == null) {
            params["page"] = FIRST_PAGE
        }

        page = params["page"] as Int
        // Priority is the caller's "limit", then one kept in params, then 100; for example a
        // paramMap with limit 20 makes every page request 20 books.
        limit = if(diffParams.containsKey("limit")) {
            diffParams["limit"] as Int
        } else if(params.containsKey("limit")) {
            params["limit"] as Int
        } else{
            LIMIT
        }
        params["limit"] = limit

        //ADGを呼び出します。
        adg1 = AdgeneUtilities.createNativeAdGeneration(activity.applicationContext,"YOUR_ADG_LOCATION_ID_1",null)
        adg2 = AdgeneUtilities.createNativeAdGeneration(activity.applicationContext,"YOUR_ADG_LOCATION_ID_2",null)

        // Only Fame looks up the overlay, which swallows every touch; onResume touches
        // grayedOutView only for Fame, where it is initialised.
        if (type == BookListType.Fame) {
            grayedOutView = view.findViewById(R.id.grayedOutView)
            grayedOutView.setOnTouchListener({ _, _ -> true })
        }

        progress = view.findViewById(R.id.progress)
        // The progress view's background must be an AnimationDrawable, or this cast throws.
        val progressAnimDrawable = progress.background
                as AnimationDrawable
        progressAnimDrawable.start()

        adapter = BookListAdapter(activity, this, books, activity.bookmarkUtil4ListPage,
                type)
        recyclerView.addOnScrollListener(ScrollListener(this))
        recyclerView.adapter = adapter
        // The loading footer stays hidden until a request actually starts.
        adapter.shouldDisplayFooter = false
        adapter.onItemClickListener = this
        swipeRefresher.visibility = View.VISIBLE
        swipeRefresher.setOnRefreshListener(this)
        return view
    }

    override fun onResume() {
        super.onResume()
        val activity = activity ?:return
        // Only the "noichigo" flavor locks the Fame list, using the "logined" flag from the
        // "loginData" preferences, and it is checked again on every resume.
        if(BuildConfig.FLAVOR == "noichigo") {
            if (type == BookListType.Fame) {
                val loginedData = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
                val loggedIn: Boolean = loginedData.getBoolean("logined", false)
                if (!loggedIn) {
                    recyclerView.isEnabled = false
                    grayedOutView.visibility = View.VISIBLE

                } else {
                    recyclerView.isEnabled = true
                    grayedOutView.visibility = View.GONE

                }
            }
        }

        // スライダー内の場合は親Fragmentが許可したときのみ広告を開始する。
        val parentFragment = parentFragment
        // Inside either slider fragment the parent decides whether this page may start its ads;
        // anywhere else ads always start.
        if(parentFragment is TopSliderFragment) {
            if(parentFragment.shouldStartAdg(this)) {
                startAdg()
            }
        }else if(parentFragment is SearchResultListSliderFragment) {
            if(parentFragment.shouldStartAdg(this)) {
                startAdg()
            }
        }
        else {
            startAdg()
        }
    }

    override fun onPause() {
        super.onPause()
        pauseAdg()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // アダプターはビューを作るたびに作り直すので、ビューと一緒にログイン通知の受信をやめる
        adapter.unregisterReceiver(requireContext())
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The first page is requested once the activity exists, because the callbacks use it.
        // A view made again (e.g. back from the search result) starts over from page 1 with an
        // empty list, so the books kept in this instance are not added a second time.
        onRefresh()
    }

    private fun callAPI4List() {
        // Ranking and Fame show one page only: after page 1 is parsed page is 2, so later calls
        // return here and hide the footer.
        if(type == BookListType.Ranking || type == BookListType.Fame){
            if( page> 1) {
                adapter.shouldDisplayFooter = false
                //ローディング表示しないように
                return
            }
        }

        val activity = activity ?:return
        // Only one request runs at a time; a call while a task is active is dropped.
        if(dataRequestTask?.isActive == true){
            return
        }

        //表示件数がページの件数よりすくないときは何もしない
        if(books.size < (page-1) * limit ) {
                adapter.shouldDisplayFooter = false
                progress.visibility = View.GONE
                if (books.size == 0) {
                    //書籍が０件の時は「ないよ」表示
                    adapter.shouldDisplayNoBook = true
                }
            return
        }
        adapter.shouldDisplayFooter = true
        // page is written to diffParams first so the putAll below carries it into params together
        // with the caller's keys.
        diffParams["page"] = page
        params.putAll(diffParams)
        val pref = activity.getSharedPreferences("loginData",
                Context.MODE_PRIVATE)
        // Values are read fresh on every request, so a login change shows in the next page;
        // missing keys fall back to the given default.
        val deviceId = pref.getString("id", "")
        val uuid = pref.getString("uu", "")
        params["mem"] = deviceId
        params["up"] = uuid
        // A new task is made per request and always reports to the same listApiCallback.
        dataRequestTask = ContentsDataRequestTask(activity, params)
        dataRequestTask!!.setCallback(listApiCallback)
        dataRequestTask!!.execute(type!!.apiUrl)
    }

    /**
     * api/v2 urlにパラメータを渡してJSON形式で取得したものをパースします。
     *
     * @param result
     */
    private fun parseListData(result: String?) {
        val activity = activity as RootActivity? ?:return
        var bookListBean: BookListBean? = null
        try {
            val om = ObjectMapper()
            // Any parse exception leaves bookListBean null, which the check below treats as
            // failure.
            bookListBean = om.readValue(result, BookListBean::class.java)
        } catch (e: Exception) {
            // 何もしない。後続のif文で失敗トーストを出す。
        }

        // Success needs a non-null books array; an empty array still counts as success and leads
        // to the no-book display.
        val success = bookListBean?.data?.books != null
        if (!success) {
            Utility.dispErrMsg4PersingErr(activity)
            return
        }


        books.addAll(bookListBean!!.data!!.books!!)

        // Walks the whole accumulated list, not only the new page, so read pages are set again on
        // earlier books; every book needs a non-null id.
        for (book in books) {
            if (recentlyReadBooks[book.id!!] != null) {
                book.recentlyReadPageNumber = recentlyReadBooks[book.id!!]!!.readPage!!.toInt()
            }
        }

        adapter.dataList = books

        // page advances only after a successful parse, so after a failure the next request asks
        // for the same page.
        page++

        if(type == BookListType.Ranking) {
            adapter.shouldDisplayHeader = true
            if (books.isNotEmpty()) {
                adapter.rankingDate = books[0].rankingDate
            }
        }

        if(books.isEmpty()) {
            //書籍が０件の時は「ないよ」表示
            adapter.shouldDisplayFooter = false
            adapter.shouldDisplayNoBook = true
            return
        }

        // A page shorter than limit is taken as the last one; with limit 100 and 37 books
        // returned, the footer is hidden.
        if (bookListBean.data!!.books!!.size < limit) {
            adapter.shouldDisplayFooter = false
        }
    }

    /**
     * Called once from onActivityCreated and by the swipe gesture; the swipe spinner is switched
     * off straight after the request starts, while the progress view shows the load.
     */
    override fun onRefresh() {
        // Refresh restarts from page 1 with an empty list. The database is read again for
        // RecentlyRead so the ids and read pages are current. A next-page request still running
        // is cancelled, so its page is not appended to the emptied list and page 1 is requested.
        dataRequestTask?.cancel()
        books.clear()
        adapter.notifyDataSetChanged()
        page = FIRST_PAGE
        adapter.shouldDisplayFooter = true
        adapter.shouldDisplayNoBook = false
        progress.visibility = View.VISIBLE
        if (type == BookListType.RecentlyRead) {
            // With no activity, RecentlyRead returns here before any request is made.
            val activity = activity ?:return
            recentlyReadBooks.clear()

            val recentlyReadBookList = NoichigoDB.getRecentlyReadBooks(activity.applicationContext)
            val ids: MutableList<Int> = mutableListOf()
            recentlyReadBookList.forEach {
                ids.add(it.bookId!!.toInt())
                recentlyReadBooks.put(it.bookId!!.toInt(), it)
            }
            diffParams["ids[]"] = ids
        }
        callAPI4List()
        swipeRefresher.setRefreshing(false)
    }

    /**
     * Starts each of the two ad slots that exist; onResume calls this only when the parent allows
     * it.
     */
    override fun startAdg() {
        if (getAdg1() != null) {
            getAdg1()!!.start()
        }
        if (getAdg2() != null) {
            getAdg2()!!.start()
        }
    }

    /**
     * Pauses both ad slots; called from onPause so ads do not run while the fragment is off
     * screen.
     */
    override fun pauseAdg() {
        if (getAdg1() != null) {
            getAdg1()!!.pause()
        }
        if (getAdg2() != null) {
            getAdg2()!!.pause()
        }
    }

    private fun startBookPageActivity(bookId: Int) {
        //書籍ページへ遷移
        val intent = Intent(activity, BookPageActivity::class.java)
        intent.putExtra("bookId", bookId.toString())
        intent.putExtra("pageNum", Constants.PAGE_NUMBER_COVER)
        startActivity(intent)
    }

    /**
     * Positions at or past the end of books are ignored; RecentlyRead opens the book at the saved
     * page, other types open it at the cover.
     */
    override fun onItemClick(view: View, position: Int) {
        val activity = activity ?:return
        if (books.size <= position) return

        val book = books[position]
        if (type == BookListType.RecentlyRead) {
            // Every RecentlyRead book must be in recentlyReadBooks, or this lookup throws.
            val recentlyReadBook = recentlyReadBooks[book.id!!]!!
            //書籍ページへ遷移
            val intent = Intent(activity, BookPageActivity::class.java)
            intent.putExtra("bookId", recentlyReadBook.bookId.toString())
            intent.putExtra("pageNum", recentlyReadBook.readPage.toString())
            startActivity(intent)
        } else {
            startBookPageActivity(book.id!!)
        }
    }


    /**
     * Starts go through the parent fragment when there is one, so the result is delivered there
     * instead of here.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        val parentFragment: Fragment? = getParentFragment()
        if(parentFragment != null)
            parentFragment.startActivityForResult(intent, requestCode)
        else
            super.startActivityForResult(intent, requestCode)
    }

    /**
     * Holds the fragment weakly so a pending request does not keep it alive; when the fragment is
     * gone the result is dropped. On success it parses, redraws and clears loading; on failure it
     * shows an error and clears loading, leaving page unchanged.
     */
    private class ListApiCallback(fragment: BookListFragment) : AsyncTaskCallback<String?, Exception?> {
        private val weakFragment: WeakReference<BookListFragment>
        override fun onFinishTask(result: String?) {
            val fragment: BookListFragment? = weakFragment.get()
            if (null != fragment) {
                fragment.parseListData(result)
                fragment.adapter.notifyDataSetChanged()
                fragment.progress.visibility = View.GONE
                fragment.loading = false
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            val fragment: BookListFragment? = weakFragment.get()
            if (null != fragment) {
                fragment.progress.visibility = View.GONE
                Utility.dispErrMsg4FailedTask(
                        fragment.activity, err)
                fragment.loading = false
            }
        }

        init {
            weakFragment = WeakReference(fragment)
        }
    }

    /**
     * Reacts only to downward scrolls and asks for a page when the first visible position plus the
     * visible count reaches the item count; with 100 items, first visible 92 and 8 visible, 92 + 8
     * = 100 triggers loading.
     */
    private class ScrollListener(fragment: BookListFragment) : RecyclerView.OnScrollListener() {
        private val weakFragment: WeakReference<BookListFragment>
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val fragment: BookListFragment? = weakFragment.get()
            if (null != fragment) {
                if (dy > 0) {
                    // Counts come from the fragment's layout manager, so they track the adapter
                    // including any header or footer rows.
                    val visibleItemCount: Int = fragment.viewManager!!.getChildCount()
                    val totalItemCount: Int = fragment.viewManager!!.getItemCount()
                    val pastVisibleItems: Int = fragment.viewManager!!.findFirstVisibleItemPosition()

                    if (!fragment.loading) {
                        //最下部を表示しているときだけ読み込み
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            fragment.loading = true
                            fragment.callAPI4List()
                        }
                    }
                }
            }
        }

        init {
            weakFragment = WeakReference(fragment)
        }
    }
}
