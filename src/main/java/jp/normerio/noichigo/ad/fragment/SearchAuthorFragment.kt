/*
 * Takes an author name and opens SearchResultActivity with it as a username search. The search
 * starts from the button, which is guarded against rapid repeat taps, or from the keyboard's
 * search action. Both paths go through search(), which hides the keyboard before starting the
 * activity. The keyboard opens when the text field gains focus and closes on touches outside the
 * field, through the touch listener that KeyboardUtility registers.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import jp.normerio.books.commons.android.util.KeyboardUtility
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.SearchResultActivity
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * 作者名検索のフラグメント
 *
 */
class SearchAuthorFragment : BaseFragment(), View.OnClickListener, View.OnFocusChangeListener,
        TextView.OnEditorActionListener, View.OnTouchListener {

    override var screenInfo: TrackingManager.ScreenInfo? = null
    // 作者検索ボタン
    private var searchAuthorBtn: Button? = null
    // 作者名入力テキスト
    private var authorNameInputET: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_search_author, container, false)

        searchAuthorBtn = rootView.findViewById(R.id.searchAuthorBtn)
        authorNameInputET = rootView.findViewById(R.id.authorNameInputET)

        // Both views must be found before these listeners are set, because the handlers later use
        // them with !!.
        searchAuthorBtn!!.setOnClickListener(this)
        authorNameInputET!!.onFocusChangeListener = this
        authorNameInputET!!.setOnEditorActionListener(this)

        // キーボードを消す箇所の設定(作者名入力があるのでET以外で消す)
        KeyboardUtility.setTouchListenerExceptEditText(rootView, this)

        return rootView
    }

    /**
     * ここ押したときに入力されているテキストでリストを表示させる
     *
     * @param v 作者検索ボタン
     */
    override fun onClick(v: View) {

        // ボタン連打チェック
        if ((activity!!.application
                        as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
            return
        }

        // 検索
        search()
    }

    /**
     * フォーカスに応じてキーボードを表示・非表示する
     *
     * @param v
     * @param hasFocus
     */
    override fun onFocusChange(v : View, hasFocus : Boolean) {

        val activity = activity ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager

        // SHOW_FORCED asks the keyboard to open as soon as focus arrives. Losing focus closes it
        // through the view's window token.
        if (hasFocus) {
            // ソフトキーボードを表示する
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED)
        } else {
            // ソフトキーボードを非表示にする
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * 検索アクション
     *
     * @param v
     * @param actionId
     * @param event
     */
    override fun onEditorAction(v : TextView, actionId : Int, event : KeyEvent?) : Boolean {

        // Only the search action runs a search, and this path has no repeat-tap check. Every
        // action id returns true, so other IME actions are consumed with no default handling.
        when (actionId) {
            EditorInfo.IME_ACTION_SEARCH -> {
                search()
            }
        }
        return true
    }

    /**
     * 検索を実施する
     *
     */
    private fun search() {

        val activity = activity ?: return

        // ソフトキーボードを非表示にする
        KeyboardUtility.hideSoftKeyboard(activity)

        // フォーカスを解除
        searchAuthorBtn?.clearFocus()

        // The text is passed as typed, so an empty field still starts a search with an empty
        // keyword.
        val searchKeyword = authorNameInputET!!.text.toString()
        val searchRes = Intent(activity, SearchResultActivity::class.java)

        // 検索キーワードを渡す
        searchRes.putExtra(SearchResultActivity.EXTRA_SEARCH_KEYWORD, searchKeyword)
        // アクション情報を渡す
        searchRes.putExtra(SearchResultActivity.EXTRA_SEARCH_TYPE, SearchResultActivity.SEARCH_TYPE_USERNAME)
        searchRes.putExtra(SearchResultActivity.EXTRA_SEARCH_FINISH, false)

        startActivity(searchRes)
    }

    /**
     * タッチした時
     */
    override fun onTouch(v : View, event : MotionEvent) : Boolean {

        // ソフトキーボードを非表示にする
        activity?.let {ctx ->
            KeyboardUtility.hideSoftKeyboard(ctx)
        }
        // Returns false so the touch is not consumed and the touched view still handles it
        // normally.
        return false
    }
}
