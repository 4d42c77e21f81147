/*
 * Hosts a bottom tab bar with one page per BottomTabEnum value, all in a ViewPager2 that users
 * cannot swipe, so pages change only when a tab is tapped. TabLayoutMediator links the tabs to the
 * pager, and each tab gets a custom view with a title, an icon and, on the News tab, a counter. A
 * local broadcast receiver is registered in onCreate and unregistered in onDestroy, and it updates
 * the News counter while the fragment exists. Selecting BookmarkList opens BrowserActivity instead
 * of showing its page, and onResume then moves back to the last other tab, which is kept in
 * lastTabPosition.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.lang.ref.WeakReference

import jp.normerio.noichigo.ad.BrowserActivity
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.enums.SharedPreferenceEnum
import jp.normerio.noichigo.ad.enums.SliderPagerItemsTypeEnum
import jp.normerio.noichigo.ad.utils.BasicInfoNotificationHelper
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.TrackingManager

class TopFragment : BaseFragment() {
    override var screenInfo: TrackingManager.ScreenInfo? = null

    private lateinit var tabLayout : TabLayout
    private lateinit var viewPager : ViewPager2

    private lateinit var fragmentPagerAdapter: FragmentPagerAdapter
    /**
     * Built when the fragment is constructed so that onCreate and onDestroy register and
     * unregister the same instance.
     */
    private val localBroadcastReceiver = LocalBroadcastReceiver(this)
    /**
     * Set while tabs are configured; while it is null, counter updates from the receiver and the
     * News reset do nothing.
     */
    var newsLayout: View? = null

    /**
     * Only tabs other than BookmarkList are stored here, so it always names a page the user can
     * come back to.
     */
    private var lastTabPosition = BottomTabEnum.Home.idx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.also { activity ->
            val intentFilter = IntentFilter(LocalBroadcastActionEnum.NewsCount.actionName)
            LocalBroadcastManager.getInstance(activity.applicationContext)
                    .registerReceiver(localBroadcastReceiver, intentFilter)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_top, container, false)
        activity?.also { activity ->
            tabLayout = rootView.findViewById(R.id.tabs)
            viewPager = rootView.findViewById(R.id.view_pager)

            // With this transformer, only the settled page is visible, so pages look like they
            // switch instead of sliding.
            viewPager.setPageTransformer(TabContentsTransformer())

            // The adapter is given the fragment, so page fragments belong to this fragment's child
            // fragment manager.
            fragmentPagerAdapter = FragmentPagerAdapter(this)
            viewPager.adapter = fragmentPagerAdapter
            // With swiping off, tab taps are the only way the page changes.
            viewPager.isUserInputEnabled = false

            // Runs once for each position when attach is called; it stores the News tab view so
            // later code can find its counter.
            val tabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                val bottomTab = BottomTabEnum.getBottomTab(position)
                val tabView = this.createTabView(activity, bottomTab)
                if (bottomTab == BottomTabEnum.News) {
                    this.newsLayout = tabView
                }
                tab.customView = tabView
            }
            TabLayoutMediator(tabLayout, viewPager, tabConfigurationStrategy).attach()
            // The listener is added after attach, so the mediator's own listener, which moves the
            // pager, is already in place.
            tabLayout.addOnTabSelectedListener(TabSelectedListener(this))

            tabLayout.tabMode = TabLayout.MODE_FIXED
            tabLayout.isEnabled = true

            // 初期タブを設定
            viewPager.setCurrentItem(BottomTabEnum.Home.idx)

            // お知らせの取得
            BasicInfoNotificationHelper(activity.applicationContext).getBasicInfo()
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Selecting BookmarkList opened the browser, and the pager still points at that page; on
        // return it is moved back to the saved tab.
        if (viewPager.currentItem == BottomTabEnum.BookmarkList.idx) {
            viewPager.currentItem = lastTabPosition
        }
    }

    /**
     * The view is inflated with no parent, because TabLayout attaches it as the tab's custom view.
     */
    fun createTabView(context: Context, bottomTab: BottomTabEnum) : View {
        val rootView = LayoutInflater.from(context).inflate(R.layout.view_tab_top, null, false)
        activity?.also { activity ->
            // ドロワブルリソースからタブアイコンを作成
            val tabTextView = rootView.findViewById<TextView>(R.id.tabTitleText)
            tabTextView.text = bottomTab.title

            val tabIV = rootView.findViewById<ImageView>(R.id.tabIV)
            // Home starts with its "on" icon because it is the tab selected at start; every other
            // tab starts with its "off" icon.
            val drawableId = if (bottomTab == BottomTabEnum.Home) bottomTab.onDrawableId else bottomTab.offDrawableId
            tabIV.setImageDrawable(
                ContextCompat.getDrawable(activity.applicationContext, drawableId)
            )
        }
        return rootView
    }

    override fun onDestroy() {
        // The receiver is unregistered through the application context, the same context used to
        // register it.
        activity?.also { activity ->
            LocalBroadcastManager.getInstance(activity.applicationContext)
                    .unregisterReceiver(localBroadcastReceiver)

        }
        super.onDestroy()
    }

    /**
     * Holds the fragment weakly, so the receiver does not keep a destroyed fragment alive; once
     * the fragment is gone, broadcasts are ignored.
     */
    private class LocalBroadcastReceiver(fragment: TopFragment) : BroadcastReceiver() {
        companion object {
            private const val MAX_COUNT = 99
        }

        private val weakFragment = WeakReference(fragment)

        override fun onReceive(context: Context, intent: Intent) {
            weakFragment.get()?.also { fragment ->
                if (intent.action == LocalBroadcastActionEnum.NewsCount.actionName) {
                    val counter = fragment.newsLayout?.findViewById<Button>(R.id.counter)
                    // A missing "count" extra counts as 0, which hides the counter.
                    var count = intent.getIntExtra("count", 0)
                    // Caps the number shown, so the counter shows at most two digits; for example,
                    // 150 is shown as "99".
                    if (count > MAX_COUNT) {
                        count = MAX_COUNT
                    }
                    counter?.also { view ->
                        view.text = count.toString()
                        if (count > 0) {
                            view.visibility = View.VISIBLE
                        } else {
                            // INVISIBLE, not GONE, so the tab layout keeps the counter's space and
                            // does not shift.
                            view.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }
    }

    private class TabSelectedListener(fragment: TopFragment) : TabLayout.OnTabSelectedListener {
        private val weakFragment = WeakReference(fragment)

        /**
         * The selected tab gets the selected text color and its "on" icon; the tab that lost
         * selection is reset in onTabUnselected.
         */
        override fun onTabSelected(tab: TabLayout.Tab?) {
            tab?.also { t ->
                weakFragment.get()?.also { fragment ->

                    fragment.activity?.also { activity ->
                        val bottomTab = BottomTabEnum.getBottomTab(t.position)
                        t.customView!!.findViewById<TextView>(R.id.tabTitleText).setTextColor(
                            ContextCompat.getColor(activity.applicationContext, R.color.bottom_tab_selected_text))
                        t.customView!!.findViewById<ImageView>(R.id.tabIV).setImageDrawable(
                            ContextCompat.getDrawable(activity.applicationContext, bottomTab.onDrawableId)
                        )

                        // ブックマーク一覧はトラッキングのため遷移先のアクティビティで起動
                        if (bottomTab == BottomTabEnum.BookmarkList) {
                            // ブックマーク一覧をブラウザ画面で開く
                            val intent = Intent(activity, BrowserActivity::class.java)
                            // The bookmark list is shown as a web page with its own tracking
                            // screen, so it is not tracked as a pager page.
                            intent.putExtra(BrowserActivity.ARG_URL,Const.BOOKMARK_LIST_URL)
                            intent.putExtra(BrowserActivity.ARG_TRACKING_SCREEN,
                                    TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.BookmarkList))
                            activity.startActivity(intent)
                        } else {
                            if (bottomTab == BottomTabEnum.News) {
                                // 未読件数リセット
                                val counter =
                                    fragment.newsLayout?.findViewById<Button>(R.id.counter)
                                // Opening News counts as reading it, so the counter is cleared
                                // right away without waiting for another broadcast.
                                counter?.text = "0"
                                counter?.visibility = View.INVISIBLE
                                // 判定用の日付更新
                                val preferences = activity.getSharedPreferences(
                                    SharedPreferenceEnum.BasicData.key,
                                    Context.MODE_PRIVATE
                                )
                                val editor = preferences.edit()
                                // Stores the time of this visit in milliseconds under
                                // NewsCheckDate; apply writes it to disk in the background.
                                val checkDate = System.currentTimeMillis()
                                editor.putLong(SharedPreferenceEnum.BasicDataEnum.NewsCheckDate.key, checkDate)
                                editor.apply()
                            }

                            // ブックマーク一覧以外の場合だけ前タブの退避
                            fragment.lastTabPosition = t.position
                        }
                    }
                }
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            tab?.also { t ->
                weakFragment.get()?.also { fragment ->
                    fragment.activity?.also { activity ->
                        val bottomTab = BottomTabEnum.getBottomTab(t.position)
                        t.customView!!.findViewById<TextView>(R.id.tabTitleText).setTextColor(
                            ContextCompat.getColor(activity.applicationContext, R.color.bottom_tab_unselected_text))
                        t.customView!!.findViewById<ImageView>(R.id.tabIV).setImageDrawable(
                            ContextCompat.getDrawable(activity.applicationContext, bottomTab.offDrawableId)
                        )
                    }
                }
            }
        }

        /**
         * Selecting the current tab again does nothing.
         */
        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    private class FragmentPagerAdapter(fragment: TopFragment) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int {
            // One page per enum value; the pager and the mediator both take their page count from
            // this.
            return BottomTabEnum.values().size
        }

        override fun createFragment(position: Int): Fragment {
            val bottomTab = BottomTabEnum.getBottomTab(position)
            // Because this when is used as an expression, adding a BottomTabEnum value without
            // adding a case here will not compile.
            return when(bottomTab) {
                BottomTabEnum.Home -> {
                    HomeContentsFragment()
                }
                BottomTabEnum.History -> {
                    HistoryComponentFragment()
                }
                BottomTabEnum.BookmarkList -> {
                    BookmarkListContainerFragment()
                }
                BottomTabEnum.Search -> {
                    val bundle = Bundle().apply {
                        // The search page receives its item type in the "sliderPagerItemsType"
                        // argument, and the news page does the same.
                        putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.SearchNovel)
                    }
                    SearchTabContainerFragment().also {
                        it.arguments = bundle
                    }
                }
                BottomTabEnum.News -> {
                    val bundle = Bundle().apply {
                        putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.AttentionSummary)
                    }
                    NewsTabContainerFragment().also {
                        it.arguments = bundle
                    }
                }
            }
        }
    }

    private class TabContentsTransformer : ViewPager2.PageTransformer {
        override fun transformPage(page: View, position: Float) {
            // Only a page exactly at position 0 is fully visible; during a scroll, for example at
            // 0.3 or -0.7, every page has alpha 0 until the scroll settles.
            page.alpha = if (position == 0.0f) 1f else 0f
        }

    }
}
