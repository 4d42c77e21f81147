/*
 * Helpers for ad display: a dp-to-pixel conversion rounded to the nearest pixel, a TextView setup
 * that shows a single line ending in an ellipsis, and a factory that returns a configured ADG ad
 * view. The methods are independent and share no state.
 */
package jp.normerio.books.commons.android.util

import android.content.Context
import android.text.TextUtils
import android.widget.TextView
import com.socdm.d.adgeneration.ADG
import com.socdm.d.adgeneration.ADGListener
import jp.normerio.books.commons.android.BuildTypeConfig

object AdgeneUtilities {
    /**
     * デバイスのdpの値を画面密度の係数から求める

     * @param context コンテキスト
     * @param dp       dp値
     * @return screenDensity * dp値
     */
    fun convertDpToPixel(context: Context, dp: Int): Int {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 is
        // 26.25 + 0.5 = 26.75, which becomes 26.
        return (dp * metrics.density + 0.5f).toInt()
    }

    /**
     * TextViewを1行にして末尾を省略する設定をする

     * @param tv
     */
    fun setOneLineAndEllipsisForTextView(tv: TextView) {
        tv.setHorizontallyScrolling(true)
        tv.setLines(1)
        tv.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * 広告取得
     */
    fun createNativeAdGeneration(context: Context, locationId: String, adgListener: ADGListener?): ADG {
        val adgAdView = ADG(context)
        adgAdView.setLocationId(locationId)

        // Test mode is on in every build where PRODUCTION is false.
        if (BuildTypeConfig.PRODUCTION) {
            adgAdView.setEnableTestMode(false)
        } else {
            adgAdView.setEnableTestMode(true)
        }

        // The FREE frame is given a fixed 320 by 250 size.
        adgAdView.setAdFrameSize(ADG.AdFrameSize.FREE.setSize(320, 250))

        adgAdView.setAdListener(adgListener)
        adgAdView.setReloadWithVisibilityChanged(false)
        adgAdView.setUsePartsResponse(true)
        return adgAdView
    }
}
