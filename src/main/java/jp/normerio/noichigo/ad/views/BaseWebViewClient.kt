/*
 * Routes WebView navigation for the app's in-app browser screens. shouldOverrideUrlLoading tests
 * each URL in turn against deep-link, mailto, login/logout/signup, impression-note, review,
 * book-page and owner-site patterns, and the build flavor decides which tests run. On the first
 * match it starts an app screen or an external app and cancels the load. onReceivedError and
 * onPageFinished share errorFlg, so a failed load keeps the WebView hidden through the next
 * finish, and onPageFinished sets isLoaded, which changes how later owner-site links are routed.
 * The activity and the book-page delegate are held weakly, so a collected target changes routing
 * rather than being kept alive.
 */
package jp.normerio.noichigo.ad.views

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.lang.ref.WeakReference
import java.net.HttpCookie
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.CookieUtility
import jp.normerio.noichigo.ad.BookPageActivity
import jp.normerio.noichigo.ad.BrowserActivity
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.FragmentContainerActivity
import jp.normerio.noichigo.ad.ImpressionNoteEditActivity
import jp.normerio.noichigo.ad.LoginActivity
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.ReviewByBookActivity
import jp.normerio.noichigo.ad.SendEmailActivity
import jp.normerio.noichigo.ad.interfaces.BookPageDelegatable
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.LoginDataController
import jp.normerio.noichigo.ad.utils.Utility
import jp.normerio.noichigo.ad.utils.WebViewUtil
import org.apache.commons.lang.StringUtils

open class BaseWebViewClient: WebViewClient {

    /**
     * Set by onPageFinished and never reset here. Once it is true, owner-site links that are not
     * allowed as internal transitions open in BrowserActivity, so only the first page and links
     * followed before it finishes load in this WebView.
     */
    var isLoaded = false
    /**
     * Null when the no-arg constructor is used. Login then falls back to startActivity on the
     * view's context, and tweet interception in onLoadResource returns without stopping the load.
     */
    internal var weakActivity: WeakReference<Activity>? = null
    /**
     * When true, owner-site links stay in this WebView but load only if
     * WebViewUtil.hasValidWebLoginCookie accepts them; a WebLoginCallback for the view and URL is
     * passed to that check.
     */
    var isAllowInternalTransition = false
    /**
     * Raised by onReceivedError and cleared by the next onPageFinished, so exactly one finish
     * after an error leaves the view hidden instead of showing it.
     */
    private var errorFlg = false
    /**
     * Weak like weakActivity; a cleared reference makes book-page links load in the WebView
     * instead of being delegated.
     */
    private var weakBookPageDelegateObj: WeakReference<BookPageDelegatable>? = null

    constructor()
    constructor(activity: Activity) {
        weakActivity = WeakReference(activity)
    }

