/*
 * Defines the tab sets of the top slider and builds their SliderPagerItem lists. Fixed sets come
 * from sliderPagerItems, which delegates to other enums or to the private ranking builders. The
 * keyword and group pickup sets need server data, so callers pass that data to the companion
 * builders instead. Each item built by the companion functions opens BookListFragment with a
 * Bundle holding "type" and a serializable "paramMap", together with a ScreenInfo whose tracking
 * titles name the tab.
 */
package jp.normerio.noichigo.ad.enums

import android.graphics.Color
import android.os.Bundle
import jp.normerio.books.commons.android.enums.BcGenre4RankingEnum
import jp.normerio.books.commons.android.enums.NiGenre4RankingEnum
import jp.normerio.books.commons.android.jackson.bean.GroupPickupRecentBean
import jp.normerio.noichigo.ad.fragment.BookListFragment
import jp.normerio.noichigo.ad.fragment.SearchResultFragment
import jp.normerio.noichigo.ad.pagerItem.SliderPagerItem
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenEnum
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenInfo

/**
 * スライダー(TopSliderFragment)に並べるタブの種類
 *
 * @param offset 最初に表示するタブの位置。nullは先頭
 * @param fontSize タブの文字サイズ(sp)。nullはSlidingTabLayoutの既定のサイズ
 */
enum class SliderPagerItemsTypeEnum(val offset: Int?, val fontSize: Int?) {
    /** 検索タブ */
    SearchNovel(null, null),
    /** ニュースタブ */
    AttentionSummary(null, null),
    /** 完結 */
    Finished(null, null),
    /** 編集部オススメ(ジャンル別) */
    Recommend(null, null),
    /** ランキング。先頭の殿堂の次の総合から表示する */
    Ranking(1, null),
    /** ランキング(berrys) */
    RankingBc(null, null),
    /** 人気キーワード。タブは渡されたキーワードから作る */
    PopularKeyword(null, null),
    /** グループピックアップ。タブは取得したピックアップから作る */
    GroupPickup(null, null);

    /**
     * 種類ごとのタブ。キーワードやピックアップから作る種類はnull。
     * 読むたびに新しいリストを作る。
     */
    val sliderPagerItems: List<SliderPagerItem>?
        get() = when (this) {
            // PopularKeyword and GroupPickup give null, so callers must use the companion builders
            // for those kinds.
            SearchNovel -> SearchNovelSliderEnum.getBundleSliderPagerItems()
            AttentionSummary -> AttentionSummarySliderEnum.bundleSliderPagerItems
            Finished -> FinishedNovelSliderEnum.bundleSliderPagerItems
            Recommend -> GenreEnum.getRecommendBundleSliderPagerItems()
            Ranking -> getRankingPagerItems()
            RankingBc -> getRankingBcPagerItems()
            PopularKeyword, GroupPickup -> null
        }

