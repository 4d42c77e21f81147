/*
 * Keeps the payload of a tapped push notification in the "pushNotification" preferences and
 * reports push-related state to the server. savePushData copies intent extras into that store, the
 * getters read them back with null as the default, and clearData empties it.
 * callUpdateNotificationSettingAPI sends device and login values only while the
 * "needToUpdatePushSetting" flag in the "deviceId" preferences is true. The shared callback clears
 * that flag on success and sets it again on failure, so a failed update is sent again on a later
 * call. countUpOpenPush reports an id without handling the result.
 */
package jp.normerio.noichigo.ad.utils

import android.content.Context
import android.content.Intent

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask

import org.apache.commons.lang.StringUtils

object PushNotificationUtil {
    /**
     * One callback instance serves every update call, and it keeps only the context from the most
     * recent call.
     */
    private val updatePushNotificationCallback = UpdatePushNotificationCallback()

    fun savePushData(context: Context, intent: Intent) {
        // Saves only when the type or karte link extra is non-empty, so a URL, id or arg alone is
        // ignored. All five keys are written together, so a missing extra replaces any earlier
        // value with null.
        if (StringUtils.isNotEmpty(intent.getStringExtra(PUSH_NOTIFICATION_TYPE)) || StringUtils.isNotEmpty(intent.getStringExtra(PUSH_NOTIFICATION_KARTE_LINK))) {
            val editor = context.getSharedPreferences("pushNotification", Context.MODE_PRIVATE).edit()
            editor.putString("pushUrl", intent.getStringExtra(PUSH_NOTIFICATION_URL))
            editor.putString("pushType", intent.getStringExtra(PUSH_NOTIFICATION_TYPE))
            editor.putString("pushId", intent.getStringExtra(PUSH_NOTIFICATION_ID))
            editor.putString("pushArg", intent.getStringExtra(PUSH_NOTIFICATION_ARG))
            editor.putString("pushKarteLink", intent.getStringExtra(PUSH_NOTIFICATION_KARTE_LINK))
            editor.apply()
        }
    }

    /**
     * Removes every key in the push store, so each getter below then returns null.
     */
    fun clearData(context: Context) {
        context.getSharedPreferences("pushNotification", Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun getUrl(context: Context): String? {
        return context.getSharedPreferences("pushNotification", Context.MODE_PRIVATE)
            .getString("pushUrl", null)
    }

    fun getKarteLink(context: Context): String? {
        return context.getSharedPreferences("pushNotification", Context.MODE_PRIVATE)
            .getString("pushKarteLink", null)
    }

    fun getType(context: Context): String? {
        return context.getSharedPreferences("pushNotification", Context.MODE_PRIVATE)
            .getString("pushType", null)
    }

    fun getId(context: Context): String? {
        return context.getSharedPreferences("pushNotification", Context.MODE_PRIVATE)
            .getString("pushId", null)
    }

    fun getArg(context: Context): String? {
        return context.getSharedPreferences("pushNotification", Context.MODE_PRIVATE)
            .getString("pushArg", null)
    }

    fun callUpdateNotificationSettingAPI(context: Context) {
        val deviceIdPref = context.getSharedPreferences("deviceId", Context.MODE_PRIVATE)
        // The flag defaults to false, so nothing is sent until some code sets it to true.
        if (deviceIdPref.getBoolean("needToUpdatePushSetting", false)) {
            val deviceId = deviceIdPref.getString("uuid", null)
            val firebaseToken = deviceIdPref.getString("firebaseRegistrationToken", null)
            val loginDataPref = context.getSharedPreferences("loginData", Context.MODE_PRIVATE)
            val mem = loginDataPref.getString("id", null)
            val up = loginDataPref.getString("uu", null)
            // Any of these values is null when its preference was never written, and it goes into
            // the params unchanged.
            val params = HashMap<String, Any?>()
            params["uuid"] = deviceId
            params["mem"] = mem
            params["up"] = up
            params["firebaseRegistrationToken"] = firebaseToken
            params["appId"] = "1"
            params["versionNumber"] = "1"
            val task = ContentsDataRequestTask(context, params)
            // The context must be set before execute, because both callback methods dereference it
            // with !!.
            updatePushNotificationCallback.setContext(context)
            task.setCallback(updatePushNotificationCallback)
            task.execute(BooksConstants.API_URL + "/api/update-push-notification.json")
        }
    }

    /**
     * No callback is set, so this method does not react to the result; id may be null.
     */
    fun countUpOpenPush(context: Context, id: String?) {
        val params = HashMap<String, Any?>()
        params["id"] = id
        ContentsDataRequestTask(context, params)
            .execute(BooksConstants.API_URL + "/api/count-up-open-push.json")
    }

    private class UpdatePushNotificationCallback : AsyncTaskCallback<String, Exception> {
        private var context: Context? = null

        /**
         * Clears the flag, so later calls skip the request until the flag is set again.
         */
        override fun onFinishTask(result: String?) {
            val editor = this.context!!.getSharedPreferences("deviceId", Context.MODE_PRIVATE).edit()
            editor.putBoolean("needToUpdatePushSetting", false)
            editor.apply()
        }

        /**
         * Keeps the flag true, so the next call to callUpdateNotificationSettingAPI sends the
         * request again.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            val editor = this.context!!.getSharedPreferences("deviceId", Context.MODE_PRIVATE).edit()
            editor.putBoolean("needToUpdatePushSetting", true)
            editor.apply()
        }

        fun setContext(context: Context) {
            this.context = context
        }
    }

    /**
     * Intent extra keys read by savePushData.
     */
    const val PUSH_NOTIFICATION_URL = "url"
    const val PUSH_NOTIFICATION_TYPE = "type"
    const val PUSH_NOTIFICATION_ID = "id"
    const val PUSH_NOTIFICATION_ARG = "arg"
    const val PUSH_NOTIFICATION_KARTE_LINK = "karteLink"
}
