/*
 * Lets the user pick which kinds of push notification to receive, and saves the choice to the
 * server as one bit-field value. On start it either fills the eleven check boxes with preset
 * defaults, when launched with the first-display extra, or fetches the stored value with
 * ContentsDataRequestTask so that DataAPICallback can decode it into the boxes. The settingsLoaded
 * flag links the two paths: onDestroy encodes the boxes back into bits, adds the flavor's app bits
 * and sends the update only once the boxes hold real settings. The back button may first offer the
 * system notification settings.
 */
package jp.normerio.noichigo.ad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.enums.ApiStatusEnum
import jp.normerio.books.commons.android.jackson.bean.PushNotificationTypeBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.util.NotificationUtility
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

class PushNotificationSettingActivity : RootActivity() {

    /**
     * Each box stands for one bit of the notification type, and the bits are not in box order (box
     * 1 is 0x40, box 4 is 0x1). DataAPICallback and onDestroy must use the same box-to-bit
     * mapping, or a saved setting would come back on a different box.
     */
    private lateinit var checkBox1: CheckBox
    private lateinit var checkBox2: CheckBox
    private lateinit var checkBox3: CheckBox
    private lateinit var checkBox4: CheckBox
    private lateinit var checkBox5: CheckBox
    private lateinit var checkBox6: CheckBox
    private lateinit var checkBox7: CheckBox
    private lateinit var checkBox8: CheckBox
    private lateinit var checkBox9: CheckBox
    private lateinit var checkBox10: CheckBox
    private lateinit var checkBox11: CheckBox

    /**
     * Comes from the EXTRA_FIRST_FLAG intent extra. When true, the preset defaults are used and
     * the server is not asked for stored settings.
     */
    private var firstFlag: Boolean = false
    // 保存済みの設定(初回は初期値)をチェックボックスに反映したか (反映前に閉じたときは保存しない)
    private var settingsLoaded: Boolean = false

