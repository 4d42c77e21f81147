/*
 * Shows a header fragment above one content fragment, both chosen from a URL passed in the
 * launching intent. onCreate picks the layout and the content container id from the modal extra.
 * It then sends the URL down one of two paths: a site URL tested against regexes, or a custom
 * scheme URL chosen by its host. Each path builds one fragment transaction that fills the content
 * container and the header container, sets the header's "title" argument for the matched case, and
 * commits. The companion's factory methods build the TopSliderFragment used for ranking and
 * recommend lists, optionally with a start page taken from a genre directory.
 */
package jp.normerio.noichigo.ad

import android.net.Uri
import android.os.Bundle

import java.util.regex.Pattern

import jp.normerio.books.commons.android.enums.BcGenre4RankingEnum
import jp.normerio.books.commons.android.enums.NiGenre4RankingEnum
import jp.normerio.noichigo.ad.enums.CustomSchemeHostEnum
import jp.normerio.noichigo.ad.enums.GenreEnum
import jp.normerio.noichigo.ad.enums.SliderPagerItemsTypeEnum
import jp.normerio.noichigo.ad.fragment.BookListFragment
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.fragment.SearchResultFragment
import jp.normerio.noichigo.ad.fragment.TopSliderFragment
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.URLUtil

import kotlin.properties.Delegates

import org.apache.commons.lang.StringUtils

class FragmentContainerActivity : RootActivity() {

    /**
     * The Nothing? type allows no value other than null.
     */
    override val screenInfo: Nothing? = null

    /**
     * Reading this before it is assigned throws IllegalStateException; onCreate sets it before
     * either replace method runs, and both methods put their content fragment here.
     */
    private var contentId by Delegates.notNull<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val customSchemeUrl = intent.getStringExtra(ARG_CUSTOM_SCHEME_URL)
        val modal = intent.getBooleanExtra(ARG_MODAL, false)

        // The modal layout puts content in contentBelowHeader, the normal one in bodyContainer;
        // both layouts are expected to hold R.id.headerContainer too, because both replace methods
        // put the header there.
        if (modal) {
            setContentView(R.layout.fragment_header)
            contentId = R.id.contentBelowHeader
        } else {
            setContentView(R.layout.activity_fragment_container)
            contentId = R.id.bodyContainer
        }


