/*
 * Shows a URL in an in-app WebView with a toolbar for close, back, forward, reload and a small
 * menu, unless the URL is a book page URL, which is handed to BookPageActivity instead. onCreate
 * takes the URL from an extra or a VIEW intent's query and routes it by build flavor. It then sets
 * up the WebView, its clients and four JavaScript bridges, and loads the page. Toolbar taps do not
 * navigate directly: callAction asks the page through JavaScript whether a form has changed, and
 * the matching JsInterface either asks for confirmation or performs the move on the UI thread.
 * Every helper listener holds the activity only through a WeakReference and does nothing once it
 * has been collected. onActivityResult passes file chooser results to the stored callback, and on
 * other OK results reloads the page and restores a screenInfo that was held back while the user
 * was not logged in.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.karte.android.core.usersync.UserSync

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.PageNumber
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.interfaces.BookPageDelegatable
import jp.normerio.noichigo.ad.parts.BookChromeClient
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenEnum
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenInfo
import jp.normerio.noichigo.ad.utils.Utility
import jp.normerio.noichigo.ad.views.BaseWebViewClient

import org.apache.commons.lang.StringUtils
import org.simpleframework.xml.core.Persister

/**
 * 内部ブラウザ
 */
class BrowserActivity : RootActivity(), BookPageDelegatable, BookChromeClient.FilePathcallbackable {
    /**
     * Defaults to the Browser screen. onCreate replaces it with the ARG_TRACKING_SCREEN extra when
     * present, and sets it to null while a required login is still pending.
     */
    override var screenInfo: ScreenInfo? = ScreenInfo(ScreenEnum.Browser)

    /**
     * Pending file chooser request. onActivityResult hands it the chosen Uri, or null, exactly
     * once and then clears it.
     */
    override var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val wvClient = WVClient(this)
    /**
     * Holds the real screenInfo while login is required but not done. The reload branch of
     * onActivityResult moves it back into screenInfo.
     */
    private var pendingScreenInfo: ScreenInfo? = null

    private lateinit var closeBtn: ImageView
    internal lateinit var titleTV: TextView
    private lateinit var swipeRefresher: SwipeRefreshLayout
    internal lateinit var backBtn: ImageView
    internal lateinit var forwardBtn: ImageView
    private lateinit var reloadBtn: ImageView
    private lateinit var otherBtn: ImageView
    private val btnClickListener = ButtonClickListener(this)
    /**
     * Nullable because onDestroy destroys the WebView and clears this field, so callers that run
     * late see null instead of a destroyed view.
     */
    private var webView: WebView? = null

    private var initialUrl: String? = null
    private var needToLogin: Boolean = false
    /**
     * Registered in onCreate and unregistered in onDestroy, both on the application context's
     * LocalBroadcastManager.
     */
    private var localBroadcastReceiver = LocalBroadcastReceiver(this)

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature must be requested before any content view is set, so this runs ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        wvClient.setBookPageDelegateObj(this)

        val scrInfo = intent.getSerializableExtra(ARG_TRACKING_SCREEN)
        if (scrInfo !=  null) {
            // The extra is cast unchecked; anything other than a ScreenInfo under this key throws
            // ClassCastException.
            screenInfo = scrInfo as ScreenInfo
        }
        this.initialUrl = intent.getStringExtra(ARG_URL)
        needToLogin = intent.getBooleanExtra(ARG_NEED_TO_LOGIN, false)

        //VIEWインテントで開かれた場合、クエリパラメータのURLを使う
        val action = intent.action
        // The ARG_URL extra wins. Only when it is absent and the intent is ACTION_VIEW is the URL
        // read from the data Uri's ARG_URL query parameter.
        if (initialUrl == null && Intent.ACTION_VIEW == action) {
            val uri = intent.data
            if (uri != null) {
                initialUrl = uri.getQueryParameter(ARG_URL)
            }
        }

