/*
 * Template for RecyclerView list screens with swipe-to-refresh. onCreateView sets up a vertical
 * linear layout with divider lines, starts the progress animation and exposes swipeRefresher to
 * subclasses. onActivityCreated then calls callAPI4List, and results come back through
 * ListApiCallback. The callback holds the fragment weakly, so a result that arrives after the
 * fragment is gone is dropped. Its handlers touch the lateinit progress view, so they must run
 * only after onCreateView.
 */
package jp.normerio.noichigo.ad.fragment

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.Utility
import java.lang.ref.WeakReference

/**
 * リストのヘッダ付き画面の共通実装の雛形＜br\>
 *
 * API呼び出し用メソッドは継承クラスで実装してください。
 *
 * （ヘッダ表示のリストの共通処理の実装）<br/>
 */

abstract class BaseRecyclerViewFragment : BaseFragment() {

    /** リスト描画用アダプタ */
    protected var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    /** 進捗状況View */
    protected lateinit var progress: View

    /**
     * This is kept as the RecyclerView's layout manager.
     */
    private lateinit var viewManager: LinearLayoutManager
    /** リストView */
    protected lateinit var recyclerView: RecyclerView

    /**
     * Only assigned here; any refresh behavior belongs to subclasses.
     */
    protected lateinit var swipeRefresher: SwipeRefreshLayout

    /** リストデータ取得用コールバック  */
    protected var listApiCallback: ListApiCallback = ListApiCallback(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_basic_rv, container, false)
        progress = rootView.findViewById(R.id.progress)
        (progress.background as AnimationDrawable).start()
        recyclerView = rootView.findViewById(R.id.recyclerView)
        swipeRefresher = rootView.findViewById(R.id.swipeRefresher)
        viewManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = viewManager
        // A fresh LinearLayoutManager defaults to vertical, so the dividers are horizontal lines
        // between rows.
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                LinearLayoutManager(activity).orientation
            )
        )

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.callAPI4List()
    }

    /**
     * リストデータ取得API呼出
     */
    internal abstract fun callAPI4List()

    /**
     * Runs the Fragment lifecycle step without this class's callAPI4List. A subclass that
     * overrides onActivityCreated can call this to skip the automatic load.
     */
    fun onSuperActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * リストデータの解析及びセット
     */
    internal abstract fun parseListData(result: String?)

    /**
     * リストデータの取得コールバック
     */
    protected class ListApiCallback(fragment: BaseRecyclerViewFragment): AsyncTaskCallback<String, Exception> {

        // The weak reference keeps a pending request from holding a finished fragment in memory.
        private val weakFragment = WeakReference<BaseRecyclerViewFragment>(fragment)

        // Parsing, notifying the adapter and hiding progress run in that order, as in
        // BaseListFragment.
        override fun onFinishTask(result: String?) {
            weakFragment.get()?.let {
                it.parseListData(result)
                it.adapter?.notifyDataSetChanged()
                it.progress.visibility = View.GONE
            }
        }

        // Progress is hidden before the error is shown, so the spinner does not stay over the
        // message.
        override fun onFailedTask(status: String?, err: Exception?) {
            weakFragment.get()?.let {
                it.progress.visibility = View.GONE
                Utility.dispErrMsg4FailedTask(it.activity, err)
            }
        }
    }
}
