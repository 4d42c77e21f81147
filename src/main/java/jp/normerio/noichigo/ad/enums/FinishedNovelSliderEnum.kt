/*
 * Builds the tabs of a finished-novel slider, each shown as a BookListFragment listing finished
 * works of one length. The build flavour decides which two tabs exist and which API length type
 * each tab requests. bundleSliderPagerItems creates one SliderPagerItem per chosen tab. Each item
 * gets a bundle holding the list type and a parameter map, plus a screen info whose titles get a
 * length suffix.
 */
package jp.normerio.noichigo.ad.enums

import android.graphics.Color
import android.os.Bundle
import jp.normerio.books.commons.android.enums.CodeEnumIF
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.fragment.BookListFragment
import jp.normerio.noichigo.ad.pagerItem.SliderPagerItem
import jp.normerio.noichigo.ad.utils.TrackingManager

enum class FinishedNovelSliderEnum(override var value: Int, override var label: String, var color: Int)
    : CodeEnumIF {
    FINISHED_LONG_NOVEL(0, "完結(長編)", Color.BLACK),
    FINISHED_MID_SHORT_NOVEL(1, "完結(中･短編)", Color.BLACK),
    FINISHED_SHORT_NOVEL(2, "完結(短編)", Color.BLACK);

    /**
     * Returns the label unchanged, for example "完結(長編)" for FINISHED_LONG_NOVEL, without the
     * prefix that AttentionSummarySliderEnum adds.
     */
    val trackingName: String get() {
        return label
    }

    companion object {
        val bundleSliderPagerItems: List<SliderPagerItem>
            get() {
                // Recomputed on every read. Any flavour other than the two listed gives an empty
                // type list and therefore an empty result.
                val result: MutableList<SliderPagerItem> = mutableListOf<SliderPagerItem>()
                // サイト別に表示する項目を制御
                val types = when (BuildConfig.FLAVOR) {
                    "noichigo" -> listOf(
                            FINISHED_LONG_NOVEL, FINISHED_SHORT_NOVEL
                    )
                    "berrys" -> listOf(
                            FINISHED_LONG_NOVEL, FINISHED_MID_SHORT_NOVEL
                    )
                    else -> listOf<FinishedNovelSliderEnum>()
                }
                types.forEach { fnse ->
                    val bundle = Bundle()
                    // A new ScreenInfo is made per tab, so the title suffixes added below change
                    // only that tab's instance and do not build up across tabs.
                    val si = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.FinishedList)
                    when (fnse) {
                        FINISHED_LONG_NOVEL -> {
                            bundle.putSerializable("type", BookListFragment.BookListType.Finished)
                            // HashMap is serializable, which lets the map go into the bundle with
                            // putSerializable under "paramMap"; its "type" entry holds the API
                            // length code.
                            val paramMap = HashMap<String, Any>()
                            // On noichigo the long tab also covers medium works (LongAndMid); on
                            // other flavours it requests Long only.
                            when (BuildConfig.FLAVOR) {
                                "noichigo" -> paramMap["type"] = BookListFragment.FinishApiType.LongAndMid.value
                                else -> paramMap["type"] = BookListFragment.FinishApiType.Long.value
                            }
                            bundle.putSerializable("paramMap", paramMap)
                            // Both tracking titles get the same suffix, so a base title T becomes
                            // "T（長編）".
                            si.customisedTitle4Karte += "（長編）"
                            si.customisedTitle4GA += "（長編）"
                        }
                        FINISHED_MID_SHORT_NOVEL -> {
                            bundle.putSerializable("type", BookListFragment.BookListType.Finished)
                            val paramMap = HashMap<String, Any>()
                            // With the type lists above, this tab appears only on berrys, where it
                            // requests MidAndShort.
                            when (BuildConfig.FLAVOR) {
                                "noichigo" -> paramMap["type"] = BookListFragment.FinishApiType.Short.value
                                else -> paramMap["type"] = BookListFragment.FinishApiType.MidAndShort.value
                            }
                            bundle.putSerializable("paramMap", paramMap)
                            si.customisedTitle4Karte += "（中・短編）"
                            si.customisedTitle4GA += "（中・短編）"
                        }
                        FINISHED_SHORT_NOVEL -> {
                            bundle.putSerializable("type", BookListFragment.BookListType.Finished)
                            val paramMap = HashMap<String, Any>()
                            // With the type lists above, this tab appears only on noichigo, where
                            // it requests Short under its own "（短編）" tracking suffix.
                            when (BuildConfig.FLAVOR) {
                                "noichigo" -> paramMap["type"] = BookListFragment.FinishApiType.Short.value
                                else -> paramMap["type"] = BookListFragment.FinishApiType.MidAndShort.value
                            }
                            bundle.putSerializable("paramMap", paramMap)
                            si.customisedTitle4Karte += "（短編）"
                            si.customisedTitle4GA += "（短編）"
                        }
                    }
                    result.add(SliderPagerItem(fnse.label, fnse.color, BookListFragment::class.java,
                            bundle, si))
                }
                return result
            }
    }
}
