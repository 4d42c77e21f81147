package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * このアプリ『noichigo』についての情報を表示するFragment
 */
class AboutAppFragment : BaseFragment() {

    override var screenInfo: TrackingManager.ScreenInfo? = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Guide)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_about_app, container, false)

        // Only while attached to an activity are the version text and the embedded list filled in.
        // Otherwise the inflated layout is returned as is.
        activity?.let {
            // バージョン情報の埋め込み
            rootView.findViewById<TextView>(R.id.versionNumberTV).text =
                String.format(getString(R.string.version), CommonUtility.getVersionName(it))

            // アプリについて一覧の埋め込み
            val transaction = childFragmentManager.beginTransaction()
            // Added through childFragmentManager, so the list lives inside this fragment's
            // container and goes away with it. replace drops the list that the child manager kept
            // from an earlier view (back from a linked page, rotation), so only one is shown.
            transaction.replace(R.id.aboutAppListContainer, AboutAppListFragment())
            transaction.commit()
        }

        return rootView
    }
}