        // Only the flavors "noichigo" and "berrys" redirect book page URLs; every other flavor
        // goes straight to the WebView setup.
        when (BuildConfig.FLAVOR) {
            "noichigo" -> {
                //ページURLに飛んできたらそのページを開かせる
                val isBookUrl = CommonUtility.isURL(initialUrl!!, Constants.NI_BOOK_URL)
                // Both flavor branches dereference initialUrl with !!, so a launch here with
                // neither the extra nor a VIEW query parameter throws.
                if (Utility.isNiPageURL(initialUrl!!) || isBookUrl) {
                    val parm = Utility.getParamFromNiPageURL(initialUrl)
                    //commui の APIを使い、URLパラメータの　bookIdが存在しない場合、pageURLからpageNumber取得
                    if (StringUtils.isEmpty(parm[Constants.NI_URL_PRM_BOOK_ID] as String)) {
                        val task = ContentsDataRequestTask(this, parm)
                        task.setCallback(PageNumberCallback(this, true))
                        task.execute(BooksConstants.API_URL + "/api/page-number.xml")
                    } else {
                        val intentPage = Intent(this, BookPageActivity::class.java)
                        intentPage.putExtra("bookId", parm[Constants.NI_URL_PRM_BOOK_ID] as String)
                        // A book URL opens the cover page number; a page URL opens the page number
                        // taken from its own parameters.
                        if (isBookUrl) {
                            intentPage.putExtra("pageNum", Constants.PAGE_NUMBER_COVER)
                        } else {
                            intentPage.putExtra("pageNum", parm[Constants.NI_URL_PRM_PAGE] as String)
                        }

                        startActivity(intentPage)

                        // Detaches this activity as WVClient's book page delegate before it
                        // finishes.
                        wvClient.setBookPageDelegateObj(null)
                        finish()
                    }
                }
            }
            "berrys" -> {
                //ページURLに飛んできたらそのページを開かせる
                val pageInfo = Utility.getPageInfoFrmUrl(this.initialUrl!!)
                // getPageInfoFrmUrl yields null for URLs that are not page URLs; only non-null
                // results redirect.
                if (pageInfo != null) {
                    val intentPage = Intent(this, BookPageActivity::class.java)
                    intentPage.putExtra("bookId", pageInfo.bookId)
                    intentPage.putExtra("pageNum", pageInfo.pageNumber)

                    startActivity(intentPage)
                    finish()
                    // Returning here skips the layout and WebView setup entirely, since the
                    // activity is already finishing.
                    return
                }
            }
        }

        setContentView(R.layout.activity_browser)

        closeBtn = findViewById(R.id.closeBtn)
        titleTV = findViewById(R.id.titleTV)
        webView = findViewById<WebView>(R.id.webView)
        swipeRefresher = findViewById(R.id.swipeRefresher)
        backBtn = findViewById(R.id.backBtn)
        forwardBtn = findViewById(R.id.forwardBtn)
        reloadBtn = findViewById(R.id.reloadBtn)
        otherBtn = findViewById(R.id.otherBtn)

        // Enables wide viewport, overview mode, zoom with built-in controls, automatic images and
        // JavaScript, and disables multiple windows.
        val settings = webView!!.getSettings()
        settings.setLoadWithOverviewMode(true)
        settings.setUseWideViewPort(true)
        settings.setSupportMultipleWindows(false)
        settings.setBuiltInZoomControls(true)
        settings.setLoadsImagesAutomatically(true)
        settings.setSupportZoom(true)
        settings.setLoadWithOverviewMode(true)
        settings.setUseWideViewPort(true)
        settings.setJavaScriptEnabled(true)

        //Useragentをこのアプリを利用中に設定
        val currentUserAgent = settings.getUserAgentString()
        val versionName = CommonUtility.getVersionName(this.getApplicationContext())
        val userAgentExt = String.format(ConstCommon.ADDITIONAL_UA_FORMAT, Const.UA_WEBVIEW, this.getPackageName(), versionName)
        // Keeps the system user agent and appends a suffix built from Const.UA_WEBVIEW, the
        // package name and the version name, so loaded pages can tell they run inside this app.
        settings.setUserAgentString(currentUserAgent + userAgentExt)

        titleTV.setText("")
        closeBtn.setOnClickListener(btnClickListener)
        backBtn.setOnClickListener(btnClickListener)
        forwardBtn.setOnClickListener(btnClickListener)
        reloadBtn.setOnClickListener(btnClickListener)
        otherBtn.setOnClickListener(btnClickListener)
        swipeRefresher.setOnRefreshListener(WebViewOnRefreshListener(this))