    companion object {

        /**
         * 人気キーワードのタブ。キーワードごとにそのキーワードの検索結果を表示する
         */
        fun getPopularKeywordPagerItems(keywords: ArrayList<String>): List<SliderPagerItem> {
            // Builds one tab per keyword in list order, labelled with the keyword itself in black;
            // an empty list gives no tabs.
            val result = ArrayList<SliderPagerItem>()
            for (keyword in keywords) {
                val bundle = Bundle()
                bundle.putSerializable("type", BookListFragment.BookListType.Search)
                // The search parameters are built with only the keyword set, the flag arguments
                // false and the trailing number 0.
                bundle.putSerializable("paramMap", SearchResultFragment.getApiParams(null, false, false, false, null, keyword, null, 0))

                val screenInfo = ScreenInfo(ScreenEnum.PopularKeywordList)
                // The keyword is appended in full-width parentheses to both tracking titles; for
                // example, keyword X adds "（X）" to the base titles of PopularKeywordList.
                screenInfo.customisedTitle4Karte += "（$keyword）"
                screenInfo.customisedTitle4GA += "（$keyword）"

                result.add(SliderPagerItem(keyword, Color.BLACK, BookListFragment::class.java, bundle, screenInfo))
            }
            return result
        }

        /**
         * グループピックアップのタブ。ピックアップ枠ごとにその枠の本の一覧を表示する
         */
        fun getGroupPickupFramePagerItems(pickups: List<GroupPickupRecentBean.Pickup>): List<SliderPagerItem> {
            val result = ArrayList<SliderPagerItem>()
            for (pickup in pickups) {
                // A null title becomes empty, so the tab label is blank and the tracking suffix is
                // just "（）".
                val title = pickup.title ?: ""
                val bundle = Bundle()
                bundle.putSerializable("type", BookListFragment.BookListType.GroupPickupFrame)
                // The map allows null values, so a pickup without an id still produces a tab; the
                // frame id is the only parameter sent for this list.
                val paramMap = HashMap<String, Any?>()
                paramMap["id"] = pickup.id
                bundle.putSerializable("paramMap", paramMap)

                val screenInfo = ScreenInfo(ScreenEnum.GroupPickupList)
                screenInfo.customisedTitle4Karte += "（$title）"
                screenInfo.customisedTitle4GA += "（$title）"

                result.add(SliderPagerItem(title, Color.BLACK, BookListFragment::class.java, bundle, screenInfo))
            }
            return result
        }

        /**
         * ランキングのタブ。NiGenre4RankingEnumの順(殿堂、総合、ジャンル別)
         */
        private fun getRankingPagerItems(): List<SliderPagerItem> {
            // Tabs follow the declaration order of NiGenre4RankingEnum, so FAME must stay first
            // for the Ranking kind's offset of 1 to land on the overall tab.
            val result = ArrayList<SliderPagerItem>()
            for (genre in NiGenre4RankingEnum.values()) {
                val bundle = Bundle()
                // 殿堂はログインしないと見られない一覧
                val type = if (genre == NiGenre4RankingEnum.FAME) BookListFragment.BookListType.Fame else BookListFragment.BookListType.Ranking
                bundle.putSerializable("type", type)
                val paramMap = HashMap<String, Any>()
                // 総合はジャンルを指定しない
                if (genre != NiGenre4RankingEnum.ALL) {
                    paramMap["genreId"] = genre.value
                }
                // Every ranking tab sends format_version 2 and the genre's own list limit;
                // java.util.HashMap is Serializable, so putSerializable accepts the map.
                paramMap["format_version"] = 2
                paramMap["limit"] = genre.getListLimit()
                bundle.putSerializable("paramMap", paramMap)

                val screenInfo = ScreenInfo(ScreenEnum.RankingList)
                // The tracking titles are replaced with the genre's tracking name, not appended
                // to.
                screenInfo.customisedTitle4Karte = genre.getTrackingName()
                screenInfo.customisedTitle4GA = genre.getTrackingName()

                val item = SliderPagerItem(genre.shortName, Color.BLACK, BookListFragment::class.java, bundle, screenInfo)
                // Besides its Fame list type, the Fame tab is also marked with ITEM_TYPE_FAME.
                if (genre == NiGenre4RankingEnum.FAME) {
                    item.itemType = SliderPagerItem.ITEM_TYPE_FAME
                }
                result.add(item)
            }
            return result
        }

        /**
         * ランキング(berrys)のタブ。BcGenre4RankingEnumの順(総合、ジャンル別)
         */
        private fun getRankingBcPagerItems(): List<SliderPagerItem> {
            // Uses the same construction as getRankingPagerItems but has no Fame case: every tab
            // is BookListType.Ranking, and only ALL omits genreId.
            val result = ArrayList<SliderPagerItem>()
            for (genre in BcGenre4RankingEnum.values()) {
                val bundle = Bundle()
                bundle.putSerializable("type", BookListFragment.BookListType.Ranking)
                val paramMap = HashMap<String, Any>()
                if (genre != BcGenre4RankingEnum.ALL) {
                    paramMap["genreId"] = genre.value
                }
                paramMap["format_version"] = 2
                paramMap["limit"] = genre.getListLimit()
                bundle.putSerializable("paramMap", paramMap)

                val screenInfo = ScreenInfo(ScreenEnum.RankingList)
                screenInfo.customisedTitle4Karte = genre.getTrackingName()
                screenInfo.customisedTitle4GA = genre.getTrackingName()

                result.add(SliderPagerItem(genre.shortName, Color.BLACK, BookListFragment::class.java, bundle, screenInfo))
            }
            return result
        }
    }
}
