/*
 * Shows the results of a search. It reads the conditions from its arguments, writes a readable
 * summary of them into three labels, and adds a header plus one result list as child fragments.
 * When "finish" is true, the list is a slider fragment that takes the raw conditions. Otherwise it
 * is a BookListFragment that takes a parameter map built by getApiParams, with the genre scaled by
 * 100. Label text is built in stages: each label's current text becomes the prefix for the
 * condition appended after it. If there are no arguments, no view is created.
 */
package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.enums.GenreEnum
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.UtilConverter
import org.apache.commons.lang.StringUtils

/**
 * 検索結果画面フラグメント
 */
class SearchResultFragment : BaseFragment() {

    companion object {

        // Bundleに設定する用のフィールド
        const val EXTRA_SEARCH_FEELING = "searchFeeling"

        const val EXTRA_SEARCH_FINISH = "searchFinish"

        const val EXTRA_SEARCH_VIDEO = "searchVideo"

        const val EXTRA_SEARCH_COMIC = "searchComic"

        const val EXTRA_SEARCH_GENRE = "searchGenre"

        const val EXTRA_SEARCH_MEMBER_ID = "searchMemberId"

        const val EXTRA_SEARCH_KEYWORD = "searchKeyword"

        /**
         * Holds SEARCH_TYPE_TITLE_KEYWORD or SEARCH_TYPE_USERNAME.
         */
        const val EXTRA_SEARCH_TYPE = "searchType"

        // タイトルキーワード検索
        const val SEARCH_TYPE_TITLE_KEYWORD = 0

        // ユーザー名検索
        const val SEARCH_TYPE_USERNAME = 2

        /**
         * @param feeling 感情タイプ
         * @param finish 完結済み
         * @param video 動画付き
         * @param comic コミック配信
         * @param genre ジャンル
         * @param keyword キーワード
         * @param memberId 検索対象の会員ID
         * @param type 検索タイプ
         */
        fun getApiParams(
            feeling: Int?,
            finish: Boolean,
            video: Boolean,
            comic: Boolean,
            genre: Int?,
            keyword: String,
            memberId: Int?,
            type: Int
        ): HashMap<String, Any> {
            // Null optional values leave their key out of the map entirely. For example,
            // feeling=null, finish=false, video=true, comic=false, genre=5, keyword="abc",
            // memberId=null, type=0 gives finish=false, video=true, comic=false, genre=5,
            // words="abc" and search_type=0, with no feeling or member_id keys.
            return HashMap<String, Any>().apply {
                feeling?.also { it1 -> put("feeling", it1) }
                put("finish", finish)
                put("video", video)
                put("comic", comic)
                genre?.also { it1 -> put("genre", it1) }
                put("words", keyword)
                memberId?.also { it1 -> put("member_id", it1) }
                put("search_type", type)
            }
        }

    }

