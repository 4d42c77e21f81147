/*
 * Lists the tabs of the search slider and turns them into pager pages. getBundleSliderPagerItems
 * walks the constants in declaration order and drops the air-love tab unless the build flavor is
 * noichigo. For each remaining tab it picks a fragment class, fills that fragment's Bundle
 * arguments, and wraps everything with the tab's label, color and ScreenInfo. Each ScreenInfo is
 * created once per constant and reused by every call.
 */
package jp.normerio.noichigo.ad.enums

import android.graphics.Color
import android.os.Bundle
import jp.normerio.books.commons.android.enums.CodeEnumIF
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.fragment.BookListFragment
import jp.normerio.noichigo.ad.fragment.EasyImpressionFragment
import jp.normerio.noichigo.ad.fragment.ImpressionNoteListFragment
import jp.normerio.noichigo.ad.fragment.ReviewListFragment
import jp.normerio.noichigo.ad.fragment.SearchFragment
import jp.normerio.noichigo.ad.fragment.WebViewFragment
import jp.normerio.noichigo.ad.pagerItem.SliderPagerItem
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenEnum
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenInfo

internal enum class SearchNovelSliderEnum constructor(override var value: Int, override var label: String,
                                                      var color: Int,
                                                      val screenInfo: ScreenInfo) : CodeEnumIF {
    SEARCH(0, "探す", Color.BLACK, ScreenInfo(ScreenEnum.Search)),
    UPDATED_NOVEL(1, "新着", Color.BLACK, ScreenInfo(ScreenEnum.UpdatedList)),
    ADVERTISE_AIR_LOVE(2, "新着エアラブ", Color.BLACK, ScreenInfo(ScreenEnum.AirLoveList)),
    REVIEWED_NOVEL(3, "レビュー", Color.BLACK, ScreenInfo(ScreenEnum.ReviewList)),
    EASY_IMPRESSED_NOVEL(4, "ひとこと感想", Color.BLACK, ScreenInfo(ScreenEnum.FeelingList)),
    IMPRESSED_NOVEL(5, "感想ノート", Color.BLACK, ScreenInfo(ScreenEnum.NoteList));

    /**
     * Wraps the label for tracking, so REVIEWED_NOVEL gives 検索（レビュー）.
     */
    fun getTrackingName(): String {
        return String.format("検索（%s）", label)
    }

    companion object {

        fun getBundleSliderPagerItems(): List<SliderPagerItem> {
            val result = ArrayList<SliderPagerItem>()
            // Page positions follow declaration order. In builds other than noichigo the skipped
            // tab moves every later tab down by one, so REVIEWED_NOVEL, with value 3, ends up at
            // page 2.
            for (e in SearchNovelSliderEnum.values()) {
                if (e == ADVERTISE_AIR_LOVE) {
                    // the media of this build is "noichigo"
                    if (BuildConfig.FLAVOR != "noichigo") continue
                }
                // SEARCH, REVIEWED_NOVEL, EASY_IMPRESSED_NOVEL and IMPRESSED_NOVEL pass this
                // Bundle on empty. Only the updated-list and air-love tabs fill it.
                val items = Bundle()
                // There is a branch for each of the six constants, so every tab that is not
                // skipped gets a fragment class.
                @Suppress("NON_EXHAUSTIVE_WHEN") val aClass = when (e) {
                    SEARCH -> SearchFragment::class.java
                    UPDATED_NOVEL -> {
                        items.putSerializable("type", BookListFragment.BookListType.Updated)
                        BookListFragment::class.java
                    }
                    REVIEWED_NOVEL -> ReviewListFragment::class.java
                    EASY_IMPRESSED_NOVEL -> EasyImpressionFragment::class.java
                    IMPRESSED_NOVEL -> ImpressionNoteListFragment::class.java
                    ADVERTISE_AIR_LOVE -> {
                        // The web view page loads the air-love URL constant, with searchBtnFlg set
                        // to true and keepOnRestart set to false.
                        items.putString("url", Constants.ADVERTISE_AIRLOVE_URL)
                        items.putBoolean("searchBtnFlg", true)
                        items.putBoolean("keepOnRestart", false)
                        WebViewFragment::class.java
                    }
                }
                // The page carries the constant's own ScreenInfo instance, so repeated calls share
                // one object per tab.
                result.add(SliderPagerItem(e.label, e.color, aClass, items, e.screenInfo))
            }

            return result
        }
    }
}
