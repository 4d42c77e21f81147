/*
 * Shows search results as a swipeable tab strip with one page per novel length, each page a
 * BookListFragment nested in this fragment. The caller's search filters, read from the arguments,
 * are copied into a fresh request map for every page, and each map differs only in "length".
 * onViewCreated connects the ViewPager, the tab strip and a page listener. The listener lets only
 * the visible page's child run ads and switches the screen tracking info. The adapter stores each
 * child fragment it creates in pagerItems, and the page listener and shouldStartAdg look that
 * fragment up by identity.
 */
package jp.normerio.noichigo.ad.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import jp.normerio.books.commons.android.enums.NovelLengthEnum
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.interfaces.ADGListFragmentable
import jp.normerio.noichigo.ad.pagerItem.SliderPagerItem
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.views.SlidingTabLayout
import org.apache.commons.lang.StringUtils

/**
 * 検索結果一覧スライダーフラグメント.
 */
class SearchResultListSliderFragment : BaseFragment() {

    /**
     * Keys the caller puts in this fragment's arguments; a key left out reads as 0, false or null
     * in getSearchResultBundleSliderPagerItems.
     */
    companion object {
        /**
         *ジャンル.
         */
        const val ARG_GENRE = "genre"
        /**
         *完了フラグ.
         */
        const val ARG_FINISH = "finish"
        /**
         *動画ありフラグ.
         */
        const val ARG_VIDEO = "video"
        /**
         *マンガフラグ.
         */
        const val ARG_COMIC = "comic"
        /**
         *タイプ指定.
         */
        const val ARG_TYPE = "type"
        /**
         *雰囲気指定.
         */
        const val ARG_FEELING = "feeling"
        /**
         *キーワード.
         */
        const val ARG_KEYWORD = "keyword"
        /**
         *ユーザID.
         */
        const val ARG_MEMBER_ID = "memberId"
    }

    /**
     * ビューページャ自身.
     */
    private lateinit var viewPager: ViewPager
    /**
     * スライディングタブレイアウト自身.
     */
    private lateinit var slidingTabLayout: SlidingTabLayout
    /**
     * スライダーのページ情報.
     */
    private lateinit var pagerItems: List<SliderPagerItem>
    /**
     * スクリーン追跡用の情報を格納.
     */
    override var screenInfo: TrackingManager.ScreenInfo? = null