    override var screenInfo: TrackingManager.ScreenInfo? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        arguments?.also { args ->

            val root = inflater.inflate(R.layout.activity_search_result, container, false)

            val conditionKeyword = root.findViewById<TextView>(R.id.condition_keyword)
            val conditionGenre = root.findViewById<TextView>(R.id.condition_genre)
            val conditionFeeling = root.findViewById<TextView>(R.id.condition_feeling)

            // Bundle.getInt returns 0 for a missing key, so an absent value and a 0 both become
            // null, meaning no filter. The same rule applies to member ID and feeling.
            val genre: Int? = if (0 == args.getInt(EXTRA_SEARCH_GENRE)) null else args.getInt(EXTRA_SEARCH_GENRE)
            val memberId: Int? = if (0 == args.getInt(EXTRA_SEARCH_MEMBER_ID)) null else args.getInt(EXTRA_SEARCH_MEMBER_ID)
            val searchType = args.getInt(EXTRA_SEARCH_TYPE)
            val feeling: Int? = if (0 == args.getInt(EXTRA_SEARCH_FEELING)) null else args.getInt(EXTRA_SEARCH_FEELING)

            // ジャンルラベル
            val genreLabel = when (genre) {
                // A null genre shows a fixed all-genres label instead of looking up GenreEnum.
                null -> "全ジャンル"
                else -> GenreEnum.valueOf(genre).label
            }
            // 検索条件のジャンルラベル
            conditionGenre.text = getConditionLabel(conditionGenre, genreLabel)

            // 完結済み
            val finish = args.getBoolean(EXTRA_SEARCH_FINISH)
            // The flag texts are appended to the genre label's view, after the genre text. The
            // finished flag is preceded by two spaces, while video and comic are each preceded by
            // one.
            if (finish) {
                conditionGenre.append("  ")
                conditionGenre.append(getString(R.string.label_finished_book))
            }
            // 動画
            val video = args.getBoolean(EXTRA_SEARCH_VIDEO)
            if (video) {
                conditionGenre.append(" ")
                conditionGenre.append(getString(R.string.with_video))
            }
            // コミック
            val comic = args.getBoolean(EXTRA_SEARCH_COMIC)
            if (comic) {
                conditionGenre.append(" ")
                conditionGenre.append(getString(R.string.with_comic))
            }

            // This text becomes the prefix of the keyword label below. For a title search with
            // keyword "cat", the label ends up as the title_and_keyword string + " : cat".
            conditionKeyword.text = getSearchTypeString(searchType)

            // ユーザー名検索のときは、ジャンルや感情で絞り込むことが出来ないため、絞り込み表示は非表示にする
            if (SEARCH_TYPE_USERNAME == searchType) {
                // Only the genre and flags line stays hidden for a username search. The feeling
                // label's visibility is set again just below, based on whether a feeling is
                // present.
                conditionGenre.visibility = View.GONE
                conditionFeeling.visibility = View.GONE
            }

            if (null != feeling) {
                // 感情のラベル
                conditionFeeling.text = getConditionLabel(
                    conditionFeeling,
                    UtilConverter.getFeelingNameFromId(feeling.toString(), true)
                )
                conditionFeeling.visibility = View.VISIBLE
            }
            // 感情で絞り込んでいないときに非表示にする。
            else {
                conditionFeeling.visibility = View.GONE
            }

            val keyword = args.getString(EXTRA_SEARCH_KEYWORD)

            // キーワード
            val keywordLabel = if (StringUtils.isEmpty(keyword)) {
                // StringUtils.isEmpty is true for both null and "", so a missing keyword also gets
                // the placeholder text. This makes keywordLabel never null at the non-null
                // assertion below.
                getString(R.string.label_keyword_empty)
            } else {
                keyword
            }
            conditionKeyword.text = getConditionLabel(conditionKeyword, keywordLabel!!)

            childFragmentManager.beginTransaction().apply {

                // ヘッダの設定
                add(R.id.headerContainer,
                    CommonHeaderFragment().apply {
                        arguments = Bundle().apply {
                            putString(CommonHeaderFragment.ARG_TITLE, this@SearchResultFragment.resources.getString(R.string.searchResult))
                        }
                        // Passes this fragment's parent manager to the header as
                        // fragmentManager4Back.
                        this.fragmentManager4Back = this@SearchResultFragment.parentFragmentManager
                    }
                )

                // 完結済み作品の表示
                add(R.id.sliderContainer2,
                    if (finish) {
                        // The slider takes the genre unchanged, while the BookListFragment branch
                        // multiplies it by 100. A genre of 3 reaches the slider as 3 and the API
                        // map as 300.
                        SearchResultListSliderFragment().apply {
                            arguments = Bundle().apply {
                                (feeling)?.also { putInt(SearchResultListSliderFragment.ARG_FEELING, feeling) }
                                putBoolean(SearchResultListSliderFragment.ARG_FINISH, finish)
                                putBoolean(SearchResultListSliderFragment.ARG_VIDEO, video)
                                putBoolean(SearchResultListSliderFragment.ARG_COMIC, comic)
                                (genre)?.also { putInt(SearchResultListSliderFragment.ARG_GENRE, it) }
                                putString(SearchResultListSliderFragment.ARG_KEYWORD, keyword)
                                (memberId)?.also { putInt(SearchResultListSliderFragment.ARG_MEMBER_ID, it) }
                                putInt(SearchResultListSliderFragment.ARG_TYPE, searchType)
                            }
                        }
                    }
                    // 絞り込みなしの作品の表示
                    else {
                        // screenInfo is assigned only on this path, so it stays null when the
                        // finished-works slider is shown. The same suffix is appended to the
                        // titles for both trackers.
                        screenInfo = TrackingManager.ScreenInfo(
                            TrackingManager.ScreenEnum.SearchResultList
                        ).apply {
                            customisedTitle4GA += "（すべての作品）"
                            customisedTitle4Karte += "（すべての作品）"
                        }
                        BookListFragment().apply {
                            arguments = Bundle().apply {
                                putSerializable(BookListFragment.ARG_TYPE, BookListFragment.BookListType.Search)
                                // Hands the tracking info just built to the list so that it
                                // reports under the customised titles.
                                putSerializable(BookListFragment.TRACKING_SCREEN, this@SearchResultFragment.screenInfo)
                                // The parameter map travels as a Serializable HashMap inside the
                                // list's arguments.
                                putSerializable(
                                    BookListFragment.ARG_PARAM_MAP,
                                    Companion.getApiParams(
                                        feeling = feeling,
                                        finish = finish,
                                        video = video,
                                        comic = comic,
                                        genre = if (null == genre) null else genre * 100,
                                        keyword = keyword!!,
                                        memberId = memberId,
                                        type = searchType
                                    )
                                )
                            }
                        }
                    }
                )
                // Both the header and the list are added in one transaction.
                commit()
            }

            return root
        }

        // With no arguments, the fragment has no view.
        return null
    }

    private fun getSearchTypeString(type: Int): String {
        // Only type 0 gets the title and keyword label. Every other value, including
        // SEARCH_TYPE_USERNAME (2), gets the writer label.
        return if (type == SEARCH_TYPE_TITLE_KEYWORD) {
            getString(R.string.title_and_keyword)
        } else {
            getString(R.string.writer)
        }
    }

    private fun getConditionLabel(
        view: TextView,
        condition: String
    ): String {
        // Uses the view's current text as the prefix. If the view holds "Genre" and the condition
        // is "Fantasy", the result is "Genre : Fantasy".
        return StringBuilder().append(view.text).append(" : ").append(condition).toString()
    }

}
