/*
 * Shows a list of book reviews loaded from the server and opens a detail screen when a row is
 * tapped. callAPI4List starts a request with the base class's listApiCallback, and parseListData
 * turns a response string into dataList and installs a fresh ReviewAdapter. The adapter reaches
 * dataList through a weak reference to this fragment each time it counts or binds rows. It tags
 * each row with its position so onClick can find the same entry again. Pull-to-refresh empties the
 * list, shows the progress view and requests again.
 */
package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.xml.model.BookRateListModel
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.BookListParser
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility

/**
 * レビューリスト表示Fragment
 *
 */
class ReviewListFragment : BaseRecyclerViewFragment(), SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener {

    override var screenInfo: TrackingManager.ScreenInfo? = null

    /**
     * Starts empty rather than null so onActivityCreated can tell a first load from a view rebuilt
     * with rows already held. Every reader uses !!, and parseListData never assigns null, because
     * a failed parse returns before the assignment.
     */
    internal var dataList: ArrayList<BookRateListModel.Book>? = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState)

        swipeRefresher.setOnRefreshListener(this)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        // A non-empty list means rows were loaded earlier in this instance, for example when
        // coming back from the detail screen through the back stack. In that case the alternate
        // base entry point is used and the loaded rows are shown again.
        if (dataList!!.isEmpty()) {
            // データがない場合はそのまま進める
            super.onActivityCreated(savedInstanceState)

        } else {
            // すでにデータがある場合
            super.onSuperActivityCreated(savedInstanceState)
            // The adapter from the earlier load is attached to the newly created RecyclerView, and
            // the progress view is hidden because no request is pending.
            recyclerView.adapter = adapter
            progress.visibility = View.GONE
        }
    }

    /**
     * データ一覧取得API
     *
     */
    override fun callAPI4List() {

        activity?.let {

            // The request is sent with no parameters.
            val params = HashMap<String, Any>()

            val task = ContentsDataRequestTask(it, params)
            task.setCallback(listApiCallback)
            task.execute(ConstCommon.API_URL_TOP + "/api/book-ratelist.xml")
        }
    }

    /**
     * 取得したデータの反映
     *
     * @param result
     */
    override fun parseListData(result: String?) {

        // The parse result replaces dataList as a whole. If it is null, the parse-error message is
        // shown and the old list stays. A null response throws at result!!. A new adapter is built
        // on each load instead of notifying the old one.
        activity?.let { context ->
            dataList = BookListParser.parseList(result!!, BookRateListModel::class.java)
                    as ArrayList<BookRateListModel.Book>? ?:
                    // 解析エラーのメッセージ表示
                    return Utility.dispErrMsg4PersingErr(context)

            adapter = ReviewAdapter(this)
            recyclerView.adapter = adapter
        }
    }

    // --------------------
    /**
     * アイテムクリック用
     *
     * @param v
     */
    override fun onClick(v: View?) {

        // The tag is the position stored by onBindViewHolder when the row was last bound. It
        // indexes dataList directly.
        val position = v!!.tag as Int

        val context = activity ?: return
        // The transaction runs on the parent fragment's own manager, so the detail screen replaces
        // dummyContents in that container. It returns silently when the fragment is detached or
        // has no parent fragment.
        val fm = parentFragment?.parentFragmentManager ?: return

        // ボタン連打チェック
        if ((context.application as NoichigoApplication).doubleClickChecker
                        .nowEventRunning()) {
            return
        }

        // 詳細情報はバンドルで渡す
        val args = Bundle()
        // bookId is a string converted to Int, so a null or non-numeric id throws here.
        args.putInt(ReviewDetailFragment.ARG_BOOK_ID, dataList!![position].bookId!!.toInt())
        args.putString(ReviewDetailFragment.ARG_BOOK_NAME, dataList!![position].bookTitle)
        args.putString(ReviewDetailFragment.ARG_USER_NAME, dataList!![position].bookUserName)
        args.putString(ReviewDetailFragment.ARG_STAR, dataList!![position].star)
        args.putString(ReviewDetailFragment.ARG_RATE_TITLE, dataList!![position].rateTitle)
        args.putString(ReviewDetailFragment.ARG_COMMENT, dataList!![position].rateComment)
        args.putString(ReviewDetailFragment.ARG_REVIEWER_NAME, dataList!![position].userName)
        args.putString(ReviewDetailFragment.ARG_NETA, dataList!![position].neta)

        val transaction = fm.beginTransaction()
        val detailFragment = ReviewDetailFragment()

        detailFragment.arguments = args
        transaction.replace(R.id.dummyContents, detailFragment)
        // The entry is named after this class, so Back returns to this list. dataList is still
        // filled then, which sends onActivityCreated down its non-empty branch.
        transaction.addToBackStack(this.javaClass.name)
        transaction.commit()
    }

    // --------------------
    /**
     * 更新用リスナー
     *
     */
    override fun onRefresh() {

        // データの初期化 (古い行が残らないようアダプタにも通知する)
        dataList!!.clear()
        adapter?.notifyDataSetChanged()

        // The progress view stays visible while the new request runs. The swipe spinner is
        // switched off right after the request starts, so the progress view is the only loading
        // sign.
        progress.visibility = View.VISIBLE

        // 更新処理
        callAPI4List()

        // リフレッシュ終了処理を追加
        swipeRefresher.isRefreshing = false
    }

    // --------------------
    /**
     * Holder
     */
    class ReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each row's views are looked up once when the row is inflated and reused on every later
         * bind.
         */
        var bookTitleTV: TextView = itemView.findViewById<TextView>(R.id.bookTitleTV)
        var userNameTV: TextView = itemView.findViewById<TextView>(R.id.userNameTV)
        var rateTitleTV: TextView = itemView.findViewById<TextView>(R.id.rateTitleTV)
        var starIV: ImageView = itemView.findViewById<ImageView>(R.id.reviewStarIV)
        var rateCommentTV: TextView = itemView.findViewById<TextView>(R.id.rateCommentTV)
        var netaTV: TextView = itemView.findViewById<TextView>(R.id.netaTV)
    }

    // --------------------
    /**
     * Adapter
     * 自分のフラグメントを持つ
     */
    private class ReviewAdapter(fragment: ReviewListFragment)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // フラグメントへの弱参照
        private val weakFragment: WeakReference<ReviewListFragment> = WeakReference(fragment)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
                RecyclerView.ViewHolder {

            // create ViewHolder Class
            val rowView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_review, parent, false)

            return ReviewViewHolder(rowView)
        }

        override fun getItemCount(): Int {
            // Reports zero rows once the fragment has been collected, so nothing is bound against
            // a missing list.
            val fragment = weakFragment.get() ?: return 0
            return fragment.dataList!!.size
        }

        /**
         * Ids equal positions, so they name list slots rather than particular reviews.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            // If the fragment is gone or detached, the bind is skipped and a reused row keeps its
            // previous content.
            val fragment = weakFragment.get() ?: return
            val context = fragment.activity ?: return

            // クリック処理のためにタグを設定
            holder.itemView.tag = position
            // データ取得
            val data = fragment.dataList!![position]
            (holder as ReviewViewHolder).let { h ->

                h.bookTitleTV.text = data.bookTitle
                h.userNameTV.text = data.userName

                // 星5段階をセット
                if (data.star != null) {
                    h.starIV.visibility = View.VISIBLE
                    // Only the exact strings "1" to "5" pick star10 to star50. Any other non-null
                    // value, such as "0" or "3.5", shows star00.
                    when (data.star) {
                        "1" -> h.starIV.setImageDrawable(
                            ContextCompat.getDrawable(
                                context.applicationContext, R.drawable.star10
                            )
                        )
                        "2" -> h.starIV.setImageDrawable(
                            ContextCompat.getDrawable(
                                context.applicationContext, R.drawable.star20
                            )
                        )
                        "3" -> h.starIV.setImageDrawable(
                            ContextCompat.getDrawable(
                                context.applicationContext, R.drawable.star30
                            )
                        )
                        "4" -> h.starIV.setImageDrawable(
                            ContextCompat.getDrawable(
                                context.applicationContext, R.drawable.star40
                            )
                        )
                        "5" -> h.starIV.setImageDrawable(
                            ContextCompat.getDrawable(
                                context.applicationContext, R.drawable.star50
                            )
                        )
                        else -> h.starIV.setImageDrawable(
                            ContextCompat.getDrawable(
                                context.applicationContext, R.drawable.star00
                            )
                        )
                    }
                } else {
                    // 星がない場合は非表示
                    h.starIV.visibility = View.INVISIBLE
                }

                // タイトル部分の改行削除
                if (data.rateTitle != null) {
                    // Removes CRLF and LF pairs, so "Good\r\nread" becomes "Goodread". A lone "\r"
                    // is kept.
                    h.rateTitleTV.text =
                        data.rateTitle!!.replace(Regex("\r\n|\n"), "")
                } else {
                    // 再利用された行に前のタイトルが残らないようにする
                    h.rateTitleTV.text = ""
                }

                // 本文の改行削除・・・ただしネタバレ設定をしている場合は表示しない
                if (data.neta != null && data.neta == "TRUE") {
                    // Only the exact, case-sensitive string "TRUE" hides the comment and shows the
                    // spoiler notice. "true" or null shows the comment.
                    h.netaTV.visibility = View.VISIBLE
                    h.rateCommentTV.visibility = View.GONE
                } else {
                    h.netaTV.visibility = View.GONE
                    h.rateCommentTV.visibility = View.VISIBLE

                    // rateComment is forced with !!, so a non-spoiler review without a comment
                    // throws while binding.
                    h.rateCommentTV.text =
                        data.rateComment!!.replace(Regex("\r\n|\n"), "")
                }

                // 遷移用にリスナセット
                holder.itemView.setOnClickListener(fragment)
            }
        }
    }
}