    /**
     * Overrides RootActivity's screen identity with the push-notification-setting entry of
     * TrackingManager.ScreenEnum.
     */
    override val screenInfo: TrackingManager.ScreenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.PushNotificationSetting)

    /**
     * Both callbacks are built once with this activity and reused. They hold it only weakly, so a
     * task still in flight does not keep a finished screen alive.
     */
    private val dataAPICallback = DataAPICallback(this)
    private val updateAPICallback = UpdateAPICallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        firstFlag = intent.getBooleanExtra(EXTRA_FIRST_FLAG, false)

        setContentView(R.layout.activity_push_notification_setting)
        checkBox1 = findViewById(R.id.notificationCB1)
        checkBox2 = findViewById(R.id.notificationCB2)
        checkBox3 = findViewById(R.id.notificationCB3)
        checkBox4 = findViewById(R.id.notificationCB4)
        checkBox5 = findViewById(R.id.notificationCB5)
        checkBox6 = findViewById(R.id.notificationCB6)
        checkBox7 = findViewById(R.id.notificationCB7)
        checkBox8 = findViewById(R.id.notificationCB8)
        checkBox9 = findViewById(R.id.notificationCB9)
        checkBox10 = findViewById(R.id.notificationCB10)
        checkBox11 = findViewById(R.id.notificationCB11)
        // Puts the shared header into headerContainer, passing the screen title under the "title"
        // argument key.
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val bundle = Bundle()
        val fragment = CommonHeaderFragment()
        bundle.putString("title", resources.getString(R.string.setting_for_push_notification))
        fragment.arguments = bundle

        fragmentTransaction.replace(R.id.headerContainer, fragment)
        fragmentTransaction.commit()
        //API呼び出し
        val sharedPrefUUID = getSharedPreferences("deviceId", Context.MODE_PRIVATE)
        // Gives null when no uuid has been stored under "deviceId"; the null is still put into the
        // request parameters.
        val uuid = sharedPrefUUID.getString("uuid", null)
        val param = HashMap<String, Any?>()
        param["uuid"] = uuid
        param["appId"] = "1"

        // Only the fetch path waits on the network. The default path marks the settings as loaded
        // at once, so leaving the screen right away still saves the defaults.
        if(firstFlag){
            //初回表示時の初期値
            checkBox1.isChecked = true
            checkBox2.isChecked = true
            checkBox3.isChecked = false
            checkBox4.isChecked = true
            checkBox5.isChecked = true
            checkBox6.isChecked = false
            checkBox7.isChecked = true
            checkBox8.isChecked = true
            checkBox9.isChecked = false
            checkBox10.isChecked = true
            checkBox11.isChecked = true
            // With the defaults above, onDestroy would encode boxes 1, 2, 4, 5, 7, 8, 10 and 11 as
            // 0x40|0x2|0x1|0x10|0x8|0x8000|0x200|0x400 = 0x865B (34395), before the flavor bits
            // are added.
            settingsLoaded = true

        }else{
            val task = ContentsDataRequestTask(this, param)
            task.setCallback(dataAPICallback)
            task.execute(ConstCommon.API_URL_TOP + "/api/push-notification-type.json")
        }
    }

    /**
     * Decodes the fetched bit-field into the boxes. A status other than NORMAL shows a toast and
     * leaves settingsLoaded false, so nothing is saved later. A parse error logs it, closes the
     * screen and shows the parse error message.
     */
    private class DataAPICallback(activity: PushNotificationSettingActivity) : AsyncTaskCallback<String, Exception> {
        private val weakActivity: WeakReference<PushNotificationSettingActivity> = WeakReference(activity)

        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get() ?: return

            val bean: PushNotificationTypeBean
            try {
                val mapper = ObjectMapper()
                bean = mapper.readValue(result, PushNotificationTypeBean::class.java)
                if (bean.status != ApiStatusEnum.NORMAL.value) {
                    activity.dispErrToast(STATUS_CODE_ERROR)
                    return
                }
            } catch (e: Exception) {
                LogUtil.e(e)
                activity.finish()
                Utility.dispErrMsg4PersingErr(activity.applicationContext)
                return
            }

            val data = bean.data!!
            val type = data.type
            //各チェックボックスは通知種別のビットに対応
            activity.checkBox1.isChecked = (type and 0x40) != 0
            activity.checkBox2.isChecked = (type and 0x2) != 0
            activity.checkBox3.isChecked = (type and 0x4) != 0
            activity.checkBox4.isChecked = (type and 0x1) != 0
            activity.checkBox5.isChecked = (type and 0x10) != 0
            activity.checkBox6.isChecked = (type and 0x20) != 0
            activity.checkBox7.isChecked = (type and 0x8) != 0
            activity.checkBox8.isChecked = (type and 0x8000) != 0
            activity.checkBox9.isChecked = (type and 0x0800) != 0
            activity.checkBox10.isChecked = (type and 0x0200) != 0
            activity.checkBox11.isChecked = (type and 0x0400) != 0
            // Set only after every box holds the stored value. This is what allows onDestroy to
            // write the settings back.
            activity.settingsLoaded = true
        }

        /**
         * Finishing here triggers onDestroy while settingsLoaded is still false, so the failed
         * load never saves blank boxes over the stored settings.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get() ?: return
            Utility.dispErrMsg4FailedTask(activity, err)
            activity.finish()
        }
    }

    /**
     * When system notifications for the app are off but at least one box is checked, asks the user
     * to turn them on. Otherwise it simply finishes, and the save then happens in onDestroy.
     */
    var backBtnListener: View.OnClickListener = View.OnClickListener {
        if(!NotificationUtility.isNotificationEnabled(this@PushNotificationSettingActivity)
                && (checkBox1.isChecked
                || checkBox2.isChecked
                || checkBox3.isChecked
                || checkBox4.isChecked
                || checkBox5.isChecked
                || checkBox6.isChecked
                || checkBox7.isChecked
                || checkBox8.isChecked
                || checkBox9.isChecked
                || checkBox10.isChecked
                || checkBox11.isChecked
                )) {
            val listener = object : BooksDialogListener {
                // Opens the app's own notification settings in a new task without finishing this
                // screen. Both the plain "app_package"/"app_uid" keys and
                // Settings.EXTRA_APP_PACKAGE are set, so the settings screen can find the app
                // whichever key it reads.
                override fun doPositiveClick() {
                    val settingAppPushNotificationIntent = Intent()
                    // アプリ通知画面の直接表示
                    settingAppPushNotificationIntent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    settingAppPushNotificationIntent.putExtra("app_package", packageName)
                    settingAppPushNotificationIntent.putExtra("app_uid", applicationInfo.uid)
                    settingAppPushNotificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    settingAppPushNotificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    startActivity(settingAppPushNotificationIntent)
                }

                // Choosing "later" leaves the screen as it is, and the checked boxes are still
                // saved by onDestroy.
                override fun doNegativeClick() {
                    finish()
                }
            }
            BooksDialog.getNewInstance(this@PushNotificationSettingActivity
                    , getString(R.string.push_notification_setting)
                    , getString(R.string.please_set_on_for_notification)
                    , getString(R.string.set_on)
                    , getString(R.string.later_btn)
                    , listener
            ).show()
        }else {
            finish()
        }
    }

    override fun onDestroy() {
        // The save runs on every destroy once the boxes hold the stored settings, however the
        // screen is left. On a first display it sends the preset defaults even if the user changed
        // nothing. Before the stored settings are loaded (fetch failed or still pending) nothing is
        // sent, so the blank boxes never overwrite them.
        super.onDestroy()
        if (!settingsLoaded) {
            return
        }
        //API呼び出し
        val sharedPrefUUID = getSharedPreferences("deviceId", Context.MODE_PRIVATE)
        val uuid = sharedPrefUUID.getString("uuid", null)
        val param = HashMap<String, Any?>()
        param["uuid"] = uuid
        param["appId"] = "1"

        //チェック状態を通知種別のビットにまとめる
        var notificationType = 0
        // Example: with boxes 1, 2 and 4 checked, the value builds up to 0x40|0x2|0x1 = 0x43 (67).
        if (checkBox1.isChecked) {
            notificationType = notificationType or 0x40
        }
        if (checkBox2.isChecked) {
            notificationType = notificationType or 0x2
        }
        if (checkBox3.isChecked) {
            notificationType = notificationType or 0x4
        }
        if (checkBox4.isChecked) {
            notificationType = notificationType or 0x1
        }
        if (checkBox5.isChecked) {
            notificationType = notificationType or 0x10
        }
        if (checkBox6.isChecked) {
            notificationType = notificationType or 0x20
        }
        if (checkBox7.isChecked) {
            notificationType = notificationType or 0x8
        }
        if (checkBox8.isChecked) {
            notificationType = notificationType or 0x8000
        }
        if (checkBox9.isChecked) {
            notificationType = notificationType or 0x0800
        }
        if (checkBox10.isChecked) {
            notificationType = notificationType or 0x0200
        }
        if (checkBox11.isChecked) {
            notificationType = notificationType or 0x0400
        }

        //アプリ種別のビットを付加
        if (BuildConfig.FLAVOR == "noichigo") {
            // 12*1024 is 0x3000 and 24*1024 is 0x6000. Neither overlaps any checkbox bit, so
            // adding them gives the same result as OR. Continuing the example, noichigo gives 67 +
            // 12288 = 12355, sent as "12355". Any other flavor sends the checkbox bits alone.
            notificationType += 12 * 1024
        } else if (BuildConfig.FLAVOR == "berrys") {
            notificationType += 24 * 1024
        }

        param["type"] = Integer.toString(notificationType)

        val task = ContentsDataRequestTask(this, param)
        task.setCallback(updateAPICallback)
        task.execute(ConstCommon.API_URL_TOP + "/api/update-push-notification-type.json")
    }

    /**
     * A 404 status shows a long, centred server-down notice. Every other code shows the shorter
     * common network error, also centred.
     */
    private fun dispErrToast(statusCode: Int) {
        val toast: Toast
        if (statusCode == 404) {
            toast = Toast.makeText(this, "現在、サーバー停止中です。\r\n\r\nサービスの再開時間など詳しくは\r\nWEB版「野いちご」を確認してください。\r\n\r\n   https://www.web-edition.example", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else {
            toast = Toast.makeText(this, ConstCommon.NETWORK_ERROR_MSG, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }

    }

    /**
     * Inflates R.menu.main and returns true so that the menu is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    companion object {
        /**
         * Intent extra key that callers set to true to open the screen with the first-display
         * defaults instead of fetching stored settings.
         */
        const val EXTRA_FIRST_FLAG = "firstFlag"
    }

    /**
     * Handles the reply to the save sent from onDestroy. A successful result is ignored. A failure
     * shows the task error message and calls finish on the activity, if it is still reachable.
     */
    private class UpdateAPICallback(activity: PushNotificationSettingActivity) : AsyncTaskCallback<String, Exception> {
        private val weakActivity: WeakReference<PushNotificationSettingActivity> = WeakReference(activity)
        override fun onFinishTask(result: String?) {

        }

        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get() ?: return
            Utility.dispErrMsg4FailedTask(activity, err)
            activity.finish()
        }
    }
}
