/*
 * Describes the three tabs of a news slider, each shown as a web page, and builds one
 * SliderPagerItem per tab. Each constant carries its tab code, label, text colour and tracking
 * screen. bundleSliderPagerItems pairs these with a Bundle of page arguments and the
 * WebViewFragment class, so the pager can create the fragment later. The URL for the contest and
 * book tabs depends on the build flavour.
 */
package jp.normerio.noichigo.ad.enums

import android.graphics.Color
import android.os.Bundle
import jp.normerio.books.commons.android.enums.CodeEnumIF
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.fragment.WebViewFragment
import jp.normerio.noichigo.ad.pagerItem.SliderPagerItem
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.TrackingManager

enum class AttentionSummarySliderEnum(override var value: Int,
                                      override var label: String,
                                      var color: Int,
                                      val screenInfo: TrackingManager.ScreenInfo)
    : CodeEnumIF {
    /**
     * The constructor takes value, label, color in that order, and these arguments bind by
     * position.
     */
    SUMMARY(0, "ニュース", Color.BLACK, TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.News)),
    CONTEST(1, "コンテスト", Color.BLACK, TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Contest)),
    ISSUED_BOOK(2, "書籍情報", Color.BLACK, TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Bookstore));

    /**
     * Wraps the label in a fixed news prefix, so CONTEST gives "ニュース（コンテスト）".
     */
    val trackingName: String get() {
        return "ニュース（%s）".format(label)
    }

    companion object {
        /**
         * Computed on every access, so each read returns a fresh list with new Bundle objects, in
         * declaration order: SUMMARY, CONTEST, ISSUED_BOOK.
         */
        val bundleSliderPagerItems: List<SliderPagerItem>
            get() {
                val result: MutableList<SliderPagerItem> = mutableListOf<SliderPagerItem>()
                values().forEach { asse ->
                    val bundle = Bundle()
                    when (asse) {
                        SUMMARY -> {
                            // All three tabs set the same flags, true for searchBtnFlg and false
                            // for keepOnRestart; only the url differs.
                            bundle.putString("url", Const.NEWS_URL)
                            bundle.putBoolean("searchBtnFlg", true)
                            bundle.putBoolean("keepOnRestart", false)
                        }
                        CONTEST -> {
                            // The url is set only when the flavour matches. If none matched,
                            // the bundle would carry no url, but the two flags would still be set.
                            if (BuildConfig.FLAVOR == "noichigo") {
                                bundle.putString("url", Const.URL_TOP + "/home/index/type/4#tab")
                            } else if (BuildConfig.FLAVOR == "berrys") {
                                bundle.putString("url", "https://www.site-two.example/spn/gp/list/?c=n")
                            }
                            bundle.putBoolean("searchBtnFlg", true)
                            bundle.putBoolean("keepOnRestart", false)
                        }
                        ISSUED_BOOK -> {
                            // Chooses the url by flavour in the same way as CONTEST, with a
                            // different page on each site.
                            if (BuildConfig.FLAVOR == "noichigo") {
                                bundle.putString("url", Const.URL_TOP + "/home/index/type/3#tab")
                            } else if (BuildConfig.FLAVOR == "berrys") {
                                bundle.putString("url", "https://www.site-two.example/spn/bookstore/recent/?c=n")
                            }
                            bundle.putBoolean("searchBtnFlg", true)
                            bundle.putBoolean("keepOnRestart", false)
                        }
                    }
                    // The fragment is passed as a class, not an instance, together with the bundle
                    // holding its arguments and the tab's own ScreenInfo.
                    result.add(SliderPagerItem(asse.label, asse.color, WebViewFragment::class.java, bundle, asse.screenInfo))
                }
                return result
            }
    }
}
