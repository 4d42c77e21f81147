/*
 * Template for list screens that load their data through a callback. onCreateView inflates the
 * list layout and starts the progress animation, and onActivityCreated then calls callAPI4List.
 * The subclass reports back through listApiCallback. On success, parseListData fills the list, the
 * adapter is notified and progress is hidden. On failure, progress is hidden and an error is
 * shown. The callback is an inner class, so it holds the fragment strongly.
 */
package jp.normerio.noichigo.ad.fragment

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.Utility

/**
 * リスト画面の共通実装の雛形＜br\>
 * API呼び出し用メソッドは継承クラスで実装してください。
 */

abstract class BaseListFragment : BaseFragment() {

    /** リスト描画用アダプタ */
    protected var adapter: BaseAdapter? = null

    /** 進捗状況View */
    protected var progress: View? = null

    /** リストView */
    protected var listView: ListView? = null

    /** リストデータ取得用コールバック  */
    protected var listApiCallback: ListApiCallback = ListApiCallback()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_basic_list, container, false)
        // The progress view's background must be an AnimationDrawable; it keeps animating until
        // the view is hidden.
        progress = rootView.findViewById(R.id.progress)
        (progress!!.background as AnimationDrawable).start()
        listView = rootView.findViewById(R.id.listView)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.callAPI4List()
    }

    override fun onDestroy() {
        // The click listener is cleared so the ListView no longer refers to the fragment as a
        // listener.
        if (listView != null) listView!!.onItemClickListener = null
        super.onDestroy()
    }

    /**
     * リストデータ取得API呼出
     */
    internal abstract fun callAPI4List()

    /**
     * リストデータの解析及びセット
     */
    internal abstract fun parseListData(result: String?)

    /**
     * リストデータの取得コールバック
     */
    protected inner class ListApiCallback : AsyncTaskCallback<String, Exception> {
        override fun onFinishTask(result: String?) {
            this@BaseListFragment.parseListData(result)
            adapter?.notifyDataSetChanged()
            // Progress is hidden only after parseListData, so it stays up while the list is being
            // set.
            progress!!.visibility = View.GONE
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            progress!!.visibility = View.GONE
            // The error display gets the activity, which may be null if the fragment is detached.
            Utility.dispErrMsg4FailedTask(activity, err)
        }
    }
}
