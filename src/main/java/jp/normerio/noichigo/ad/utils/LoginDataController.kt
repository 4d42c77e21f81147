/*
 * Sends a logout request to one of two server endpoints chosen by build flavour and, when the
 * server reports success, resets the "loginData" shared preferences. The companion getNewInstance
 * overloads pick a private constructor that fixes the instance's mode: Activity-backed or
 * WebView-backed. clearLoginData passes its outcome to doAfterClearLoginData, which broadcasts a
 * LogOut action and shows a dialog or finishes the Activity in Activity mode, or shows a toast and
 * reloads the stored URL in WebView mode. logOut instead hands its outcome to a caller-supplied
 * callback, after also flagging push settings for update and sending a Karte identify event. A
 * companion timestamp shared by all instances hides the password-changed message when calls arrive
 * within four seconds of the previous one.
 */
package jp.normerio.noichigo.ad.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.karte.android.core.usersync.UserSync

import jp.normerio.books.commons.android.BuildTypeConfig
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.callback.bean.JsonContentsWithCookies
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum

import org.json.JSONException
import org.json.JSONObject

/**
 * ログインデータに関する処理を行うクラス。
 *
 */
class LoginDataController {

    /**
     * Defaults to true, so only the two-argument Activity constructor can stop the OK button from
     * finishing the Activity.
     */
    private var willFinish = true
    /**
     * Set only by the Activity constructors; when non-null, doAfterClearLoginData takes the
     * Activity branch and never reaches the WebView branch.
     */
    private var activity: Activity? = null
    private var context: Context? = null
    /**
     * Set together with url only by the WebView constructor; the reload branch needs both to be
     * non-null.
     */
    private var webView: WebView? = null
    /**
     * Reassigned with the user sync query parameter before each reload, so a later call on the
     * same instance passes the already rewritten URL back into UserSync.
     */
    private var url: String? = null

    /**
     * アプリ内ログインクラスインスタンス生成用プライベートコンストラクタ。
     *
     * @param activity ログインエラーダイアログ表示用Activityインスタンス
     */
    private constructor(activity: Activity) {
        this.activity = activity
        // Preferences, strings and toasts use the application context, while the Activity itself
        // is kept for the dialog, the broadcast and finish().
        this.context = activity.applicationContext
    }

    /**
     * プライベートコンストラクタ。
     *
     * @param activity 画面Activity（ログインエラーダイアログ表示用）
     * @param willFinish 画面終了フラグ
     */
    private constructor(activity: Activity,
                        willFinish: Boolean) {
        this.willFinish = willFinish
        this.activity = activity
        this.context = activity.applicationContext
    }

    /**
     * Web版ログインクラスインスタンス生成用プライベートコンストラクタ。
     *
     * @param webView 表示用webviewインスタンス
     * @param url ログイン成功時遷移url
     */
    private constructor(webView: WebView, url: String) {
        this.context = webView.context
        this.webView = webView
        this.url = url
    }

