/*
 * Shows the impression notes for one book. When the view is created, the fragment sends the book
 * id and app version to the notes XML endpoint and places a common header in its own header
 * container. When the request finishes, the callback parses the XML into dataList, fills the title
 * and author from the first note, and then binds a list adapter that reads dataList for every row.
 * The callback and the adapter reach the fragment only through weak references, and each returns
 * early once it is gone.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TableRow
import android.widget.TextView

import org.simpleframework.xml.core.Persister

import java.lang.ref.WeakReference

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.xml.model.ImpressionNoteListModel
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

class ImpressionNoteFragment : BaseFragment() {

    companion object {
        const val ARG_BOOK_ID = "bookId"
    }

    override var screenInfo: TrackingManager.ScreenInfo? = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.NoteDetail)

    private lateinit var layout: View
    private var bookId: Int? = null
    private var dataList: List<ImpressionNoteListModel.ImpressionNote>? = null
    private lateinit var adapter: ImpressionNoteAdapter
    private lateinit var noteTitleTV: TextView
    private lateinit var noteAuthorNameTV: TextView
    private lateinit var listView: ListView
    /**
     * Created along with the fragment and handed to each request task. Its weak reference means a
     * pending request does not hold the fragment in memory.
     */
    private val impressionNoteListCallback = ImpressionNoteListCallback(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null without inflating when the fragment is detached or has no arguments. In
        // that case no request is sent and the lateinit views stay unassigned.
        activity ?: return null
        arguments ?: return null

        layout = inflater.inflate(R.layout.activity_impression_note, container, false)
        noteTitleTV = layout.findViewById(R.id.noteTitleTV)
        // Both texts stay blank until a response with at least one note arrives.
        noteTitleTV.text = ""
        noteAuthorNameTV = layout.findViewById(R.id.noteAuthorNameTV)
        noteAuthorNameTV.text = ""


        // getInt yields 0 when the key is absent, so the request still goes out with book id 0.
        bookId = arguments!!.getInt(ARG_BOOK_ID)

        val parameters = HashMap<String, Any?>()
        // The same "bookId" key serves as both the request parameter name and the argument key
        // passed to the header.
        parameters[ARG_BOOK_ID] = bookId
        parameters["appVersion"] = CommonUtility.getVersionName(activity!!)
        val task = ContentsDataRequestTask(activity!!, parameters)
        task.setCallback(impressionNoteListCallback)
        // The request runs asynchronously. Its outcome arrives later through onFinishTask or
        // onFailedTask on the callback.
        task.execute(BooksConstants.API_URL + "/api/impression-notelist.xml")

        val fm = childFragmentManager
        val ftr = fm.beginTransaction()
        val args = Bundle()
        val fr = CommonHeaderFragment()
        // The header receives the parent fragment manager, not the child manager that hosts it.
        fr.fragmentManager4Back = parentFragmentManager
        args.putString(CommonHeaderFragment.ARG_TITLE, resources.getString(R.string.impression_note))
        args.putSerializable(CommonHeaderFragment.ARG_ACTION_BTN_TARGET_TYPE, CommonHeaderFragment.ActionBtnTargetType.Read)
        // The !! cannot fail here, because bookId was just assigned from getInt.
        args.putInt(ARG_BOOK_ID, bookId!!)

        fr.arguments = args
        // replace: a header kept from an earlier view (rotation, back stack) is not stacked
        // under the new one
        ftr.replace(R.id.headerContainer, fr)
        ftr.commit()
        return layout
    }

    private class ImpressionNoteListCallback(fragment: ImpressionNoteFragment) : AsyncTaskCallback<String, Exception> {

        private val weakFragment: WeakReference<ImpressionNoteFragment> = WeakReference(fragment)

        override fun onFinishTask(result: String?) {
            val fragment = weakFragment.get() ?: return
            val activity = fragment.activity ?: return
            try {
                // A null result makes the !! throw. The catch below handles that the same way as
                // malformed XML.
                val byteArrayInputStream = IOUtil.getByteArrayInputStream(result!!)
                val serializer = Persister()
                // With strict set to false, Persister skips XML elements that the model does not
                // declare instead of failing.
                fragment.dataList = serializer.read(ImpressionNoteListModel::class.java, byteArrayInputStream, false).impressionNoteList

                // When the list is empty the header texts stay blank, but the adapter is still
                // bound and shows no rows.
                fragment.dataList?.takeIf { !it.isEmpty() }
                        ?.let {
                            fragment.noteTitleTV.text = it[0].bookTitle
                            // If bookUserName is null, the throw skips the adapter binding below,
                            // so the list is never attached.
                            fragment.noteAuthorNameTV.text = fragment.getString(R.string.author, it[0].bookUserName!!)
                        }


                // listView is only assigned here, so it is unset until the first response parses
                // successfully.
                fragment.listView = fragment.layout.findViewById(R.id.impressionNotesView)
                fragment.adapter = ImpressionNoteAdapter(fragment)
                fragment.listView.adapter = fragment.adapter
                fragment.adapter.notifyDataSetChanged()

            } catch (e: Exception) {
                LogUtil.e(e)
                // Every exception in the block ends here: a null result, bad XML or a missing
                // author name.
                Utility.dispErrMsg4PersingErr(activity)
            }

        }

        override fun onFailedTask(status: String?, err: Exception?) {
            val fragment = weakFragment.get() ?: return
            val activity = fragment.activity ?: return
            // This is the failure path for the task itself. Nothing is bound to the list.
            Utility.dispErrMsg4FailedTask(activity, err)
        }
    }


    private class ImpressionNoteAdapter(fragment: ImpressionNoteFragment) : BaseAdapter() {

        private val weakFragment: WeakReference<ImpressionNoteFragment> = WeakReference(fragment)

        override fun getCount(): Int {
            val fragment = weakFragment.get() ?: return 0
            // This relies on the order in onFinishTask, where dataList is assigned before the
            // adapter is created.
            return fragment.dataList!!.size
        }

        override fun getItem(position: Int): Any? {
            val fragment = weakFragment.get() ?: return null
            return fragment.dataList!![position]
        }

        override fun getItemId(position: Int): Long {
            // The row position doubles as its id, so ids are not stable if the list changes.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val fragment = weakFragment.get() ?: return null
            val activity = fragment.activity ?: return null

            var view = convertView
            // A recycled row is reused as it is. A fresh row is inflated without a parent.
            if (view == null) {
                val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = layoutInflater.inflate(R.layout.row_impression_note, null)
            }
            // If the item is not a note, whatever a recycled view already shows is returned
            // unchanged.
            val note = getItem(position) as? ImpressionNoteListModel.ImpressionNote
            if (note != null) {
                val noteBodyTV = view!!.findViewById<TextView>(R.id.noteBodyTV)
                val noteUserNameTV = view.findViewById<TextView>(R.id.noteUserNameTV)
                val noteTimeTV = view.findViewById<TextView>(R.id.noteTimeTV)
                val replyBtn = view.findViewById<Button>(R.id.replyBtn)
                val deleteBtn = view.findViewById<ImageButton>(R.id.deleteBtn)
                val tableRowReply = view.findViewById<TableRow>(R.id.tableRowReply)

                // createDate must be non-null and at least 19 characters long, or the cut below
                // throws.
                noteBodyTV.text = note.note
                noteUserNameTV.text = note.userName
                // show date and time only up to the seconds
                noteTimeTV.text = note.createDate!!.substring(0, 19)

                // These controls are hidden on every bind, so recycled rows never show them
                // either.
                replyBtn.visibility = View.GONE
                deleteBtn.visibility = View.GONE
                tableRowReply.visibility = View.GONE
            }

            return view
        }
    }
}
