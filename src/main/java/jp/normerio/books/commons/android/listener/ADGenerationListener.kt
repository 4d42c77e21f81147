/*
 * Restarts an ad view after a failed ad load, except for limit, no-ad and connection errors; the
 * view is held only weakly, so this listener does not keep it alive.
 */
package jp.normerio.books.commons.android.listener

import com.socdm.d.adgeneration.ADG
import com.socdm.d.adgeneration.ADGConsts
import com.socdm.d.adgeneration.ADGListener
import java.lang.ref.WeakReference

class ADGenerationListener(adg: ADG) : ADGListener() {

    override fun onReceiveAd() {

    }

    private val weakAdg: WeakReference<ADG> = WeakReference(adg)

    override fun onFailedToReceiveAd(code: ADGConsts.ADGErrorCode) {
        when(code){
            ADGConsts.ADGErrorCode.EXCEED_LIMIT,
            ADGConsts.ADGErrorCode.NO_AD,
            ADGConsts.ADGErrorCode.NEED_CONNECTION -> {
                // These errors are not retried
            }
            else -> {
                // If the view has already been collected, get() returns null and nothing is
                // restarted.
                weakAdg.get()?.start()
            }
        }
    }
}
