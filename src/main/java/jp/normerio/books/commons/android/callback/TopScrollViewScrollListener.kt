/*
 * Adds callbacks for over-scrolling past the top and past the bottom to the observable scroll view
 * callbacks.
 */
package jp.normerio.books.commons.android.callback

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks

interface TopScrollViewScrollListener : ObservableScrollViewCallbacks {
    /**
     * もっと再生アクション
     */
    fun onOverScrollToTop()

    /**
     * もっとアクション
     */
    fun onOverScrollToBottom()
}
