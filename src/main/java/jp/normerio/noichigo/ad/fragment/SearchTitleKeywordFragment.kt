/*
 * Builds the title and keyword search form, and turns a press of the search button into a
 * SearchResultFragment whose arguments carry the keyword, the three option checkboxes, the genre
 * and the feeling. The genre and feeling rows show values passed in as arguments. onCreateView
 * binds the views and registers this fragment as click, focus, key and touch listener, so all
 * input handling lands in the override methods below. Navigation in onClick goes through the
 * grandparent fragment's parentFragmentManager and replaces R.id.dummyContents, adding each step
 * to the back stack so Back returns here. The soft keyboard is shown when the keyword field gains
 * focus, and hidden on Enter, on touches outside the field and before each navigation.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentTransaction

import jp.normerio.books.commons.android.enums.FeelingEnum
import jp.normerio.books.commons.android.util.KeyboardUtility
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.SearchResultActivity
import jp.normerio.noichigo.ad.enums.GenreEnum
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * タイトル・キーワード指定画面
 */
class SearchTitleKeywordFragment : BaseFragment(), View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener {

    /** ユーザー入力のキーワード. */
    private lateinit var titleKeywordInputET: EditText
    /** ジャンル行. */
    private lateinit var genreRowRL: RelativeLayout
    /** 選択されたジャンル. */
    private var selectedGenre: Int? = null
    /** 選択されたジャンルを表示するTextView. */
    private lateinit var selectedGenreTV: TextView
    /** 気分行. */
    private lateinit var feelingRowRL: RelativeLayout
    /** 選択された気分. */
     private var selectedFeeling: Int? = null
    /** 選択された気分を表示するTextView. */
    private lateinit var selectedFeelingTV: TextView
    /** 完結チェックボタン. */
    private lateinit var finishedCB: CheckBox
    /** 動画チェックボタン. */
    private lateinit var videoCB: CheckBox
    /** マンガチェックボタン. */
    private lateinit var comicCB: CheckBox
    /** タイトル・キーワード検索ボタン. */
    private lateinit var searchTitleKeywordBtn: Button
    /** 画面情報. */
    override var screenInfo: TrackingManager.ScreenInfo? = null

