/*
 * A placeholder page for the bookshelf tab: it inflates an empty layout and does no tracking of
 * its own.
 */
package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * 本棚タブのページ。
 * 本棚(ブックマーク一覧)はタブを選んだときにTopFragmentがブラウザ画面で開くので、ここには何も表示しない。
 */
class BookmarkListContainerFragment : BaseFragment() {

    /**
     * トラッキングは遷移先のBrowserActivityで行う
     */
    override var screenInfo: TrackingManager.ScreenInfo? = null

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dummy_contents, container, false)
    }
}
