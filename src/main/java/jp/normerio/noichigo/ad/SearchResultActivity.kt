/*
 * Shows a search result screen from the conditions passed in the starting intent. onCreate reads
 * the extras, writes each condition into a label by appending it to that label's current text,
 * then builds one fragment transaction: a header with a fixed title, plus either a slider fragment
 * for finished-work searches or a book list fragment given a prebuilt API parameter map. Because
 * the labels are extended in place, the order of the setText calls matters. When a login started
 * from this screen returns OK, pending bookmark state is saved.
 */
package jp.normerio.noichigo.ad

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import jp.normerio.noichigo.ad.enums.GenreEnum
import jp.normerio.noichigo.ad.fragment.BookListFragment
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.fragment.SearchResultFragment
import jp.normerio.noichigo.ad.fragment.SearchResultListSliderFragment
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.UtilConverter

import org.apache.commons.lang.StringUtils

class SearchResultActivity : RootActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)

        val conditionKeywordText: TextView = findViewById(R.id.condition_keyword)
        val conditionGenreText: TextView = findViewById(R.id.condition_genre)
        val conditionFeelingText: TextView = findViewById(R.id.condition_feeling)

        //渡ってきたPARAMを取得



        val searchGenreParam = if (intent.getIntExtra(EXTRA_SEARCH_GENRE, 0) == 0) null else intent.getIntExtra(EXTRA_SEARCH_GENRE, 0)
        // For genre, member id and feeling, a missing extra and the value 0 both become null, so 0
        // can never be passed as a real id.
        val searchMemberIdParam = if (intent.getIntExtra(EXTRA_SEARCH_MEMBER_ID, 0) == 0) null else intent.getIntExtra(EXTRA_SEARCH_MEMBER_ID, 0)
        // A missing search type falls back to the title and keyword search.
        val searchTypeParam = intent.getIntExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_TITLE_KEYWORD)
        val searchFeelingParam = if(intent.getIntExtra(EXTRA_SEARCH_FEELING, 0) == 0) null else intent.getIntExtra(EXTRA_SEARCH_FEELING, 0)
        val searchKeywordParam = intent.getStringExtra(EXTRA_SEARCH_KEYWORD) ?: ""

        //条件ラベルにセット
        conditionGenreText.setText(getConditionLabel(conditionGenreText, if (searchGenreParam == null) "全ジャンル" else GenreEnum.valueOf(searchGenreParam).label))
        //完結
        val finishParam = intent.getBooleanExtra(EXTRA_SEARCH_FINISH, false)
        // Flags are added to the genre label in a fixed order (finished, video, comic), with two
        // spaces before the finished label and one space before the others.
        if (finishParam) {
            conditionGenreText.append("  ")
            conditionGenreText.append(getString(R.string.label_finished_book))
        }
        val videoParam = intent.getBooleanExtra(EXTRA_SEARCH_VIDEO, false)
        if (videoParam) {
            conditionGenreText.append(" ")
            conditionGenreText.append(getString(R.string.with_video))
        }
        val comicParam = intent.getBooleanExtra(EXTRA_SEARCH_COMIC, false)
        if (comicParam) {
            conditionGenreText.append(" ")
            conditionGenreText.append(getString(R.string.with_comic))
        }

        // This line must run before the keyword label is built below, because getConditionLabel
        // uses the current text as its prefix. The label then reads, for example, "<search type> :
        // <keyword>".
        conditionKeywordText.setText(getSearchTypeString(searchTypeParam))

        // Only the exact username type hides these labels; any other type keeps them.
        if (SEARCH_TYPE_USERNAME == searchTypeParam) {
            // 作者検索の場合、ジャンルと気分の条件表示は隠す
            conditionGenreText.visibility = View.GONE
            conditionFeelingText.visibility = View.GONE
        }

        // Feeling visibility depends only on whether a feeling id was passed, and the id is
        // converted to text before the name lookup.
        if (searchFeelingParam != null) {
            conditionFeelingText.setText(getConditionLabel(conditionFeelingText, UtilConverter.getFeelingNameFromId(searchFeelingParam.toString(), true)))
            conditionFeelingText.visibility = View.VISIBLE
        } else {
            conditionFeelingText.visibility = View.GONE
        }

        // Both a missing keyword and an empty one show the empty-keyword placeholder instead.
        conditionKeywordText.setText(getConditionLabel(conditionKeywordText, if (StringUtils.isEmpty(searchKeywordParam)) getString(R.string.label_keyword_empty) else searchKeywordParam))
        //フラグメント
        val transaction: FragmentTransaction = getSupportFragmentManager().beginTransaction()
        var fragment: Fragment
        var bundle: Bundle
        bundle = Bundle()
        fragment = CommonHeaderFragment()
        bundle.putString("title", getResources().getString(R.string.searchResult))
        fragment.setArguments(bundle)
        transaction.replace(R.id.headerContainer, fragment)

        // The slider gets each condition as its own argument, and null conditions are left out, so
        // the receiving fragment sees a missing key rather than 0.
        if(finishParam) {
            //完結作品はスライダー形式で表示
            bundle = Bundle()
            fragment = SearchResultListSliderFragment()
            if (searchFeelingParam != null) {
                bundle.putInt("feeling", searchFeelingParam)
            }
            bundle.putBoolean("finish", finishParam)
            bundle.putBoolean("video", videoParam)
            bundle.putBoolean("comic", comicParam)
            if (searchGenreParam != null) {
                bundle.putInt("genre", searchGenreParam)
            }
            bundle.putString("keyword", searchKeywordParam)
            if (searchMemberIdParam != null) {
                bundle.putInt("memberId", searchMemberIdParam)
            }
            bundle.putInt("type", searchTypeParam)
        } else {
            fragment = BookListFragment()

            // For the list, all conditions are first turned into one API parameter map by
            // SearchResultFragment.getApiParams and passed as a single serializable argument.
            bundle.putSerializable("paramMap", SearchResultFragment.getApiParams(
                    searchFeelingParam,
                    finishParam,
                    videoParam,
                    comicParam,
                    searchGenreParam,
                    searchKeywordParam,
                    searchMemberIdParam,
                    searchTypeParam))
            // The Search type selects which kind of list BookListFragment shows.
            bundle.putSerializable("type", BookListFragment.BookListType.Search)
        }

        fragment.setArguments(bundle)
        // Whichever branch ran, its fragment goes into the same container.
        transaction.replace(R.id.sliderContainer2, fragment)
        transaction.commit()
    }

    /**
     * Only the title/keyword type gets its own string; every other value, including the username
     * type, shows the writer string.
     */
    private fun getSearchTypeString(searchType: Int): String {
        return if (searchType == SEARCH_TYPE_TITLE_KEYWORD) getString(R.string.title_and_keyword) else getString(R.string.writer)
    }

    /**
     * If the view currently shows "X" and the condition is "Y", this returns "X : Y"; calling it
     * twice on the same view would repeat the prefix.
     */
    private fun getConditionLabel(textView: TextView, conditionName: String): String {
        return textView.getText().toString() + " : " + conditionName
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the login request code is handled, and only for an OK result; any other code is
        // ignored.
        if (RESULT_OK == resultCode) {
            when (requestCode) {
                ACTIVITY_REQUEST_CODE_LOGIN ->
                    //ブクマの状態を更新
                    bookmarkUtil4ListPage.saveAfterLogin()
            }
        }
    }

    /**
     * The screen gives no tracking screen info.
     */
    override val screenInfo: TrackingManager.ScreenInfo? = null

    companion object {
        /** 検索タイプ -  タイトル、キーワード  */
        val SEARCH_TYPE_TITLE_KEYWORD: Int = 0
        /** 検索タイプ - ユーザー名  */
        val SEARCH_TYPE_USERNAME: Int = 2
        /**
         * The intent extra keys that callers must use when starting this activity.
         */
        val EXTRA_SEARCH_TYPE: String = "searchType"
        val EXTRA_SEARCH_GENRE: String = "searchGenre"
        val EXTRA_SEARCH_FEELING: String = "searchFeeling"
        val EXTRA_SEARCH_KEYWORD: String = "searchKeyword"
        val EXTRA_SEARCH_FINISH: String = "searchFinish"
        val EXTRA_SEARCH_VIDEO: String = "searchVideo"
        val EXTRA_SEARCH_COMIC: String = "searchComic"
        val EXTRA_SEARCH_MEMBER_ID: String = "searchMemberId"
    }
}
