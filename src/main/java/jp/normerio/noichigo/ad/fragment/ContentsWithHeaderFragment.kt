/*
 * Shows the fragment_header layout and takes its tracking screen from the arguments, so the
 * overridden screenInfo is set before the view is built.
 */
package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.TrackingManager

class ContentsWithHeaderFragment : BaseFragment() {
    override var screenInfo: TrackingManager.ScreenInfo? = null

    companion object {
        const val ARG_TRACKING_SCREEN = "trackingScreen"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key leave screenInfo null, and a value of another
        // Serializable type fails the cast with ClassCastException.
        arguments?.getSerializable(ARG_TRACKING_SCREEN)?.let { screenInfo = it as TrackingManager.ScreenInfo }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_header, container, false)
    }
}
