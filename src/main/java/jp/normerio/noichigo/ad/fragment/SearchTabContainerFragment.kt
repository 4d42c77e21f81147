/*
 * Hosts the search tab by placing a TopSliderFragment, set to the SearchNovel slider type, inside
 * a placeholder layout using the child FragmentManager.
 */
package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.enums.SliderPagerItemsTypeEnum
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * 検索タブ配下のフラグメント.
 */
class SearchTabContainerFragment : BaseFragment() {

    /**
     * スクリーン追跡用の情報を格納.
     */
    override var screenInfo: TrackingManager.ScreenInfo? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dummy_contents, container, false)

        // Each onCreateView commits a new replace into R.id.dummyContents, so a recreated view
        // gets a new TopSliderFragment in place of the previous one; the commit runs
        // asynchronously.
        childFragmentManager.beginTransaction().apply{
            val bundle = Bundle()
            bundle.putSerializable(TopSliderFragment.ARG_SLIDER_PAGER_ITEMS_TYPE, SliderPagerItemsTypeEnum.SearchNovel)
            replace(R.id.dummyContents, TopSliderFragment().apply { arguments = bundle })
            commit()
        }

        return view
    }
}
