/*
 * Sends a form-encoded POST over HTTPS on an IO thread and reports the body or the failure to a
 * callback on the main thread. execute launches a coroutine that runs task, which fills
 * statusCode, err, the result and, when isCookieFlg is set, outputCookies. The coroutine then
 * picks onFinishTask or onFailedTask from those fields. isCookieFlg also decides whether the
 * callback gets a JsonContentsWithCookies or a plain string. The callback, the cookies and the
 * user-agent fields should be set before execute, because task reads them while it runs.
 */
package jp.normerio.books.commons.android.task

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import jp.normerio.books.commons.android.BuildTypeConfig
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.callback.bean.JsonContentsWithCookies
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.util.CommonUtility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContentsDataRequestTask (context: Context, private val paramMap: Map<out String?, Any?>?) {

    companion object {
        var userAgent = ""
        private const val TIMEOUT = 20000

        /**
         * Only 200, 201, 202, 203 and 204 count as success; any other code, redirects included,
         * leaves the result null.
         */
        private fun isOkStatus(statusCode: Int): Boolean {
            return when (statusCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_ACCEPTED, HttpURLConnection.HTTP_NOT_AUTHORITATIVE, HttpURLConnection.HTTP_NO_CONTENT -> true
                else -> false
            }
        }
    }

    /**
     * setCallback stores this through an unchecked cast; while it is null, results are dropped.
     */
    private var callback: AsyncTaskCallback<Any, Any>? = null
    private var statusCode: Int = 0
    private var siteId: String? = null
    private var err: Exception? = null
    private var contentsDataRequestTask: ContentsDataRequestTask? = null
    var inputCookies: String? = null
    var outputCookies: List<String>? = null
    var additionalUA: String = ""
    var isCookieFlg = false

    /**
     * The package decides the siteId that is added to every request body; any other package leaves
     * it null.
     */
    init {
        siteId = when(context.packageName){
            BooksConstants.PACKAGE_NAME_NI -> BooksConstants.SITE_ID_NI
            BooksConstants.PACKAGE_NAME_BC -> BooksConstants.SITE_ID_BC
            else -> null
        }
    }

    private var job: Job? = null
    fun execute(vararg params: String) {
        // Keeps a reference to itself until the request has finished
        contentsDataRequestTask = this
        // The coroutine runs on Main so that both callbacks run on the main thread, while task
        // moves the network work to IO.
        job = CoroutineScope(Dispatchers.Main).launch {
            val result = task(params)
            // Success needs a body and no recorded error. A response that is not 2xx, with no
            // exception, gives a null result and a null err, so it is reported as a failure with
            // its code; for example, a 404 calls onFailedTask("404", null).
            if (result != null && err == null) {
                if (isCookieFlg) {
                    val jsonContentsWithCookies = JsonContentsWithCookies()
                    jsonContentsWithCookies.jsonStr = result
                    jsonContentsWithCookies.cookies = outputCookies?.toMutableList()
                    callback?.onFinishTask(jsonContentsWithCookies)
                } else {
                    callback?.onFinishTask(result)
                }
            } else {
                // 例外がtaskから出てくる場合失敗とする
                if (isCookieFlg) {
                    val jsonContentsWithCookies = JsonContentsWithCookies()
                    jsonContentsWithCookies.status = statusCode.toString()
                    callback?.onFailedTask(jsonContentsWithCookies, err)
                } else {
                    callback?.onFailedTask(statusCode.toString(), err)
                }
            }
            // This is cleared only after the callback has run; cancel also clears it.
            contentsDataRequestTask = null
        }
    }

    private suspend fun task(strings: Array<out String>): String? {

        var result: String? = null

        withContext(Dispatchers.IO) {

            // These are reset so that a reused instance does not report an earlier request's
            // status or error.
            statusCode = 0
            err = null

            // Only the first argument is used as the URL.
            val url = URL(strings[0])
            var connection: HttpsURLConnection? = null
            try {
                // The URL must use https for this cast to succeed.
                connection = url.openConnection() as HttpsURLConnection
                connection.addRequestProperty("Cookie", inputCookies)
                connection.connectTimeout = TIMEOUT
                connection.readTimeout = TIMEOUT
                connection.requestMethod = "POST"
                connection.setRequestProperty("User-Agent", userAgent + additionalUA)

                // Redirects are not followed, so a 302 or 303 reaches the branch below and can be
                // inspected.
                connection.instanceFollowRedirects = false

                // Builds that are not production add Basic authentication, with the credentials
                // chosen by the request host.
                if(!BuildTypeConfig.PRODUCTION){
                    var userpass = BuildTypeConfig.BASIC_AUTH_USER_NAME + ":" + BuildTypeConfig.BASIC_AUTH_PASSWORD
                    if(url.host.contains("novel-site.example")) {
                        userpass = BuildTypeConfig.NI_BASIC_AUTH_USER_NAME + ":" + BuildTypeConfig.NI_BASIC_AUTH_PASSWORD
                    }
                    // NO_WRAP keeps the encoded credentials on one line with no trailing newline.
                    val basicAuth = "Basic " + Base64.encodeToString(userpass.toByteArray(), Base64.NO_WRAP)
                    connection.setRequestProperty ("Authorization", basicAuth)
                }

                if (null != paramMap) {
                    // Adds siteId to the body; when the package is not one of the two listed,
                    // siteId is null and nothing is added.
                    val builder = Uri.Builder()
                    siteId?.let { builder.appendQueryParameter("siteId", it) }
                    for ((key, paramValue) in paramMap) {
                        // A List value repeats its key once per element; for example, ids=[1,2]
                        // becomes ids=1&ids=2.
                        if (paramValue is List<*>) {
                            for (value in paramValue) {
                                builder.appendQueryParameter(key, value.toString())
                            }
                        } else {
                            builder.appendQueryParameter(key, paramValue.toString())
                        }
                    }
                    val uri = builder.build()
                    // encodedQuery is the percent-encoded pairs joined by &, without a leading
                    // '?', which forms the body.
                    val query = uri.encodedQuery

                    // doOutput must be set before outputStream is requested, or the body cannot be
                    // written.
                    connection.doOutput = true
                    val out = PrintStream(connection.outputStream)
                    out.print(query)
                    out.close()
                }
                connection.connect()
                statusCode = connection.responseCode

                if (isOkStatus(statusCode)) {
                    val inputStream = connection.inputStream
                    val sb = StringBuffer()
                    // The body is decoded as UTF-8 and read one character at a time until read()
                    // returns -1.
                    val br = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                    var inputText = br.read()
                    while (inputText != -1) {
                        sb.append(inputText.toChar())
                        inputText = br.read()
                    }
                    result = sb.toString()
                    br.close()

                    if (isCookieFlg) {
                        // Cookies are captured only on a successful response; otherwise
                        // outputCookies keeps its previous value.
                        outputCookies = connection.headerFields["Set-Cookie"]
                    }
                } else if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    val location = connection.getHeaderField("Location")
                    //メンテナンスリダイレクトの場合
                    if (CommonUtility.isURL(location, "mente.publisher.example")) {
                        // A redirect to the maintenance host becomes an error; any other redirect
                        // just leaves the result null.
                        throw MaintenanceException()
                    }

                }

            } catch (e: IOException) {
                err = e
                e.printStackTrace()
            } catch (e: MaintenanceException) {
                err = e
                e.printStackTrace()
            }finally {
                // The connection is released on every path, whether it succeeded, failed or threw.
                connection?.disconnect()
            }

        }

        // The result stays null unless the response code was in the success set.
        return result
    }

    class MaintenanceException : Exception()

    /**
     * A null argument is ignored, so any earlier callback stays in place.
     */
    fun setCallback(callback: Any?) {
        if (callback != null) {
            this.callback = callback as AsyncTaskCallback<Any, Any>?
        }
    }

    /**
     * This is false before execute has been called, and after the job has finished or been
     * cancelled.
     */
    val isActive: Boolean
        get() {
            job?.let {
                return it.isActive
            }
            return false
        }

    fun cancel(){
        // If the job is cancelled before task returns, the launch block stops when withContext
        // resumes, so neither callback is called.
        job?.let {
            it.cancel()
        }
        contentsDataRequestTask = null
    }
}
