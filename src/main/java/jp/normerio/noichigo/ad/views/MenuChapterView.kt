/*
 * Shows a book's chapter menu as a list whose first row is always the cover. On construction it
 * requests the table of contents as XML and flattens its chapters and sections into that list. A
 * tap on a row either returns to the cover or asks the pages API whether the chosen entry has a
 * readable page; only then does it hand the entry back to the activity as its result. The adapter,
 * listener and callbacks share dataList, selectedCib and secretPassword. They hold the view and
 * the activity through WeakReference and do nothing once either has been collected.
 */
package jp.normerio.noichigo.ad.views

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.jackson.bean.PagesBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.ContentsModel
import jp.normerio.noichigo.ad.BookMenuActivity
import jp.normerio.noichigo.ad.BookPageActivity
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.beans.CoverIndexBean
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import jp.normerio.noichigo.ad.utils.Utility

import org.simpleframework.xml.core.Persister

/**
 * secretPassword may be null; when set, it is sent with both the contents and the pages requests,
 * and the password dialog callback can replace it later.
 */
class MenuChapterView(activity: BookMenuActivity,
                      private val book: CoverBean.DataBean.BookBean,
                      private var secretPassword: String?) : LinearLayout(activity) {

    /**
     * Inflated from view_bookmenu_chapter and added as this layout's only child.
     */
    private val mainView: View

    private val listView: ListView

    /**
     * 入力値保持コンポーネント参照WeakReference<BookMenuActivity>
     */
    private val weakActivity: WeakReference<BookMenuActivity>

    /**
     * リスト用データ
     */
    private val dataList = ArrayList<CoverIndexBean>()

    /**
     * Entry chosen last; it is assigned just before each page request because PageRequestCallback
     * reads it when building the result intent.
     */
    private var selectedCib: CoverIndexBean? = null

    /**
     * The adapter and both callbacks are created once in init and hold this view only weakly.
     */
    private val adapter: CoverIndexAdapter

    private val pageCallback: PageRequestCallback

    private val chapterCallback: ChapterCallback

    init {
        // These are assigned before the list gets its adapter and the request starts, because the
        // adapter and callbacks read them through the references.
        weakActivity = WeakReference(activity)
        adapter = CoverIndexAdapter(this)
        pageCallback = PageRequestCallback(this)
        chapterCallback = ChapterCallback(this)

        // Inflated with attachToRoot false so the layout params come from this parent, then
        // attached explicitly by addView.
        mainView = LayoutInflater.from(this.context).inflate(R.layout.view_bookmenu_chapter, this, false)
        this.addView(mainView)

        // The cover entry always sits at index 0 (POSITION_COVER) with chapterId "0". Loaded
        // entries are appended after it, so a list position is also the dataList index.
        val coverIb = CoverIndexBean()
        coverIb.chapterId = "0"
        coverIb.chapSecName = activity.getString(R.string.menu_chapter_cover)
        dataList.add(coverIb)

        //チャプターデータ初期化(カバーを追加して表示)
        listView = mainView.findViewById<ListView>(R.id.chapterlistview)
        // The adapter is attached before any data arrives, so the list shows only the cover row
        // until ChapterCallback appends the chapters.
        listView.adapter = adapter
        listView.onItemClickListener = ChapterItemClickListener(this)

        //チャプターデータ取得
        val params = HashMap<String, Any?>()
        params["book_id"] = book.id
        // Member id and "uu" are sent as mem and uuid only while the logined flag is true; missing
        // values are sent as empty strings.
        val pref = this.context.getSharedPreferences("loginData", Context.MODE_PRIVATE)
        if (pref.getBoolean("logined", false)) {
            params["mem"] = pref.getString("id", "")
            params["uuid"] = pref.getString("uu", "")
        }
        if(secretPassword != null) params["secretPassword"] = secretPassword!!
        val task = ContentsDataRequestTask(this.context, params)
        task.setCallback(chapterCallback)
        // The contents XML comes back to ChapterCallback.
        task.execute(BooksConstants.API_URL + "/api/contents.xml")

    }

    /**
     * カバーへ移動処理
     */
    private fun moveToCover() {
        // If the activity is already gone, nothing happens. Otherwise the activity finishes with
        // result code 100 and the cover entry. Unlike PageRequestCallback, it adds no secret
        // password extra.
        val activity = weakActivity.get()
        if (activity != null) {
            val intent = Intent()
            intent.putExtra("chapter", dataList[POSITION_COVER])
            intent.putExtra("isFanNow", activity.isFanNow)
            activity.setResult(100, intent)
            activity.finish()
        }//activity !=null
    }

    /**
     * Requests at most one page (Limit 1) for the chosen entry, only to learn whether it can be
     * opened; PageRequestCallback decides what follows.
     */
    private fun postReadPage(cib: CoverIndexBean) {
        val activity = weakActivity.get()
        if (activity != null) {
            //ページデータ取得
            val params = HashMap<String, Any?>()
            params[PagesBean.ApiParam.BookId.value] = book.id
            params[PagesBean.ApiParam.Limit.value] = 1

            // A chapter row sends its chapterId; any other row sends only its sectionId, even
            // though section rows also carry their chapter's id.
            if (cib.isChapter) {
                params[PagesBean.ApiParam.ChapterId.value] = cib.chapterId
            } else {
                params[PagesBean.ApiParam.SectionId.value] = cib.sectionId
            }
            if(secretPassword != null){
                params[PagesBean.ApiParam.SecretPassword.value] = secretPassword!!
            }

            // The pages API takes the same login values under the Mem and Up keys instead of mem
            // and uuid.
            val pref = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
            if (pref.getBoolean("logined", false)) {
                params[PagesBean.ApiParam.Mem.value] = pref.getString("id", "")
                params[PagesBean.ApiParam.Up.value] = pref.getString("uu", "")
            }
            val task = ContentsDataRequestTask(activity, params)
            task.setCallback(pageCallback)

            // The path is joined to API_V2_URL with no separator added here.
            task.execute(BooksConstants.API_V2_URL + "pages")
        }
    }

    companion object {

        private val POSITION_COVER = 0
    }

    /**
     * Handles row taps and also receives the password dialog's result, so it keeps the tapped
     * position for the retry after a password is entered.
     */
    private class ChapterItemClickListener(menuChapterView: MenuChapterView) : AdapterView.OnItemClickListener, SecretPassInputDialogFragment.PassInpDialogFragCallable {

        /**
         * Last non-cover position tapped; stays 0 until the first such tap.
         */
        private var position: Int = 0

        private val weakMenuChapterView = WeakReference(menuChapterView)

        override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
            val menuChapterView = weakMenuChapterView.get()
            if (menuChapterView != null) {
                val activity = menuChapterView.weakActivity.get()
                if (activity != null) {
                    // A tap on the cover never makes a request.
                    if (position == POSITION_COVER) {
                        menuChapterView.moveToCover()
                    } else {

                        this.position = position
                        //選択されたものにあわせて、ページデータ取得
                        if (!menuChapterView.book.reader.ownBook && !menuChapterView.book.reader.authedToReadSecretBook) {
                                val toast = Toast.makeText(
                                        activity, activity.getString(R.string.secret_setting_has_changed), Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                                menuChapterView.moveToCover()
                        } else {
                            menuChapterView.selectedCib = menuChapterView.dataList[position]
                            menuChapterView.postReadPage(menuChapterView.selectedCib!!)
                        }
                    }
                }
            }
        }

        /**
         * Stores the password returned by the dialog, which may be null, then re-selects the entry
         * at the remembered position and requests its page again. An earlier onItemClick must have
         * set that position.
         */
        override fun callbackAfterChecking(password: String?) {
            val menuChapterView = weakMenuChapterView.get()
            if (menuChapterView != null) {
                menuChapterView.secretPassword = password
                menuChapterView.selectedCib = menuChapterView.dataList[position]
                menuChapterView.postReadPage(menuChapterView.selectedCib!!)
            }
        }
    }

    /**
     * ページリクエストコールバック
     * ブックの中で選択したチャプターがどのページから開始すれば良いか確認する。
     * ページが取れなければ閉じている旨表示する。
     */
    private class PageRequestCallback(menuChapterView: MenuChapterView) : AsyncTaskCallback<String, Exception> {
        private val weakMenuChapterView: WeakReference<MenuChapterView> = WeakReference(menuChapterView)

        /**
         * The JSON body is parsed with Jackson into PagesBean, and the status picks the message or
         * the result. Status values with no branch below produce no visible effect.
         */
        override fun onFinishTask(result: String?) {
            val menuChapterView = weakMenuChapterView.get()
            if (menuChapterView != null) {
                val activity = menuChapterView.weakActivity.get()
                if (activity != null) {
                    val mapper = ObjectMapper()
                    // A body that does not parse, or a 200 without data, shows the parse error
                    // and leaves the menu open.
                    val pb = try {
                        mapper.readValue(result, PagesBean::class.java)
                    } catch (e: IOException) {
                        LogUtil.e(e)
                        return Utility.dispErrMsg4PersingErr(activity)
                    }
                    // The menu closes only on STATUS_OK with at least one page, or through
                    // moveToCover on ERR_SECRET; the other branches only show a toast.
                    when (pb.status) {
                        PagesBean.STATUS_OK -> {
                            // A success status with no data object is reported as a parse error.
                            val pbB = pb.data ?: return Utility.dispErrMsg4PersingErr(activity)
                            // An empty page list means the chapter is closed, so the menu stays
                            // open.
                            if (pbB.pages.isEmpty()) {
                                val toast = Toast.makeText(activity,
                                        activity.getString(R.string.menu_chapter_msg_closed), Toast.LENGTH_SHORT)
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                            } else {
                                val intent = Intent()
                                intent.putExtra("chapter", menuChapterView.selectedCib)
                                intent.putExtra("isFanNow", activity.isFanNow)
                                // The password is passed back, or null when none was used, so the
                                // page screen can keep sending it.
                                intent.putExtra(BookPageActivity.RESULT_DATA_SECRET_PASSWORD, menuChapterView.secretPassword)
                                activity.setResult(100, intent)
                                activity.finish()
                            }
                        }
                        PagesBean.ERR_NOT_FOUND_BOOK ->
                                /* TODO ブックが存在しない場合はブック選択画面（本棚）へ戻ってもらう */
                        {
                            val toast = Toast.makeText(activity,
                                    activity.getString(R.string.bookpage_msg_closed),
                                    Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                        PagesBean.ERR_NOT_PUBLIC_PAGE ->
                                /* TODO 取得しようとしたチャプタが存在しない場合（表紙に戻ってもらう） */
                        {
                            val toast = Toast.makeText(activity,
                                    activity.getString(R.string.menu_chapter_msg_closed),
                                    Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                        // The server reports that the secret setting has changed, so the menu
                        // behaves as a local ownership check failure does and returns to the
                        // cover.
                        PagesBean.ERR_SECRET ->
                                /* 読もうとしたBookの秘密設定が変更された場合 */
                            {
                                val toast = Toast.makeText(
                                        activity, activity.getString(R.string.secret_setting_has_changed), Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                                menuChapterView.moveToCover()
                            }
                        PagesBean.ERR_PARAM -> {
                            val toast = Toast.makeText(activity, R.string.error_occurred, Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                    }

                }
            }
        }

        /**
         * Network or task failures only show the shared error message; selection state is left as
         * it was.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            val menuChapterView = weakMenuChapterView.get()
            if (menuChapterView != null) {
                val activity = menuChapterView.weakActivity.get()
                if (activity != null) {
                    Utility.dispErrMsg4FailedTask(activity, err)
                }
            }
        }
    }

    /**
     * チャプター取得処理コールバック
     */
    private class ChapterCallback(menuChapterView: MenuChapterView) : AsyncTaskCallback<String, Exception> {

        /**
         * Turns the contents XML into menu rows appended after the cover entry.
         */
        private val weakMenuChapterView = WeakReference(menuChapterView)

        override fun onFinishTask(result: String?) {
            val menuChapterView = weakMenuChapterView.get()
            if (menuChapterView != null) {
                val activity = menuChapterView.weakActivity.get()
                if (activity != null) {
                    val cm: ContentsModel
                    try {
                        //XMLを読み込む
                        val inputStream = IOUtil.getByteArrayInputStream(result!!)
                        // The Simple XML Persister reads with strict set to false, so elements not
                        // mapped in ContentsModel do not fail the parse.
                        cm = Persister().read(ContentsModel::class.java, inputStream, false)
                    } catch (e: Exception) {
                        //TODO ログ投げる
                        Utility.dispErrMsg4PersingErr(activity)
                        return
                    }

                    // Without a chapter list the menu has nothing to show, so it reports no data
                    // and closes the activity.
                    if (cm.chapterList == null) {
                        //todo 本の取得失敗（エラー用の画面を用意して、そっちで再読トリや、配布トリ・アンケート表示を行う
                        val toast = Toast.makeText(activity, activity.getString(R.string.no_data), Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        activity.finish()
                        return
                    }

                    val chapterList = cm.chapterList!!
                    // Rows are collected first and added in one addAll, so the adapter never
                    // counts a half-built list.
                    val workAdd = ArrayList<CoverIndexBean>()
                    //目次データ作成
                    for (m in chapterList) {
                        val chap = CoverIndexBean()
                        //カバーではない場合
                        if (CoverIndexBean.DUMMY_CHAPTER_ID != m.chapterId) {
                            chap.chapterId = m.chapterId
                            chap.chapSecName = m.chapterName
                            workAdd.add(chap)
                        }
                        val sectionList = m.sectionList
                        if (sectionList != null) {
                            for (s in sectionList) {
                                val sect = CoverIndexBean()
                                sect.sectionId = s.sectionId
                                sect.chapSecName = s.sectionName
                                sect.chapterId = m.chapterId
                                workAdd.add(sect)
                            }
                        }
                    }
                    menuChapterView.dataList.addAll(workAdd)

                    // Setting the adapter again and notifying it makes the list redraw with the
                    // new count.
                    menuChapterView.listView.adapter = menuChapterView.adapter
                    menuChapterView.adapter.notifyDataSetChanged()
                }
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            val menuChapterView = weakMenuChapterView.get()
            if (menuChapterView != null) {
                val activity = menuChapterView.weakActivity.get()
                if (activity != null) {
                    Utility.dispErrMsg4FailedTask(activity, err)
                }
            }
        }
    }

    /**
     * 表紙・目次アダプタ
     *
     */
    private class CoverIndexAdapter(menuChapterView: MenuChapterView) : BaseAdapter() {

        /**
         * Reads rows straight from the view's dataList, so a change to that list shows after
         * notifyDataSetChanged.
         */
        private val weakMenuChapterView = WeakReference(menuChapterView)

        /**
         * Reports 0 rows once the view has been collected.
         */
        override fun getCount(): Int {
            val menuChapterView = weakMenuChapterView.get()
            if (menuChapterView != null) {
                return menuChapterView.dataList.size
            }
            return 0
        }

        /**
         * @see BaseAdapter.getItem

         */
        override fun getItem(position: Int): Any {
            val menuChapterView = weakMenuChapterView.get()
            if (menuChapterView != null) {
                return menuChapterView.dataList[position]
            }
            // Returns an empty bean when the view has been collected, so getView's cast still
            // succeeds.
            return CoverIndexBean()
        }

        /**
         * @see BaseAdapter.getItemId

         */
        override fun getItemId(position: Int): Long {
            // The position doubles as the row id.
            return position.toLong()
        }

        /**
         * @see BaseAdapter.getView

         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            // A new row is inflated on every call; convertView is not used.
            val menuChapterView = weakMenuChapterView.get()
            if (menuChapterView != null) {
                val activity = menuChapterView.weakActivity.get()
                if (activity != null) {
                    val layoutInflater = activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val gridrow: View
                    gridrow = layoutInflater.inflate(R.layout.row_cover_index, menuChapterView.listView, false)

                    val row = getItem(position) as CoverIndexBean

                    val chapSecNameTV = gridrow
                            .findViewById<TextView>(R.id.chapSecNameTV)
                    // A null name is replaced with "" in the stored bean itself, not only for
                    // display.
                    if (row.chapSecName == null) {
                        row.chapSecName = ""
                    }
                    // Chapter rows are bold. Rows where isChapter is false get a run of leading
                    // spaces, so sections appear indented under their chapter.
                    if (row.isChapter) {
                        chapSecNameTV.textSize = 16f
                        chapSecNameTV.typeface = Typeface.DEFAULT_BOLD
                        chapSecNameTV.text = row.chapSecName
                    } else {
                        chapSecNameTV.textSize = 16f
                        chapSecNameTV.text = "            " + row.chapSecName!!

                    }
                    return gridrow
                }
            }
            // With no view or activity left, no row view is produced.
            return null
        }
    }
}
