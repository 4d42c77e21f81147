package jp.normerio.noichigo.ad

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.jackson.bean.FavoriteAuthorBean
import jp.normerio.books.commons.android.jackson.bean.PagesBean
import jp.normerio.books.commons.android.jackson.bean.RelatedBookBean
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import jp.normerio.noichigo.ad.utils.BookmarkUtil
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility
import jp.normerio.noichigo.ad.views.RelatedBookLL

// This file is one part of BookPageActivity and holds its nested callbacks, click listener and
// timer task for page loading, the tab menu, fan registration, related books and cover refresh.
// Members used here that are declared in other parts:
// val footerView: RelativeLayout
// val lastPageContentsRL: RelativeLayout
// var screenInfo: TrackingManager.ScreenInfo?
// var backupScreenInfo: TrackingManager.ScreenInfo?
// private var book: CoverBean.DataBean.BookBean?
// var isFanNow: Boolean
class BookPageActivity : RootActivity(),AbsListView.OnScrollListener,View.OnClickListener,SecretPassInputDialogFragment.PassInpDialogFragCallable,CharSettingDialogFragment.OnCharSettingChangeListener,View.OnTouchListener {

    private lateinit var relatedBookLL:LinearLayout
    private var relatedBookBean: RelatedBookBean? = null

    private var bookmarkUtil: BookmarkUtil? = null
    private var currentDispPage = 0
    private var gotMaxPageNum = 0
    private var readAll = false
    private var recentlyReadPageId: Int? = null
    private var secretPassword: String? = null
    private var dataList: MutableList<PagesBean.Data.Page> = ArrayList()
    private val adapter = PageAdapter(this)

