/*
 * Shows a book's impression notes as a list, with a cover row first and then one row per note, and
 * lets the user post a note, reply to a note, and delete notes or replies. Each action starts a
 * ContentsDataRequestTask, and its response arrives in one of the nested callbacks. Those
 * callbacks update the shared fields dataCover, dataList and isBookOwner or request a fresh list,
 * and the adapter reads these fields whenever it redraws. Login data (isLogined, mem, up) is read
 * from the "loginData" preferences in onCreate and again after LoginActivity returns, and mem and
 * up go into every request. The nested helpers reach the activity only through WeakReference and
 * stop early once it is gone.
 */
package jp.normerio.noichigo.ad

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AbsListView.OnScrollListener
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.jackson.bean.NoteCreateBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.ImpressionNoteListModel
import jp.normerio.books.commons.android.xml.model.ImpressionNoteListModel.ImpressionNote
import jp.normerio.books.commons.android.xml.model.ImpressionNoteListModel.ImpressionNoteCover
import jp.normerio.books.commons.android.xml.model.ImpressionNoteReplyCreateModel
import jp.normerio.noichigo.ad.listener.FlickTouchListener
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.LoginDataController
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.TrackingManager.NiFirebaseAnalyticsEvent
import jp.normerio.noichigo.ad.utils.Utility

import org.apache.commons.lang.StringUtils
import org.simpleframework.xml.Serializer
import org.simpleframework.xml.core.Persister

/**
 * Impression note edit activity
 * 感想ノート編集画面
 */
class ImpressionNoteEditActivity : RootActivity(), OnScrollListener, OnClickListener, OnFocusChangeListener {
    companion object {
        /**
         * Request code used when onFocusChange starts LoginActivity; onActivityResult matches on
         * it to reload login data and the list.
         */
        const val REQUEST_CODE_LOGIN = 0
    }

    private lateinit var backBtn:ImageButton
    private lateinit var writeNoteBtn:Button
    private lateinit var replyCancelBtn:Button
    private lateinit var tvBookTitle:TextView
    private lateinit var listView:ListView
    private lateinit var footerView:RelativeLayout
    private lateinit var progress: View
    private lateinit var replyModeLL:LinearLayout
    private lateinit var replyTargetTV:TextView
    private lateinit var commentET:EditText
    private lateinit var impressionNoteEditRL:RelativeLayout
    private lateinit var settingBtn:ImageButton

