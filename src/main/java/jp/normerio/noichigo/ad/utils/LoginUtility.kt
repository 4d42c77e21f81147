package jp.normerio.noichigo.ad.utils

import android.content.Context
import android.webkit.CookieManager

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.noichigo.ad.BuildConfig

/**
 * ログインに関するユーティリティクラス。
 *
 */
object LoginUtility {

    /**
     * Webログイン用APIを呼び出す
     *
     * @param context コンテキスト
     * @param userId 呼び出しユーザID
     * @param uuid UUID
     * @param callback 呼び出し後実行Callback
     */
    fun loginNoichigoWeb(
            context: Context,
            userId: String?,
            uuid: String?,
            callback: AsyncTaskCallback<*, *>) {

        val requestParams = HashMap<String, String?>()
        val webRequest = ContentsDataRequestTask(context, requestParams)
        webRequest.isCookieFlg = true
        webRequest.setCallback(callback)
        webRequest.inputCookies = CookieManager.getInstance().getCookie("https://www.books-site.example")

        var targetUrl = ""
        // The same map passed to the task above is filled here, after the task has been created.
        requestParams["uuid"] = uuid
        // The flavour is noichigo, so the user ID goes under "user_id" and the
        // appLogin endpoint is used.
        if (BuildConfig.FLAVOR == "noichigo") {
            requestParams["user_id"] = userId
            // The value is kept with its leading space.
            webRequest.additionalUA = " noichigo"
            targetUrl = BooksConstants.NOICHIGO_API_SSL_URL + "appLogin"
        } else {
            requestParams["id"] = userId
            targetUrl = "https://www.books-site.example/spn/app/web-login.htm?c=n"
        }
        webRequest.execute(targetUrl)
    }
}
