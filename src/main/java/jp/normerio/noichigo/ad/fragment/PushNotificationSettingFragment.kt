/*
 * Shows a settings screen with eleven push-notification checkboxes and keeps them in sync with a
 * server-side bitmask for this device's stored uuid. On a first run the boxes get a fixed default
 * pattern; otherwise onCreateView requests the saved mask, and DataAPICallback decodes it into the
 * boxes. onDestroy encodes the boxes back into one integer and posts it, but only once
 * settingsLoaded shows the boxes hold real or default values. A local broadcast registered in
 * onCreate and removed in onDestroy decides whether to leave the screen or first offer the system
 * notification settings.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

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
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.RootActivity
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

/**
 * プッシュ通知設定フラグメント
 */
class PushNotificationSettingFragment : BaseFragment() {
    /**
     * Argument key read in onCreateView; when true, the screen shows defaults instead of fetching
     * saved settings.
     */
    companion object {
		const val ARG_FIRST_FLAG = "firstFlag"
	}

	//初回起動用パラメータ
	private var firstFlag: Boolean = false
	//保存済みの設定(初回は初期値)をチェックボックスに反映したか。反映前は終了時に送らない
	private var settingsLoaded: Boolean = false

    override var screenInfo: TrackingManager.ScreenInfo? =
		TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.PushNotificationSetting)
	/**
	 * Created with the fragment and registered in onCreate, then unregistered in onDestroy; it
	 * holds the fragment only weakly, so the registration does not keep the fragment alive.
	 */
	private val localBroadcastReceiver: LocalBroadcastReceiver = LocalBroadcastReceiver(this)
	/**
	 * One callback instance per fragment, shared by the fetch task; its weak reference lets a late
	 * response find the fragment gone and do nothing.
	 */
	private val dataAPICallback: DataAPICallback = DataAPICallback(this)
	private val updateAPICallback: UpdateAPICallback = UpdateAPICallback(this)
	/**
	 * The eleven boxes are bound in onCreateView and read by onDestroy, DataAPICallback and
	 * LocalBroadcastReceiver; as lateinit, any read before binding throws
	 * UninitializedPropertyAccessException.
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

	@Suppress("DEPRECATION")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Registration happens only when attached to an activity, and uses the application
		// context's LocalBroadcastManager, the same instance onDestroy unregisters from.
		activity?.apply {
			//「通知設定に戻る」ローカル通知登録
			val actionName: String = LocalBroadcastActionEnum
				.BackAtPushSetting.actionName
			val intentFilter = IntentFilter(actionName)
			//BroadCastを受け取るためにレシーバーを登録
			LocalBroadcastManager.getInstance(applicationContext)
				.registerReceiver(localBroadcastReceiver, intentFilter)
            BasicInfoNotificationHelper(applicationContext).getBasicInfo()
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?): View? {
		// Inflate the layout for this fragment
		val view: View = inflater.inflate(
			R.layout.fragment_push_notification_setting,
			container, false)!!
		// Binding and loading run only with an attached activity; otherwise firstFlag stays false
		// and the boxes stay unbound.
		activity?.apply {
			//引数を取得
			if (arguments != null) {
				// A missing key counts as false, which selects the fetch path below.
				firstFlag = requireArguments().getBoolean(ARG_FIRST_FLAG, false)
			}
			//入力項目を取得
			checkBox1= view.findViewById(R.id.notificationCB1)
			checkBox2= view.findViewById(R.id.notificationCB2)
			checkBox3= view.findViewById(R.id.notificationCB3)
			checkBox4= view.findViewById(R.id.notificationCB4)
			checkBox5= view.findViewById(R.id.notificationCB5)
			checkBox6= view.findViewById(R.id.notificationCB6)
			checkBox7= view.findViewById(R.id.notificationCB7)
			checkBox8= view.findViewById(R.id.notificationCB8)
			checkBox9= view.findViewById(R.id.notificationCB9)
			checkBox10= view.findViewById(R.id.notificationCB10)
			checkBox11= view.findViewById(R.id.notificationCB11)
			//端末に保存したUUIDを取得
			val uuid = getSharedPreferences("deviceId",
				Context.MODE_PRIVATE).getString("uuid", null)

			//パラメータを設定
			val params: MutableMap<String, Any?> = HashMap()
			// The uuid is null when none was ever stored; the null is put in the map unchanged.
			params["uuid"] = uuid
			params["appId"] = "1"
			//初回起動時は初期値を設定する
			if (firstFlag) {
				// Default pattern: boxes 3, 6 and 9 off, all others on. settingsLoaded is set
				// right away, so leaving the screen posts these defaults even though nothing was
				// fetched.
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
				settingsLoaded = true
			} else {
				//API実行
				val task = ContentsDataRequestTask(this, params)
				// Until dataAPICallback fills the boxes, settingsLoaded stays false and onDestroy
				// posts nothing.
				task.setCallback(dataAPICallback)
				//実行
				task.execute(
					ConstCommon.API_URL_TOP +
							"/api/push-notification-type.json")
			}
		}
		return view
	}

    /**
     * Saving happens here, not when a box changes: leaving the screen sends the whole mask once.
     * Nothing is sent when the stored settings never reached the boxes (the fetch failed, or the
     * screen was left before it came back), so they are not overwritten with all off.
     */
    override fun onDestroy() {
        activity?.apply {
            //端末に保存したUUIDを取得
            val uuid = getSharedPreferences("deviceId",
                Context.MODE_PRIVATE).getString("uuid", null)

            //パラメータを設定
            val params: MutableMap<String, Any?> = HashMap()
            params["uuid"] = uuid
            params["appId"] = "1"
            //通知フラグの設定
            var type: Int = 0
            // Each checked box adds its own bit, and no two bits are the same, so the sum equals a
            // bitwise OR. For example, boxes 1 and 4 alone give 0x40 + 0x1 = 0x41. DataAPICallback
            // decodes with the same box-to-bit table, so both tables must change together.
            if (checkBox1.isChecked) {
                type += 0x40
            }
            if (checkBox2.isChecked) {
                type += 2
            }
            if (checkBox3.isChecked) {
                type += 4
            }
            if (checkBox4.isChecked) {
                type += 1
            }
            if (checkBox5.isChecked) {
                type += 0x10
            }
            if (checkBox6.isChecked) {
                type += 0x20
            }
            if (checkBox7.isChecked) {
                type += 8
            }
            if (checkBox8.isChecked) {
                type += 0x8000
            }
            if (checkBox9.isChecked) {
                type += 0x800
            }
            if (checkBox10.isChecked) {
                type += 0x200
            }
            if (checkBox11.isChecked) {
                type += 0x400
            }
            // Neither constant shares a bit with any box, so the 0x41 above becomes 0x3041 for the
            // first listed name. An APP_NAME not listed adds nothing.
            when (BuildConfig.APP_NAME) {
                "noichigo" -> type += 0x3000
                "berrys" -> type += 0x6000
            }

            // Sent as a decimal string, so 0x3041 goes out as "12353".
            params["type"] = type.toString()
            //API実行
            if (settingsLoaded) {
                // The update response is ignored on success; only a failure reaches
                // UpdateAPICallback.
                val task = ContentsDataRequestTask(this, params)
                task.setCallback(updateAPICallback)
                //実行
                task.execute(
                    ConstCommon.API_URL_TOP +
                            "/api/update-push-notification-type.json")
            }
            //登録したレシーバーを解除
            LocalBroadcastManager.getInstance(applicationContext)
                .unregisterReceiver(localBroadcastReceiver)
        }
        // super.onDestroy runs last, so the block above still sees the activity and the bound
        // boxes.
        super.onDestroy()
    }

	/**
	 * Receives the saved-mask response. If the fragment was collected or detached, the response is
	 * dropped and settingsLoaded stays false, so onDestroy will not overwrite the server value.
	 */
	private class DataAPICallback(fragment: PushNotificationSettingFragment) :
		AsyncTaskCallback<String?, Exception?> {
		private val weakFragment: WeakReference<PushNotificationSettingFragment> =
			WeakReference(fragment)

		override fun onFinishTask(result: String?) {
			// get() may return null here, which is why the block checks this before using it.
			weakFragment.get().apply {
                if (this != null) {
                    val activity = activity
                            as RootActivity?
                    if (activity == null) {
                        return
                    }
                    val pushNotificationTypeBean: PushNotificationTypeBean
                    try {
                        val mapper = ObjectMapper()
                        pushNotificationTypeBean = mapper.readValue(result,
                            PushNotificationTypeBean::class.java)
                        //エラー時はエラートーストを表示
                        if (pushNotificationTypeBean.status != ApiStatusEnum.NORMAL.value) {
                            // A non-normal status shows a toast but leaves the screen open, with
                            // the boxes untouched and settingsLoaded false.
                            dispErrToast(RootActivity.STATUS_CODE_ERROR)
                            return
                        }
                    } catch (err: Exception) {
                        LogUtil.e(err)
                        //JSONの変換に失敗した場合のエラーダイアログ
                        Utility.dispErrMsg4PersingErr(activity)
                        // After a parse failure the screen is popped; settingsLoaded is still
                        // false, so its onDestroy sends nothing.
                        parentFragmentManager.popBackStack()
                        return
                    }
                    val type: Int = pushNotificationTypeBean.data!!.type
                    //取得した通知フラグから画面を制御
                    checkBox1.isChecked = (type and 0x40) != 0
                    checkBox2.isChecked = (type and 2) != 0
                    checkBox3.isChecked = (type and 4) != 0
                    checkBox4.isChecked = (type and 1) != 0
                    checkBox5.isChecked = (type and 0x10) != 0
                    checkBox6.isChecked = (type and 0x20) != 0
                    checkBox7.isChecked = (type and 8) != 0
                    checkBox8.isChecked = (type and 0x8000) != 0
                    checkBox9.isChecked = (type and 0x800) != 0
                    checkBox10.isChecked = (type and 0x200) != 0
                    checkBox11.isChecked = (type and 0x400) != 0
                    // Set only after every box holds the server value, so a later onDestroy posts
                    // a mask built from real data.
                    settingsLoaded = true
                }
            }
		}

		/**
		 * On a network failure: error dialog, then leave the screen, with settingsLoaded still
		 * false.
		 */
		override fun onFailedTask(status: String?, err: Exception?) {
            weakFragment.get()?.apply {
                activity?.let {
                    //通信に失敗した場合のエラーダイアログ
                    Utility.dispErrMsg4FailedTask(it, err)
                    parentFragmentManager.popBackStack()
                }
            }
        }
	}

	private class UpdateAPICallback(fragment: PushNotificationSettingFragment) :
		AsyncTaskCallback<String?, Exception?> {
		private val weakFragment: WeakReference<PushNotificationSettingFragment> =
			WeakReference(fragment)

		override fun onFinishTask(result: String?) {
		}

		/**
		 * Called when the update posted from onDestroy fails; it does nothing when the fragment or
		 * its activity is gone.
		 */
		override fun onFailedTask(status: String?, err: Exception?) {
            weakFragment.get()?.apply {
                val activity = activity
                        as RootActivity? ?: return
                //通信に失敗した場合のエラーダイアログ
                Utility.dispErrMsg4FailedTask(activity, err)
                parentFragmentManager.popBackStack()
            }
		}
	}

	/**
	 * エラーメッセージのトーストを出す
	 * @param statusCode ステータスコード
	 */
	internal fun dispErrToast(statusCode: Int) {
		// A status of 404 gets a long toast; any other value gets a short one. Both are centered.
		activity?.apply {
            when (statusCode) {
                404 -> {
                    //404時は停止中メッセージ
                    val errToast: Toast = Toast.makeText(this,
                        "\u73fe\u5728\u3001\u30b5\u30fc\u30d0\u30fc\u505c\u6b62\u4e2d\u3067\u3059\u3002\r\n\r\n\u30b5\u30fc\u30d3\u30b9\u306e\u518d\u958b\u6642\u9593\u306a\u3069\u8a73\u3057\u304f\u306f\r\nWEB\u7248\u300c\u91ce\u3044\u3061\u3054\u300d\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002\r\n\r\n   https://www.novels.example",
                        Toast.LENGTH_LONG)
                    errToast.setGravity(Gravity.CENTER, 0, 0)
                    errToast.show()
                }
                else -> {
                    //その他のエラーは通信データ取得エラーを出す
                    val errToast: Toast = Toast.makeText(this,
                        "\u30c7\u30fc\u30bf\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\r\n\u30a2\u30af\u30bb\u30b9\u3057\u76f4\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                        Toast.LENGTH_SHORT)
                    errToast.setGravity(Gravity.CENTER, 0, 0)
                    errToast.show()
                }
            }
        }
	}

	/**
	 * 「通知設定に戻る」通知を受け取るクラス(BroadcastReceiverクラス)
	 * @property weakFragment WeakReference<PushNotificationSettingFragment>
	 */
	class LocalBroadcastReceiver(fragment: PushNotificationSettingFragment) : BroadcastReceiver() {
		val weakFragment: WeakReference<PushNotificationSettingFragment> =
				WeakReference(fragment)

		/**
		 * Runs on the BackAtPushSetting broadcast. If system notifications are enabled, the screen
		 * closes. If they are disabled but at least one box is on, a dialog offers the system
		 * settings. If they are disabled and no box is on, the screen simply closes.
		 */
		override fun onReceive(context: Context, intent: Intent) {
			weakFragment.get()?.apply {
                activity?.let {
                    //Notification通知が有効だったら前画面に遷移
                    if (NotificationUtility.isNotificationEnabled(it)) {
                        parentFragmentManager.popBackStack()
                    } else {
                        //通知がONの項目があるのにプッシュ通知が無効な場合は端末設定確認ダイアログ
                        if (checkBox1.isChecked || checkBox2.isChecked || checkBox3.isChecked
                            || checkBox4.isChecked || checkBox5.isChecked || checkBox6.isChecked
                            || checkBox7.isChecked || checkBox8.isChecked || checkBox9.isChecked
                            || checkBox10.isChecked || checkBox11.isChecked
                        ) {
                            // Dialog texts come from string resources; the positive and negative
                            // labels map to doPositiveClick and doNegativeClick.
                            val dialogTitle: String = getString(R.string.push_notification_setting)
                            val dialogMessage: String = getString(
                                R.string.please_set_on_for_notification
                            )
                            val positiveBtnName: String = getString(R.string.set_on)
                            val negativeBtnName: String = getString(R.string.later_btn)
                            BooksDialog.getNewInstance(it,
                                dialogTitle, dialogMessage, positiveBtnName, negativeBtnName,
                                object : BooksDialogListener {
                                    override fun doPositiveClick() {
                                        //端末のアプリ通知設定画面を開く
                                        val newIntent = Intent()
                                        newIntent.action =
                                            "android.settings.APP_NOTIFICATION_SETTINGS"
                                        newIntent.putExtra(
                                            "app_package",
                                            it.packageName
                                        )
                                        newIntent.putExtra(
                                            "app_uid",
                                            it.applicationInfo.uid
                                        )
                                        newIntent.putExtra(
                                            "android.provider.extra.APP_PACKAGE",
                                            it.packageName
                                        )
                                        // The settings screen opens in a new task; the positive
                                        // choice does not pop this screen, so it is still there
                                        // when the user comes back.
                                        newIntent.flags =
                                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                        it.startActivity(newIntent)
                                    }

                                    // Choosing later leaves the screen, even though notifications
                                    // stay disabled.
                                    override fun doNegativeClick() {
                                        //前画面に戻る
                                        parentFragmentManager.popBackStack()
                                    }
                                }).show()
                        } else {
                            // With every box off, disabled notifications need no prompt.
                            parentFragmentManager.popBackStack()
                        }
                    }
                }
            }
		}
	}
}
