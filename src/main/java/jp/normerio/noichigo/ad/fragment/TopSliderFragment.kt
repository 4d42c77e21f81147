/*
 * Shows a tabbed ViewPager whose pages come from a list of SliderPagerItem entries chosen by the
 * fragment's arguments. onCreate resolves that list and the starting page. onViewCreated connects
 * the adapter, the SlidingTabLayout and a page-change listener, then jumps to the starting page.
 * pagerItems is the shared state: the adapter reads counts and titles from it and stores each
 * fragment it creates back into the matching item. Page selection and shouldStartAdg then read
 * those stored fragments to start or pause ads, update and track screenInfo, and in the noichigo
 * flavor may prompt for login.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.jackson.bean.GroupPickupRecentBean
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.LoginActivity
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.RootActivity
import jp.normerio.noichigo.ad.enums.SliderPagerItemsTypeEnum
import jp.normerio.noichigo.ad.interfaces.ADGListFragmentable
import jp.normerio.noichigo.ad.pagerItem.SliderPagerItem
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.views.SlidingTabLayout

class TopSliderFragment : BaseFragment() {

  private var layout: View? = null

  private var slidingTabLayout: SlidingTabLayout? = null
  private var viewPager: ViewPager? = null

  /** pageItems  */
  internal var pagerItems: List<SliderPagerItem>? = ArrayList()
  /**
   * Holds the most recent login prompt; a new one replaces it each time a fame page is newly
   * selected while logged out.
   */
  internal var loginDialog: BooksDialog? = null
  /**
   * Info for the currently selected page, set in onStart and on every page selection.
   */
  override var screenInfo: TrackingManager.ScreenInfo? = null

  /** SlidingTab再表示タイマー  */
  private var timer: Timer? = null
  /**
   * Stays true only until the first onResume, so the tab-scroll timer is scheduled once per
   * fragment instance.
   */
  private var firstReadFlg = true
  /** スライダータイプ  */
  private var sliderPagerItemsType: SliderPagerItemsTypeEnum? = null
  /**
   * Page shown first: taken from the argument, else from the type's offset, else 0.
   */
  private var initialPosition: Int? = null
  /**
   * Last selected page, used to ignore a repeated selection of the same page.
   */
  internal var previousPosition: Int? = null


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val bundle = arguments
    // Arguments and the type enum are required; if either is missing, this line throws.
    sliderPagerItemsType = bundle!!.get(ARG_SLIDER_PAGER_ITEMS_TYPE) as SliderPagerItemsTypeEnum
    initialPosition = bundle.get(ARG_INITIAL_POSITION) as Int?
    if (sliderPagerItemsType!!.sliderPagerItems != null) {
      // The type's own list is the default; the keyword and group-pickup types replace it below.
      pagerItems = sliderPagerItemsType!!.sliderPagerItems
    }

    if (sliderPagerItemsType == SliderPagerItemsTypeEnum.PopularKeyword) {
      // PopularKeyword requires a keywords list in the arguments, or this throws.
      val keywords = bundle.getStringArrayList(ARG_KEYWORDS)!!
      pagerItems = SliderPagerItemsTypeEnum.getPopularKeywordPagerItems(keywords)
    } else if (sliderPagerItemsType == SliderPagerItemsTypeEnum.GroupPickup) {
      val data = bundle.getSerializable(ARG_GROUP_PICKUP_DATA) as GroupPickupRecentBean.Data?
      // Without data there are no pages, but initialPosition below is still set.
      if (data !== null) {
        pagerItems = SliderPagerItemsTypeEnum.getGroupPickupFramePagerItems(data.pickups!!)
      }
    }
    // An explicit initial position is used as given; only the fallback value is checked against
    // the page count.
    if (initialPosition == null) {
      if (sliderPagerItemsType!!.offset != null) {
        initialPosition = sliderPagerItemsType!!.offset!!
      } else {
        initialPosition = 0
      }
      if (BuildConfig.FLAVOR == "noichigo") {
        // Example: an offset of 5 with 3 pages becomes 0. This check runs only in the noichigo
        // flavor.
        if (initialPosition!! >= (pagerItems)!!.size) {
          initialPosition = 0
        }
      }
    }
  }


  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_slider, container, false)
  }

  override fun onResume() {
    super.onResume()

    // Fires once, 700 ms after the first resume; the task cancels the timer when it runs.
    if (firstReadFlg) {
      timer = Timer()
      timer!!.schedule(SlidingTabLayoutScrollTimerTask(this), 700L)
    }
    firstReadFlg = false
  }

  override fun onStart() {
    // 最初に表示された場合
    if (screenInfo == null) {
      // This is set before super.onStart(), so it already holds the initial page's info when that
      // runs. A slider without pages (e.g. no group pickups) has none.
      screenInfo = pagerItems!!.getOrNull(initialPosition!!)?.screenInfo
    }

    super.onStart()
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    this.layout = view

    viewPager = view.findViewById<ViewPager>(R.id.viewPager)
    // The adapter reads pagerItems through a weak reference to this fragment.
    viewPager!!.adapter = BookListFragmentPagerAdapter(this@TopSliderFragment)

    slidingTabLayout = layout!!.findViewById<SlidingTabLayout>(R.id.slidingTabs)
    // With no fontSize, the tab layout keeps its own text size.
    if (sliderPagerItemsType!!.fontSize != null) {
      slidingTabLayout!!.setTabViewTextSizeSp(sliderPagerItemsType!!.fontSize!!)
    }
    slidingTabLayout!!.setViewPager(viewPager)
    slidingTabLayout!!.setCustomTabColorizer(object : SlidingTabLayout.TabColorizer {
      override fun getIndicatorColor(position: Int): Int {
        // Each tab's indicator color comes from its pager item.
        return pagerItems!![position].indicatorColor
      }
    })
    viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {}
      override fun onPageScrolled(
          position: Int,
          positionOffset: Float,
          positionOffsetPixels: Int) {
      }

      override fun onPageSelected(position: Int) {
        // screenInfo is updated before the repeat check, so even a repeated selection changes it.
        screenInfo = pagerItems!![position].screenInfo

        // Selecting the same page again returns here, skipping ad toggling, the login prompt and
        // tracking.
        if (previousPosition != null && previousPosition == position) {
          previousPosition = position
          return
        }
        previousPosition = position
        // Only created fragments that implement ADGListFragmentable are toggled: the selected page
        // starts its ads and all others pause. Items whose fragment was never created fail the
        // type check and are skipped.
        for (i in pagerItems!!.indices) {
          val fragment = pagerItems!![i].fragment
          if (fragment is ADGListFragmentable) {
            if (position == i) {
              fragment.startAdg()
            } else {
              fragment.pauseAdg()
            }
          }
        }

        // 確認ダイアログの生成
        if (BuildConfig.FLAVOR == "noichigo") {
          // Fame pages show the login prompt whenever "logined" in the "loginData"
          // preferences is false or absent.
          if (pagerItems!![position].itemType == SliderPagerItem.ITEM_TYPE_FAME) {
            if (!activity!!.getSharedPreferences("loginData",
                    Context.MODE_PRIVATE).getBoolean("logined", false)) {
              loginDialog =
                  BooksDialog.getNewInstance(activity!!, getString(R.string.notification),
                      getString(R.string.free_regist_or_login),
                      getString(R.string.regist_or_login),
                      getString(R.string.not_now), object : BooksDialogListener {
                    override fun doPositiveClick() {
                      val intent = Intent(activity, LoginActivity::class.java)
                      // The result goes to the hosting activity under the fame login request code, not to
                      // this fragment.
                      activity!!.startActivityForResult(intent, RootActivity.ACTIVITY_REQUEST_FAME_LOGIN)
                    }

                    override fun doNegativeClick() {}
                  })

              // Shown every time a fame page is newly selected while logged out.
              loginDialog!!.show()
            }
          }
        }
        // Tracks the newly selected page; nothing is tracked when that item has no screenInfo.
        screenInfo?.track(activity)
      }

    })
    // Requires the initialPosition set in onCreate.
    viewPager!!.currentItem = initialPosition!!
  }

  /**
   * 現在選択されているViewPagerのついて、startAdgやpauseAdgを呼び出すための、調査を行う.
   * @param fragment 対象のfragment.
   * @return true: 選択中.
   */
  fun shouldStartAdg(fragment: Fragment): Boolean {
    // True only when the given fragment is the same instance the adapter stored for the current
    // page.
    return pagerItems!![viewPager!!.currentItem].fragment === fragment
  }

  /**
   * ViewPagerのタブ位置を初期化するためのクラス.
   */
  private class SlidingTabLayoutScrollTimerTask internal constructor(fragment: TopSliderFragment) : TimerTask() {

    /**
     * A weak reference, so a pending task does not keep the fragment alive.
     */
    private val weakTopSliderFragment: WeakReference<TopSliderFragment>

    init {
      this.weakTopSliderFragment = WeakReference(fragment)
    }

    /**
     * Runs on the Timer's own thread. It scrolls the tab strip to the current page at offset 0 and
     * then stops the timer.
     */
    override fun run() {
      val fragment = weakTopSliderFragment.get()
      if (fragment != null) {
        fragment.slidingTabLayout!!.scrollToTab(fragment.viewPager!!.currentItem, 0)
        // 一度きりのタスクなので、終わったらタイマーのスレッドも止める
        fragment.timer!!.cancel()
      }
    }
  }


  /**
   * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page's fragment reach the resumed
   * state.
   */
  private class BookListFragmentPagerAdapter internal constructor(
      fragment: TopSliderFragment,
  ) : FragmentStatePagerAdapter(fragment.childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val weakFragment: WeakReference<TopSliderFragment>

    init {
      this.weakFragment = WeakReference(fragment)
    }

    override fun getItem(i: Int): Fragment {
      val fragment = weakFragment.get()
      if (fragment != null) {
        // Creates a new fragment on each call and records it in the item, so onPageSelected and
        // shouldStartAdg can reach it.
        val createdFragment = fragment.pagerItems!![i].createFragment()
        fragment.pagerItems!![i].fragment = createdFragment
        return createdFragment
      } else {
        // If the host fragment has been collected, an empty Fragment is returned in its place.
        return Fragment()
      }
    }

    override fun getPageTitle(position: Int): CharSequence? {
      val fragment = weakFragment.get()
      if (fragment != null) {
        return fragment.pagerItems!![position].title
      } else {
        return null
      }
    }

    /**
     * Reports no pages once the host fragment is gone.
     */
    override fun getCount(): Int {
      val fragment = weakFragment.get()
      if (fragment != null) {
        return fragment.pagerItems!!.size
      } else {
        return 0
      }
    }
  }

  /**
   * Argument keys read in onCreate; the type key is required, and the others apply only to certain
   * types.
   */
  companion object {
    const val ARG_SLIDER_PAGER_ITEMS_TYPE = "sliderPagerItemsType"
    const val ARG_INITIAL_POSITION = "initialPosition"
    const val ARG_KEYWORDS = "keywords"
    const val ARG_GROUP_PICKUP_DATA = "groupPickupData"
  }
}