    /**
     * The callbacks use screenInfo.customisedTitle4GA as the screen title in their tracking
     * events.
     */
    override val screenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.BookNote)

    private var bookId: String? = null
    private var bookTitle: String? = null
    private var authorName: String? = null
    /**
     * mem and up come from the "id" and "uu" preference keys, default to an empty string when
     * absent, and are sent with every request.
     */
    private var mem: String? = null
    private var up: String? = null
    /**
     * Selects what the write button sends: null posts a new note, and a note id posts a reply to
     * that note. Only setReplyModeOn sets it and only setReplyModeOff clears it.
     */
    private var replyTargetNoteId:String? = null
    private var isLogined = false
    /**
     * Comes from each list response; the adapter uses it to decide which row buttons appear, and
     * the list callback uses it to show or hide settingBtn.
     */
    private var isBookOwner = false
    /**
     * The cover is shown at adapter position 0, and dataList supplies positions 1..n.
     */
    private var dataCover:ImpressionNoteCover? = null
    /**
     * Starts as an empty list, so before the first response the adapter shows the cover row alone;
     * a response without a note list can set it to null.
     */
    private var dataList:List<ImpressionNote>? = ArrayList()

    /**
     * Each field holds the latest request of its kind; the matching callApi4* method cancels the
     * previous one before replacing it.
     */
    private var noteListTask: ContentsDataRequestTask? = null
    private var noteCreateTask: ContentsDataRequestTask? = null
    private var noteDeleteTask: ContentsDataRequestTask? = null
    private var noteReplyCreateTask: ContentsDataRequestTask? = null
    private var noteReplyDeleteTask: ContentsDataRequestTask? = null

    private val adapter = ImpressionNoteAdapter(this)
    private val impressionNoteListCallback = ImpressionNoteListCallback(this)
    /**
     * Note create and note delete share one callback class, and deleteFlag selects only the
     * success toast and tracking event.
     */
    private val impressionNoteCreateCallback = ImpressionNoteCreateCallback(this, false)
    private val impressionNoteDeleteCallback = ImpressionNoteCreateCallback(this, true)
    /**
     * Reply create and reply delete both use this one instance; it tells them apart by the action
     * echoed in the response.
     */
    private val impressionNoteReplyCreateCallback = ImpressionNoteReplyCreateCallback(this)

    /**
     * Set when the settings page is opened in the browser so that onResume reloads the list once
     * on return and then clears it.
     */
    private var isNoteCoverEditing = false

    /**
     * Keeps the last delete-confirmation dialog shown from a row button.
     */
    private var dialog:BooksDialog? = null

    override public fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before setContentView, so it comes first of all.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // Any of these extras may be absent; the header text is set only when both title and
        // author exist, and the list response later overwrites both.
        bookId = intent.getStringExtra("bookId")
        bookTitle = intent.getStringExtra("bookTitle")
        authorName = intent.getStringExtra("authorName")

        setContentView(R.layout.activity_impression_note_edit)

        impressionNoteEditRL = findViewById(R.id.impressionNoteEditRL)
        replyModeLL = findViewById(R.id.replyModeLL)

        // Progress animation.
        progress = findViewById(R.id.progress)
        // The cast assumes the layout gives the progress view an AnimationDrawable background; the
        // animation starts here and stays visible until a callback hides the view.
        val img = progress.background as AnimationDrawable
        img.start()

        backBtn = findViewById(R.id.backBtn)
        settingBtn = findViewById(R.id.settingBtn)
        tvBookTitle = findViewById(R.id.titleTV)
        writeNoteBtn = findViewById(R.id.writeNoteBtn)
        replyCancelBtn = findViewById(R.id.replyCancelBtn)
        replyTargetTV = findViewById(R.id.replyTargetTV)
        commentET = findViewById(R.id.commentET)

        backBtn.setOnClickListener(this)
        settingBtn.setOnClickListener(this)
        writeNoteBtn.setOnClickListener(this)
        replyCancelBtn.setOnClickListener(this)

        // Focusing the comment field while logged out sends the user to LoginActivity (see
        // onFocusChange).
        commentET.onFocusChangeListener = this

        if (bookTitle != null && authorName != null) tvBookTitle.text = String.format("%s(%s/著)", bookTitle, authorName)

        listView = findViewById(R.id.impressionNotesView)
        listView.setOnScrollListener(this)

        val backViewFlickListener = BackViewFlickListener(this)
        // A tap anywhere on the list closes the keyboard, and the listener still lets the list
        // handle the touch.
        listView.setOnTouchListener(backViewFlickListener)

        listView.adapter = adapter

        // The "no notes" footer is inflated once and attached by updateDataList only while the
        // note list is empty.
        footerView = LayoutInflater.from(this).inflate(R.layout.view_no_book_footer, listView, false) as RelativeLayout
        val tvFooter = footerView.findViewById<TextView>(R.id.footerTV)
        tvFooter.text = getString(R.string.impression_note_nothing)

        // 最初に非ログイン処理(ログイン画面で圧し戻されたときはonActivityResultで処理)
        val pref = getSharedPreferences("loginData", Context.MODE_PRIVATE)
        isLogined = pref.getBoolean("logined", false)
        mem = pref.getString("id", "")
        up = pref.getString("uu", "")

        // The note area and settings button stay hidden until ImpressionNoteListCallback parses a
        // list and shows them.
        impressionNoteEditRL.visibility = View.INVISIBLE
        settingBtn.visibility = View.INVISIBLE
        // Initial loads, reloads on resume and reloads after login pass false; only a successful
        // note create or delete passes true.
        callApi4NoteList(false)

        // Starts in new-note mode with the reply bar hidden and the field empty.
        setReplyModeOff()
    }

    override fun onResume() {
        super.onResume()
        // Reloads so that cover changes made in the browser appear, then clears the flag so later
        // resumes do not reload again.
        if (isNoteCoverEditing) {
            callApi4NoteList(false)
            isNoteCoverEditing = false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onClick(v: View) {
        // Returns early while the application's doubleClickChecker reports an event already
        // running, which blocks rapid repeated taps.
        if ((application as NoichigoApplication).doubleClickChecker.nowEventRunning()) return

        val toast: Toast
        if (v === backBtn) {
            finish()
        } else if (v === settingBtn) {
            val intent = Intent(this, BrowserActivity::class.java)
            // WRITER_NOTE_EDIT_URL is used as a format string with the book id filled in.
            val url = String.format(Const.WRITER_NOTE_EDIT_URL, bookId)
            intent.putExtra("url", url)
            intent.putExtra("title", Const.WRITER_NOTE_EDIT_URL_TITLE)
            startActivity(intent)

            isNoteCoverEditing = true
        } else if (v === writeNoteBtn) {
            val comment = commentET.text.toString()
            if (comment.isNotEmpty()) {
                // The mode chosen by setReplyModeOn or setReplyModeOff decides which request is
                // sent with the same field text.
                if (replyTargetNoteId == null) callApi4NoteCreate(comment) else callApi4ReplyCreate(replyTargetNoteId!!, comment)

                // Blocks a second post until a callback re-enables the button and hides the
                // spinner again.
                writeNoteBtn.isEnabled = false
                progress.visibility = View.VISIBLE
            } else {
                // The empty-input toast names the current mode: "感想" (impression) for a new note,
                // "返信" (reply) when a reply target is set.
                val mtag = if (StringUtils.isEmpty(replyTargetNoteId)) "感想" else "返信"
                toast = Toast.makeText(this, mtag + "を入力してください。", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        } else if (v === replyCancelBtn) {
            setReplyModeOff()
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val toast: Toast?
        if (v === commentET && hasFocus && !isLogined) {
            toast = Toast.makeText(this, R.string.impression_note_login, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()

            startActivityForResult(Intent(this, LoginActivity::class.java), REQUEST_CODE_LOGIN)
            v.clearFocus()
        }
    }

    override protected fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not checked, so login data and the list are reloaded even if the user
        // leaves the login screen without logging in.
        if (requestCode == REQUEST_CODE_LOGIN) {
            // ログイン状態を更新
            val pref = getSharedPreferences("loginData", Context.MODE_PRIVATE)
            isLogined = pref.getBoolean("logined", false)
            mem = pref.getString("id", "")
            up = pref.getString("uu", "")
            callApi4NoteList(false)
        }
    }

    private fun setReplyModeOn(targetNote: ImpressionNote) {
        // A reply's comment prefills the field, so replying to a note that already has a reply
        // edits that reply. A note without a reply starts with an empty field.
        val replyTargetText = String.format(getString(R.string.impression_note_reply_to), targetNote.userName)
        replyTargetNoteId = targetNote.noteId
        replyTargetTV.text = replyTargetText
        commentET.setText(targetNote.impressionNoteReply?.comment)
        replyModeLL.visibility = View.VISIBLE
        commentET.requestFocus()
        // Places the cursor after any prefilled reply text.
        commentET.setSelection(commentET.text.length)

        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(commentET, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun setReplyModeOff() {
        replyTargetNoteId = null
        replyModeLL.visibility = View.GONE
        commentET.setText("")

        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard before clearing focus, using the field's window token.
        inputManager.hideSoftInputFromWindow(commentET.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        commentET.clearFocus()
    }

    /**
     * 感想ノートリスト取得処理実行
     */
    private fun callApi4NoteList(masterFlag: Boolean) {
        // The list endpoint takes camelCase keys (bookId), while the create and delete endpoints
        // use snake_case keys (book_id).
        val param = HashMap<String?, Any?>()
        param["bookId"] = bookId
        param["mem"] = mem
        param["up"] = up
        param["appVersion"] = CommonUtility.getVersionName(this)
        // masterFlag is sent as a request parameter: true after a successful note create or
        // delete, false otherwise.
        param["masterFlag"] = masterFlag

        noteListTask?.cancel()
        noteListTask = ContentsDataRequestTask(this, param)
        noteListTask!!.setCallback(impressionNoteListCallback)
        noteListTask!!.execute(BooksConstants.API_URL + "/api/impression-notelist.xml")
    }

    private fun callApi4NoteCreate(comment: String) {
        // The create and delete endpoints answer in JSON, which ImpressionNoteCreateCallback reads
        // with Jackson, while the list and reply endpoints answer in XML.
        val param = HashMap<String?, Any?>()
        param["book_id"] = bookId
        param["mem"] = mem
        param["up"] = up
        param["note_comment"] = comment

        noteCreateTask?.cancel()
        noteCreateTask = ContentsDataRequestTask(this, param)
        noteCreateTask!!.setCallback(impressionNoteCreateCallback)
        noteCreateTask!!.execute(BooksConstants.API_URL + "/V2/create-note")
    }

    private fun callApi4NoteDelete(noteId: String) {
        val param = HashMap<String?, Any?>()
        param["book_id"] = bookId
        param["book_note_id"] = noteId
        param["mem"] = mem
        param["up"] = up

        noteDeleteTask?.cancel()
        noteDeleteTask = ContentsDataRequestTask(this, param)
        // The delete result goes to the create callback built with deleteFlag true, which reloads
        // the list and shows the delete toast.
        noteDeleteTask!!.setCallback(impressionNoteDeleteCallback)
        noteDeleteTask!!.execute(BooksConstants.API_URL + "/V2/delete-note")
    }

    private fun callApi4ReplyCreate(noteId: String, comment: String) {
        // Reply create and reply delete call the same endpoint and differ only in the action
        // parameter, which the response echoes back to the callback.
        val param = HashMap<String?, Any?>()
        param["noteId"] = noteId
        param["mem"] = mem
        param["up"] = up
        param["comment"] = comment
        param["action"] = API_ACTION_WRITE
        param["appVersion"] = CommonUtility.getVersionName(this)

        noteReplyCreateTask?.cancel()
        noteReplyCreateTask = ContentsDataRequestTask(this, param)
        noteReplyCreateTask!!.setCallback(impressionNoteReplyCreateCallback)
        noteReplyCreateTask!!.execute(BooksConstants.API_URL + "/api/book-note-reply-create.xml")
    }

    private fun callApi4ReplyDelete(noteId: String) {
        val param = HashMap<String?, Any?>()
        param["noteId"] = noteId
        param["mem"] = mem
        param["up"] = up
        param["action"] = API_ACTION_DELETE
        param["appVersion"] = CommonUtility.getVersionName(this)

        noteReplyDeleteTask?.cancel()
        noteReplyDeleteTask = ContentsDataRequestTask(this, param)
        // Uses the same callback as reply creation, which picks its toast from the action in the
        // response.
        noteReplyDeleteTask!!.setCallback(impressionNoteReplyCreateCallback)
        noteReplyDeleteTask!!.execute(BooksConstants.API_URL + "/api/book-note-reply-create.xml")
    }

    private fun updateDataList(updateData: List<ImpressionNote>?) {
        // notifyDataSetChanged makes the adapter read the new list and the current dataCover and
        // isBookOwner.
        dataList = updateData
        adapter.notifyDataSetChanged()

        // The footer is always removed first, so it is never attached twice and disappears as soon
        // as notes exist; a null or empty list re-adds it.
        listView.removeFooterView(footerView)

        if (dataList == null || dataList!!.isEmpty()) {
            listView.addFooterView(footerView)
        }
    }

    /**
     * OnScrollListener requires these methods; both do nothing.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}


    
    /**
     * 感想ノートアダプタ
     */
    private class ImpressionNoteAdapter(activity: ImpressionNoteEditActivity) : BaseAdapter() {
        /**
         * The adapter reads the activity's fields on every call; once the reference is cleared it
         * reports zero rows and no views.
         */
        private val weakActivity: WeakReference<ImpressionNoteEditActivity?> = WeakReference(activity)
        /**
         * One listener serves every row button; each button's tag holds its row position.
         */
        private val buttonClickListener = ButtonClickListener(this)

        override fun getCount(): Int {
            val activity = weakActivity.get()
            // With 3 notes this returns 4: the cover plus three notes.
            // A response without a note list counts as no notes: the cover alone.
            return if (activity != null) (activity.dataList?.size ?: 0) + 1 else 0 // Cover If, Notes
        }

        override fun getItem(position: Int): Any? {
            val activity = weakActivity.get() ?: return null

            if (position == 0) return activity.dataCover
            // Row n maps to dataList[n - 1]: with 3 notes, position 3 returns index 2 and position
            // 4 returns null.
            if (activity.dataList!!.size > position -1) return activity.dataList!![position - 1]
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getViewTypeCount(): Int {
            // Two view types make ListView recycle cover views only for position 0 and note views
            // only for the other rows, so a non-null convertView already has the right layout.
            return 2 // Cover, Note
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) VIEW_TYPE_COVER else VIEW_TYPE_NOTE
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val activity = weakActivity.get() ?: return null

            val resView: View
            if (position == 0) {
                resView = convertView ?: (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.row_impression_note_cover, parent, false)

                val impressionNoteCover = getItem(position) as ImpressionNoteCover?
                if (impressionNoteCover != null) {
                    val coverBodyTV = resView.findViewById<TextView>(R.id.coverBodyTV)

                    // isNotEmpty is false for both null and "", so the cover body is hidden in
                    // either case and its old text is cleared.
                    if (StringUtils.isNotEmpty(impressionNoteCover.noteCover)) {
                        coverBodyTV.visibility = View.VISIBLE
                        coverBodyTV.text = impressionNoteCover.noteCover
                    } else {
                        coverBodyTV.visibility = View.GONE
                        coverBodyTV.text = ""
                    }
                }
            } else {
                resView = convertView ?: (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.row_impression_note, parent, false)

                val impressionNote = getItem(position) as ImpressionNote?
                if (impressionNote != null) {
                    val replyToTV = resView.findViewById<TextView>(R.id.replyToTV)
                    val replyBodyTV = resView.findViewById<TextView>(R.id.replyBodyTV)
                    val replyTimeTV = resView.findViewById<TextView>(R.id.replyTimeTV)
                    val noteBodyTV = resView.findViewById<TextView>(R.id.noteBodyTV)
                    val noteUserNameTV = resView.findViewById<TextView>(R.id.noteUserNameTV)
                    val noteTimeTV = resView.findViewById<TextView>(R.id.noteTimeTV)
                    val replyBtn = resView.findViewById<Button>(R.id.replyBtn)
                    val deleteBtn = resView.findViewById<ImageButton>(R.id.deleteBtn)
                    val replyEditBtn = resView.findViewById<Button>(R.id.replyEditBtn)
                    val replyDeleteBtn = resView.findViewById<ImageButton>(R.id.replyDeleteBtn)

                    noteBodyTV.text = impressionNote.note
                    noteUserNameTV.text = impressionNote.userName
                    // Shows only the first 19 characters of the creation timestamp text; the reply
                    // time below is cut the same way.
                    noteTimeTV.text = impressionNote.createDate!!.substring(0, 19)

                    val reply = impressionNote.impressionNoteReply
                    // The reply block appears only when the reply has a replyId, and its header
                    // uses the note author's name in the same format as setReplyModeOn.
                    if (reply?.replyId != null) {
                        val replyToMsg = String.format(activity.getString(R.string.impression_note_reply_to), impressionNote.userName)
                        replyToTV.text = replyToMsg
                        replyBodyTV.text = reply.comment
                        replyTimeTV.text = reply.publishedAt!!.substring(0, 19)

                        resView.findViewById<View>(R.id.tableRowReply).visibility = View.VISIBLE
                    } else {
                        resView.findViewById<View>(R.id.tableRowReply).visibility = View.GONE
                    }

                    // The row position is stored on all four buttons so ButtonClickListener can
                    // map it back to dataList[position - 1].
                    replyBtn.tag = position
                    deleteBtn.tag = position
                    replyEditBtn.tag = position
                    replyDeleteBtn.tag = position

                    // Non-owners see no row buttons. The book owner gets Reply on someone else's
                    // note without a reply, Edit reply when a reply exists, neither on their own
                    // note, and Delete and Reply-delete on every note.
                    if (activity.isBookOwner) {
                        if (!impressionNote.isNoteOwner) {
                            if (reply?.replyId != null) {
                                replyEditBtn.visibility = View.VISIBLE
                                replyEditBtn.setOnClickListener(null)
                                replyEditBtn.setOnClickListener(buttonClickListener)
                                replyBtn.visibility = View.GONE
                            } else {
                                replyBtn.visibility = View.VISIBLE
                                replyBtn.setOnClickListener(null)
                                replyBtn.setOnClickListener(buttonClickListener)
                                replyEditBtn.visibility = View.GONE
                            }
                        } else {
                            replyBtn.visibility = View.GONE
                            replyEditBtn.visibility = View.GONE
                        }

                        deleteBtn.visibility = View.VISIBLE
                        deleteBtn.setOnClickListener(null)
                        deleteBtn.setOnClickListener(buttonClickListener)

                        replyDeleteBtn.visibility = View.VISIBLE
                        replyDeleteBtn.setOnClickListener(null)
                        replyDeleteBtn.setOnClickListener(buttonClickListener)
                    } else {
                        replyBtn.visibility = View.GONE
                        deleteBtn.visibility = View.GONE
                        replyEditBtn.visibility = View.GONE
                        replyDeleteBtn.visibility = View.GONE
                    }
                }
            }

            return resView
        }

        private class ButtonClickListener(adapter:ImpressionNoteAdapter) : OnClickListener {
            private val weakAdapter = WeakReference(adapter)

            override fun onClick(v: View) {
                // Both weak references must still resolve, otherwise the click is ignored.
                val activity = weakAdapter.get()?.weakActivity?.get() ?: return
                if ((activity.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) return

                val position = v.tag as Int

                // Ignores a tag that no longer points into the list, for example tag 4 after the
                // list shrank to 3 notes (3 <= 3).
                if (activity.dataList!!.size <= position-1) return

                val note = activity.dataList!![position-1]

                when (v.id) {
                    // Reply and Edit reply both enter reply mode; Edit differs only in that
                    // setReplyModeOn prefills the existing reply.
                    R.id.replyBtn, R.id.replyEditBtn -> activity.setReplyModeOn(note)
                    R.id.deleteBtn -> {
                        val dialogListener = DeleteConfirmDialogListener(activity, DeleteConfirmDialogListener.TYPE_NOTE, note.noteId!!)
                        activity.dialog = BooksDialog.getNewInstance(activity, activity.getString(R.string.confirm), activity.getString(R.string.impression_note_delete_confirm), activity.getString(R.string.yes), activity.getString(R.string.no), dialogListener)
                        activity.dialog!!.show()
                    }
                    R.id.replyDeleteBtn -> {
                        // Reply deletion is also keyed by the parent note's id, because the reply
                        // endpoint takes noteId.
                        val dialogListener = DeleteConfirmDialogListener(activity, DeleteConfirmDialogListener.TYPE_REPLY, note.noteId!!)
                        activity.dialog = BooksDialog.getNewInstance(activity, activity.getString(R.string.confirm), activity.getString(R.string.impression_note_reply_delete_confirm), activity.getString(R.string.yes), activity.getString(R.string.no), dialogListener)
                        activity.dialog!!.show()
                    }
                }
            }
        }

        companion object {
            /**
             * Android requires getItemViewType values to lie in 0 until getViewTypeCount(), so
             * these must stay 0 and 1.
             */
            private const val VIEW_TYPE_COVER = 0
            private const val VIEW_TYPE_NOTE = 1
        }
    }

    /**
     * Impression note list callback
     */
    private class ImpressionNoteListCallback(activity: ImpressionNoteEditActivity) : AsyncTaskCallback<String?, Exception?> {
        private val weakActivity = WeakReference(activity)

        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get() ?: return
            // The spinner is hidden before parsing, so it is gone on both success and parse
            // failure.
            activity.progress.visibility = View.GONE

            try {
                val byteArrayInputStream = IOUtil.getByteArrayInputStream(result!!)
                val serializer: Serializer = Persister()
                // Simple XML's read with strict set to false accepts elements the model class does
                // not map.
                val dataModel: ImpressionNoteListModel =
                        serializer.read(ImpressionNoteListModel::class.java, byteArrayInputStream, false)

                // isBookOwner and dataCover are set before updateDataList, so the redraw it
                // triggers already sees them.
                activity.isBookOwner = dataModel.isBookOwner
                activity.dataCover = dataModel.impressionNoteCover
                activity.updateDataList(dataModel.impressionNoteList)
                activity.impressionNoteEditRL.visibility = View.VISIBLE
                if (activity.isBookOwner) {
                    activity.settingBtn.visibility = View.VISIBLE
                } else {
                    activity.settingBtn.visibility = View.INVISIBLE
                }

                // The header title and author are replaced by the values in the cover from the
                // response.
                activity.bookTitle = activity.dataCover!!.bookTitle
                activity.authorName = activity.dataCover!!.bookUserName

                if (activity.bookTitle != null && activity.authorName != null) {
                    activity.tvBookTitle.text = String.format("%s(%s/著)", activity.bookTitle, activity.authorName)
                }
            } catch (e: Exception) {
                // Any exception in parsing or in updating the screen logs the error, shows the
                // parse-error message and closes the screen.
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(activity.applicationContext)
                activity.finish()
            }
        }
        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get() ?: return
            // A failed list request also closes the screen, unless it is already finishing.
            if (!activity.isFinishing) {
                Utility.dispErrMsg4FailedTask(activity, err)
                activity.finish()
            }
        }
    }

    /**
     * Impression note create api callback
     */
    private class ImpressionNoteCreateCallback(activity: ImpressionNoteEditActivity, deleteFlag: Boolean) : AsyncTaskCallback<String?, Exception?> {
        private val weakActivity = WeakReference(activity)
        /**
         * Changes only which success toast and tracking event appear; parsing and error handling
         * are the same for create and delete.
         */
        private var deleteFlag = false

        init {
            this.deleteFlag = deleteFlag
        }

        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get() ?: return
            // The button and spinner are restored first, so the screen is usable again whatever
            // happens below.
            activity.writeNoteBtn.isEnabled = true
            activity.progress.visibility = View.GONE

            var errMsg = ""
            var bean: NoteCreateBean? = null
            try {
                val mapper = ObjectMapper()
                bean = mapper.readValue(result, NoteCreateBean::class.java)
            } catch (e: Exception) {
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(activity)
                // On a JSON parse failure the error is shown and the list is not reloaded.
                return
            }

            if (bean!!.status == NoteCreateBean.NG) {
                // Only the first error code in the response is examined.
                val errCd = bean.data!!.errors!![0]
                if (errCd == NoteCreateBean.ERR_LOGIN) {
                    // A login error clears the stored login data and shows no toast.
                    val ld = LoginDataController.getNewInstance(activity)
                    ld.clearLoginData()
                } else {
                    if (errCd == NoteCreateBean.ERR_CLOSE_NOTE) {
                        errMsg = activity.getString(R.string.this_novels_note_isnot_open)
                    } else if (errCd == NoteCreateBean.ERR_NOT_FOUND_BOOK) {
                        errMsg = activity.getString(R.string.not_found_novel)
                    } else if (errCd == NoteCreateBean.ERR_NOTE_COMMENT_REQUIRED) {
                        errMsg = String.format(activity.getString(R.string.required), activity.getString(R.string.impression_note))
                    } else if (errCd == NoteCreateBean.ERR_NOTE_COMMENT_MAX) {
                        // "1000" is passed as the maximum-length text in the message.
                        errMsg = String.format(activity.getString(R.string.max), activity.getString(R.string.impression_note), "1000")
                    } else if (errCd == NoteCreateBean.ERR_NOTE_COMMENT_NGWORD) {
                        errMsg = String.format(activity.getString(R.string.ngword), activity.getString(R.string.impression_note))
                    }
                    val toast = Toast.makeText(activity, errMsg, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            } else {
                // Unlike reply callbacks, a successful create or delete fetches a fresh list
                // instead of reading one from this response.
                activity.callApi4NoteList(true)

                activity.setReplyModeOff()

                if (deleteFlag == false) {
                    val toast = Toast.makeText(activity, activity.getString(R.string.edit_complete), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()

                    // Throwable().stackTrace[0].methodName supplies the name of the current method
                    // as a tracking value.
                    TrackingManager.sendEventTracking4Activity(activity.screenInfo.customisedTitle4GA, "感想投稿完了", this.javaClass.name, Throwable().stackTrace[0].methodName, NiFirebaseAnalyticsEvent.PostImpressionNote.value)
                    // A second tracking event for a created note carries the book id and the book
                    // name returned by the server.
                    TrackingManager.sendEvent4Karte(TrackingManager.KarteEvent.CreateNote, mapOf(
                            Pair(TrackingManager.KarteEventParam.BookId, activity.bookId!!),
                            Pair(TrackingManager.KarteEventParam.BookName, bean.data!!.bookName!!)))
                } else {
                    val toast = Toast.makeText(activity, activity.getString(R.string.delete_complete), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()

                    TrackingManager.sendEventTracking4Activity(activity.screenInfo.customisedTitle4GA, "感想削除完了", this.javaClass.name, Throwable().stackTrace[0].methodName, NiFirebaseAnalyticsEvent.DeleteImpressionNote.value)
                }
            }
        }
        
        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get() ?: return
            // If the activity is already finishing, nothing is reset or shown.
            if (!activity.isFinishing) {
                activity.writeNoteBtn.isEnabled = true
                activity.progress.visibility = View.GONE
                Utility.dispErrMsg4FailedTask(activity, err)
            }
        }
    }

    /**
     * Impression note reply create api callback
     */
    private class ImpressionNoteReplyCreateCallback(activity: ImpressionNoteEditActivity) : AsyncTaskCallback<String?, Exception?> {
        private val weakActivity: WeakReference<ImpressionNoteEditActivity?> = WeakReference(activity)

        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get() ?: return
            activity.writeNoteBtn.isEnabled = true
            activity.progress.visibility = View.GONE

            try {
                val byteArrayInputStream = IOUtil.getByteArrayInputStream(result!!)
                val serializer: Serializer = Persister()
                val dataModel: ImpressionNoteReplyCreateModel =
                        serializer.read(ImpressionNoteReplyCreateModel::class.java, byteArrayInputStream, false)

                // A non-empty errorMsg means the reply was rejected. Its leading "blank : ",
                // "tooLong : " or "ngWord : " prefix is removed, so "ngWord : text" appears as
                // "text".
                if (!StringUtils.isEmpty(dataModel.errorMsg)) {
                    val errMsg = dataModel.errorMsg!!.replace("(blank|tooLong|ngWord) : ".toRegex(), "")
                    val toast = Toast.makeText(activity, errMsg, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                } else {
                    // Uses the updated note list from this response directly, with no separate
                    // list request.
                    activity.updateDataList(dataModel.impressionNoteList)

                    activity.setReplyModeOff()

                    // The echoed action selects the toast and tracking event; any other action
                    // value updates the list with no toast.
                    val action = dataModel.action
                    if (API_ACTION_WRITE == action) {
                        val toast = Toast.makeText(activity, activity.getString(R.string.edit_complete), Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()

                        TrackingManager.sendEventTracking4Activity(activity.screenInfo.customisedTitle4GA, "感想返信投稿完了", this.javaClass.name, Throwable().stackTrace[0].methodName, NiFirebaseAnalyticsEvent.PostImpressionNoteReply.value)
                    } else if (API_ACTION_DELETE == action) {
                        val toast = Toast.makeText(activity, activity.getString(R.string.delete_complete), Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()

                        TrackingManager.sendEventTracking4Activity(activity.screenInfo.customisedTitle4GA, "感想返信削除完了", this.javaClass.name, Throwable().stackTrace[0].methodName,NiFirebaseAnalyticsEvent.DeleteImpressionNoteReply.value)
                    }
                }
            } catch (e: Exception) {
                // Parse errors show a message here but keep the screen open, unlike the list
                // callback.
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(activity.applicationContext)
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get() ?: return
            // This failure path resets the button and spinner and shows the error without checking
            // isFinishing.
            activity.writeNoteBtn.isEnabled = true
            activity.progress.visibility = View.GONE
            Utility.dispErrMsg4FailedTask(activity, err)
        }
    }

    /**
     * Fixes the delete kind and the note id when the dialog is built; doPositiveClick sends the
     * matching delete request.
     */
    private class DeleteConfirmDialogListener(activity: ImpressionNoteEditActivity, deleteType: String, noteId: String) : BooksDialogListener {
        private val weakActivity = WeakReference(activity)

        private val type: String
        private val targetId: String?

        override fun doPositiveClick() {
            val activity = weakActivity.get() ?: return

            // No request is sent once the activity is finishing.
            if (activity.isFinishing) return

            // The type is compared with the two constants; any other value does nothing.
            if (TYPE_NOTE == type) {
                activity.callApi4NoteDelete(targetId!!)
            } else if (TYPE_REPLY == type) {
                activity.callApi4ReplyDelete(targetId!!)
            }
        }

        /**
         * Choosing No sends no request.
         */
        override fun doNegativeClick() {}

        companion object {
            const val TYPE_NOTE = "note"
            const val TYPE_REPLY = "reply"
        }

        init {
            type = deleteType
            targetId = noteId
        }
    }

    /**
     * 感想ノート画面でViewをタップした場合の処理
     */
    private class BackViewFlickListener(activity: ImpressionNoteEditActivity) : FlickTouchListener(null, THRESHOLD) {
        private val weakActivity = WeakReference(activity)

        override fun onTapped(v: View) {
            closeKeyboard()
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // The superclass still sees every event so it can detect taps, and returning false
            // leaves the touch to the ListView for scrolling and row handling.
            super.onTouch(v, event)
            return false // 処理は変更しないのでスルー
        }

        private fun closeKeyboard() {
            val activity = weakActivity.get() ?: return

            // キーボードを閉じる
            val imeManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val text = activity.commentET
            // Closing the keyboard and clearing focus works the same way as in setReplyModeOff,
            // but the reply target and field text are kept.
            imeManager.hideSoftInputFromWindow(text.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            text.clearFocus()
        }

        companion object {
            private const val THRESHOLD = 60f
        }
    }
}
