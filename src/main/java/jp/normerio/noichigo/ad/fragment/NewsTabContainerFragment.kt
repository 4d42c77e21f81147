/*
 * Shows a TopSliderFragment set to the AttentionSummary item type inside this fragment's
 * dummy-contents container, using the child fragment manager so the slider is tied to this
 * fragment.
 */
package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.enums.SliderPagerItemsTypeEnum
import jp.normerio.noichigo.ad.utils.TrackingManager

class NewsTabContainerFragment : BaseFragment() {

    override var screenInfo: TrackingManager.ScreenInfo? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_dummy_contents, container, false)
        childFragmentManager.beginTransaction().let {
            val params = Bundle().apply {
                putSerializable(TopSliderFragment.ARG_SLIDER_PAGER_ITEMS_TYPE, SliderPagerItemsTypeEnum.AttentionSummary)
            }
            // 遷移先Fragmentの作成
            val fragment = TopSliderFragment().apply {
                arguments = params
            }
            // Fragmentの設定
            it.replace(R.id.dummyContents, fragment)
            // This runs on every view creation, each time replacing whatever is in the container
            // with a new slider.
            it.commit()
        }
        return v
    }
}
