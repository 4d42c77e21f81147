/*
 * Builds the my-page menu screen and switches it between a guest layout and a logged-in layout.
 * onCreateView inflates the layout, attaches this fragment as click listener to the tappable rows,
 * picks the first layout from the "logined" flag in the "loginData" preferences, and registers a
 * local broadcast receiver for the BasicInfo and LogOut actions. onResume asks the helper for
 * basic info when that flag is set, and the answer comes back through the receiver, which fills in
 * the name, notice text and count badges or falls back to the guest layout. onClick either starts
 * an activity or replaces the header and content containers of the parent fragment manager, adding
 * that change to the back stack.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.jackson.bean.BasicInfoBean
import jp.normerio.books.commons.android.util.KeyboardUtility
import jp.normerio.noichigo.ad.BrowserActivity
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.LoginActivity
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.SendEmailActivity
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.LoginDataController
import jp.normerio.noichigo.ad.utils.TrackingManager

import org.apache.commons.lang.ArrayUtils

/**
 * マイページ
 */
class MyMenuFragment : BaseFragment(), View.OnClickListener {
    /**
     * Overrides the base class's screen identifier with the my-page entry of
     * TrackingManager.ScreenEnum.
     */
    override var screenInfo: TrackingManager.ScreenInfo? = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.MyPage)

    ///　文字
    private lateinit var userNameTV:TextView
    private lateinit var noticeTV:TextView

    ///　ボタン
    private lateinit var noticeListCnt:Button
    /**
     * postCnt and noticeListCnt above are count badges. They stay hidden until a BasicInfo
     * broadcast reports a nonzero count.
     */
    private lateinit var postCnt: Button

    //　レイアウト
    private lateinit var loginLL: LinearLayout
    /**
     * loginLL and userRegistrationLL are visible only in the guest layout, and changeView4Login
     * hides both.
     */
    private lateinit var userRegistrationLL: LinearLayout
    /**
     * Guest placeholder for the notice and bookshelf area. After either changeView call, exactly
     * one of this and noticeAndBookshelvesLL is visible.
     */
    private lateinit var noticeAndBookshelvesDummyLL: LinearLayout
    private lateinit var noticeAndBookshelvesLL: LinearLayout
    /**
     * The profile edit row and its divider line are shown only in the logged-in layout.
     */
    private lateinit var profileEditLL: LinearLayout
    private lateinit var profileEditLineView: View

    /**
     * Created once per fragment instance, registered in onCreateView and unregistered in
     * onDestroy.
     */
    private val localBroadcastReceiver = LocalBroadcastReceiver(this)
    /**
     * Written by the receiver with the payload of the latest BasicInfo broadcast that reports a
     * logged-in user.
     */
    private var data: BasicInfoBean.Data? = null
    /**
     * Set only in onCreateView when an activity is attached. onResume then uses it to request
     * basic info.
     */
    private var basicInfoHelper: BasicInfoNotificationHelper? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_my_menu, container, false)
        val activity = activity

        userNameTV = view.findViewById(R.id.userNameTV)
        loginLL = view.findViewById(R.id.loginLL)
        userRegistrationLL = view.findViewById(R.id.userRegistrationLL)
        noticeAndBookshelvesDummyLL = view.findViewById(R.id.noticeAndBookshelvesDummyLL)
        noticeAndBookshelvesLL = view.findViewById(R.id.noticeAndBookshelvesLL)
        noticeTV = view.findViewById(R.id.noticeTV)
        noticeListCnt = view.findViewById(R.id.noticeListCnt)
        postCnt = view.findViewById(R.id.postCnt)
        profileEditLL = view.findViewById(R.id.profileEditLL)
        profileEditLineView = view.findViewById(R.id.profileEditLineView)

        // クリック時リスナ設定
        view.findViewById<View>(R.id.bookshelfRL).setOnClickListener(this)
        view.findViewById<View>(R.id.aboutBookmarkRenewalRL).setOnClickListener(this)

        view.findViewById<View>(R.id.settingLL).setOnClickListener(this)
        view.findViewById<View>(R.id.feedbackLL).setOnClickListener(this)
        view.findViewById<View>(R.id.storeReviewLL).setOnClickListener(this)
        // In the noichigo flavor the favorite-author news row and its divider line are removed. In
        // the berrys flavor the row becomes tappable. Any other flavor leaves the row visible but
        // without a listener.
        if (BuildConfig.FLAVOR == "noichigo") {
            view.findViewById<View>(R.id.favAuthorNewsRL).visibility = View.GONE
            view.findViewById<View>(R.id.favAuthorNewsLine).visibility = View.GONE
        }
        if (BuildConfig.FLAVOR == "berrys") {
            view.findViewById<View>(R.id.favAuthorNewsRL).setOnClickListener(this)
        }
        view.findViewById<View>(R.id.favAuthorListTV).setOnClickListener(this)
        view.findViewById<View>(R.id.noticeListTV).setOnClickListener(this)
        view.findViewById<View>(R.id.postTV).setOnClickListener(this)
        view.findViewById<View>(R.id.qaLL).setOnClickListener(this)
        profileEditLL.setOnClickListener(this)
        view.findViewById<View>(R.id.pushNotificationSettingLL).setOnClickListener(this)

        view.findViewById<View>(R.id.loginBtn).setOnClickListener(this)
        view.findViewById<View>(R.id.registerBtn).setOnClickListener(this)

        // 非表示にするものを先に設定しておく
        noticeListCnt.visibility = View.GONE
        postCnt.visibility = View.GONE

        // The first layout comes from the stored flag alone, so the screen has a layout before any
        // server answer arrives.
        if (activity != null) {
            basicInfoHelper = BasicInfoNotificationHelper(activity.applicationContext)
            val loginPref = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
            if (loginPref.getBoolean("logined", false)) {
                changeView4Login()
            } else {
                changeView4NotLogin()
            }
        }

        // Name, notice text and badge texts start empty. Only a BasicInfo broadcast fills them
        // with real values.
        userNameTV.text = ""
        noticeTV.text = ""
        noticeListCnt.text = ""
        postCnt.text = ""

        // ベーシック情報とログアウトの通知を受け取る
        if (activity != null) {
            // Unregistering first means the same receiver is registered only once, even when
            // onCreateView runs again for this fragment instance.
            LocalBroadcastManager.getInstance(activity.applicationContext).unregisterReceiver(localBroadcastReceiver)
            val filter = IntentFilter(LocalBroadcastActionEnum.BasicInfo.actionName)
            filter.addAction(LocalBroadcastActionEnum.LogOut.actionName)
            LocalBroadcastManager.getInstance(activity.applicationContext).registerReceiver(localBroadcastReceiver, filter)
        }
        return view
    }

    /**
     * Guest layout: shows the guest name, the login and registration panels and the placeholder,
     * and hides the real notice area, the message badge and profile editing. It is called from
     * onCreateView, onResume and the receiver, so repeating it has no further effect.
     */
    private fun changeView4NotLogin() {
        userNameTV.setText(R.string.guest_user)
        loginLL.visibility = View.VISIBLE
        userRegistrationLL.visibility = View.VISIBLE
        noticeAndBookshelvesDummyLL.visibility = View.VISIBLE
        noticeAndBookshelvesLL.visibility = View.GONE
        postCnt.visibility = View.GONE
        profileEditLL.visibility = View.GONE
        profileEditLineView.visibility = View.GONE
    }

    /**
     * Logged-in layout: the inverse of changeView4NotLogin for the panels. It leaves the name and
     * badges untouched, so the receiver sets those before calling it.
     */
    private fun changeView4Login() {
        loginLL.visibility = View.GONE
        userRegistrationLL.visibility = View.GONE
        noticeAndBookshelvesDummyLL.visibility = View.GONE
        noticeAndBookshelvesLL.visibility = View.VISIBLE
        profileEditLL.visibility = View.VISIBLE
        profileEditLineView.visibility = View.VISIBLE
    }

    /**
     * Runs every time the screen comes back. For a logged-in user it only triggers a fetch, and
     * the result arrives later as a BasicInfo broadcast. For a guest it resets the layout at once.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity?:return
        KeyboardUtility.hideSoftKeyboard(activity)
        val loginPref = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
        if (loginPref.getBoolean("logined", false)) {
            basicInfoHelper!!.getBasicInfo()
        } else {
            changeView4NotLogin()
        }
    }

    /**
     * Nothing is unregistered when the activity is already gone at this point.
     */
    override fun onDestroy() {
        activity?.let {
            LocalBroadcastManager.getInstance(it.applicationContext).unregisterReceiver(localBroadcastReceiver)
        }
        super.onDestroy()
    }

    /**
     * All tappable rows route here and are told apart by view id. The tap is ignored when the
     * fragment is detached.
     */
    override fun onClick(v: View) {
        val activity = activity?:return
        if (
                (activity.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
            return
        }
        when (v.id) {
            // This id only reaches onClick in the berrys flavor, the only one that attaches the
            // listener.
            R.id.favAuthorNewsRL -> {
                val title = getString(R.string.fan_author_news)
                // The event-list address is built by appending a fixed path and query to
                // Const.URL_TOP.
                val siteUrl = Const.URL_TOP + "/spn/reader/favoriteauthor-eventlist.htm?c=n"
                startWebViewFragment(siteUrl, title, FRAGMENT_FAVORITE_AUTHOR_EVENT,
                        TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.FavoriteAuthorEventList))
            }
            R.id.favAuthorListTV -> {
                val title = getString(R.string.fan_author_list)
                val siteUrl = Const.FAV_AUTHOR_LIST_URL
                startWebViewFragment(siteUrl, title, FRAGMENT_FAVORITE_AUTHOR_LIST,
                        TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.FavoriteAuthorList))
            }
            R.id.noticeListTV -> {
                val title = getString(R.string.notice_list)
                val siteUrl = Const.URL_TOP + "/writer/notice"
                startWebViewFragment(siteUrl, title, FRAGMENT_NOTICE_LIST,
                        TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.NoticeList))
            }
            // Of the pages opened from here, this is the only one whose page name, "mailBox",
            // makes startWebViewFragment set the overlay-hidden flag.
            R.id.postTV -> {
                val title = getString(R.string.message)
                val siteUrl = Const.MAIL_URL
                startWebViewFragment(siteUrl, title, FRAGMENT_MAIL_BOX,
                        TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Message))
            }
            // Q&A and profile editing open in a separate BrowserActivity, with the title passed
            // under the plain "title" extra, instead of a WebViewFragment inside this screen.
            R.id.qaLL -> {
                val intent = Intent(context, BrowserActivity::class.java)
                intent.putExtra(BrowserActivity.ARG_URL, Const.QA_URL)
                intent.putExtra("title", getString(R.string.qa))
                intent.putExtra(BrowserActivity.ARG_TRACKING_SCREEN, TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.QA))
                startActivity(intent)
            }
            R.id.profileEditLL -> {
                val intent = Intent(context, BrowserActivity::class.java)
                intent.putExtra(BrowserActivity.ARG_URL, Const.PROFILE_EDIT_URL)
                intent.putExtra("title", getString(R.string.profile_edit))
                intent.putExtra(BrowserActivity.ARG_TRACKING_SCREEN, TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.ProfileEdit))
                startActivity(intent)
            }
            // Unlike the other in-place pages, the header's back button here uses the Broadcast
            // target type and sends the BackAtPushSetting local action instead of going back to
            // the parent.
            R.id.pushNotificationSettingLL -> {
                val transaction = parentFragmentManager.beginTransaction()
                val args = Bundle()
                val headerFragment = CommonHeaderFragment()
                args.putString(CommonHeaderFragment.ARG_TITLE, resources.getString(R.string.push_notification_setting))
                args.putSerializable(CommonHeaderFragment.ARG_BACK_BTN_TARGET_TYPE, CommonHeaderFragment.BackBtnTargetType.Broadcast)
                args.putSerializable(CommonHeaderFragment.ARG_BACK_LOCAL_BROADCAST_ACTION, LocalBroadcastActionEnum.BackAtPushSetting)
                headerFragment.arguments = args
                transaction.replace(R.id.headerContainer, headerFragment)
                transaction.replace(R.id.contentBelowHeader, PushNotificationSettingFragment())
                transaction.addToBackStack(PushNotificationSettingFragment::class.java.name)
                transaction.commit()
            }
            R.id.loginBtn -> {
                val intent = Intent(activity, LoginActivity::class.java)
                startActivity(intent)
            }
            // The bookmark list also opens in BrowserActivity, but without a title extra and
            // launched through the activity.
            R.id.bookshelfRL -> {
                val intent = Intent(activity, BrowserActivity::class.java)
                intent.putExtra(BrowserActivity.ARG_URL, Const.BOOKMARK_LIST_URL)
                intent.putExtra(BrowserActivity.ARG_TRACKING_SCREEN, TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.BookmarkList))
                activity.startActivity(intent)
            }
            R.id.aboutBookmarkRenewalRL -> {
                val title = getString(R.string.about_bookmark_renewal)
                val siteUrl = Const.ABOUT_BOOKMARK_RENEWAL_URL
                startWebViewFragment(siteUrl, title, FRAGMENT_ABOUT_BOOKMARK_RENEWAL,
                        TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.AboutBookmarkRenewal))
            }
            // The header title comes from resources, and the back button returns to the parent.
            // The back-stack entry is named after SettingListFragment's class.
            R.id.settingLL -> {
                val transaction = parentFragmentManager.beginTransaction()
                val args = Bundle()
                val headerFragment = CommonHeaderFragment()
                args.putString(CommonHeaderFragment.ARG_TITLE, resources.getString(R.string.setting_others))
                args.putSerializable(CommonHeaderFragment.ARG_BACK_BTN_TARGET_TYPE, CommonHeaderFragment.BackBtnTargetType.Parent)
                headerFragment.arguments = args
                transaction.replace(R.id.headerContainer, headerFragment)
                transaction.replace(R.id.contentBelowHeader, SettingListFragment())
                transaction.addToBackStack(SettingListFragment::class.java.name)
                transaction.commit()
            }
            R.id.registerBtn -> {
                val intent = Intent(activity, SendEmailActivity::class.java)
                startActivity(intent)
            }
            // Same header-plus-content swap as the settings row, with FeedbackFragment as the
            // content and its class name as the back-stack entry.
            R.id.feedbackLL -> {
                val args = Bundle()
                val headerFragment = CommonHeaderFragment()
                args.putString(CommonHeaderFragment.ARG_TITLE, resources.getString(R.string.feedback))
                args.putSerializable(CommonHeaderFragment.ARG_BACK_BTN_TARGET_TYPE, CommonHeaderFragment.BackBtnTargetType.Parent)
                headerFragment.arguments = args
                val transaction = parentFragmentManager.beginTransaction()
                val feedbackFragment = FeedbackFragment()
                transaction.replace(R.id.headerContainer, headerFragment)
                transaction.replace(R.id.contentBelowHeader, feedbackFragment)
                transaction.addToBackStack(FeedbackFragment::class.java.name)
                transaction.commit()
            }
            // Opens the app's store page through an ACTION_VIEW intent on a market: URI in a new
            // task.
            R.id.storeReviewLL -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse("market://details?id=jp.normerio.noichigo.ad")
                startActivity(intent)
            }
        }
    }


    /**
     * Puts a WebViewFragment for siteUrl under a CommonHeaderFragment titled with title, whose
     * back button targets the parent. The content is tagged with WebViewFragment's class name, and
     * the back-stack entry is named pageName, so pageName must be one of the companion constants.
     * In-page navigation is always allowed.
     */
    private fun startWebViewFragment(siteUrl: String,
                                     title: String,
                                     pageName: String,
                                     tracking: TrackingManager.ScreenInfo) {
        val fragment = WebViewFragment()
        val args = Bundle()
        args.putString(WebViewFragment.ARG_URL, siteUrl)
        args.putSerializable(WebViewFragment.ARG_TRACKING_SCREEN, tracking)
        args.putBoolean(WebViewFragment.ARG_ALLOW_INTERNAL_TRANSITION, true)
        // ArrayUtils.indexOf returns -1 when pageName is absent. For example, "mailBox" gives
        // index 1 and hides the overlay, while "noticeList" gives -1 and leaves the flag unset.
        if (ArrayUtils.indexOf(arrayOf(FRAGMENT_AUTHOR_MENU, FRAGMENT_MAIL_BOX), pageName) >= 0) {
            args.putBoolean(WebViewFragment.ARG_OVERLAY_HIDDEN, true)
        }
        fragment.arguments = args
        val transaction = parentFragmentManager.beginTransaction()
        val args2 = Bundle()
        val headerFragment = CommonHeaderFragment()
        args2.putString(CommonHeaderFragment.ARG_TITLE, title)
        args2.putSerializable(CommonHeaderFragment.ARG_BACK_BTN_TARGET_TYPE, CommonHeaderFragment.BackBtnTargetType.Parent)
        headerFragment.arguments = args2
        transaction.replace(R.id.headerContainer, headerFragment)
        transaction.replace(R.id.contentBelowHeader, fragment, WebViewFragment::class.java.name)
        transaction.addToBackStack(pageName)
        transaction.commit()
    }


    /**
     * Holds the fragment only through a WeakReference, so the registration with
     * LocalBroadcastManager does not by itself keep the fragment alive. It is a nested class, so
     * it can reach the fragment's private views and methods.
     */
    private class LocalBroadcastReceiver(fragment: MyMenuFragment) : BroadcastReceiver() {
        val weakFragment: WeakReference<MyMenuFragment> = WeakReference(fragment)

        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast that arrives after the fragment was collected or detached is ignored.
            val fragment = weakFragment.get() ?: return
            val activity = fragment.activity ?: return
            if (intent.action == LocalBroadcastActionEnum.LogOut.actionName) {
                fragment.changeView4NotLogin()
            } else if (intent.action == LocalBroadcastActionEnum.BasicInfo.actionName) {
                // The payload must be a BasicInfoBean under the "basic-info" extra. If the extra
                // is missing or its data is null, the screen stays as it is.
                val bean = intent.getSerializableExtra("basic-info") as BasicInfoBean? ?: return
                val data = bean.data ?: return
                val login = data.login!!
                // When the server reports no login but the local flag still says logged in, the
                // stored login data is cleared, so the next onResume takes the guest path instead
                // of fetching again.
                if (!login) {
                    val loginPref = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
                    if (loginPref.getBoolean("logined", false)) {
                        LoginDataController.getNewInstance(activity, false).clearLoginData()
                    }
                    fragment.changeView4NotLogin()
                } else {
                    fragment.data = data
                    // Both texts fill the user name into format strings from resources.
                    fragment.userNameTV.text = String.format(fragment.getString(R.string.menu_user_name), data.userName)
                    fragment.noticeTV.text = String.format(fragment.getString(R.string.notice_to_user), data.userName)

                    // The badge shows whenever noticeCount is neither missing nor 0 and is capped
                    // at two digits: 150 shows "99", 42 shows "42". A count of 0 or none hides it.
                    if (data.noticeCount != null && data.noticeCount!! != 0) {
                        fragment.noticeListCnt.visibility = View.VISIBLE
                        if (data.noticeCount!! > 99) {
                            fragment.noticeListCnt.text = "99"
                        } else
                            fragment.noticeListCnt.text = data.noticeCount!!.toString()
                    } else {
                        fragment.noticeListCnt.visibility = View.GONE
                    }

                    // The message badge follows the same rule as the notice badge: it is hidden at
                    // 0 or with no count and shows "99" for any count above 99.
                    if (data.mailCount != null && data.mailCount!! != 0) {
                        fragment.postCnt.visibility = View.VISIBLE
                        if (data.mailCount!! > 99) {
                            fragment.postCnt.text = "99"
                        } else
                            fragment.postCnt.text = data.mailCount!!.toString()
                    } else {
                        fragment.postCnt.visibility = View.GONE
                    }

                    // The logged-in layout is switched in only after the texts and badges are set.
                    fragment.changeView4Login()
                }
            }
        }
    }

    /**
     * Back-stack entry names passed to startWebViewFragment as pageName. FRAGMENT_AUTHOR_MENU and
     * FRAGMENT_MAIL_BOX also form the list that decides the overlay-hidden flag.
     */
    companion object {
        private const val FRAGMENT_AUTHOR_MENU = "authorMenu"
        private const val FRAGMENT_FAVORITE_AUTHOR_EVENT = "favoriteAuthorEvent"
        private const val FRAGMENT_FAVORITE_AUTHOR_LIST = "favoriteAuthorList"
        private const val FRAGMENT_NOTICE_LIST = "noticeList"
        private const val FRAGMENT_MY_LIST = "myList"
        private const val FRAGMENT_FAVORITE_LIST = "favoriteList"
        private const val FRAGMENT_MAIL_BOX = "mailBox"
        private const val FRAGMENT_ABOUT_BOOKMARK_RENEWAL = "aboutBookmarkRenewal"
    }
}
