/*
 * Shows a pull-to-refresh list of impression notes, each row with a book title, author and note
 * text, and opens a note's detail page when a row is tapped. callAPI4List sends a request to the
 * impression-notelist XML endpoint with listApiCallback, which comes from the base class.
 * parseListData turns the response into dataList and attaches a new ImpressionAdapter. The adapter
 * reads dataList through a weak reference to this fragment and tags each row with its position.
 * onClick uses that tag as an index into dataList, and onRefresh clears the list before asking the
 * server again.
 */
package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.xml.model.ImpressionNoteModel
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.BookListParser
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

class ImpressionNoteListFragment : BaseRecyclerViewFragment(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    override var screenInfo: TrackingManager.ScreenInfo? = null

    /**
     * The adapter and onClick both read this list, so a row's tagged position is only valid while
     * the list stays the same; it is replaced on each successful parse and emptied on refresh.
     */
    private var dataList: ArrayList<ImpressionNoteModel.ImpressionNoteBook> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        swipeRefresher.setOnRefreshListener(this)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // If rows are already held, for example when the view is rebuilt while the fragment
        // instance survives, the base flow is bypassed and the existing adapter is attached again
        // with the progress view hidden.
        if (dataList.isNullOrEmpty()) {
            super.onActivityCreated(savedInstanceState)
        } else {
            super.onSuperActivityCreated(savedInstanceState)
            recyclerView.adapter = adapter
            progress.visibility = View.GONE
        }
    }

    override fun callAPI4List() {
        val activity = activity ?: return

        // The request carries an empty parameter map; everything it needs is in the URL.
        val taskExecutor = ContentsDataRequestTask(activity, HashMap<String, Any>()).apply {
            setCallback(listApiCallback)
        }
        taskExecutor.execute(ConstCommon.API_URL_TOP + "/api/impression-notelist.xml")
    }

    override fun parseListData(result: String?) {
        val activity = activity ?: return

        // A null result throws here. If parsing yields null, the parse error message is shown and
        // the method returns before assigning, so the previous dataList and adapter stay in place.
        dataList = BookListParser.parseList(
            result!!,
            ImpressionNoteModel::class.java
        ) as ArrayList<ImpressionNoteModel.ImpressionNoteBook>?
            ?: return Utility.dispErrMsg4PersingErr(
                activity
            )
        adapter = ImpressionAdapter(this)
        recyclerView.adapter = adapter
    }

    override fun onClick(v: View?) {
        // The tag is the adapter position set in onBindViewHolder; a null view throws.
        val viewIndex = v!!.tag as Int
        val activity = activity ?: return
        // The detail page replaces content in the parent fragment's own manager, so taps are
        // ignored when there is no parent fragment.
        val fm = parentFragment?.parentFragmentManager ?: return
        val application = activity.application as NoichigoApplication
        // A tap is dropped while the application's checker reports an event still running, which
        // stops a double tap from pushing two detail pages.
        if (application.doubleClickChecker.nowEventRunning()) return

        val bookId = dataList[viewIndex].bookId
        val params = Bundle().apply {
            // bookId must be non-null and convertible to Int, otherwise this throws.
            putInt(ImpressionNoteFragment.ARG_BOOK_ID, bookId!!.toInt())
        }
        val nextFragTransaction = fm.beginTransaction()
        // 遷移先Fragmentの作成
        val fragment = ImpressionNoteFragment().apply {
            arguments = params
        }
        // Fragmentの設定
        nextFragTransaction.replace(R.id.dummyContents, fragment)
        // The back stack entry lets Back return to this list.
        nextFragTransaction.addToBackStack(javaClass.name)
        nextFragTransaction.commit()
    }

    override fun onRefresh() {
        // The old rows are cleared before the reload so they are not shown with the new data,
        // and the adapter is told so none stays on screen to be tapped.
        dataList.clear()
        adapter?.notifyDataSetChanged()
        progress.visibility = View.VISIBLE
        callAPI4List()
        // The swipe spinner is stopped at once, and the progress view shown above indicates the
        // pending request instead.
        swipeRefresher.isRefreshing = false
    }

    class ImpressionNoteViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var noteBookTitleTV: TextView = itemView.findViewById<TextView>(R.id.bookTitleTV)
        var noteBookUserNameTV: TextView = itemView.findViewById<TextView>(R.id.userNameTV)
        var noteNoteTV: TextView = itemView.findViewById<TextView>(R.id.noteTV)
    }

    private class ImpressionAdapter(fragment: ImpressionNoteListFragment) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val weakFragment: WeakReference<ImpressionNoteListFragment> =
            WeakReference(fragment)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val vg = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_note, parent, false)
            return ImpressionNoteViewHolder(
                vg
            )
        }

        /**
         * Reports zero rows once the fragment has been collected, so nothing is bound against a
         * dead fragment.
         */
        override fun getItemCount(): Int = weakFragment.get()?.dataList?.size ?: 0

        override fun getItemId(position: Int): Long = position.toLong()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val fragment = weakFragment.get() ?: return

            // onClick reads this tag to find the tapped item.
            holder.itemView.tag = position
            val item = fragment.dataList[position]
            (holder as ImpressionNoteViewHolder).run {
                noteBookTitleTV.text = item.bookTitle
                noteBookUserNameTV.text = String.format("%s/著", item.bookUserName)
                // Both CRLF and LF breaks are removed, so "a\r\nb" shows as "ab"; a null note
                // throws.
                noteNoteTV.text = item.note!!.replace("\r\n|\n".toRegex(), "")
            }
            holder.itemView.setOnClickListener(fragment)
        }
    }
}