    /**
     * ログインデータをクリアする。
     */
    fun clearLoginData() {
        // context!! holds for instances built by all three constructors, since each one sets
        // context. No request parameters are passed, so the session is identified by the cookies
        // attached next.
        val webRequest = ContentsDataRequestTask(this.context!!, HashMap<String, String>())
        webRequest.isCookieFlg = true
        // Forwards the WebView cookie store's cookies for the site domain. getCookie returns null
        // when there are none.
        webRequest.inputCookies = CookieManager.getInstance().getCookie("https://www.books-site.example")
        webRequest.setCallback(object : AsyncTaskCallback<JsonContentsWithCookies, Exception> {
            // Even on a transport or server failure, doAfterClearLoginData(false) still runs. The
            // Activity therefore still gets the LogOut broadcast and a WebView is still reloaded,
            // but no dialog or password message is shown.
            override fun onFailedTask(status: JsonContentsWithCookies?,
                                      err: Exception?) {
                //クライアント, サーバでエラーが発生した場合のエラー処理
                Utility.dispErrMsg4FailedTask(context, err)

                //画面遷移, エラーメッセージ処理
                doAfterClearLoginData(false)
            }

            override fun onFinishTask(result: JsonContentsWithCookies?) {
                try {
                    // A null result or jsonStr gives an empty body, which JSONObject rejects
                    // with a JSONException, so it counts as a failed logout below.
                    val contentsJsonStr = result?.jsonStr ?: ""
                    val json = JSONObject(contentsJsonStr)
                    // The flavour is noichigo, so only the "status" field equal to
                    // "200" decides success.
                    val logoutSucceeded = if (BuildConfig.FLAVOR == "noichigo") {
                        "200" == json.getString("status")
                    } else {
                        // In the berrys flavour, success needs data.result equal to "OK", for
                        // example {"data":{"result":"NG"}} gives false. A missing "data" or
                        // "result" key throws JSONException, and any other flavour short-circuits
                        // to false without reading the JSON.
                        BuildConfig.FLAVOR == "berrys" && "OK" == json.getJSONObject("data").getString("result")
                    }
                    // Valid JSON that reports failure ends here: doAfterClearLoginData is not
                    // called, so no broadcast, dialog or reload follows.
                    if (logoutSucceeded) {
                        // The same five keys are reset in logOut. apply() writes in the
                        // background, so the values are visible in memory at once even before they
                        // reach disk.
                        val settings = context!!.getSharedPreferences("loginData", Context.MODE_PRIVATE)
                        val edit = settings.edit()
                        edit.putString("id", "")
                        edit.putString("uu", "")
                        edit.putBoolean("logined", false)
                        edit.putBoolean("shoedMsg", false)
                        edit.putLong("webLoginExpireTime", 0L)
                        edit.apply()
                        //ログアウト成功, ログインデータクリア時処理
                        doAfterClearLoginData(true)
                    }
                } catch (e: JSONException) {
                    // Covers both malformed bodies and missing keys: a parse error message is
                    // shown, then the flow continues as a failed logout.
                    Utility.dispErrMsg4PersingErr(context!!)
                    //ログアウト失敗, ログインデータクリア時処理
                    doAfterClearLoginData(false)
                }
            }
        })
        //ログアウトURL実行
        if (BuildConfig.FLAVOR == "noichigo") {
            // A request is sent only for the noichigo and berrys flavours. In any other flavour
            // execute is never called, so neither callback ever runs.
            webRequest.execute(BuildTypeConfig.NOICHIGO_SSL_URL + "/api/logOut")
        } else if (BuildConfig.FLAVOR == "berrys") {
            webRequest.execute("https://www.books-site.example/spn/app/web-logout.htm")
        }
    }

