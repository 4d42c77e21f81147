/*
 * Shows the reading notes for one book, whose id arrives in the "bookId" intent extra. onCreate
 * sets up the header and buttons, then starts a ContentsDataRequestTask against the note-list XML
 * endpoint. The task later calls ImpressionNoteListCallback, which parses the response with Simple
 * XML, stores the notes in dataList, fills the title and author from the first note and attaches
 * an ImpressionNoteAdapter. The adapter reads the shared dataList directly, so the list appears
 * only after the callback has run. The read button opens BookPageActivity at the cover of the same
 * book.
 */
package jp.normerio.noichigo.ad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TableRow
import android.widget.TextView
import java.util.HashMap
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.ImpressionNoteListModel
import jp.normerio.books.commons.android.xml.model.ImpressionNoteListModel.ImpressionNote
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility
import org.simpleframework.xml.core.Persister

class ImpressionNoteActivity : RootActivity(), View.OnClickListener {

    /**
     * Comes from the intent extra and is sent both to the list API and to BookPageActivity; it
     * stays null if the extra is absent.
     */
    private var bookId: String? = null
    private lateinit var noteAuthorNameTV: TextView
    private lateinit var noteTitleTV: TextView
    private lateinit var backBtn: ImageButton
    private lateinit var readBtn: Button

    private lateinit var adapter: ImpressionNoteAdapter
    /**
     * Null until the callback parses a response; the adapter reads it directly.
     */
    private var dataList: List<ImpressionNote>? = null
    private lateinit var listView: ListView

    override val screenInfo =
        TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.NoteDetail)

    private val impressionNoteListCallback = ImpressionNoteListCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        // タイトルバーを表示しない
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_impression_note)

        backBtn = findViewById<ImageButton>(R.id.backBtn)
        readBtn = findViewById<Button>(R.id.actionBtn)
        val headerTitleTV = findViewById<TextView>(R.id.headerTitleTV)

        backBtn.setOnClickListener(this)
        readBtn.setOnClickListener(this)

        readBtn.setText(R.string.read_book)
        readBtn.setVisibility(View.VISIBLE)

        // HeaderのTextViewでタイトル表示をする
        headerTitleTV.setText(R.string.impression_note)

        noteTitleTV = findViewById<TextView>(R.id.noteTitleTV)
        // Cleared here and filled only when the callback finds at least one note.
        noteTitleTV.setText("")
        noteAuthorNameTV = findViewById<TextView>(R.id.noteAuthorNameTV)
        noteAuthorNameTV.setText("")

        bookId = intent.getStringExtra("bookId")

        // 読書メモの一覧取得API呼び出し
        val myParams = HashMap<String, Any?>()
        myParams["bookId"] = bookId

        myParams["appVersion"] = CommonUtility.getVersionName(this)
        // The request runs asynchronously; its result arrives through impressionNoteListCallback
        // after onCreate has returned.
        val task = ContentsDataRequestTask(this, myParams)
        task.setCallback(impressionNoteListCallback)
        task.execute(BooksConstants.API_URL + "/api/impression-notelist.xml")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onClick(view: View) {

        // ダブルタップガードチェック
        if ((application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
            return
        }

        if (view === backBtn) {
            finish()
        } else if (view === readBtn) {
            val intent = Intent()
            intent.setClass(this, BookPageActivity::class.java)
            intent.putExtra("bookId", bookId)
            intent.putExtra("pageNum", Constants.PAGE_NUMBER_COVER)
            startActivity(intent)
        }
    }

    private inner class ImpressionNoteAdapter : BaseAdapter() {
        override fun getCount(): Int {
            // A book without notes leaves dataList null, which shows an empty list.
            return dataList?.size ?: 0
        }

        override fun getItem(position: Int): Any {
            // Only called for positions below getCount, which is 0 while dataList is null, so the
            // !! is reached only once a list exists.
            return dataList!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertViewLocal = convertView
            // Reuses a recycled row when the ListView supplies one and inflates a new row only
            // otherwise.
            if (convertViewLocal == null) {
                val inflater = this@ImpressionNoteActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertViewLocal = inflater.inflate(R.layout.row_impression_note, null)
            }

            val data = getItem(position) as ImpressionNote

            val noteBodyTV = convertViewLocal!!.findViewById<TextView>(R.id.noteBodyTV)
            val noteUserNameTV = convertViewLocal.findViewById<TextView>(R.id.noteUserNameTV)
            val noteTimeTV = convertViewLocal.findViewById<TextView>(R.id.noteTimeTV)
            val replyBtn = convertViewLocal.findViewById<Button>(R.id.replyBtn)
            val deleteBtn = convertViewLocal.findViewById<ImageButton>(R.id.deleteBtn)
            val tableRow = convertViewLocal.findViewById<TableRow>(R.id.tableRowReply)

            noteBodyTV.text = data.note
            noteUserNameTV.text = data.userName
            // Keeps the first 19 characters of createDate; createDate must be non-null and at
            // least 19 characters long, or getView throws.
            val creationTime = data.createDate!!.substring(0, 19)
            noteTimeTV.text = creationTime
            // Reply, delete and the reply row are hidden on every row, so this list is read-only.
            replyBtn.visibility = View.GONE
            deleteBtn.visibility = View.GONE
            tableRow.visibility = View.GONE

            return convertViewLocal
        }

    }

    private inner class ImpressionNoteListCallback : AsyncTaskCallback<String, Exception> {

        override fun onFinishTask(result: String?) {
            try {
                // A null result makes the !! throw, which lands in the catch below and shows the
                // parsing error message.
                val `is` = IOUtil.getByteArrayInputStream(result!!)

                val serializer = Persister()
                // Passing false turns off strict mode, so XML elements with no matching field in
                // the model do not fail the read.
                val body = serializer.read(ImpressionNoteListModel::class.java, `is`, false)

                dataList = body.impressionNoteList

                if (dataList != null) {
                    if (dataList!!.size > 0) {
                        // Title and author come from the first note only; the author gets a "/著"
                        // suffix, and a null bookUserName throws into the catch.
                        noteTitleTV.text = dataList!![0].bookTitle
                        noteAuthorNameTV.text = dataList!![0].bookUserName!! + "/著"
                    }
                }

                listView = findViewById<ListView>(R.id.impressionNotesView)

                // A new adapter is made and attached on each callback, then notified so the
                // ListView reads the current dataList.
                adapter = ImpressionNoteAdapter()
                listView.setAdapter(adapter)
                adapter.notifyDataSetChanged()
            } catch (e: Exception) {
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(applicationContext)
            }

        }

        override fun onFailedTask(status: String?, err: Exception?) {
            // Request failures, as opposed to parse failures, show the task-failure message with
            // the error.
            Utility.dispErrMsg4FailedTask(this@ImpressionNoteActivity, err)
        }

    }
}
