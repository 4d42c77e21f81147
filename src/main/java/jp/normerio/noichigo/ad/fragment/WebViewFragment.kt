/*
 * Shows a URL from the fragment arguments in a WebView inside a pull-to-refresh layout, with a
 * custom user-agent suffix and pages loaded through WebViewUtil.loadUrlWithLoginCookie.
 * onCreateView builds the view once and reuses it while keep-on-restart is set. onResume compares
 * the recommendation version and login flag in shared preferences against the values captured at
 * the last load, and reloads when either differs. Back presses walk the WebView history, and
 * file-chooser results are handed to the callback that BookChromeClient stores in
 * filePathCallback. Reader links open BookPageActivity directly when the URL carries a book id, or
 * after an async page-number lookup whose callback holds the fragment weakly.
 */
package jp.normerio.noichigo.ad.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.Serializable
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.PageNumber
import jp.normerio.noichigo.ad.BookPageActivity
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.interfaces.BookPageDelegatable
import jp.normerio.noichigo.ad.listener.FragmentOnBackPressedListener
import jp.normerio.noichigo.ad.parts.BookChromeClient
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility
import jp.normerio.noichigo.ad.utils.WebViewUtil
import jp.normerio.noichigo.ad.views.BaseWebViewClient
import org.apache.commons.lang.StringUtils
import org.simpleframework.xml.core.Persister

class WebViewFragment : BaseFragment(), FragmentOnBackPressedListener, BookPageDelegatable, Serializable, BookChromeClient.FilePathcallbackable {

    /**
     * Login flag captured when the page was last loaded; onResume compares it with the current
     * preference and reloads the page when they differ.
     */
    private var logined: Boolean = false
    private var searchBtnFlg:Boolean = false
    /**
     * Cached root view: later onCreateView calls return it unchanged when ARG_KEEP_ON_RESTART is
     * true, so the WebView and its loaded page survive view recreation.
     */
    private var layout:View? = null
    private var backBtnFlg: Boolean = false
    private var overlayHidden: Boolean = false
    var webView: WebView? = null
    var progress: View? = null
        protected set

    /**
     * Recommendation version seen at the last load of the news page; it stays 0 unless the page is
     * Const.NEWS_URL.
     */
    private var recommendVersion : Long = 0

    /**
     * These are assigned in onCreateView; swipeRefresher is set only when arguments exist and an
     * activity is attached.
     */
    lateinit private var wvClient: WVClient
    lateinit private var wcClient: BookChromeClient
    lateinit private var swipeRefresher: SwipeRefreshLayout

    override var screenInfo: TrackingManager.ScreenInfo? = null

    /**
     * BookChromeClient stores the pending file-chooser callback here; onActivityResult delivers to
     * it once and then clears it.
     */
    override var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // The cast assumes that any value stored under ARG_TRACKING_SCREEN is a
            // TrackingManager.ScreenInfo.
            val scrn = args.getSerializable(ARG_TRACKING_SCREEN)
            if (scrn != null) {
                screenInfo = scrn as TrackingManager.ScreenInfo
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        this.wcClient = BookChromeClient(this)
        this.wvClient = WVClient(this)

        this.wvClient.setBookPageDelegateObj(this)
        // Inflate the layout for this fragment
        val args = arguments
        // With no arguments, no view is built and null is returned.
        if (args != null) {

            // getBoolean defaults to true, so a cached layout is reused unless the caller passes
            // false explicitly.
            if (this.layout != null && args.getBoolean(ARG_KEEP_ON_RESTART, true) == true) {
                return this.layout
            }

            // If no activity is attached, the cached layout is returned, which is null on the
            // first call.
            val activity = activity ?: return this.layout
            this.layout = inflater.inflate(R.layout.fragment_basic_webview, container, false)
            this.progress = this.layout!!.findViewById<View>(R.id.progress)
            this.webView = this.layout!!.findViewById<WebView>(R.id.webView)
            this.swipeRefresher = this.layout!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresher)
            this.swipeRefresher.setOnRefreshListener(WebViewOnRefreshListener(this))

            // The progress view's background must be an AnimationDrawable, or this cast throws;
            // WVClient.onPageFinished later hides the view.
            val progressBkg = progress!!.background as AnimationDrawable
            progressBkg.start()

            logined = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE).getBoolean("logined", false)

            var url = args.getString(ARG_URL)

            // Only for the news page: the uuid is appended to the query, and the stored version is
            // recorded so that onResume can detect newer recommendation data.
            if(Const.NEWS_URL == url) {
                // 最新のおすすめ情報バージョンを取得
                val sp = activity.getSharedPreferences("recommendData", Context.MODE_PRIVATE)
                url += "?c=n&uuid=" + sp.getString("uuid", "")
                recommendVersion = sp.getLong("version", 0)
            }

