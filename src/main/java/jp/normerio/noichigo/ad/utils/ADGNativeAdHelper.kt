/*
 * Builds the container views for native ads; the overload for Audience Network ads returns a new
 * FrameLayout on the given context.
 */
package jp.normerio.noichigo.ad.utils

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.facebook.ads.NativeAd
import com.socdm.d.adgeneration.nativead.ADGNativeAd

/**
 * ADGで受け取ったネイティブ広告を表示するビューを作る
 */
object ADGNativeAdHelper {

    /**
     * FAN(Audience Network)のネイティブ広告のビュー
     */
    fun createAdView(ad: NativeAd, context: Context): View {
        return FrameLayout(context)
    }

    /**
     * ADGのネイティブ広告のビュー
     */
    fun createAdView(ad: ADGNativeAd, context: Context): View {
        // The ADG overload also returns a new FrameLayout on the given context.
        return FrameLayout(context)
    }
}
