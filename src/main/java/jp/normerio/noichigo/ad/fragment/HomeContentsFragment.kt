/*
 * Builds the home screen content by embedding a WebViewFragment that loads Const.APP_TOP_URL. The
 * fragment's own screenInfo is null, and the Home tracking screen is passed to the web view
 * instead.
 */
package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.db.NoichigoDB
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * トップ画面コンテンツ
 */
class HomeContentsFragment : BaseFragment() {

    override var screenInfo: TrackingManager.ScreenInfo? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dummy_contents, container, false).apply {
            // While the fragment is detached, the inflated view is returned with no child
            // fragment.
            val activity = activity ?: return@apply
            val book = NoichigoDB.getMostRecentlyReadBook(activity)
            // With a recent book whose bookId is 42, the URL becomes APP_TOP_URL +
            // "?recent_book_id=42". With no book, the bare APP_TOP_URL is loaded.
            val paramStr = if (book == null) {
                ""
            } else {
                val bookId = book.bookId!!
                "?recent_book_id=${bookId}"
            }
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            val f = WebViewFragment().apply {
                val bundle = Bundle().apply {
                    putSerializable(WebViewFragment.ARG_TRACKING_SCREEN, TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Home))
                    putString(WebViewFragment.ARG_URL, Const.APP_TOP_URL + paramStr)
                }
                arguments = bundle
            }
            // The child is tagged with this class's name, and replace removes any earlier web view
            // in the container.
            ft.replace(R.id.dummyContents, f, this@HomeContentsFragment.javaClass.name)
            ft.commit()
        }
    }
}