            backBtnFlg = args.getBoolean(ARG_BACK_BTN_FLG, false)
            searchBtnFlg = args.getBoolean(ARG_SEARCH_BTN_FLG, false)
            overlayHidden = args.getBoolean(ARG_OVERLAY_HIDDEN, false)
            val wvSettings = this.webView!!.settings
            wvSettings.loadWithOverviewMode = true
            wvSettings.useWideViewPort = true
            wvSettings.setSupportMultipleWindows(false)
            wvSettings.loadsImagesAutomatically = true
            wvSettings.loadWithOverviewMode = true
            wvSettings.useWideViewPort = true
            wvSettings.javaScriptEnabled = true
            var orgUA = wvSettings.userAgentString
            val packageName = activity.packageName
            var versionName = CommonUtility.getVersionName(activity.getApplicationContext())
            // The suffix is appended to the stock user agent, e.g. " NI_WebViewRequest
            // jp.normerio.noichigo.ad (versionName)".
            val baseUA = " %s %s (%s)"
            val modUA: String = String.format(baseUA, "NI_WebViewRequest", packageName, versionName)
            wvSettings.userAgentString = orgUA + modUA
            // isLoaded is reset before the first load, and internal transitions stay disallowed
            // unless the argument enables them.
            wvClient.isLoaded = false
            wvClient.isAllowInternalTransition = args.getBoolean(ARG_ALLOW_INTERNAL_TRANSITION, false)
            this.webView!!.setWebViewClient(wvClient)
            this.webView!!.setWebChromeClient(wcClient)
            // ARG_URL is required: if it is missing, url!! throws here.
            WebViewUtil.loadUrlWithLoginCookie(this.webView!!, url!!)

