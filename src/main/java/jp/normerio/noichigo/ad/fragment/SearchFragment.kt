/*
 * Tracks the genre and feeling that the user picks for a search and builds the search screen from
 * two child fragments, one for title and keyword search and one for author search. Picks arrive as
 * local broadcasts, which the inner receiver stores in selectedGenre and selectedFeeling.
 * onCreateView copies those values into the arguments of the title and keyword child before
 * placing both children. The receiver is registered in onCreate and unregistered in onDestroy
 * through the same application context. A pick made after the view is built only reaches the child
 * the next time onCreateView runs.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.lang.ref.WeakReference
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * 検索画面のフラグメント
 */
class SearchFragment : BaseFragment() {

    /**
     * The entry names, "Genre" and "Feeling", are the intent extra keys that the receiver reads
     * the selected codes from.
     */
    enum class Extra {
        Genre,
        Feeling
    }

    var selectedGenre: Int? = null

    var selectedFeeling: Int? = null

    override var screenInfo: TrackingManager.ScreenInfo? = null

    private val searchTitleKeywordFragment = SearchTitleKeywordFragment()

    private val searchAuthorFragment = SearchAuthorFragment()

    private val localBroadcastReceiver = LocalBroadcastReceiver(this)

    /**
     * Holds the fragment only weakly, so a pending broadcast does not keep a destroyed fragment in
     * memory.
     */
    private class LocalBroadcastReceiver(fragment: SearchFragment) : BroadcastReceiver() {

        private val weakFragment = WeakReference(fragment)

        override fun onReceive(context: Context, intent: Intent) {
            // If the fragment has already been collected, the broadcast is ignored.
            weakFragment.get()?.also { fragment ->
                // ジャンルの選択
                if (intent.action == LocalBroadcastActionEnum.SelectedGenre4Search.actionName) {
                    // getIntExtra falls back to 0, so a broadcast without this extra clears the
                    // genre just as an explicit 0 does.
                    val genreCode = intent.getIntExtra(Extra.Genre.name, 0)
                    if (genreCode == 0) {
                        // 選択の取り消し
                        fragment.selectedGenre = null
                    } else {
                        fragment.selectedGenre = genreCode
                    }
                }
                // 感情の選択
                else if (intent.action == LocalBroadcastActionEnum.SelectedFeeling4Search.actionName) {
                    // As with genre, a missing extra reads as 0 and clears the feeling.
                    val feelingCode = intent.getIntExtra(Extra.Feeling.name, 0)
                    if (feelingCode == 0) {
                        // 選択の取り消し
                        fragment.selectedFeeling = null
                    } else {
                        fragment.selectedFeeling = feelingCode
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the fragment has no activity yet, no receiver is registered and picks are not
        // received.
        activity?.also { activity ->
            LocalBroadcastManager.getInstance(activity.applicationContext)
                .registerReceiver(
                    localBroadcastReceiver,
                    IntentFilter().apply {
                        addAction(LocalBroadcastActionEnum.SelectedGenre4Search.actionName)
                        addAction(LocalBroadcastActionEnum.SelectedFeeling4Search.actionName)
                    }
                )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        val root = inflater.inflate(R.layout.fragment_search, container, false)

        // タイトルキーワード検索のフラグメント設定
        val args = Bundle().apply {
            (selectedGenre)?.also { genre ->
                if (genre != 0) {
                    // With no selection, the key is left out of the child's arguments instead of
                    // being stored as 0.
                    putInt(SearchTitleKeywordFragment.ARG_GENRE, genre)
                }
            }
            (selectedFeeling)?.also { feeling ->
                if (feeling != 0) {
                    putInt(SearchTitleKeywordFragment.ARG_FEELING, feeling)
                }
            }
        }
        // The same child instance is kept for the fragment's whole life, so each view creation
        // overwrites its arguments with the current selections.
        searchTitleKeywordFragment.arguments = args

        // タイトルキーワード検索のフラグメント領域
        val transaction = this.childFragmentManager.beginTransaction()
        // replace is used with the same instances, so building the view again swaps in the
        // existing children rather than stacking new ones.
        transaction.replace(R.id.titleKeywordSearchContainer, searchTitleKeywordFragment)

        // 作家検索のフラグメント領域
        transaction.replace(R.id.authorSearchContainer, searchAuthorFragment)

        transaction.commit()

        return root
    }

    override fun onDestroy() {
        // Unregisters through the application context, which matches the context used for
        // registration in onCreate.
        activity?.also { activity ->
            LocalBroadcastManager.getInstance(activity.applicationContext)
                .unregisterReceiver(localBroadcastReceiver)
        }
        super.onDestroy()
    }

}