    /**
     * Returning true cancels the WebView load; returning false lets the WebView load the URL. If
     * the activity has been collected, every URL loads in place. A client made without an
     * activity starts every screen from the view's context.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val context = view.context
        // Null when no activity was given; the early return fires only when a reference exists but
        // its activity is gone.
        val activity = weakActivity?.run { get() ?: return false }

        // Custom-scheme links never load in the WebView. For example, a query of activity=true
        // opens FragmentContainerActivity with the full URL, while activity=0 or no parameter goes
        // to ACTION_VIEW.
        if (StringUtils.startsWith(url, Const.DEEP_LINK_SCHEME_HOST)) {
            val uri = Uri.parse(url)

            //activity=1(またはtrue)が指定されている場合、FragmentContainerActivityを起動
            val activityValue = uri.getQueryParameter("activity")
            if ("1" == activityValue || "true" == activityValue) {
                val intent = Intent(context, FragmentContainerActivity::class.java)
                intent.putExtra(FragmentContainerActivity.ARG_CUSTOM_SCHEME_URL, url)
                context.startActivity(intent)

            } else {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            return true
        }


        // The load is cancelled whether or not an email app accepts the ACTION_SENDTO intent.
        if (StringUtils.startsWith(url, "mailto:")) {
            val uri = Uri.parse(url)
            val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
            emailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                context.startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
                // メールアプリが無い場合は何もしない
            }
            return true
        }

        val uri = Uri.parse(url)
        // クエリ部分を除いた部分を取得
        val targetUrl = uri.buildUpon().clearQuery().build().toString()

        // Berrys auth pages are intercepted before the book-id checks. Logout is built from
        // view.url, the page currently shown, rather than the clicked URL.
        if (BuildConfig.FLAVOR == "berrys") {
            if (CommonUtility.isURL(targetUrl, Const.LOGIN_URL_REGEX)) {
                val loginIntent = Intent(context, LoginActivity::class.java)
                // Started for result when an activity is held, so that activity receives the login
                // outcome with request code 0.
                activity?.startActivityForResult(loginIntent, 0) ?: context.startActivity(loginIntent)
                return true
            } else if (CommonUtility.isURL(targetUrl, Const.LOGOUT_URL_REGEX)) {
                val loginDataController = LoginDataController.getNewInstance(view, view.url!!)
                loginDataController.logOut(WebViewUtil.WebLogoutCallback(view, view.url!!))
                return true
            } else if (CommonUtility.isURL(targetUrl, Const.SIGNUP_URL_REGEX)) {
                context.startActivity(Intent(context, SendEmailActivity::class.java))
                return true
            }
        }

        // Applies to every flavor; a non-null book id claims the URL before any owner-site
        // routing.
        val impressionNoteBookId = Utility.getBookIdFromImpressionNoteUrl(url)
        if (impressionNoteBookId != null) {
            val intent = Intent(context, ImpressionNoteEditActivity::class.java)
            intent.putExtra("bookId", impressionNoteBookId)
            context.startActivity(intent)
            return true
        }
        val reviewBookId = Utility.getBookIdFromReviewUrl(url)
        if (reviewBookId != null) {
            val intent = Intent(context, ReviewByBookActivity::class.java)
            intent.putExtra("bookId", reviewBookId)
            context.startActivity(intent)
            return true
        }

        // Page links go to BookPageActivity with book id and page number. Any URL whose start does
        // not match the owner pattern, tested on the raw url with its query, goes to an external
        // app.
        if (BuildConfig.FLAVOR == "berrys") {
            val pageInfoFrmUrl = Utility.getPageInfoFrmUrl(url)
            if (pageInfoFrmUrl != null) {
                val intent = Intent(context, BookPageActivity::class.java)
                intent.putExtra("bookId", pageInfoFrmUrl.bookId)
                intent.putExtra("pageNum", pageInfoFrmUrl.pageNumber)
                context.startActivity(intent)
                return true
            }
            if (!CommonUtility.isURL(url, "^" + Const.OWNER_URL_REGEX)) {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true

            } else if (isAllowInternalTransition) {
                // A false result cancels the load; a true result falls through to the final return
                // false, letting the WebView load the URL.
                if (!WebViewUtil.hasValidWebLoginCookie(context, WebViewUtil.WebLoginCallback(view, url))) {
                    return true
                }
            } else if (isLoaded) {
                val intent = Intent(context, BrowserActivity::class.java)
                intent.putExtra("url", url)
                context.startActivity(intent)
                return true
            }

        }


        // Mirrors the berrys auth handling, but adds delegated book pages and tests the owner
        // pattern against targetUrl, the query-free URL.
        if (BuildConfig.FLAVOR == "noichigo") {
            // URLがno-ichigoのログイン開始ページにマッチする場合
            if (CommonUtility.isURL(targetUrl, Const.LOGIN_URL_REGEX)) {
                val loginIntent = Intent(context, LoginActivity::class.java)
                if (activity == null) {
                    context.startActivity(loginIntent)
                } else {
                    activity.startActivityForResult(loginIntent, 0)
                }
                return true
            } else if (CommonUtility.isURL(targetUrl, Const.LOGOUT_URL_REGEX)) {
                val loginDataController = LoginDataController.getNewInstance(view, view.url!!)
                loginDataController.logOut(WebViewUtil.WebLogoutCallback(view, view.url!!))
                return true
            } else if (CommonUtility.isURL(targetUrl, Const.SIGNUP_URL_REGEX)) {
                context.startActivity(Intent(context, SendEmailActivity::class.java))
                return true
            } else if (Utility.isNiPageURL(targetUrl) || CommonUtility.isURL(targetUrl, Constants.NI_BOOK_URL)) {

                // If no delegate was set, or it has been collected, the WebView loads the book URL
                // itself.
                val bookPageDelegatable = this.weakBookPageDelegateObj?.get() ?: return false
                bookPageDelegatable.openBookPage(url)
                return true
            } else if (!CommonUtility.isURL(targetUrl, "^" + Const.OWNER_URL_REGEX)) {
                try {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    // LINEをインストールしていない場合にActivityNotFoundExceptionが発生するため
                    if (url.startsWith("line://")) {
                        val toast = Toast.makeText(context, Constants.LINE_ERROR, Toast.LENGTH_SHORT)
                        toast.setGravity(android.view.Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }

                return true

            } else if (isAllowInternalTransition) {
                if (!WebViewUtil.hasValidWebLoginCookie(context, WebViewUtil.WebLoginCallback(view, url))) {
                    return true
                }
            } else if (isLoaded) {
                val intent = Intent(context, BrowserActivity::class.java)
                intent.putExtra("url", url)
                context.startActivity(intent)
                return true
            }

        }

        // Reached when no branch claims the URL; in flavors other than berrys and noichigo this
        // follows any miss of the shared book-id checks.
        return false
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        //エラーのため画面を非表示に
        view.visibility = View.INVISIBLE

        // onPageFinishedで画面を再表示しないようにするため
        errorFlg = true

        // Host lookup failures show the network message and connect failures show the maintenance
        // message. Every other code shows the generic error.
        val errMsg = when (errorCode){
            WebViewClient.ERROR_HOST_LOOKUP -> R.string.network_error_msg
            WebViewClient.ERROR_CONNECT -> R.string.maintenance_msg
            else -> R.string.error_occurred
        }
        val toast = Toast.makeText(view.context, errMsg, Toast.LENGTH_LONG)
        toast.setGravity(android.view.Gravity.CENTER, 0, 0)
        toast.show()
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        if (BuildConfig.FLAVOR == "noichigo") {
            handler.proceed("", "")
        } else if (BuildConfig.FLAVOR == "berrys") {
            handler.proceed("", "")
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        isLoaded = true
        // A page whose title starts with ERROR_PAGE_TITLE counts as failed and is hidden, unless
        // it is ERROR_FILE_URL itself. This branch leaves errorFlg untouched, so a pending error
        // flag carries over to a later finish.
        if (StringUtils.startsWith(view.title, ConstCommon.ERROR_PAGE_TITLE) && ConstCommon.ERROR_FILE_URL != url) {
            //エラーのため画面を非表示に
            view.visibility = View.INVISIBLE
            var toast = Toast.makeText(view.context, R.string.error_occurred, Toast.LENGTH_LONG)
            toast.setGravity(android.view.Gravity.CENTER, 0, 0)
            toast.show()

        } else if (errorFlg) {
            // エラー発生時は非表示のまま
            errorFlg = false
        } else {
            // エラーでない場合は画面表示
            view.visibility = View.VISIBLE
        }
        // For noichigo, any URL starting with PASSWORD_EDIT_DONE_URL qualifies. Other flavors also
        // require done=1 in the URL and read cookies for a fixed domain.
        var cookies: List<HttpCookie>? = null
        if (BuildConfig.FLAVOR == "noichigo") {
            if (StringUtils.startsWith(url, Const.PASSWORD_EDIT_DONE_URL)) {
                cookies = CookieUtility.getCookies(Const.COOKIE_DOMAIN, url)
            }
        } else if (StringUtils.startsWith(url, Const.PASSWORD_EDIT_DONE_URL) && StringUtils.contains(url, "done=1")) {
            cookies = CookieUtility.getCookies(".berrys-cafe.jp", url)
        }

        if (cookies != null) {
            var appClientUuid = ""
            // If several cookies share the UUID name, the last one wins. An empty value leaves
            // preferences untouched.
            for (cookie in cookies) {
                if (ConstCommon.UUID_COOKIE_NAME == cookie.name) {
                    appClientUuid = cookie.value
                }
            }
            if (StringUtils.isNotEmpty(appClientUuid)) {
                val sp = view.context.getSharedPreferences("loginData", Context.MODE_PRIVATE)
                val editor = sp.edit()
                val isLogined = sp.getBoolean("logined", false)
                // The UUID is stored under key uu only for a user already marked as logged in;
                // apply writes it asynchronously.
                if (isLogined) {
                    editor.putString("uu", appClientUuid)
                    editor.apply()
                }
            }
        }

        super.onPageFinished(view, url)
    }

    override fun onLoadResource(view: WebView, url: String) {
        // ツイート画面は読み込みを止めて外部アプリで開く
        if (BuildConfig.FLAVOR == "noichigo") {
            // Noichigo handles tweet-intent URLs by stopping the page load and opening them
            // through the held activity. No resource in this flavor reaches the super call, while
            // other flavors always call it.
            if (url.startsWith("https://twitter.com/intent/tweet")) {
                val activity = weakActivity?.get() ?: return
                view.stopLoading()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
            }
        } else {
            super.onLoadResource(view, url)
        }
    }

    fun setBookPageDelegateObj(bookPageDelegateObj: BookPageDelegatable?) {
        // Passing null still stores a reference whose get() returns null, which the book-page
        // branch treats as having no delegate.
        this.weakBookPageDelegateObj = WeakReference(bookPageDelegateObj)
    }
}
