/*
 * When confirmed, sends the recommended-book event to both trackers. It then closes tracked
 * activities and opens the chosen book at its cover page. Entries in the weak activity map are
 * finished and removed in iteration order, up to and including the first BookPageActivity. Nothing
 * happens if the activity has been collected.
 */
package jp.normerio.noichigo.ad.listener

import android.content.Intent

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.noichigo.ad.BookPageActivity
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.RootActivity
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.TrackingManager

class ReadBookDialogListener(activity: RootActivity, bookId: String, bookName: String) : BooksDialogListener {
    private var bookId: String
    private var bookName: String
    /**
     * Held weakly so this listener does not keep the activity alive; once it is collected, the
     * positive click does nothing.
     */
    private var weakActivity: WeakReference<RootActivity>


    init {
        this.bookId = bookId
        this.bookName = bookName
        this.weakActivity = WeakReference(activity)
    }

    override fun doPositiveClick() {
        val activity = weakActivity.get()
        if (activity != null) {
            // The method name comes from the top frame of a new Throwable, which is
            // doPositiveClick itself.
            TrackingManager.sendEventTracking4Activity(activity.screenInfo?.customisedTitle4GA,
                    "おすすめ作品オープン", javaClass.name, Throwable().stackTrace[0].methodName,
                    TrackingManager.NiFirebaseAnalyticsEvent.ReadRecommendNovel.value)

            // Sends both the book id and the book name as event parameters.
            TrackingManager.sendEvent4Karte(
                    TrackingManager.KarteEvent.OpenRecommendedBook,
                    mapOf(TrackingManager.KarteEventParam.BookId to bookId, TrackingManager.KarteEventParam.BookName to bookName))

            val application = activity.applicationContext as NoichigoApplication
            val weakActivityMap = application.weakActivityMap
            val keySet = weakActivityMap.keys
            val it = keySet.iterator()
            // Finish activities until the previous book page has been closed
            while (it.hasNext()) {
                val ref = weakActivityMap[it.next()]!!
                val act = ref.get() as RootActivity
                // The name is read before finishing, so the book page entry itself is finished and
                // removed before the loop breaks.
                val name = act.javaClass.name
                act.callSuperFinish()
                it.remove()
                if (BookPageActivity::class.java.name == name) {
                    break
                }
            }
            val intent = Intent(activity, BookPageActivity::class.java)
            intent.putExtra("bookId", bookId)
            // Opens the book at Constants.PAGE_NUMBER_COVER.
            intent.putExtra("pageNum", Constants.PAGE_NUMBER_COVER)
            activity.startActivity(intent)
        }
    }

    override fun doNegativeClick() {}
}
