/*
 * Shows the details of one review: book name, author, star rating, rating title, comment, reviewer
 * and a spoiler notice. All of these values are read from the fragment arguments, with no request
 * made here. A CommonHeaderFragment is placed in the header container, and its buttons depend on
 * the From value. When opened from Cover, the back button targets the activity. In every other
 * case, back goes through this fragment's parent manager and a Read action button gets the book
 * id.
 */
package jp.normerio.noichigo.ad.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.TrackingManager

class ReviewDetailFragment : BaseFragment() {

    /**
     * Filled from arguments; Bundle.getInt gives 0 when the key is absent.
     */
    private var bookId: Int? = null
    // ヘッダーレイアウト遷移元情報
    private var from: From? = null
    // TrackingManager用の画面情報
    override var screenInfo: TrackingManager.ScreenInfo? = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.ReviewDetail)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val args = arguments
        // Without arguments no view is created at all.
        args ?: return null
        val activity = activity ?: return null
        val view = inflater.inflate(R.layout.activity_review_detail, container, false)
        bookId = args.getInt(ARG_BOOK_ID)
        // This stays null when no origin is passed, which selects the non-Cover header setup
        // below.
        from = args.getSerializable(ARG_FROM) as From?
        // 共通ヘッダーの設定
        childFragmentManager.beginTransaction().let {
            val params = Bundle()
            val fragment = CommonHeaderFragment()
            params.putString(CommonHeaderFragment.ARG_TITLE, resources.getString(R.string.detail_review))
            if (from == From.Cover) {
                params.putSerializable(
                    CommonHeaderFragment.ARG_BACK_BTN_TARGET_TYPE,
                    CommonHeaderFragment.BackBtnTargetType.Activity
                )
            } else {
                // The header pops this fragment's parent manager for Back, matching how the detail
                // page was added.
                fragment.fragmentManager4Back = parentFragmentManager
                params.putSerializable(
                    CommonHeaderFragment.ARG_ACTION_BTN_TARGET_TYPE,
                    CommonHeaderFragment.ActionBtnTargetType.Read
                )
                // bookId was set from getInt above, so it is non-null here.
                params.putInt(CommonHeaderFragment.ARG_BOOK_ID, bookId!!)
            }
            fragment.arguments = params
            it.replace(R.id.headerContainer, fragment)
            it.commit()
        }

        // view要素の取得
        val bookNameTV = view.findViewById<TextView>(R.id.detailBookNameTV)
        val userNameTV = view.findViewById<TextView>(R.id.detailUserNameTV)
        val starIV = view.findViewById<ImageView>(R.id.reviewDetailStarIV)
        val rateTitleTV = view.findViewById<TextView>(R.id.detailRateTitleTV)
        val reviewerNameTV = view.findViewById<TextView>(R.id.reviewerNameTV)
        val detailTV = view.findViewById<TextView>(R.id.detailTV)
        val netaTV = view.findViewById<TextView>(R.id.netaTV)
        // 引数で渡された情報取得
        val bookName = args.getString(ARG_BOOK_NAME)
        val userName = args.getString(ARG_USER_NAME)
        // The rating arrives as a string and is mapped below: "1" to "5" pick star10 to star50, so
        // "3" gives star30; null or any other value falls back to star0.
        val star = args.getString(ARG_STAR)
        val rateTitle = args.getString(ARG_RATE_TITLE)
        val comment = args.getString(ARG_COMMENT)
        val reviewerName = args.getString(ARG_REVIEWER_NAME)
        val neta = args.getString(ARG_NETA)
        // 推薦度によって表示する星を変える
        val starResId = when (star) {
            "1" -> R.drawable.star10
            "2" -> R.drawable.star20
            "3" -> R.drawable.star30
            "4" -> R.drawable.star40
            "5" -> R.drawable.star50
            else -> R.drawable.star0
        }
        // 取得した情報を各要素に設定して、表示情報を更新する
        bookNameTV.text = bookName
        userNameTV.text = getString(R.string.author, userName)
        rateTitleTV.text = rateTitle
        detailTV.text = comment
        // The reviewer_name resource is used as a format pattern with the reviewer name filled in.
        val reviewer = String.format(getString(R.string.reviewer_name), reviewerName)
        reviewerNameTV.text = reviewer
        // The spoiler notice is hidden when the flag is absent or "FALSE" in any letter case; any
        // other value, such as "TRUE", shows it.
        if (neta == null || neta.equals("FALSE", ignoreCase = true)) {
            netaTV.visibility = View.GONE
        } else {
            netaTV.visibility = View.VISIBLE
        }
        starIV.setImageDrawable(
            ContextCompat.getDrawable(
                activity.applicationContext,
                starResId
            )
        )
        return view
    }

    /**
     * Argument keys that callers must use when building this fragment's Bundle.
     */
    companion object {
        const val ARG_BOOK_ID = "bookId"
        // パラメータ
        const val ARG_BOOK_NAME = "detailBookName"
        const val ARG_USER_NAME = "detailUserName"
        const val ARG_STAR = "detailStar"
        const val ARG_RATE_TITLE = "detailRateTitle"
        const val ARG_COMMENT = "detailComment"
        const val ARG_REVIEWER_NAME = "reviewerName"
        const val ARG_NETA = "neta"
        const val ARG_FROM = "from"
    }

    /**
     * Cover is the only named origin; any other caller leaves ARG_FROM unset.
     */
    enum class From {
        Cover
    }
}
