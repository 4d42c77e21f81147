/*
 * Shows the recently read book list. It embeds a BookListFragment whose ARG_TYPE is RecentlyRead
 * into the layout's dummyComponent container through the child fragment manager.
 */
package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * 閲覧履歴画面
 */
class HistoryComponentFragment : BaseFragment() {

    override var screenInfo: TrackingManager.ScreenInfo? = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.RecentReadList)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dummy_component, container, false).apply {
            val fragment = BookListFragment().apply {
                val bundle = Bundle().apply {
                    putSerializable(BookListFragment.ARG_TYPE, BookListFragment.BookListType.RecentlyRead)
                }
                arguments = bundle
            }
            val transaction = childFragmentManager.beginTransaction()
            // Because replace is used, each onCreateView swaps in a fresh BookListFragment instead
            // of stacking one on top of another.
            transaction.replace(R.id.dummyComponent, fragment)
            transaction.commit()
        }
    }
}
