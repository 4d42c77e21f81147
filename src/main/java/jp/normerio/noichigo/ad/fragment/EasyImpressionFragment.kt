/*
 * Shows a list of feeling-poll entries for books, fetched from a remote XML endpoint, with each
 * row giving the book title, the author name and up to three feeling labels. callAPI4List sends
 * the request with listApiCallback as its callback, and parseListData turns a response string into
 * dataList and attaches a fresh adapter. The adapter reads dataList through a weak reference to
 * the fragment, so that list is state shared by loading, drawing, refreshing and clicking. Each
 * row keeps its position as its view tag, which onClick uses to open that book at its cover page.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.lang.ref.WeakReference
import java.util.HashMap
import jp.normerio.books.commons.android.enums.FeelingEnum
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.xml.model.FeelingPollModel
import jp.normerio.noichigo.ad.BookPageActivity
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.BookListParser
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

/**
 * 一言感想フラグメント
 */
class EasyImpressionFragment : BaseRecyclerViewFragment(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    override var screenInfo: TrackingManager.ScreenInfo? = null

    /**
     * Starts empty rather than null and is set back to empty on a parse failure, because
     * getItemCount, onRefresh and onClick all dereference it with !!.
     */
    internal var dataList: ArrayList<FeelingPollModel.FeelingPollBookModel>? = ArrayList()
    private var focusedItem: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Pull-to-refresh gestures on this view are handled by onRefresh below.
        swipeRefresher.setOnRefreshListener(this)
        return view
    }

    override fun callAPI4List() {
        activity?.let {
            val reqParamMap = HashMap<String, Any>()
            // Always asks for the first page of at most 100 entries; nothing here requests later
            // entries.
            reqParamMap["offset"] = "0"
            reqParamMap["limit"] = "100"
            val contentsDataRequestTask = ContentsDataRequestTask(it, reqParamMap)
            contentsDataRequestTask.setCallback(listApiCallback)
            // The response is not returned here but goes to listApiCallback, set just above.
            contentsDataRequestTask.execute("${ConstCommon.API_URL_TOP}/api/feeling-poll-list.xml")
        }
    }

    override fun parseListData(result: String?) {
        activity?.let {
            // The parser is told which model class to build, and its result is cast to the row
            // list type; a null result passes the cast and is handled below.
            dataList = BookListParser.parseList(result!!, FeelingPollModel::class.java) as ArrayList<FeelingPollModel.FeelingPollBookModel>?

            if (dataList == null) {
                // 解析エラー時は空のリストにする (行数と次の引っぱって更新がnullを読まないように)
                dataList = ArrayList()
                Utility.dispErrMsg4PersingErr(it)
                return
            }
            // A new adapter is made on each successful parse, so the list binds again from the new
            // dataList.
            adapter = EasyImpressionAdapter(this)
            recyclerView.adapter = adapter
        }
    }

    /**
     * bookId may be null; the page number always points at the cover.
     */
    private fun startBookPageActivity(bookId: String?) {
        val intent = Intent(activity, BookPageActivity::class.java)
        intent.putExtra("bookId", bookId)
        intent.putExtra("pageNum", Constants.PAGE_NUMBER_COVER)
        startActivity(intent)
    }

    /**
     * Holds the five text views of one row_easy_impression row so binding does not look them up
     * again.
     */
    class EasyImpressionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var bookTitleTV: TextView = itemView.findViewById<TextView>(R.id.bookTitleTV)
        var userNameTV: TextView = itemView.findViewById<TextView>(R.id.userNameTV)
        var feelingTV1: TextView = itemView.findViewById<TextView>(R.id.feelingTV1)
        var feelingTV2: TextView = itemView.findViewById<TextView>(R.id.feelingTV2)
        val feelingTV3: TextView = itemView.findViewById<TextView>(R.id.feelingTV3)
    }

    private class EasyImpressionAdapter(fragment: EasyImpressionFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A weak reference keeps the adapter from holding the fragment alive; once the fragment is
         * gone, getItemCount returns 0 and binding does nothing.
         */
        private val weakFragment: WeakReference<EasyImpressionFragment> = WeakReference(fragment)

        /**
         * There is only one row layout, so every position has the same type.
         */
        override fun getItemViewType(position: Int): Int {
            return 0
        }

        /**
         * The id is just the position, so it names a slot in the list and not a particular book.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemCount(): Int = weakFragment.get()?.let {
            it.dataList!!.size
        } ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                EasyImpressionViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.row_easy_impression, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            weakFragment.get()?.let {
                // onClick reads this tag back: the third row gets tag 2, and a tap on it opens
                // dataList[2].
                holder.itemView.setTag(position)
                val model = it.dataList!![position]
                val easyImpressionViewHolder = holder as EasyImpressionViewHolder
                easyImpressionViewHolder.bookTitleTV.text = model.bookName
                easyImpressionViewHolder.userNameTV.text = java.lang.String.format("%s/著", model.userName)
                // A null or "0" id hides the label; any other id is parsed as a number and shown
                // as its FeelingEnum label. Visibility is set in both branches because holders are
                // reused, so a row with id "0" must not keep a label shown for an earlier row.
                if (model.pollFeelingId1 != null && model.pollFeelingId1 != "0") {
                    easyImpressionViewHolder.feelingTV1.visibility = View.VISIBLE
                    easyImpressionViewHolder.feelingTV1.text = FeelingEnum.valueOf(Integer.parseInt(model.pollFeelingId1!!)).label
                } else {
                    easyImpressionViewHolder.feelingTV1.visibility = View.GONE
                }
                if (model.pollFeelingId2 != null && model.pollFeelingId2 != "0") {
                    easyImpressionViewHolder.feelingTV2.visibility = View.VISIBLE
                    easyImpressionViewHolder.feelingTV2.text = FeelingEnum.valueOf(Integer.parseInt(model.pollFeelingId2!!)).label
                } else {
                    easyImpressionViewHolder.feelingTV2.visibility = View.GONE
                }
                if (model.pollFeelingId3 != null && model.pollFeelingId3 != "0") {
                    easyImpressionViewHolder.feelingTV3.visibility = View.VISIBLE
                    easyImpressionViewHolder.feelingTV3.text = FeelingEnum.valueOf(Integer.parseInt(model.pollFeelingId3!!)).label
                } else {
                    easyImpressionViewHolder.feelingTV3.visibility = View.GONE
                }

                // The fragment is the click listener for every row.
                holder.itemView.setOnClickListener(it)
            }
        }
    }

    /*
    SwipeRefresher.OnRefresh
     */
    override fun onRefresh() {
        // The list is emptied before the reload, and the adapter is told so the old rows go at
        // once. The progress view stands in for the swipe spinner, which is hidden at once.
        dataList!!.clear()
        adapter?.notifyDataSetChanged()
        progress.visibility = View.VISIBLE
        // If the fragment has no activity, callAPI4List does nothing and the list stays empty.
        callAPI4List()
        swipeRefresher.isRefreshing = false
    }

    /*
    View.OnClick
     */
    override fun onClick(v: View?) {
        v?.let {
            // The tag is the position stored in onBindViewHolder.
            val position = it.getTag() as Int
            focusedItem = position
            // The tapped row is redrawn before the double-tap check below, so this happens even
            // when the tap is then ignored.
            adapter?.notifyItemChanged(position)
            activity?.let {
                // A tap that comes while another event is still running is ignored.
                if ((it.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
                    return
                }
                // Guards against a tag that points past the end of the list: for example, after a
                // refresh has emptied the list, lastIndex is -1, so a tag of 5 opens nothing.
                if (position > dataList!!.lastIndex) {
                    return
                }
                startBookPageActivity(dataList!![position].bookId)
            }

        }
    }
}
