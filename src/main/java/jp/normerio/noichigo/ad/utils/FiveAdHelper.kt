/*
 * Builds a Five custom-layout ad for a slot and width, starts loading it asynchronously, and puts
 * it into the parent view only after the load succeeds. The listener holds both views weakly, so a
 * pending load does not keep them alive. If the parent is gone by then, the result is dropped.
 * Every other callback does nothing, so a failed load leaves the ad out of the layout.
 */
package jp.normerio.noichigo.ad.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.five_corp.ad.FiveAdCustomLayout
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdListener
import java.lang.ref.WeakReference

class FiveAdHelper {

    class AdListener(adView: View, parentViewGroup: ViewGroup) : FiveAdListener {

        private val weakAdView = WeakReference(adView)
        private val weakParentViewGroup = WeakReference(parentViewGroup)

        override fun onFiveAdLoad(fiveAd: FiveAdInterface) {
            // Adding the view happens here, so callers must not add the returned layout
            // themselves, because Android refuses a child that already has a parent.
            this.weakParentViewGroup.get()?.addView(this.weakAdView.get())
        }

        override fun onFiveAdPause(fiveAd: FiveAdInterface) {

        }

        override fun onFiveAdResume(fiveAd: FiveAdInterface) {

        }

        override fun onFiveAdStart(fiveAd: FiveAdInterface) {

        }

        override fun onFiveAdClose(fiveAd: FiveAdInterface) {

        }

        override fun onFiveAdClick(fiveAd: FiveAdInterface) {

        }

        override fun onFiveAdViewThrough(fiveAd: FiveAdInterface) {

        }

        /**
         * Errors are ignored, so the ad just never appears.
         */
        override fun onFiveAdError(fiveAd: FiveAdInterface, errorCode: FiveAdListener.ErrorCode) {

        }

        override fun onFiveAdStall(fiveAd: FiveAdInterface) {

        }

        override fun onFiveAdReplay(fiveAd: FiveAdInterface) {

        }

        override fun onFiveAdRecover(fiveAd: FiveAdInterface) {

        }

        override fun onFiveAdImpressionImage(fiveAd: FiveAdInterface) {

        }
    }

    companion object {

        /* 5 Ad Creator */
        fun createAdCustomLayout(context: Context,
                 parentViewGroup: ViewGroup,
                 slotId: String,
                 width: Int): FiveAdCustomLayout {

            val adView = FiveAdCustomLayout(context, slotId, width)
            // The listener is attached before loadAdAsync, so the load callback has somewhere to
            // go.
            adView.setListener(FiveAdHelper.AdListener(adView, parentViewGroup))
            adView.loadAdAsync()

            return adView
        }

    }

}
