/*
 * Holds the story genres, each with a numeric code, a display label, a short name, three drawables
 * and a recommendation directory name, and builds the recommendation slider from them. The order
 * of the recommended genres depends on the build flavor. recommendBacknumberPosition and
 * getRecommendBundleSliderPagerItems both walk that same ordered list, so an index from the first
 * is the index of the matching page from the second. valueOf turns a stored numeric code back into
 * a constant.
 */
package jp.normerio.noichigo.ad.enums

import android.graphics.Color
import android.os.Bundle
import jp.normerio.books.commons.android.enums.CodeEnumIF
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.fragment.BookListFragment
import jp.normerio.noichigo.ad.pagerItem.SliderPagerItem
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenEnum
import jp.normerio.noichigo.ad.utils.TrackingManager.ScreenInfo

/**
 * ジャンル
 */
internal enum class GenreEnum constructor(override val value: Int, override val label: String,
                                          val alias: String, val shortName: String,
                                          val drawableId: Int , val drawableCoverId: Int,
                                          val drawableMarkId: Int, val recommendDirName: String) : CodeEnumIF {
    /**
     * The codes are not in sorted order here (1, 4, 12, 7, 2, ...), and this declaration order
     * matches neither recommendation order below.
     */
    LOVE(1, "恋愛", "love", "恋愛",
            R.drawable.rennai, R.drawable.book_genre1, R.drawable.ico_genre1, "love"),
    MYSTERY(4, "ミステリー・サスペンス", "mystery", "ミステリー･サスペンス",
            R.drawable.mistery, R.drawable.book_genre5, R.drawable.ico_genre5, "mystery"),
    ESSAY(12, "実用・エッセイ", "essay", "実用･エッセイ",
            R.drawable.essai, R.drawable.book_genre7, R.drawable.ico_genre7, "essay"),
    FANTASY(7, "ファンタジー・ＳＦ・冒険", "fantasy", "ファンタジー･ＳＦ･冒険",
            R.drawable.fantasy, R.drawable.book_genre4, R.drawable.ico_genre4, "fantasy"),
    FRIEND(2, "青春･友情", "friend", "青春･友情",
            R.drawable.seisyun, R.drawable.book_genre2, R.drawable.ico_genre2, "friend"),
    NONFIC(3, "ノンフィクション・実話", "nonfic", "ノンフィクション･実話",
            R.drawable.nonfiction, R.drawable.book_genre3, R.drawable.ico_genre3, "nonfic"),
    HORROR(6, "ホラー・オカルト", "horror", "ホラー･オカルト",
            R.drawable.horror, R.drawable.book_genre6, R.drawable.ico_genre6, "horror"),
    HISTORY(14, "歴史・時代", "history", "歴史･時代",
            R.drawable.rekishi, R.drawable.book_genre8, R.drawable.ico_genre8, "history"),
    COMEDY(9, "コメディ", "comedy", "コメディ",
            R.drawable.comedy, R.drawable.book_genre10, R.drawable.ico_genre10, "comedy"),
    FAIRY(10, "絵本・童話", "fairy", "絵本･童話",
            R.drawable.dowa, R.drawable.book_genre9, R.drawable.ico_genre9, "fairy"),
    POETRY(13, "詩・短歌・俳句・川柳", "poetry", "詩･短歌･俳句･川柳",
            R.drawable.sonata, R.drawable.book_genre11, R.drawable.ico_genre11, "poetry"),
    OTHER(99, "その他", "other", "その他",
            R.drawable.other, R.drawable.book_genre12, R.drawable.ico_genre12, "other");

    companion object {

        /**
         * Overloads the generated valueOf(String) with a lookup by numeric code, scanning every
         * constant. Codes are unique, so at most one constant matches. A code with no genre, such
         * as 5, throws.
         */
        @Throws(IllegalArgumentException::class)
        fun valueOf(value: Int): GenreEnum {
            for (ge in GenreEnum.values())
                if (ge.value == value)
                    return ge

            throw IllegalArgumentException("no such enum object for the value: " + value)
        }

        /**
         * Counts up until the first genre whose recommendDirName matches. If nothing matches, the
         * loop runs to the end and returns the list size, which is 12 for either listed flavor and
         * 0 for any other, so it is one past the last page. For example, "fantasy" gives 3 in
         * noichigo and 1 in berrys.
         */
        fun recommendBacknumberPosition(recommendDirName: String): Int {
            var i = 0
            for(genre in getRecommendBacknumberGenres()) {
                if(genre.recommendDirName == recommendDirName) {
                    break
                }
                i++
            }
            return i
        }

        /**
         * Both listed flavors include all twelve genres, in different orders. Any other flavor
         * gets an empty list, which means no recommendation pages.
         */
        fun getRecommendBacknumberGenres(): List<GenreEnum> {
            val result = ArrayList<GenreEnum>()
            // the media of this build is "noichigo"
            if(BuildConfig.FLAVOR == "noichigo") {
                result.add(LOVE)
                result.add(FRIEND)
                result.add(NONFIC)
                result.add(FANTASY)
                result.add(MYSTERY)
                result.add(HORROR)
                result.add(ESSAY)
                result.add(HISTORY)
                result.add(FAIRY)
                result.add(COMEDY)
                result.add(POETRY)
                result.add(OTHER)
            } else if(BuildConfig.FLAVOR == "berrys") {
                result.add(LOVE)
                result.add(FANTASY)
                result.add(ESSAY)
                result.add(MYSTERY)
                result.add(FRIEND)
                result.add(NONFIC)
                result.add(HORROR)
                result.add(HISTORY)
                result.add(FAIRY)
                result.add(COMEDY)
                result.add(POETRY)
                result.add(OTHER)
            }
            return result
        }

        /**
         * Makes one page per genre in flavor order, so page indexes line up with
         * recommendBacknumberPosition.
         */
        fun getRecommendBundleSliderPagerItems(): List<SliderPagerItem> {
            val result = ArrayList<SliderPagerItem>()
            val genres = getRecommendBacknumberGenres()

            for (genre in genres) {
                val bundle = Bundle()
                // The list fragment gets the genre under "genre1" as its numeric code, not its
                // alias, inside the serialized "paramMap", with the Recommend list type.
                val paramMap = HashMap<String, Int?>()
                paramMap.put("genre1", genre.value)
                bundle.putSerializable("paramMap", paramMap)
                bundle.putSerializable("type", BookListFragment.BookListType.Recommend)

                // Each genre gets a new ScreenInfo, so the suffix added to it stays on this page
                // only. LOVE, for example, appends （恋愛） to both tracking titles.
                val screenInfo = ScreenInfo(ScreenEnum.RecommendList)
                screenInfo.customisedTitle4Karte += "（" + genre.label + "）"
                screenInfo.customisedTitle4GA += "（" + genre.label + "）"


                result.add(SliderPagerItem(genre.label, Color.BLACK, BookListFragment::class.java, bundle, screenInfo))
            }

            return result
        }
    }

}
