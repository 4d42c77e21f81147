/*
 * Shows a ranking screen for the genre ID in the "genreId" extra, or an overall ranking when the
 * extra is missing or empty. onCreate puts a header fragment titled with the genre name plus the
 * ranking string and a BookListFragment of ranking type into one transaction. onActivityResult
 * completes a save after a successful login.
 */
package jp.normerio.noichigo.ad

import android.content.Intent
import android.os.Bundle
import jp.normerio.noichigo.ad.enums.GenreEnum
import jp.normerio.noichigo.ad.fragment.BookListFragment
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.UtilConverter
import org.apache.commons.lang.StringUtils

class RankingActivity : RootActivity() {
    override val screenInfo: Nothing? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)

        val rankingGenreIdStr = intent.getStringExtra("genreId")
        // Stays as the title prefix when the extra is empty or the flavor matches neither branch,
        // e.g. "総合" followed by the ranking string.
        var genreName = "総合"

        if (StringUtils.isNotEmpty(rankingGenreIdStr)) {
            // How an ID becomes a name depends on the flavor: noichigo parses it and looks it up
            // in GenreEnum, while berrys passes the raw string.
            when (BuildConfig.FLAVOR) {
                "noichigo" -> genreName = GenreEnum.valueOf(rankingGenreIdStr!!.toInt()).label
                "berrys" -> {
                    genreName = UtilConverter.getRankingGenreNameFromId(rankingGenreIdStr!!)
                }
            }
        }

        val ft = supportFragmentManager.beginTransaction()
        //ヘッダ
        var args = Bundle()
        val headerFragment: CommonHeaderFragment = CommonHeaderFragment()
        args.putString("title", genreName + resources.getString(R.string.ranking))
        headerFragment.arguments = args
        ft.replace(R.id.headerContainer, headerFragment)

        //コンテンツ
        args = Bundle()
        val paramMap = HashMap<String, Any>()
        if (StringUtils.isNotEmpty(rankingGenreIdStr)) {
            // Non-numeric text throws here; with no extra, genreId is left out of the map.
            paramMap["genreId"] = Integer.parseInt(rankingGenreIdStr!!)
        }
        paramMap["format_version"] = 2
        args.putSerializable("type", BookListFragment.BookListType.Ranking)
        args.putSerializable("paramMap", paramMap)
        val bookListFragment: BookListFragment = BookListFragment()
        bookListFragment.arguments = args
        ft.replace(R.id.contentsContainer, bookListFragment)
        // Both fragments are swapped in by a single commit.
        ft.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ACTIVITY_REQUEST_CODE_LOGIN) {
            if (resultCode == RESULT_OK) {
                // Runs only for the login request code with RESULT_OK; any other result is
                // ignored.
                bookmarkUtil4ListPage.saveAfterLogin()
            }
        }
    }
}