    private var timer : Timer? = null
    /**
     * Callbacks hold the activity weakly so a pending request does not keep a closed activity
     * alive. If the activity is gone, the result is dropped.
     */
    private class PagesCallback(bookPageActivity: BookPageActivity) :
            AsyncTaskCallback<String, Exception> {

        private val weakActivity = WeakReference(bookPageActivity)

        override fun onFinishTask(result: String?) {
            weakActivity.get()?.apply{
                val mapper = ObjectMapper()
                val pages = mapper.readValue(result, PagesBean::class.java)
                when (pages.status) {
                    200 -> {
                        pages.data!!.apply {
                            // New pages are appended to those already held, so the list can
                            // briefly hold the same page number twice.
                            dataList.addAll(this.pages)
                            // 順序が崩れていることがあるのでソートする
                            // 必ずしもソートされている状態で返ってくるわけではない
                            if (dataList.size > 1)
                                dataList.sortBy { it.pageNumber }
                            // 重複が存在するときは取り除く
                            val distinctPages = dataList.distinctBy { it.pageNumber }
                            dataList.clear()
                            dataList.addAll(distinctPages)
                        }

                        // 取得済みの最大ページ番号を記録する
                        dataList.lastOrNull()?.apply {
                            // After sorting, the last entry has the highest page number. An empty
                            // list leaves gotMaxPageNum unchanged.
                            gotMaxPageNum = this.pageNumber
                        }

                        processAfterGettingPages()
                    }
                    40001 -> {
                        Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG)
                                .apply { setGravity(Gravity.CENTER, 0, 0); show() }
                        finish()
                    }
                    40401 -> {
                        Toast.makeText(this, getString(R.string.bookpage_msg_closed), Toast.LENGTH_SHORT).apply() {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                        finish()
                    }
                    40402 -> {
                        // 40402 adds no pages; it marks the book as fully read and runs the same
                        // follow-up as a normal fetch.
                        readAll = true
                        processAfterGettingPages()
                    }
                    40403 -> {
                        Toast.makeText(this, getString(R.string.secret_setting_has_changed), Toast.LENGTH_LONG).apply() {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                        // A changed secret setting reloads the cover instead of finishing the
                        // activity.
                        reloadCover()
                    }
                    else -> Unit    // nop


                }
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            weakActivity.get()?.apply {
                Utility.dispErrMsg4FailedTaskAndFinishAct(this, err)
            }
        }
    }


    private class TabClickListener(activity: BookPageActivity) : View.OnClickListener {
        private val weakActivity = WeakReference(activity)


        override fun onClick(view: View) {
            weakActivity.get()?.apply {
                val app = application as NoichigoApplication
                // Taps that arrive while another event is still running are ignored.
                if (app.doubleClickChecker.nowEventRunning()) return

                // The menu cannot open until the cover book is loaded.
                val book = book ?: return
                // This icon only saves a bookmark at the current page and never opens the menu.
                if(view.id == R.id.bookmenuicon03){
                    bookmarkUtil?.save(currentDispPage)
                    return
                }
                val intent = Intent(this,BookMenuActivity::class.java);

                intent.putExtra("BOOKMENU_COVER", book as Serializable)
                intent.putExtra("BOOKMENU_RELATED_BOOK", relatedBookBean as Serializable?)
                // Any other view id leaves BOOKMENU_TAB_INDEX unset.
                when(view.id){
                    R.id.bookmenuicon01 -> intent.putExtra("BOOKMENU_TAB_INDEX", BookMenuActivity.BOOKMENU_TAB_INDEX.CHAPTER.id)
                    R.id.bookmenuicon04 -> intent.putExtra("BOOKMENU_TAB_INDEX", BookMenuActivity.BOOKMENU_TAB_INDEX.INFO.id)
                    R.id.bookmenuicon05 -> intent.putExtra("BOOKMENU_TAB_INDEX", BookMenuActivity.BOOKMENU_TAB_INDEX.COMMENT.id)
                    R.id.bookMenuRelatedBookIB -> intent.putExtra("BOOKMENU_TAB_INDEX", BookMenuActivity.BOOKMENU_TAB_INDEX.KEYWORD.id)
                }
                intent.putExtra("BOOKMENU_CURRENT_PAGENO", currentDispPage)
                intent.putExtra("BOOKMENU_CURRENT_PAGEID", recentlyReadPageId as Serializable?)
                intent.putExtra("BOOKMENU_IS_FAN_NOW",isFanNow)
                intent.putExtra("BOOKMENU_SECRET_PASSWORD",secretPassword)

                // Screen tracking info is moved to backupScreenInfo and cleared while the menu is
                // shown.
                backupScreenInfo = screenInfo
                screenInfo = null

                // The result for this request code comes back to this activity's result handling.
                startActivityForResult(intent, 52123);
                overridePendingTransition(R.anim.menu_show, 0);
            }
        }
    }


    private class CountCallback(act:BookPageActivity):AsyncTaskCallback<String,Exception>{

        var timer: Timer? = null
        var weakActivity = WeakReference(act)


        /**
         * Success and failure both lead to the same delayed cover refresh.
         */
        override fun onFinishTask(result: String?) {
            callCover4LastTimer()
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            callCover4LastTimer()
        }

        private fun callCover4LastTimer(){
            weakActivity.get()?.apply{
                // Each call creates a new Timer and fires once after 1000 ms. The task runs on the
                // Timer's own thread, not the main thread.
                this@CountCallback.timer = Timer()
                val task = Cover4LastTimerTask(this)
                this@CountCallback.timer!!.schedule(task,1000)
            }
        }
    }

    private class Cover4LastTimerTask(activity: BookPageActivity) : TimerTask() {

        private val weakActivity = WeakReference(activity)

        override fun run() {
            weakActivity.get()?.apply {
                getCover4Last()
            }

        }
    }

    private class CoverCallback4Last(activity: BookPageActivity): AsyncTaskCallback<String, Exception> {

        var weakActivity = WeakReference(activity)

        override fun onFinishTask(result: String?) {
            weakActivity.get()?.apply {
                val mapper = ObjectMapper()
                val cover = mapper.readValue(result, CoverBean::class.java)

                // When the status is not OK, book and the footer flags keep their old values. The
                // comment and fan areas below are still shown.
                if (cover.isStatusOK) {
                    val newBook = cover.data!!.book!!
                    book = newBook

                    // A reader who does not own the book, on a secret book, without secret access,
                    // is told the setting changed. The cover is reloaded, and the footer is not
                    // updated.
                    if(!newBook.reader.ownBook && newBook.isSecret && !newBook.reader.authedToReadSecretBook){
                        Toast.makeText(this, getString(R.string.secret_setting_has_changed), Toast.LENGTH_LONG).apply() {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                        reloadCover()
                        return
                    }

                    if(newBook.reader.canReview){
                        footerView.findViewById<View>(R.id.reviewAreaLL).visibility = View.VISIBLE
                    }else{
                        footerView.findViewById<View>(R.id.reviewAreaLL).visibility = View.GONE
                    }
                    if(newBook.existsNote){
                        footerView.findViewById<View>(R.id.impressionNoteAreaLL).visibility = View.VISIBLE
                    }else{
                        footerView.findViewById<View>(R.id.impressionNoteAreaLL).visibility = View.GONE
                    }

                    // isFanNow is taken from the server's reader state, overriding any local
                    // value.
                    isFanNow = newBook.reader.isFan
                }

                // 読者コメント欄を表示する
                footerView.findViewById<View>(R.id.readerCommentLL).visibility = View.VISIBLE
                // 最後のページのコメント入れが見える
                footerView.findViewById<View>(R.id.lastPageCommentRL).visibility = View.VISIBLE
                // ファン登録ボタンを表示する
                footerView.findViewById<View>(R.id.becomeFanBtn).visibility = View.VISIBLE



                // The footer visibility changes take effect when the list redraws.
                adapter.notifyDataSetChanged()


            }
        }

        /**
         * A failed refresh leaves the footer as it was.
         */
        override fun onFailedTask(status: String?, err: Exception?) = Unit    // nop
    }


    /**
     * ファン登録・解除の結果を受け取るコールバック。
     */
    private class FavoriteAuthorCallBack(activity: BookPageActivity) : AsyncTaskCallback<String,Exception> {

        private var weakActivity = WeakReference(activity)

        companion object {
            private const val STATUS_NORMAL = 200
            // This status is returned when the reader tries to become a fan of the author of their
            // own book.
            private const val STATUS_SELF_ERR = 40501
        }

        override fun onFinishTask(result: String?) {
            weakActivity.get()?.apply {
                val mapper = ObjectMapper()
                try {
                    val author = mapper.readValue(result, FavoriteAuthorBean::class.java)
                    if(author.status == STATUS_NORMAL){
                        // The request sent is taken to match the local isFanNow flag: a fan
                        // cancels, a non-fan registers. Status 200 flips the flag.
                        if(isFanNow){
                            isFanNow = false
                            // ファン登録解除をトースト
                            Toast.makeText(applicationContext,R.string.cancel_fan_membership,Toast.LENGTH_SHORT).apply() {
                                setGravity(Gravity.CENTER, 0, 0)
                                show()
                            }
                        }else{
                            isFanNow = true
                            // The tracking event is sent only on registration, and only when book
                            // is loaded.
                            book?.let{
                                val eventParam = mapOf(TrackingManager.KarteEventParam.AuthorId to it.memberId.toString(),
                                        TrackingManager.KarteEventParam.AuthorName to it.userName)
                                TrackingManager.sendEvent4Karte(TrackingManager.KarteEvent.FanRegistration,eventParam)
                            }
                            // ファンになったトースト
                            Toast.makeText(applicationContext,R.string.registered_as_fan,Toast.LENGTH_SHORT).apply() {
                                setGravity(Gravity.CENTER, 0, 0)
                                show()
                            }
                        }
                    }else if(author.status == STATUS_SELF_ERR){
                        // 自分の作品の作家にはファン登録できない
                        book!!.apply{
                            // The book is marked as owned locally so the footer reflects that the
                            // reader cannot be a fan.
                            reader.ownBook = true
                        }
                        callbackAfterFanRegistration()
                        Toast.makeText(applicationContext,getString(R.string.cannot_be_fan_yourself),Toast.LENGTH_LONG).apply() {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                    }else{
                        // 更新失敗
                        Toast.makeText(applicationContext, getString(R.string.menu_msg_failedtoupdate), Toast.LENGTH_LONG).apply() {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                    }
                } catch(e: IOException) {
                    Utility.dispErrMsg4PersingErr(applicationContext)
                }

            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            weakActivity.get()?.apply{
                Utility.dispErrMsg4FailedTaskAndFinishAct(this, err)
            }
        }
    }

    private class RelatedBookCallback(activity: BookPageActivity) : AsyncTaskCallback<String,Exception> {

        private val weakActivity = WeakReference(activity)

        companion object {
            private const val STATUS_NORMAL = 200
        }

        override fun onFinishTask(result: String?) {
            weakActivity.get()?.apply {
                val mapper = ObjectMapper()
                try {
                    // The bean is stored even when its status is not normal, and is later passed
                    // to the book menu.
                    relatedBookBean = mapper.readValue(result, RelatedBookBean::class.java)
                    relatedBookBean!!.apply{
                        if (status == STATUS_NORMAL) {
                            relatedBookLL = RelatedBookLL(
                                    this@RelatedBookCallback.weakActivity.get()!!,
                                    this@RelatedBookCallback.weakActivity.get()!!,
                                    relatedBookBean)
                            // The related books view is added only on a normal status.
                            lastPageContentsRL.findViewById<FrameLayout>(R.id.recommendBookFL).addView(relatedBookLL)
                        }
                    }
                } catch (e: IOException) {
                    // On a parse error the assignment does not happen, so relatedBookBean keeps
                    // its previous value.
                    LogUtil.e(e)
                }
            }
        }

        /**
         * A failed request leaves the recommendation area empty.
         */
        override fun onFailedTask(status: String?, err: Exception?) = Unit        // nop
    }


}
