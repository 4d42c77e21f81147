/*
 * Preloads one AdMob interstitial to show before reading and keeps it in mAdBeforeReading. Each
 * load replaces the stored ad when it succeeds and clears it when it fails, so callers must check
 * for null before showing it.
 */
package jp.normerio.noichigo.ad.utils

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import jp.normerio.noichigo.ad.BuildTypeConfig

object InterstitialAdManager {

    internal var mAdBeforeReading: InterstitialAd? = null

    fun loadAdBeforeReading(context: Context) {

        val adRequest: AdRequest = AdRateManager.createAdRequest()

        val adUnitId = BuildTypeConfig.AdmobAdUnitId.BeforeReading.value

        InterstitialAd.load(context, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mAdBeforeReading = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mAdBeforeReading = interstitialAd
            }
        })
    }
}