    /**
     * ログインデータクリア後に実行する。
     *
     * @param logoutSucceeded ログアウト処理成功時：true, ログアウト処理失敗時：false
     */
    private fun doAfterClearLoginData(logoutSucceeded: Boolean) {
        //前回実行時刻の前後4秒以内に再実行された場合はメッセージを表示しない
        val currentTime = System.currentTimeMillis()
        // The message is suppressed when the previous call was within ±4000 ms. For example, with
        // the last call at 10000, a call at 12500 falls in [6000, 14000] and is suppressed, while
        // one at 15000 shows the message.
        val showsPassChangedMsg = !(LoginDataController.lastPasswordChangedTime != null
                && LoginDataController.lastPasswordChangedTime!! - 4000 <= currentTime
                && currentTime <= LoginDataController.lastPasswordChangedTime!! + 4000)
        // Updated on every call, including failures and suppressed ones. Calls arriving every 3
        // seconds therefore keep the message hidden after the first, and the shared companion
        // value means calls from any instance count.
        LoginDataController.lastPasswordChangedTime = currentTime

        //ログアウトした旨をLocalBroadcastして通知
        if (this.activity != null) {
            // Sent whatever the outcome, so receivers cannot tell success from failure by this
            // action alone.
            val intent = Intent(LocalBroadcastActionEnum.LogOut.actionName)
            LocalBroadcastManager.getInstance(this.activity!!.applicationContext).sendBroadcast(intent)
        }

        //携帯画面遷移
        if (this.activity != null) {
            // A failed logout in Activity mode does nothing beyond the broadcast above.
            if (logoutSucceeded) {
                if (showsPassChangedMsg) {
                    // Pressing OK runs LoginErrDialogListener.doPositiveClick. The negative button
                    // text is null, and the suppressed path below calls the same method directly,
                    // so both paths end the same way.
                    val dialog = BooksDialog.getNewInstance(
                            this.activity!!,
                            this.context!!.getString(R.string.dialog_title_pass_err),
                            this.context!!.getString(R.string.msg_pass_changed),
                            this.context!!.getString(R.string.ok),
                            null,
                            LoginErrDialogListener())
                    //ログインエラーダイアログ表示
                    dialog.show()
                } else {
                    //ログインエラーダイアログの閉じる処理と同じ
                    LoginErrDialogListener().doPositiveClick()
                }
            }
        } else if (this.webView != null && this.url != null) {
            // The toast appears only after a successful, unsuppressed logout, but the reload below
            // runs on every outcome.
            if (logoutSucceeded && showsPassChangedMsg) {
                val toast = Toast.makeText(this.context, R.string.msg_pass_changed, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
            //WebViewリロード
            if (jp.normerio.noichigo.ad.BuildTypeConfig.KARTE_APPLICATION_KEY != null) {
                //user_sync
                this.url = UserSync.appendUserSyncQueryParameter(this.url!!)
            }
            // Loads the possibly rewritten URL stored in the field, not the one passed to the
            // constructor.
            this.webView!!.loadUrl(this.url!!)
        }
    }

    /**
     * アプリ内ログアウト処理。
     *
     * @param callback ログアウト後実行Callback
     */
    fun logOut(callback: AsyncTaskCallback<JsonContentsWithCookies, Exception>) {
        // Request setup mirrors clearLoginData. Only the handling of the response differs.
        val webRequest = ContentsDataRequestTask(this.context!!, HashMap<String, String>())
        webRequest.isCookieFlg = true
        webRequest.inputCookies = CookieManager.getInstance().getCookie("https://www.books-site.example")
        webRequest.setCallback(object : AsyncTaskCallback<JsonContentsWithCookies, Exception> {
            // Holds the caller's callback. The setter returns this anonymous object, so the
            // callback can be attached inline inside the setCallback argument.
            private var callbackAfterLogout: AsyncTaskCallback<JsonContentsWithCookies, Exception>? = null

            fun setCallbackAfterLogout(callbackAfterLogout: AsyncTaskCallback<JsonContentsWithCookies, Exception>): AsyncTaskCallback<JsonContentsWithCookies, Exception> {
                this.callbackAfterLogout = callbackAfterLogout
                return this
            }

            override fun onFailedTask(status: JsonContentsWithCookies?,
                                      err: Exception?) {
                //クライアント, サーバでエラーが発生した場合のエラー処理
                Utility.dispErrMsg4FailedTask(context, err)

                //ログアウト後実行Callback
                if (this.callbackAfterLogout != null) {
                    // The noichigo flavour passes null as status to the caller, while berrys
                    // forwards the original status.
                    if (BuildConfig.FLAVOR == "noichigo") {
                        this.callbackAfterLogout!!.onFailedTask(null, err)
                    } else if (BuildConfig.FLAVOR == "berrys") {
                        this.callbackAfterLogout!!.onFailedTask(status, err)
                    }
                }
            }

            override fun onFinishTask(result: JsonContentsWithCookies?) {
                try {
                    // Unlike clearLoginData, a null result or body is skipped here rather than
                    // turned into a parse error.
                    val contentsJsonStr = result?.jsonStr
                    // A null result or body ends here silently; the caller's callback is not invoked.
                    if (contentsJsonStr != null) {
                        val json = JSONObject(contentsJsonStr)
                        val logoutSucceeded = if (BuildConfig.FLAVOR == "noichigo") {
                            "200" == json.getString("status")
                        } else {
                            BuildConfig.FLAVOR == "berrys" && "OK" == json.getJSONObject("data").getString("result")
                        }
                        // Valid JSON that reports failure neither clears data nor calls the
                        // caller's callback.
                        if (logoutSucceeded) {
                            val settings = context!!.getSharedPreferences("loginData", Context.MODE_PRIVATE)
                            val edit = settings.edit()
                            edit.putString("id", "")
                            edit.putString("uu", "")
                            edit.putBoolean("logined", false)
                            edit.putBoolean("shoedMsg", false)
                            edit.putLong("webLoginExpireTime", 0L)
                            edit.apply()

                            //トースト表示（ログアウトメッセージ）
                            val toast = Toast.makeText(
                                    context,
                                    R.string.logged_out,
                                    Toast.LENGTH_LONG
                            )
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()

                            //通知許可設定更新処理
                            val deviceIdSetting = context!!.getSharedPreferences("deviceId", Context.MODE_PRIVATE)
                            val deviceEdit = deviceIdSetting.edit()
                            deviceEdit.putBoolean("needToUpdatePushSetting", true)
                            // commit() writes synchronously, so the flag is persisted before the
                            // notification-setting API call on the next line starts.
                            deviceEdit.commit()
                            PushNotificationUtil.callUpdateNotificationSettingAPI(context!!)

                            if (this.callbackAfterLogout != null) {
                                // The caller receives null rather than the server result, after
                                // preferences, the toast and the push setting have been handled.
                                this.callbackAfterLogout!!.onFinishTask(null)
                            }
                            //karte
                            val map = mapOf(
                                    TrackingManager.KarteIdentifyParam.IsLogin to false
                            )
                            // Runs after the caller's callback, so code in that callback sees
                            // Karte state from before this update.
                            TrackingManager.sendIdentifyInfo4Karte(map)
                        }
                    }
                } catch (e: JSONException) {
                    // The noichigo flavour reports a parse failure to the caller with null, while
                    // berrys passes the raw result so the caller can inspect the body.
                    Utility.dispErrMsg4PersingErr(context!!)
                    if (this.callbackAfterLogout != null) {
                        if (BuildConfig.FLAVOR == "noichigo") {
                            this.callbackAfterLogout!!.onFailedTask(null, e)
                        } else if (BuildConfig.FLAVOR == "berrys") {
                            this.callbackAfterLogout!!.onFailedTask(result, e)
                        }
                    }
                }
            }
        }.setCallbackAfterLogout(callback))
        //ログアウトURL実行
        if (BuildConfig.FLAVOR == "noichigo") {
            webRequest.execute(BuildTypeConfig.NOICHIGO_SSL_URL + "/api/logOut")
        } else if (BuildConfig.FLAVOR == "berrys") {
            webRequest.execute("https://www.books-site.example/spn/app/web-logout.htm")
        }
    }

    /**
     * ログインエラー用モーダルでのアラート表示用リスナ。
     *
     */
    private inner class LoginErrDialogListener : BooksDialogListener {

        /**
         * 「OK」ボタン押下後のメソッド。
         *
         */
        override fun doPositiveClick() {
            //画面終了
            if (this@LoginDataController.willFinish && this@LoginDataController.activity != null) {
                // Finishes only when willFinish is set and the instance is Activity-backed; in
                // WebView mode this is a no-op.
                this@LoginDataController.activity!!.finish()
            }
        }

        /**
         * キャンセルボタン押下後のメソッド。何もしない。
         *
         */
        override fun doNegativeClick() {
            //スルー
        }
    }

    companion object {

        /**
         * Starts as null, so the first call in the process always shows the password-changed
         * message.
         */
        private var lastPasswordChangedTime: Long? = null

        /**
         * The factory overloads decide the mode. Activity instances drive the dialog and
         * broadcast, and WebView instances drive the toast and reload.
         */
        fun getNewInstance(activity: Activity): LoginDataController {
            return LoginDataController(activity)
        }

        fun getNewInstance(
                activity: Activity,
                willFinish: Boolean): LoginDataController {
            return LoginDataController(activity, willFinish)
        }

        fun getNewInstance(
                webView: WebView,
                url: String): LoginDataController {
            return LoginDataController(webView, url)
        }

    }
}