        //JavaScriptにインターフェースを設定する
        wvClient.isLoaded = false
        wvClient.isAllowInternalTransition = true
        webView!!.setWebViewClient(wvClient)
        webView!!.setWebChromeClient(BookChromeClient(this))
        // Each bridge is registered under its enum name. callAction's script can therefore call,
        // for example, Close.isChangedForm and reach the JsInterface created for Close.
        webView!!.addJavascriptInterface(JsInterface(JsInterface.ActionType.Close, this), JsInterface.ActionType.Close.name)
        webView!!.addJavascriptInterface(JsInterface(JsInterface.ActionType.Back, this), JsInterface.ActionType.Back.name)
        webView!!.addJavascriptInterface(JsInterface(JsInterface.ActionType.Forward, this), JsInterface.ActionType.Forward.name)
        webView!!.addJavascriptInterface(JsInterface(JsInterface.ActionType.Reload, this), JsInterface.ActionType.Reload.name)
        //KARTEのユーザー連携用パラメータを付与
        if(BuildTypeConfig.KARTE_APPLICATION_KEY != null){
            this.initialUrl = UserSync.appendUserSyncQueryParameter(this.initialUrl!!)
        }
        webView!!.loadUrl(this.initialUrl!!)

        //LOGOUT処理
        val intFiltFinish = IntentFilter(LocalBroadcastActionEnum.LoginBackBtn.actionName)
        // A LoginBackBtn local broadcast closes this browser; see LocalBroadcastReceiver.
        LocalBroadcastManager.getInstance(this.applicationContext).registerReceiver(localBroadcastReceiver, intFiltFinish)

        //スクリーンinfoの設定
        val isLogined = getSharedPreferences("loginData", Context.MODE_PRIVATE).getBoolean("logined", false)
        // Example: needToLogin is true and the "logined" preference is false, so screenInfo
        // becomes null and pendingScreenInfo keeps the Browser or extra value until an OK result
        // triggers a reload.
        if (this.needToLogin && !isLogined) {
            pendingScreenInfo = this.screenInfo
            this.screenInfo = null
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards the activity's resume and pause to the WebView so page timers and media follow
        // the activity's lifecycle.
        this.webView?.onResume()
    }

    override fun onDestroy() {
        //LOGOUT処理
        LocalBroadcastManager.getInstance(this.applicationContext).unregisterReceiver(this.localBroadcastReceiver)

        if (this.webView != null) {
            // The WebView is destroyed before the field is cleared and before super.onDestroy.
            this.webView!!.destroy()
        }
        this.webView = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        this.webView?.onPause()
    }

    /**
     * Delegate entry point used through BookPageDelegatable. It follows the same bookId, cover and
     * page rules as onCreate, but keeps the browser open: it uses startActivityForResult with code
     * 0 and a PageNumberCallback whose finish flag is false.
     */
    override fun openBookPage(url: String) {
        //pageInfoが取得できない場合、api コールしてbookId & pageNumberをサーバーから取得する。
        val parm = Utility.getParamFromNiPageURL(url)
        //commui の APIを使い、URLパラメータの　bookIdが存在しない場合、pageURLからpageNumber取得
        if (StringUtils.isEmpty(parm[Constants.NI_URL_PRM_BOOK_ID] as String)) {
            val task = ContentsDataRequestTask(this, parm)
            task.setCallback(PageNumberCallback(this, false))
            task.execute(BooksConstants.API_URL + "/api/page-number.xml")
        } else {
            val intentPage = Intent(this, BookPageActivity::class.java)
            intentPage.putExtra("bookId", parm[Constants.NI_URL_PRM_BOOK_ID] as String)
            if (CommonUtility.isURL(url, Constants.NI_BOOK_URL)) {
                intentPage.putExtra("pageNum", Constants.PAGE_NUMBER_COVER)
            } else {
                intentPage.putExtra("pageNum", parm[Constants.NI_URL_PRM_PAGE] as String)
            }

            startActivityForResult(intentPage, 0)
            //finishしない
        }
    }

    private fun callAction(actionType: JsInterface.ActionType) {
        // Evaluates the page's optional beforeunloadConfirm.isChanged() and passes the result to
        // the bridge named after the action. If the page defines no such object, the value is not
        // the text "true", so the action proceeds without asking.
        webView!!.loadUrl("javascript:" + actionType.name + ".isChangedForm(window.beforeunloadConfirm && window.beforeunloadConfirm.isChanged())")
    }

