/*
 * Turns incoming FCM messages into notifications that open PushActivity, and handles new
 * registration tokens. Messages the Karte MessageHandler recognises get a notification built from
 * Karte's title, body, link and optional image, with a random id. All others are read from the
 * data payload keys title, body, type, id, url and arg. The Karte branch returns early, so one
 * message never posts twice. onNewToken saves the token, sets an update flag, calls the settings
 * API and, when a Karte key is configured, registers the token with Karte.
 */
package jp.normerio.noichigo.ad.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.Picasso
import io.karte.android.notifications.MessageHandler
import io.karte.android.notifications.Notifications
import java.util.HashMap
import java.util.Random
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.BuildTypeConfig
import jp.normerio.noichigo.ad.PushActivity
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.PushNotificationUtil
import org.apache.commons.lang.StringUtils

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        LogUtil.d(TAG, "From: " + remoteMessage.from)

        if (MessageHandler.canHandleMessage(remoteMessage)) {
            // canHandleMessage has just accepted the message, so the attributes are asserted
            // non-null. A null here would throw.
            val karteAttributes = MessageHandler.extractKarteAttributes(remoteMessage)!!
            //Karteの場合
            val intent = Intent(this, PushActivity::class.java)
            intent.putExtra(PushNotificationUtil.PUSH_NOTIFICATION_KARTE_LINK, karteAttributes.link)
            // Copies the message data into the intent so PushActivity receives it alongside the
            // Karte link.
            MessageHandler.copyInfoToIntent(remoteMessage.data, intent)
            val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                    .setContentTitle(karteAttributes.title)
                    .setContentText(karteAttributes.body)
            // The notification id is also the request code, so each notification keeps its own extras.
            val notificationId = Random().nextInt(Integer.MAX_VALUE)
            notificationBuilder.setContentIntent(PendingIntent.getActivity(applicationContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            // Picasso's get() downloads synchronously on this thread. An empty fileUrl leaves
            // bigBitmap null, but the big-picture style is still applied with that null bitmap.
            val bigBitmap: Bitmap? = if (StringUtils.isNotEmpty(karteAttributes.fileUrl)) Picasso.with(applicationContext).load(karteAttributes.fileUrl).get() else null
            notificationBuilder.setStyle(NotificationCompat.BigPictureStyle()
                    .bigPicture(bigBitmap)
                    .setBigContentTitle(karteAttributes.title)
                    .setSummaryText(karteAttributes.body))
            // The large icon depends on the build flavor: "noichigo" uses ic_launcher, and every
            // other flavor uses ic_launcher_bc.
            notificationBuilder.setLargeIcon(if (BuildConfig.FLAVOR == "noichigo") BitmapFactory.decodeResource(resources, R.drawable.ic_launcher) else BitmapFactory.decodeResource(resources, R.drawable.ic_launcher_bc))
            notificationBuilder.setSmallIcon(R.drawable.notification_icon)

            // Sound, vibration and lights all follow the device defaults for this channel's
            // notifications.
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            notificationBuilder.setWhen(System.currentTimeMillis())
            notificationBuilder.setAutoCancel(true)
            (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, notificationBuilder.build())
            return
        }

        // An empty payload leaves this map empty. Every key then reads null, the title falls back
        // to app_name and the id falls back to a random number.
        var data: Map<String, String> = HashMap()
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            data = remoteMessage.data
        }

        val title = data["title"]
        val body = data["body"]
        val type = data["type"]
        val id = data["id"]
        val url = data["url"]
        val arg = data["arg"]
        val notificationBuilder = NotificationCompat.Builder(applicationContext, getString(R.string.default_notification_channel_id))
        notificationBuilder.setSmallIcon(R.drawable.notification_icon)
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
        notificationBuilder.setLargeIcon(if (BuildConfig.FLAVOR == "noichigo") BitmapFactory.decodeResource(resources, R.drawable.ic_launcher) else BitmapFactory.decodeResource(resources, R.drawable.ic_launcher_bc))
        // StringUtils.isEmpty treats null and "" alike, so a missing or blank title both end up as
        // the app name.
        if (StringUtils.isEmpty(title)) {
            notificationBuilder.setContentTitle(getString(R.string.app_name))
        } else {
            notificationBuilder.setContentTitle(title)
        }
        notificationBuilder.setContentText(body)
        notificationBuilder.setWhen(System.currentTimeMillis())
        val intent = Intent(this, PushActivity::class.java)
        // Extras whose keys are absent from the payload are put as null, so PushActivity has to
        // cope with missing type, url, arg or id.
        intent.putExtra(PushNotificationUtil.PUSH_NOTIFICATION_TYPE, type)
        intent.putExtra(PushNotificationUtil.PUSH_NOTIFICATION_URL, url)
        intent.putExtra(PushNotificationUtil.PUSH_NOTIFICATION_ARG, arg)
        intent.putExtra(PushNotificationUtil.PUSH_NOTIFICATION_ID, id)
        // A numeric id doubles as the notification id and the request code, so a later message
        // with the same id replaces the shown one; a non-numeric id throws NumberFormatException
        // and nothing is posted.
        val notificationId = if (StringUtils.isEmpty(id)) Random().nextInt(Integer.MAX_VALUE) else Integer.parseInt(id!!)
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
        // request code. Two messages with id "42" therefore share one notification and one set of
        // extras.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(applicationContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        notificationBuilder.setAutoCancel(true)
        val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        Log.d("NEW_TOKEN", token)
        // The token goes into the private "deviceId" preferences file under
        // firebaseRegistrationToken. needToUpdatePushSetting is set to true together with it.
        val deviceInfo = baseContext.getSharedPreferences("deviceId", Context.MODE_PRIVATE)
        val editor = deviceInfo.edit()

        editor.putString("firebaseRegistrationToken", token)
        editor.putBoolean("needToUpdatePushSetting", true)
        // apply() writes asynchronously, but the in-memory preferences already hold the new values
        // when the API call below runs.
        editor.apply()

        // Called after the token and flag are stored, so the settings update can read them from
        // the preferences.
        PushNotificationUtil.callUpdateNotificationSettingAPI(baseContext)
        //Karte
        if (BuildTypeConfig.KARTE_APPLICATION_KEY != null) {
            //pushチャンネルへ登録
            Notifications.registerFCMToken(token)
        }
    }

    companion object {

        /**
         * Log tag used by onMessageReceived. onNewToken logs under its own "NEW_TOKEN" tag.
         */
        private const val TAG = "MyFirebaseMsgService"
    }
}