        // A null or empty URL adds no fragments at all; isNotEmpty also rules out null, so the !!
        // below cannot throw.
        if (StringUtils.isNotEmpty(customSchemeUrl)) {
            val shortUrlRegex = Regex(Const.SITE_URL_REGEX)
            // containsMatchIn only needs the site pattern to occur somewhere in the string; any
            // URL without it is treated as a custom scheme URL.
            if (shortUrlRegex.containsMatchIn(customSchemeUrl!!)) {
                replaceFragmentBySiteUrl(customSchemeUrl)
            } else {
                replaceFragmentByCustomSchemeUrl(customSchemeUrl)
            }
        }
    }

    private fun replaceFragmentBySiteUrl(siteUrl: String) {
        val fragmentManager = supportFragmentManager
        val ft = fragmentManager.beginTransaction()

        // The query is stripped for the ranking and recommend regexes, but the love-short check
        // below tests the full siteUrl with matches(), so a query string can stop that match.
        val url = URLUtil.getUrlWithoutQuery(siteUrl)

        val headerFragment = CommonHeaderFragment()
        val headerFragmentBundle = Bundle()
        var titleStr = ""

        // The loop runs exactly once so that break can skip the later checks after the first
        // match, which gives the order ranking, then love short, then recommend; if none match,
        // only the header is replaced.
        for(i in 1..1){
            val rankingMatcher =
                Pattern.compile(Const.RANKING_COMMON_URL_REGEX).matcher(url)
            if (rankingMatcher.find()){
                // Group 2 carries the genre directory; if that group took no part in the match, ""
                // is passed rather than null, so an initialPosition is still looked up.
                ft.replace(contentId, createRankingContents(rankingMatcher.group(RANKING_GENRE_POSITION)?:""), TopSliderFragment::class.java.name)
                titleStr = resources.getString(R.string.ranking)
                break
            }

            // When the constant is null this check is skipped; matches() must cover the whole
            // string, not just part of it.
            if (Const.RANKING_LOVE_SHORT_URL_REGEX != null && Regex(Const.RANKING_LOVE_SHORT_URL_REGEX).matches(siteUrl)) {
                ft.replace(contentId, createRankingContents(BcGenre4RankingEnum.LOVE_SHORT.webDirName!!), TopSliderFragment::class.java.name)
                titleStr = resources.getString(R.string.ranking)
                break
            }

            val recommendMatcher = Pattern.compile(Const.RECOMMEND_URL_REGEX).matcher(url)
            if (recommendMatcher.find()){
                ft.replace(contentId, createRecommendContents(recommendMatcher.group(RECOMMEND_GENRE_POSITION)?:""), TopSliderFragment::class.java.name)
                titleStr = resources.getString(R.string.editor_recommend)
                break
            }
        }

        // titleStr is still "" here when no rule matched.
        headerFragmentBundle.putString("title", titleStr)
        headerFragment.arguments = headerFragmentBundle
        ft.replace(R.id.headerContainer, headerFragment)

        ft.commit()
    }

    /**
     * Dispatches on the URI host; a host that matches none of the branches leaves the content
     * container unchanged and commits a header with no arguments.
     */
    private fun replaceFragmentByCustomSchemeUrl(customSchemeUrl: String?) {

        val fragmentManager = supportFragmentManager
        val ft = fragmentManager.beginTransaction()

        val headerFormBundle = Bundle()
        val headerForm = CommonHeaderFragment()
        val uri = Uri.parse(customSchemeUrl)
        val hostName = uri.host
        if (hostName == CustomSchemeHostEnum.Ranking.hostName) {
            headerFormBundle.putString("title", resources.getString(R.string.ranking))
            headerForm.arguments = headerFormBundle
            ft.replace(contentId, createRankingContents(), TopSliderFragment::class.java.name)
        } else if (hostName == CustomSchemeHostEnum.Finished.hostName) {
            headerFormBundle.putString("title", resources.getString(R.string.label_finished_book))
            headerForm.arguments = headerFormBundle
            val sliderPagerFragment = TopSliderFragment()
            val sliderPagerBundle = Bundle()
            sliderPagerBundle.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.Finished)
            sliderPagerFragment.arguments = sliderPagerBundle
            ft.replace(contentId, sliderPagerFragment, TopSliderFragment::class.java.name)
        } else if (hostName == CustomSchemeHostEnum.Recommend.hostName) {
            headerFormBundle.putString("title", resources.getString(R.string.editor_recommend))
            headerForm.arguments = headerFormBundle
            ft.replace(contentId, createRecommendContents(), TopSliderFragment::class.java.name)
        } else if (hostName == CustomSchemeHostEnum.PopularKeywords.hostName) {
            val word1 = uri.getQueryParameter("word1")
            val word2 = uri.getQueryParameter("word2")
            val word3 = uri.getQueryParameter("word3")
            // All three of word1, word2 and word3 must be present, since a missing one makes
            // getQueryParameter return null and the !! throw.
            val list: ArrayList<String> = arrayListOf(word1!!, word2!!, word3!!)

            headerFormBundle.putString("title", resources.getString(R.string.popular_keyword))
            headerForm.arguments = headerFormBundle

            val sliderPagerFragment = TopSliderFragment()
            val sliderPagerBundle = Bundle()
            sliderPagerBundle.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.PopularKeyword)
            sliderPagerBundle.putStringArrayList("keywords", list)
            sliderPagerFragment.arguments = sliderPagerBundle

            ft.replace(contentId, sliderPagerFragment, TopSliderFragment::class.java.name)

        } else if (hostName == CustomSchemeHostEnum.PopularKeyword.hostName) {
            val word = uri.getQueryParameter("word")
            headerFormBundle.putString("title", word)
            headerForm.arguments = headerFormBundle
            val bookListFragment = BookListFragment()
            val bundle = Bundle()
            // The word parameter is required here in the same way; it becomes the search keyword
            // and also the header title.
            val requestHashMap = SearchResultFragment.getApiParams(null, false, false, false, null, word!!, null, 0)
            bundle.putSerializable("paramMap", requestHashMap)
            bundle.putSerializable("type", BookListFragment.BookListType.Search)
            bookListFragment.arguments = bundle
            ft.replace(contentId, bookListFragment, TopSliderFragment::class.java.name)
        } else if (hostName == CustomSchemeHostEnum.GroupPickupFrame.hostName) {
            val title = uri.getQueryParameter("title")
            val id = uri.getQueryParameter("id")
            headerFormBundle.putString("title", title)
            headerForm.arguments = headerFormBundle
            val bookListFragment = BookListFragment()
            val bookListBundle = Bundle()
            val screenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GroupPickupFrameList)
            // Adds the title in full-width parentheses to the tracking title; a missing title is
            // inserted as the text "null" by the string template.
            screenInfo.customisedTitle4Karte += "\uff08$title\uff09"
            bookListBundle.putSerializable("trackingScreen", screenInfo)
            bookListBundle.putSerializable("type", BookListFragment.BookListType.GroupPickupFrame)
            // id may be null, which this map's value type allows.
            val requestMap = HashMap<String, String?>()
            requestMap["id"] = id
            bookListBundle.putSerializable("paramMap", requestMap)
            bookListFragment.arguments = bookListBundle
            ft.replace(contentId, bookListFragment, BookListFragment::class.java.name)
        } else if (hostName == CustomSchemeHostEnum.RecentlyReadBooks.hostName) {
            headerFormBundle.putString("title", resources.getString(R.string.recently_read_books))
            headerForm.arguments = headerFormBundle
            val bookListFragment = BookListFragment()
            val bundle = Bundle()
            bundle.putSerializable("type", BookListFragment.BookListType.RecentlyRead)
            bookListFragment.arguments = bundle
            ft.replace(contentId, bookListFragment, BookListFragment::class.java.name)
        }
        // The header is replaced after the content, in the same transaction, whichever branch ran.
        ft.replace(R.id.headerContainer, headerForm, CommonHeaderFragment::class.java.name)
        ft.commit()
    }

    companion object {
        /**
         * Group indices into the ranking and recommend regexes in Const; they must change whenever
         * those patterns' groups change.
         */
        private const val RANKING_GENRE_POSITION = 2
        private const val RECOMMEND_GENRE_POSITION = 3
        const val ARG_CUSTOM_SCHEME_URL = "customSchemeUrl"
        const val ARG_MODAL = "modal"

        /**
         * The build's AppType decides which slider type and which genre enum are used; for any
         * other AppType the bundle stays empty. A null genreDir adds no initialPosition, so the
         * slider opens at its default page.
         */
        private fun createRankingContents(genreDir: String? = null): TopSliderFragment {
            val sliderPagerFragment = TopSliderFragment()
            val bundle = Bundle()
            if (BuildConfig.AppType == BuildConfig.AppType_noichigo) {
                bundle.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.Ranking)
                if(genreDir != null) {
                    bundle.putSerializable("initialPosition", NiGenre4RankingEnum.getGenrePosition(genreDir))
                }
            } else if (BuildConfig.AppType == BuildConfig.AppType_berrys) {
                bundle.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.RankingBc)
                if(genreDir != null) {
                    bundle.putSerializable("initialPosition", BcGenre4RankingEnum.getGenrePosition(genreDir))
                }
            }
            sliderPagerFragment.arguments = bundle
            return sliderPagerFragment
        }

        /**
         * The slider type is always Recommend; the start page, when genreDir is given, comes from
         * GenreEnum.recommendBacknumberPosition.
         */
        private fun createRecommendContents(genreDir: String? = null): TopSliderFragment {
            val sliderPagerFragment = TopSliderFragment()
            val sliderPagerBundle = Bundle()
            sliderPagerBundle.putSerializable("sliderPagerItemsType", SliderPagerItemsTypeEnum.Recommend)
            if(genreDir != null) {
                sliderPagerBundle.putSerializable("initialPosition", GenreEnum.recommendBacknumberPosition(genreDir))
            }
            sliderPagerFragment.arguments = sliderPagerBundle
            return sliderPagerFragment
        }
    }
}