    private fun shareToBrowser(url: String?) {
        if (url == null) {
            return
        }
        // Hands the current URL to an external app through ACTION_VIEW and plays the slide-up
        // enter animation. A null URL is ignored.
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_up_in, R.anim.dummy)
    }

    private fun copyToClipboard(url: String?) {
        if (url == null) {
            return
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip has no label and holds the URL as plain text; a centered toast then confirms
        // the copy.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, url))

        val toast = Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware back key steps back through WebView history directly, without the
        // form-change check the toolbar button uses. With no history, the default handling closes
        // the activity.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView!!.canGoBack()) {
                webView!!.goBack()
                false
            } else {
                super.onKeyDown(keyCode, event)
            }
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * アクティビティの結果を受け取る.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the file chooser reply; book pages are started with code 0, so they
        // fall through to the other branch.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            //file choose用レスポンス
            if (null == this.filePathCallback) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }
            var results: Array<Uri>? = null
            // Checks whether it is a correct callback
            if (resultCode == (Activity.RESULT_OK)) {
                // data is dereferenced only on RESULT_OK. A missing data string leaves results
                // null.
                val dataString = data!!.getDataString()
                if (null != dataString) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
            // The callback always receives a value, null when cancelled or when nothing was
            // chosen, and is then cleared so the next chooser request starts fresh.
            this.filePathCallback!!.onReceiveValue(results)
            this.filePathCallback = null
        } else if (resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            if (webView != null) {
                // A null current URL means nothing has loaded yet, so the initial URL is loaded
                // again instead of reloaded.
                if (webView?.getUrl() == null) {
                    //firstloadの場合、ここに来る。再リクエストが必要!!
                    if(BuildTypeConfig.KARTE_APPLICATION_KEY != null){
                        this.initialUrl = UserSync.appendUserSyncQueryParameter(this.initialUrl!!)
                    }
                    webView?.loadUrl(this.initialUrl!!)
                } else {
                    //２個目以降の場合、下記に飛ぶ
                    this.screenInfo = this.pendingScreenInfo
                    this.pendingScreenInfo = null
                    webView?.reload()
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    // inner classes
    //-----------------------------------------------------------------------------------
    /**
     * JavaScriptインターフェース.
     */
    internal class JsInterface(
            private val actionType: ActionType,
            activity: BrowserActivity
    ) : BooksDialogListener {
        /**
         * The enum names double as the JavaScript object names passed to addJavascriptInterface,
         * so renaming a constant changes what page scripts must call.
         */
        enum class ActionType {
            Close,
            Back,
            Forward,
            Reload;
        }

        /**
         * Weak so the WebView's reference to this bridge does not keep a finished activity alive.
         */
        private val weakActivity: WeakReference<BrowserActivity>

        init {
            this.weakActivity = WeakReference(activity)

        }

        /**
         * Called from page JavaScript through callAction, off the UI thread, with the stringified
         * result of the form-change check.
         */
        @JavascriptInterface
        fun isChangedForm(value: String) {
            val activity = weakActivity.get()
            if (activity != null) {
                // Only the text "true", in any letter case, asks for confirmation; every other
                // value runs the action immediately.
                if ("true".equals(value, ignoreCase = true)) {
                    // Close, Back and Forward share the leaving-page warning, and Reload has its
                    // own. The are_you_sure line is appended after a newline in both cases.
                    val message = when (actionType) {
                        ActionType.Close, ActionType.Back, ActionType.Forward -> activity.getString(R.string.lost_form_if_move)
                        ActionType.Reload -> activity.getString(R.string.lost_form_if_reload)
                    } + "\n" + activity.getString(R.string.are_you_sure)
                    //JavaScriptからはUIスレッド外で呼ばれるため、ダイアログはUIスレッドで表示する
                    activity.runOnUiThread {
                        BooksDialog.getNewInstance(activity,
                                activity.getString(R.string.confirm),
                                message,
                                activity.getString(R.string.yes),
                                activity.getString(R.string.no),
                                this).show()
                    }
                } else {
                    process()
                }
            }
        }

        /**
         * Yes in the confirmation dialog performs the action. No leaves the page as it is.
         */
        override fun doPositiveClick() {
            process()
        }

        override fun doNegativeClick() {
            // NOP
        }

        /**
         * Posts the action to the UI thread because it is reached both from the JavaScript thread
         * and from the dialog. The webView is read inside the runnable, so a destroyed browser
         * yields null and navigation is skipped.
         */
        private fun process() {
            val activity = weakActivity.get()
            if (activity != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        val webView = activity.webView
                        when (actionType) {
                            ActionType.Close -> activity.finish()
                            ActionType.Back -> webView?.goBack()
                            ActionType.Forward -> webView?.goForward()
                            ActionType.Reload -> webView?.reload()
                        }
                    }
                })
            }
        }
    }

    /**
     * WebViewの更新リスナー.
     */
    private class WebViewOnRefreshListener(activity: BrowserActivity) : SwipeRefreshLayout.OnRefreshListener {
        private var weakActivity: WeakReference<BrowserActivity>

        init {
            this.weakActivity = WeakReference(activity)
        }

        /**
         * Reloads and clears the spinner at once, so the refresh indicator does not wait for the
         * page to finish.
         */
        override fun onRefresh() {
            val activity = weakActivity.get()
            if (activity != null) {
                val webView = activity.webView
                if (webView != null) {
                    webView.reload()
                }
                activity.swipeRefresher.setRefreshing(false)
            }
        }
    }

    /**
     * WebViewのリスナー
     */
    private class WVClient(activity: BrowserActivity) : BaseWebViewClient() {

        init {
            // weakActivity is inherited from BaseWebViewClient; callbacks cast it back with as?
            // and do nothing if it is not a BrowserActivity.
            this.weakActivity = WeakReference(activity)
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            val activity = weakActivity!!.get() as? BrowserActivity
            if (activity != null) {
                if (url != null) {
                    //ホワイトリスト以外のURLからの遷移時は有効化する。
                    val containsMatchResult = Const.BOOKMARK_LIST_SORT_URL_REGEX.containsMatchIn(url)
                    activity.swipeRefresher.isEnabled = !containsMatchResult
                }

                if (view != null) {
                    // The back and forward buttons are enabled and given on or off icons from the
                    // WebView's history on each history update, and the title becomes the page
                    // title.
                    val backBtnImgId = if (view.canGoBack()) R.drawable.ico_browserbtm_back_on
                    else R.drawable.ico_browserbtm_back_off
                    val forwardBtnImgId = if (view.canGoForward()) R.drawable.ico_browserbtm_forward_on
                    else R.drawable.ico_browserbtm_forward_off

                    activity.titleTV.setText(view.title)
                    activity.backBtn.setEnabled(view.canGoBack())
                    activity.backBtn.setImageResource(backBtnImgId)
                    activity.forwardBtn.setEnabled(view.canGoForward())
                    activity.forwardBtn.setImageResource(forwardBtnImgId)
                }

                // Cookies are written to persistent storage on every history update and on every
                // page finish.
                CookieManager.getInstance().flush()

                super.doUpdateVisitedHistory(view, url, isReload)
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            val activity = weakActivity!!.get() as? BrowserActivity
            if (activity != null) {
                // Placeholder title while loading; doUpdateVisitedHistory later replaces it with
                // view.title.
                activity.titleTV.setText("読み込み中...")
                super.onPageStarted(view, url, favicon)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            //Cookieのフラッシュ
            CookieManager.getInstance().flush()

            // Unlike the other callbacks, this one runs even after the activity has been
            // collected, because it does not touch the activity.
            super.onPageFinished(view, url)
        }
    }

    /**
     * ボタンクリックのリスナー
     */
    private class ButtonClickListener(activity: BrowserActivity) : View.OnClickListener {
        private var weakActivity: WeakReference<BrowserActivity>

        init {
            this.weakActivity = WeakReference(activity)
        }

        override fun onClick(v: View) {
            val activity = weakActivity.get()
            if (activity != null) {
                val app = activity.getApplication() as NoichigoApplication
                // Taps that arrive while the application's doubleClickChecker reports an event in
                // progress are dropped.
                if (app.doubleClickChecker.nowEventRunning()) {
                    return
                }

                // Buttons are told apart by identity against the activity's fields; all five share
                // this one listener.
                if (v === activity.closeBtn) {
                    activity.callAction(JsInterface.ActionType.Close)
                } else if (v === activity.backBtn) {
                    // Back and forward start the form check only when history allows the move,
                    // matching the enabled state set in doUpdateVisitedHistory.
                    if (activity.webView!!.canGoBack())
                        activity.callAction(JsInterface.ActionType.Back)
                } else if (v === activity.forwardBtn) {
                    if (activity.webView!!.canGoForward())
                        activity.callAction(JsInterface.ActionType.Forward)
                } else if (v === activity.reloadBtn) {
                    activity.callAction(JsInterface.ActionType.Reload)
                } else if (v === activity.otherBtn) {
                    // The item order is fixed: DialogClickListener maps index 0 to opening in a
                    // browser and index 1 to copying the URL.
                    val listItems = arrayOf("ブラウザで開く", "URLをコピー")

                    val builder = AlertDialog.Builder(activity)
                    builder.setItems(listItems, DialogClickListener(activity))

                    // The neutral button has no listener, so it only dismisses the dialog.
                    builder.setNeutralButton("キャンセル", null).show()
                }
            }
        }
    }

    /**
     * ダイアログクリックリスナー.
     */
    private class DialogClickListener(activity: BrowserActivity) : DialogInterface.OnClickListener {
        private var weakActivity: WeakReference<BrowserActivity>

        init {
            this.weakActivity = WeakReference(activity)
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            val activity = weakActivity.get()
            if (activity != null) {
                // which is the tapped item's index in listItems; other values, such as button
                // codes, are ignored.
                if (which == 0) {
                    activity.shareToBrowser(activity.webView!!.url)
                } else if (which == 1) {
                    activity.copyToClipboard(activity.webView!!.url)
                }
            }
        }
    }

    /**
     * ページNumber取得コールバック.
     */
    private class PageNumberCallback(activity: BrowserActivity, val shouldFinishAfterCallback:Boolean) : AsyncTaskCallback<String, Exception> {
        /**
         * shouldFinishAfterCallback is true when started from onCreate, where the browser only
         * served as a redirect, and false from openBookPage, where the browser stays underneath.
         */
        private var weakActivity: WeakReference<BrowserActivity>

        init {
            this.weakActivity = WeakReference(activity)
        }
        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get()
            if (activity != null) {
                val details: PageNumber
                try {
                    // Parses the response XML into PageNumber in non-strict mode. A null result
                    // throws inside the try block as well, so it ends in the same parse error
                    // message without opening a page.
                    details = Persister().read(PageNumber::class.java, IOUtil.getByteArrayInputStream(result!!), false)
                } catch (e: Exception) {
                    LogUtil.e(e)
                    Utility.dispErrMsg4PersingErr(activity.getApplicationContext())
                    return
                }

                val intentPage = Intent(activity, BookPageActivity::class.java)
                intentPage.putExtra("bookId", details.bookId)
                intentPage.putExtra("pageNum", details.pageNumber)

                // Opens the resolved book and page with request code 0, so returning with
                // RESULT_OK triggers the reload branch of onActivityResult.
                activity.startActivityForResult(intentPage, 0)
                if(shouldFinishAfterCallback) {
                    activity.finish()
                }
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get()
            if (activity != null) {
                // Network or task failures only show an error; the browser stays as it is.
                Utility.dispErrMsg4FailedTask(activity, err)
            }
        }
    }

    /**
     * BroadCastReceiver
     */
    private class LocalBroadcastReceiver(activity: BrowserActivity) : BroadcastReceiver() {

        val weakActivity: WeakReference<BrowserActivity>

        init {
            this.weakActivity = WeakReference(activity)
        }

        override fun onReceive(context: Context, intent: Intent) {
            val activity = weakActivity.get()
            // Any broadcast matching the registered LoginBackBtn filter closes this browser.
            if (activity != null) {
                //ロゴアウト処理対応。
                activity.finish()
            }
        }
    }

    companion object {
        /**
         * Intent extra keys. ARG_URL is also the query parameter name read from VIEW intents.
         */
        const val ARG_URL = "url"
        const val ARG_TRACKING_SCREEN = "trackingScreen"
        const val ARG_NEED_TO_LOGIN = "needToLogin"
    }

    /**
     * Request code onActivityResult treats as the file chooser's reply.
     */
    private val FILECHOOSER_RESULTCODE = 1
}