    /**
     * Inflates without attaching to container, because the fragment manager adds the returned view
     * itself. Views are bound and listeners set only when both the arguments and the activity are
     * present; the inflated view is returned in every case.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search_title_keyword, container, false)

        val bundle = arguments
        if(bundle != null) {
            val activity = activity
            if(activity != null) {
                // A missing key reads as 0, so after these two steps both selections are non-null
                // and 0 means nothing was chosen. For example, arguments holding only genre=3 give
                // selectedGenre 3 and selectedFeeling 0.
                selectedGenre = bundle.getInt(ARG_GENRE, 0)
                selectedFeeling = bundle.getInt(ARG_FEELING, 0)

                titleKeywordInputET = view.findViewById(R.id.titleKeywordInputET)

                genreRowRL = view.findViewById(R.id.genreRowRL)
                selectedGenreTV = view.findViewById(R.id.selectedGenreTV)

                feelingRowRL = view.findViewById(R.id.feelingRowRL)
                selectedFeelingTV = view.findViewById(R.id.selectedFeelingTV)

                finishedCB = view.findViewById(R.id.finishedCB)
                videoCB = view.findViewById(R.id.videoCB)
                comicCB = view.findViewById(R.id.comicCB)

                searchTitleKeywordBtn = view.findViewById(R.id.searchTitleKeywordBtn)

                // The genre row, the feeling row and the search button share one onClick, which
                // tells them apart by reference identity.
                genreRowRL.setOnClickListener(this)
                feelingRowRL.setOnClickListener(this)

                titleKeywordInputET.onFocusChangeListener = this
                titleKeywordInputET.setOnKeyListener(this)

                searchTitleKeywordBtn.setOnClickListener(this)

                // ジャンルセット
                if(selectedGenre == 0) {
                    // A genre of 0 shows the not_select string; any other value is looked up
                    // through GenreEnum.valueOf and its label is shown.
                    selectedGenreTV.text = activity.resources.getText(R.string.not_select)
                } else {
                    selectedGenreTV.text = GenreEnum.valueOf(selectedGenre!!).label
                }

                // 気分セット
                if(selectedFeeling == 0) {
                    selectedFeelingTV.text = activity.resources.getText(R.string.not_select)
                } else {
                    // The feeling label depends on the build flavor: noichigo shows label, berrys
                    // shows bcLabel, and any other flavor leaves the TextView text as it was
                    // inflated.
                    when (BuildConfig.FLAVOR) {
                        "noichigo" -> {
                            selectedFeelingTV.text = FeelingEnum.valueOf(selectedFeeling!!).label
                        }
                        "berrys" -> {
                            selectedFeelingTV.text = FeelingEnum.valueOf(selectedFeeling!!).bcLabel
                        }
                    }
                }

                // キーボードのセットアップ
                KeyboardUtility.setTouchListenerExceptEditText(view, this)
            }
        }

        return view
    }

    /**
     * Navigates only when the activity, the parent fragment and the grandparent fragment all
     * exist; the grandparent's parentFragmentManager hosts the R.id.dummyContents container that
     * the next screen replaces. Every branch hides the keyboard and clears the keyword field's
     * focus first, which also triggers onFocusChange for that field.
     */
    override fun onClick(v: View) {
        val activity = activity
        if(activity != null) {
            val fragment = parentFragment
            if(fragment != null) {
                val grandFragment = fragment.parentFragment
                if(grandFragment != null) {
                    val fragmentManager = grandFragment.parentFragmentManager
                    if(fragmentManager != null) {
                        // double click protection
                        if ((activity.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
                            // A click that arrives while the application's doubleClickChecker
                            // reports an event running is dropped without navigating.
                            return
                        }

                        if (v === searchTitleKeywordBtn) {

                            // ソフトキーボード隠す
                            KeyboardUtility.hideSoftKeyboard(activity)
                            titleKeywordInputET?.clearFocus()

                            //入力された検索キーワード
                            val keyword = titleKeywordInputET.text.toString()

                            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

                            // 検索結果フラグメントへ
                            val bundle = Bundle()
                            // The keyword is sent exactly as typed, including an empty string.
                            // Search type 0 marks this as a title and keyword search.
                            bundle.putString(SearchResultActivity.EXTRA_SEARCH_KEYWORD, keyword)
                            bundle.putInt(SearchResultActivity.EXTRA_SEARCH_TYPE, SEARCH_TYPE_TITLE_KEYWORD)
                            // 完結＋動画＋マンガの検索オプション種別
                            bundle.putBoolean(SearchResultActivity.EXTRA_SEARCH_FINISH, finishedCB.isChecked)
                            bundle.putBoolean(SearchResultActivity.EXTRA_SEARCH_VIDEO, videoCB.isChecked)
                            bundle.putBoolean(SearchResultActivity.EXTRA_SEARCH_COMIC, comicCB.isChecked)

                            // ジャンルも指定
                            if (selectedGenre != null) {
                                // When onCreateView ran its setup, both selections are non-null
                                // here, so a 0 meaning "not selected" is also sent. These extras
                                // are left out only when the arguments were absent at creation.
                                bundle.putInt(SearchResultActivity.EXTRA_SEARCH_GENRE, selectedGenre!!)
                            }

                            if (selectedFeeling != null) {
                                bundle.putInt(SearchResultActivity.EXTRA_SEARCH_FEELING, selectedFeeling!!)
                            }

                            val searchResultFragment = SearchResultFragment()
                            searchResultFragment.arguments = bundle
                            // replace takes this form out of the container, and addToBackStack
                            // under the class name lets Back bring it back.
                            fragmentTransaction.replace(R.id.dummyContents, searchResultFragment)

                            // backstackに追加
                            fragmentTransaction.addToBackStack(searchResultFragment::class.java.name)
                            fragmentTransaction.commit()

                        } else if (v === genreRowRL) {
                            // ソフトキーボード隠す
                            KeyboardUtility.hideSoftKeyboard(activity)
                            titleKeywordInputET?.clearFocus()

                            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

                            // ジャンル選択フラグメントへ
                            val fragment = SelectGenreFragment()
                            fragmentTransaction.replace(R.id.dummyContents, fragment)

                            // backstackに追加
                            fragmentTransaction.addToBackStack(fragment::class.java.name)
                            fragmentTransaction.commit()
                            KeyboardUtility.hideSoftKeyboard(activity)

                        } else if (v === feelingRowRL) {
                            // ソフトキーボード隠す
                            KeyboardUtility.hideSoftKeyboard(activity)
                            titleKeywordInputET?.clearFocus()

                            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

                            // 気分選択フラグメントへ
                            val fragment = SelectFeelingFragment()
                            fragmentTransaction.replace(R.id.dummyContents, fragment)

                            // backstackに追加
                            fragmentTransaction.addToBackStack(fragment::class.java.name)
                            fragmentTransaction.commit()
                        }
                    }
                }
            }
        }
    }


    /**
     * Attached only to the keyword field. Gaining focus forces the soft keyboard open for it, and
     * losing focus hides the keyboard through the field's window token.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hasFocus) {
            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED)
        } else {
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * ソフトキーボードのEnterキーが押された時の処理.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // エンターキーが押されたらキーボードを隠す
        val activity = activity
        // Only the key-down of Enter is consumed. Returning true stops the EditText from handling
        // it further; the matching key-up and every other key return false and keep their default
        // handling.
        if(activity != null) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
                    return true
                }
            }
        }
        return false
    }

    /**
     * 入力欄以外をタッチしたときにソフトキーボードを隠す.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val activity = activity
        if(activity != null) {
            KeyboardUtility.hideSoftKeyboard(activity)
        }
        // Returning false leaves the touch to the view's normal handling, so rows and buttons
        // still receive their clicks.
        return false
    }

    companion object {

        /** 本のタイトル・キーワードの検索方法指定. */
        private const val SEARCH_TYPE_TITLE_KEYWORD = 0

        /**
         * Argument keys read in onCreateView; a value of 0 or an absent key means no selection.
         */
        const val ARG_GENRE = "genre"
        const val ARG_FEELING = "feeling"
    }

}