            return this.layout
        }

        return null

    }

    /**
     * The checks are exclusive. If the version and the login flag both change, only the news
     * reload runs and this.logined keeps its old value, so the next onResume, with the version now
     * equal, reloads the current URL once more.
     */
    override fun onResume() {
        super.onResume()
        this.webView?.onResume()
        val activity = activity ?: return
        // 最新のおすすめ情報バージョンを取得
        val sp = activity.getSharedPreferences("recommendData", Context.MODE_PRIVATE)
        // 保存されているバージョンを取得
        val recVersion = sp.getLong("version",0)
        // 現在ログイン状態
        val logined = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE).getBoolean("logined", false)
        // バージョンが違う、URLが一致していれば再表示
        if(StringUtils.startsWith(this.webView!!.url, Const.NEWS_URL) && recommendVersion != recVersion) {
            recommendVersion = recVersion
            // The news URL is rebuilt with only the current uuid as its query, replacing whatever
            // query the loaded page had.
            val url = Const.NEWS_URL + "?uuid=" + sp.getString("uuid", "")
            wvClient.isLoaded = false
            WebViewUtil.loadUrlWithLoginCookie(this.webView!!, url)
            // ログインフラグが変わった場合も再表示
        }else if(this.logined != logined) {
            this.logined = logined
            wvClient.isLoaded = false
            // This reloads the page currently shown, so its cookies match the new login state.
            WebViewUtil.loadUrlWithLoginCookie(this.webView!!, this.webView!!.url!!)
        }
    }

    override fun onPause() {
        super.onPause()
        this.webView?.onPause()
    }

    override fun onDestroy() {

        // The WebView is destroyed and the field cleared, so later safe calls such as onPause's
        // skip it.
        if (this.webView != null) {
            this.webView!!.destroy()
        }
        this.webView = null
        super.onDestroy()
    }

    /**
     * Returns true when the back press was used to go back in WebView history; false lets the
     * caller handle it. The view must already be created.
     */
    override fun shouldOverrideOnBackPressed(): Boolean {
        val wv = this.webView
        if(wv!!.canGoBack()){
            wv.goBack()
            return true
        }
        return false
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Any other request code, such as the 0 used when BookPageActivity is started, goes to the
        // base class.
        if (requestCode != RESULT_CODE_FILECHOOSER) {
            super.onActivityResult(requestCode, resultCode, intent)
            return
        }

        val fPathCallback = filePathCallback ?: run {
            super.onActivityResult(requestCode, resultCode, intent)
            return
        }

        // This stays null when the chooser was cancelled or returned no data; the WebView treats
        // null as no file chosen.
        var results: Array<Uri>? = null

        if (resultCode == Activity.RESULT_OK) {
            // On RESULT_OK a non-null intent is required, or intent!! throws.
            var dataString = intent!!.getDataString()
            dataString?.let {
                results = arrayOf(Uri.parse(dataString))
            }
        }

        fPathCallback.onReceiveValue(results)
        // Clearing the field keeps a later chooser result from reaching a callback that has
        // already been answered.
        filePathCallback = null
    }


    /**
     * 立ち読みページを開く
     * @param url
     */
    override fun openBookPage(url: String) {
        val activity = activity ?: return
        // The entry for the book id must be present, possibly empty, because the cast to a
        // non-null String throws on null.
        val prmMap = Utility.getParamFromNiPageURL(url)

        if (StringUtils.isEmpty(prmMap[Constants.NI_URL_PRM_BOOK_ID] as String)) { //	書籍IDがなければpage_idから取得

            // Web APIで情報取得
            val reqTask = ContentsDataRequestTask(activity, prmMap)
            // Passing false means the hosting activity stays open after the reader starts.
            reqTask.setCallback(PageNumberCallback(this, false))

            reqTask.execute(BooksConstants.API_URL + "/api/page-number.xml")
        } else {
            // ブックIDがわかっている場合
                val intent = Intent(activity, BookPageActivity::class.java)
                intent.putExtra("bookId", prmMap[Constants.NI_URL_PRM_BOOK_ID] as String)
                // A plain book URL opens the cover page; any other URL opens the page given by its
                // page parameter.
                if(CommonUtility.isURL(url, Constants.NI_BOOK_URL)) {
                    intent.putExtra("pageNum", Constants.PAGE_NUMBER_COVER)
                }else{
                    intent.putExtra("pageNum", prmMap[Constants.NI_URL_PRM_PAGE] as String)
                }

                startActivityForResult(intent, 0)
        }
    }

    /**
     * Resolves a page id to a book id and page number from the XML response. Through the weak
     * reference, the result is dropped if the fragment was collected or detached.
     */
    private class PageNumberCallback constructor(fragment: WebViewFragment, shouldFinishAfterCallback: Boolean) : AsyncTaskCallback<String, Exception> {

        private val weakFragment: WeakReference<WebViewFragment>
        private val shouldFinishAfterCallback: Boolean

        init {
            this.weakFragment = WeakReference(fragment)
            this.shouldFinishAfterCallback = shouldFinishAfterCallback
        }

        override fun onFinishTask(result: String?) {
            val fragment = this.weakFragment.get() ?: return
            val activity = fragment.activity ?: return

            var response : PageNumber

            try {
                // A null result throws inside the try block, so it ends in the same parse-error
                // message as malformed XML.
                val inStream = IOUtil.getByteArrayInputStream(result!!)
                response = Persister().read(PageNumber::class.java, inStream, false)
            } catch (e: Exception) {
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(activity.getApplicationContext())
                return
            }


            val intent = Intent(activity, BookPageActivity::class.java)
            intent.putExtra("bookId", response.bookId)
            intent.putExtra("pageNum", response.pageNumber)

            // The reader is started from the activity, so its result goes to the activity rather
            // than to this fragment's onActivityResult.
            activity.startActivityForResult(intent, 0)

            if (shouldFinishAfterCallback == true) {
                activity.finish()
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            val fragment = this.weakFragment.get() ?: return
            val activity = fragment.activity ?: return
            Utility.dispErrMsg4FailedTask(activity, err)
        }


    }

    private class WebViewOnRefreshListener(fragment: WebViewFragment) : SwipeRefreshLayout.OnRefreshListener {

        private var weakFragment: WeakReference<WebViewFragment>

        init {
            this.weakFragment = WeakReference(fragment)
        }

        /**
         * The spinner is cleared as soon as the reload is requested, without waiting for the page
         * to finish loading.
         */
        override fun onRefresh() {
            val fragment = this.weakFragment.get() ?: return
            fragment.webView?.reload()
            fragment.swipeRefresher.isRefreshing = false
        }
    }

    private class WVClient constructor(fragment: WebViewFragment) : BaseWebViewClient(fragment.requireActivity()) {

        private val weakFragment : WeakReference<WebViewFragment>

        init {
            this.weakFragment = WeakReference(fragment)
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?,
                                            isReload: Boolean) {
            val fragment = this.weakFragment.get() ?: return

            url?.let {
                // Pull-to-refresh is turned off on pages matching the bookmark-sort pattern and
                // turned back on for any other URL. This is re-checked on each history update.
                fragment.swipeRefresher.isEnabled = !Const.BOOKMARK_LIST_SORT_URL_REGEX.containsMatchIn(it)
            }
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // The progress indicator is hidden on every page finish; this class never makes it
            // visible again.
            this.weakFragment.get()?.let { it.progress!!.visibility = View.GONE }
        }

        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            handler.proceed("", "")
        }
    }

    companion object {

        /**
         * These are argument keys read in onCreate and onCreateView; every boolean key defaults to
         * false except ARG_KEEP_ON_RESTART.
         */
        const val ARG_URL: String = "url"
        const val ARG_SEARCH_BTN_FLG: String = "searchBtnFlg"

        const val ARG_BACK_BTN_FLG: String = "backBtnFlg"
        const val ARG_OVERLAY_HIDDEN: String = "overlayHidden"
        /// 画面表示状態の維持の有無
        const val ARG_KEEP_ON_RESTART = "keepOnRestart"
        const val ARG_ALLOW_INTERNAL_TRANSITION = "allowInternalTransition"
        const val ARG_TRACKING_SCREEN = "trackingScreen"


        /**
         * Request code compared in onActivityResult to pick out file-chooser results.
         */
        const val RESULT_CODE_FILECHOOSER = 1
    }

}
