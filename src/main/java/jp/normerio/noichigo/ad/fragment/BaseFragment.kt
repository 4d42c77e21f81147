/*
 * Common base for the app's fragments. Each subclass supplies screenInfo, which is tracked on
 * every resume; a null value turns tracking off for that screen.
 */
package jp.normerio.noichigo.ad.fragment

import androidx.fragment.app.Fragment
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * アプリ内フラグメント共通定義
 */
abstract class BaseFragment : Fragment() {

    /** トラッキング用画面情報  */
    abstract var screenInfo :TrackingManager.ScreenInfo?

    override fun onDestroy() {
        // After destruction the fragment is passed to the application's ref watcher, when one is
        // returned.
        super.onDestroy()
        activity?.let {
            NoichigoApplication.getRefWatcher(it)?.watch(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // トラッキング
        screenInfo?.track(activity)
    }
}
