/*
 * Loads URLs into a WebView behind a web login that is renewed once its stored expiry has passed.
 * loadUrlWithLoginCookie checks the expiry kept in the loginData preferences. If the login is
 * still valid it loads at once; otherwise a login request starts, and WebLoginCallback loads the
 * URL only after the login succeeds, its cookies are set and a new expiry is stored. loadOrPostUrl
 * sends URLs whose query holds uuid= as a POST body and loads all others directly.
 */
package jp.normerio.noichigo.ad.utils

import android.content.Context
import android.webkit.WebView
import io.karte.android.core.usersync.UserSync
import java.util.Calendar
import java.util.Date
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.callback.bean.JsonContentsWithCookies
import jp.normerio.books.commons.android.util.CookieUtility
import jp.normerio.noichigo.ad.BuildTypeConfig
import org.apache.commons.lang.StringUtils
import org.json.JSONException
import org.json.JSONObject

object WebViewUtil {

    /**
     * Returns true when no login is recorded or the stored expiry is still ahead. Only an expired
     * login returns false; it then starts a new web login with the stored id and uu, and that
     * login's callback does the load. A missing expiry reads as 0, the epoch, so it counts as
     * expired.
     */
    fun hasValidWebLoginCookie(context: Context, callback: WebLoginCallback) : Boolean {
        val sharedPref = context.getSharedPreferences("loginData", Context.MODE_PRIVATE)
        var result = true

            if (sharedPref.getBoolean("logined", false)) {
                val expire = sharedPref.getLong("webLoginExpireTime", 0)
                val calDeadline = Calendar.getInstance()
                calDeadline.timeInMillis = expire

                val calNow = Calendar.getInstance()
                calNow.time = Date()

                if (calDeadline < calNow) {
                    result = false

                    // webログイン時にエラーだったら、くりあされる
                    //期限切れならもう一度webログインかける。正常にログイン出来ればWebViewをロードする
                    val id = sharedPref.getString("id", null)
                    val uu = sharedPref.getString("uu", null)
                    LoginUtility.loginNoichigoWeb(context, id!!, uu!!, callback)
                }
            }

        return result
    }

    /**
     * Exactly one path loads the page: directly when the check returns true, or through
     * WebLoginCallback after a successful re-login.
     */
    fun loadUrlWithLoginCookie(webView: WebView, url : String, ) {
        if (hasValidWebLoginCookie(webView.context, WebLoginCallback(webView, url))) {
            loadOrPostUrl(webView, url)
        }
    }

    /**
     * Splits on '?'. With exactly two parts and uuid= in the query, the base gets ?c=n and the
     * query becomes the POST body, so path?uuid=1&x=2 posts uuid=1&x=2 to path?c=n. UserSync
     * parameters are appended only when the application key is set.
     */
    private fun loadOrPostUrl(webView: WebView, url : String, ) {
        val array = StringUtils.split(url, "?")
        if (array != null) {
            if (array.size == 2 && array[1].indexOf("uuid=") >= 0) {
                var post = array[0] + "?c=n"

                //karte導入
                post =
                    BuildTypeConfig.KARTE_APPLICATION_KEY?.let { UserSync.appendUserSyncQueryParameter(post) } ?: post

                webView.postUrl(post, array[1].toByteArray())
            } else {
                webView.loadUrl(BuildTypeConfig.KARTE_APPLICATION_KEY?.let { UserSync.appendUserSyncQueryParameter(url) } ?: url)
            }
        }
    }

    class WebLoginCallback(private val webview: WebView, private val url : String) :
        AsyncTaskCallback<JsonContentsWithCookies, Exception> {

        /**
         * A rejected login clears the stored login data and returns without loading, and a JSON
         * error shows the parse error toast and also stops. The success check applies only to the
         * two named services; any other service goes straight on to the cookies.
         */
        override fun onFinishTask(result: JsonContentsWithCookies?) {

            try {

                val json = JSONObject(result!!.jsonStr!!)

                if (Constants.SERVICE == Constants.SERVICE_NOICHIGO) {
                    if ("200" != json.getString("status")) {
                        LoginDataController.getNewInstance(webview, url).clearLoginData()
                        return
                    }
                } else if (Constants.SERVICE == Constants.SERVICE_BERRYS) {
                    if ("OK" != json.getJSONObject("data").getString("result")) {
                        LoginDataController.getNewInstance(webview, url).clearLoginData()
                        return
                    }
                }
            } catch (e: JSONException) {

                Utility.dispErrMsg4PersingErr(webview.context)
                return
            }

            val cookieStrs = result.cookies
            if (cookieStrs != null) {
                for (cokStr in cookieStrs) {
                    // Cookies go to the site (Const.URL_TOP) for every service, and are set before the
                    // page loads so the request carries them.
                    CookieUtility.setCookie(
                        Const.URL_TOP,
                        cokStr
                    )
                }
            }


            // The new expiry, now plus SESSION_COOKIE_TIME_OUT_TIME seconds, is stored before
            // loading so that later calls to hasValidWebLoginCookie load without logging in again.
            val sharedPref = webview.context.getSharedPreferences("loginData", Context.MODE_PRIVATE)

            val editor = sharedPref.edit()
            val now = Calendar.getInstance()
            now.add(Calendar.SECOND, ConstCommon.SESSION_COOKIE_TIME_OUT_TIME)
            editor.putLong("webLoginExpireTime", now.timeInMillis)
            editor.apply()

            WebViewUtil.loadOrPostUrl(webview, url)
        }

        /**
         * Shows a message for the failure only; the URL is not loaded and the stored login data is
         * kept.
         */
        override fun onFailedTask(status: JsonContentsWithCookies?, err: Exception?) {

            Utility.dispErrMsg4FailedTask(webview.context, err)
        }
    }


    /**
     * Loads the URL once the logout task finishes, whatever its result holds; on failure it only
     * shows a message.
     */
    class WebLogoutCallback(private val webView: WebView, private val url : String) :
        AsyncTaskCallback<JsonContentsWithCookies, Exception> {

        override fun onFinishTask(result: JsonContentsWithCookies?) {

            WebViewUtil.loadOrPostUrl(webView, url)
        }

        override fun onFailedTask(status: JsonContentsWithCookies?, err: Exception?) {

            Utility.dispErrMsg4FailedTask(webView.context, err)
        }
    }

}
