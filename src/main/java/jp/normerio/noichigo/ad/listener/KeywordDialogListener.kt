/*
 * When confirmed, closes tracked activities and opens a title keyword search. The loop goes
 * through the application's weak activity map in its own order. It finishes and removes each entry
 * up to the book page, then any search results that follow it. After that it starts
 * SearchResultActivity with the keyword.
 */
package jp.normerio.noichigo.ad.listener

import android.content.Context
import android.content.Intent

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.noichigo.ad.BookPageActivity
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.SearchResultActivity

class KeywordDialogListener(context: Context, keyword: String) : BooksDialogListener {
    internal var keyword: String
    /**
     * Held weakly so this listener does not keep the context alive.
     */
    private val weakContext: WeakReference<Context>


    init {
        this.weakContext = WeakReference(context)
        this.keyword = keyword
    }

    override fun doPositiveClick() {
        val context = weakContext.get()
        val application = context!!.getApplicationContext() as NoichigoApplication
        val weakActivityMap = application.weakActivityMap
        val keySet = weakActivityMap.keys
        val it = keySet.iterator()
        var isBookPage = false
        // Finish activities up to the book page, plus any search results stacked on top of it
        while (it.hasNext()) {
            // An absent entry or a collected activity ends the method, and then no search is
            // started.
            val ref = weakActivityMap[it.next()] ?: return
            val activity = ref.get() ?: return

            // Stops at the first non-search activity after the book page; with no book page in the
            // map, every live entry is finished.
            if (BookPageActivity::class.java.name == activity.javaClass.name) {
                isBookPage = true
            } else if (isBookPage && SearchResultActivity::class.java.name != activity.javaClass.name) {
                break
            }
            activity.callSuperFinish()
            it.remove()
        }
        val intent = Intent(context, SearchResultActivity::class.java)
        intent.putExtra("searchKeyword", keyword)
        // Passes the keyword as a title keyword search.
        intent.putExtra("searchType", SearchResultActivity.SEARCH_TYPE_TITLE_KEYWORD)
        intent.putExtra("searchFinish", false)
        context.startActivity(intent)
    }

    override fun doNegativeClick() {}
}