    /**
     * 検索結果画面の処理に必要なスライダーのページ情報を組み立てる。
     * @return スライダーのページ情報
     */
    private fun getSearchResultBundleSliderPagerItems(): List<SliderPagerItem> {
        val list = mutableListOf<SliderPagerItem>()
       val args: Bundle? = arguments
        // With no arguments the list stays empty, so the pager has no pages.
        if (args != null) {
            // Pages follow the declaration order of NovelLengthEnum, and each gets its own Bundle
            // and map, so pages never share mutable parameters.
            NovelLengthEnum.values().forEach { nle ->
                val bundle = Bundle()
                bundle.putSerializable(BookListFragment.ARG_TYPE,BookListFragment.BookListType.Search)
                val genre = args.getInt(ARG_GENRE)
                val finish: Boolean = args.getBoolean(ARG_FINISH)
                val video: Boolean = args.getBoolean(ARG_VIDEO)
                val comic: Boolean = args.getBoolean(ARG_COMIC)
                val type: Int = args.getInt(ARG_TYPE)
                val feeling: Int = args.getInt(ARG_FEELING)
                val keyword: String? = args.getString(ARG_KEYWORD)
                val memberId: Int = args.getInt(ARG_MEMBER_ID)

                val paramMap = hashMapOf<String, Any>()
                // The genre argument is scaled before it is sent, so a genre of 3 goes out as 300.
                paramMap["genre"] = genre * 100
                paramMap["finish"] = finish
                paramMap["video"] = video
                paramMap["comic"] = comic
                paramMap["search_type"] = type
                paramMap["feeling"] = feeling
                // A member search takes precedence over the keyword: with keyword "abc" and
                // memberId 5, the map gets member_id=5 and no "words"; with memberId 0 and an
                // empty or null keyword, neither key is set.
                if (StringUtils.isNotEmpty(keyword) && memberId == 0) {
                    paramMap["words"] = keyword as Any
                }
                if (memberId != 0) {
                    paramMap["member_id"] = memberId
                }
                // Only "length" varies between pages; every page starts at page 1 with 20 items.
                paramMap["length"] = nle.value
                paramMap["page"] = 1
                paramMap["limit"] = 20

                bundle.putSerializable(BookListFragment.ARG_PARAM_MAP, paramMap)


                // The tab label is added to both tracking titles so each length tab reports as a
                // separate screen.
                val screenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.SearchResultList)
                screenInfo.customisedTitle4Karte += "（${nle.label2}）"
                screenInfo.customisedTitle4GA += "（${nle.label2}）"

                list.add(SliderPagerItem(nle.label2
                    ,Color.BLACK
                    , BookListFragment::class.java
                    ,bundle
                    , screenInfo))
            }
        }
        return list
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search_slider, container, false)

        // Built here so the list is ready before onViewCreated and onStart read it. Built once: a
        // recreated view gets back the kept pages without getItem, so their fragments stay
        // recorded.
        if (!::pagerItems.isInitialized) pagerItems = getSearchResultBundleSliderPagerItems()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewPager = view.findViewById(R.id.viewPager2)
        // The child FragmentManager keeps the page fragments nested under this fragment and
        // restores them along with it.
        viewPager.adapter = BookListFragmentPagerAdapter(childFragmentManager)

        slidingTabLayout = view.findViewById(R.id.slidingTabs2)
        slidingTabLayout.setTabViewTextSizeSp(14)
        slidingTabLayout.setViewPager(viewPager)
        slidingTabLayout.setCustomTabColorizer(object : SlidingTabLayout.TabColorizer {
            override fun getIndicatorColor(position: Int): Int {
                // The colour comes from the page item, and every item built above uses black.
                return pagerItems[position].indicatorColor
            }
        })
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // A page whose fragment has not been created yet holds no ADGListFragmentable, so
                // it is skipped, and only the selected page is told to start ads.
                pagerItems.indices.forEach {
                    val fragment = pagerItems[it].fragment
                    if (fragment is ADGListFragmentable) {
                        if (position == it) {
                            fragment.startAdg()
                        } else {
                            fragment.pauseAdg()
                        }
                    }
                }
                // Tracking moves to the selected tab and is sent at once for that screen.
                screenInfo = pagerItems[position].screenInfo
                screenInfo?.track(activity)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onStart() {
        // ViewPager does not report its initial page through onPageSelected, so the first tab's
        // info is the default. When returning later, the last selected tab's info is kept. It is
        // set before super.onStart so the value is already in place while that runs.
        if (screenInfo == null) {
            screenInfo = pagerItems[0].screenInfo
        }
        super.onStart()
    }

    /**
     * このフラグメントの子が広告通信を開始してよいかを返す.
     * @param fragment 子フラグメント
     * @return true=開始してよい。false=開始してはいけない。
     */
    fun shouldStartAdg(fragment: Fragment): Boolean {
        // This is a reference comparison, so it is false until getItem has recorded the current
        // page's fragment. It needs onViewCreated to have run first.
        return pagerItems[viewPager.currentItem].fragment === fragment
    }


    /**
     * ページャーアダプター.
     */
    private inner class BookListFragmentPagerAdapter(fm: FragmentManager)
        : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page, and the other
         * created pages stay at most started.
         */
        override fun getCount(): Int {
            return pagerItems.size
        }

        override fun getItem(pos: Int): Fragment {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
            // Recording the fragment here is what lets onPageSelected and shouldStartAdg find it.
            val fragment = pagerItems[pos].createFragment()
            pagerItems[pos].fragment = fragment
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return pagerItems[position].title
        }
    }
}
