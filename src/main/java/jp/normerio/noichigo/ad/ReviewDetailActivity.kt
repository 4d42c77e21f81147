/*
 * Shows one user review by copying the review fields from the launching Intent into the arguments
 * of a ReviewDetailFragment and placing that fragment in the dummyContents container. Callers put
 * each value under the name of the matching Args constant, and the activity maps each one onto the
 * fragment's matching ARG_ key. The origin is always set to Cover.
 */
package jp.normerio.noichigo.ad

import android.os.Bundle
import android.view.Window

import jp.normerio.noichigo.ad.fragment.ReviewDetailFragment

/**
 * ユーザーレビュー詳細画面。
 */
class ReviewDetailActivity : RootActivity() {

    /**
     * 画面情報。
     */
    override val screenInfo: Nothing? = null

    companion object {
        /**
         * The name string of each constant is the Intent extra key, so renaming a constant changes
         * the key that callers must use.
         */
        enum class Args {
            BookId,
            BookName,
            UserName,
            Star,
            RateTitle,
            Comment,
            ReviewerName,
            Neta
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_dummy_contents)

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        val args = Bundle()
        // A missing book id becomes 0, while the string extras below are passed on as null when
        // they are absent.
        args.putInt(ReviewDetailFragment.ARG_BOOK_ID, getIntent().getIntExtra(Args.BookId.name, 0))
        args.putString(ReviewDetailFragment.ARG_BOOK_NAME, getIntent().getStringExtra(Args.BookName.name))
        args.putString(ReviewDetailFragment.ARG_USER_NAME, getIntent().getStringExtra(Args.UserName.name))
        args.putString(ReviewDetailFragment.ARG_STAR, getIntent().getStringExtra(Args.Star.name))
        args.putString(ReviewDetailFragment.ARG_RATE_TITLE, getIntent().getStringExtra(Args.RateTitle.name))
        args.putString(ReviewDetailFragment.ARG_COMMENT, getIntent().getStringExtra(Args.Comment.name))
        args.putString(ReviewDetailFragment.ARG_REVIEWER_NAME, getIntent().getStringExtra(Args.ReviewerName.name))
        args.putString(ReviewDetailFragment.ARG_NETA, getIntent().getStringExtra(Args.Neta.name))
        args.putSerializable(ReviewDetailFragment.ARG_FROM, ReviewDetailFragment.From.Cover)
        val fg = ReviewDetailFragment()
        fg.setArguments(args)
        ft.replace(R.id.dummyContents, fg)
        // The transaction is recorded on the back stack under this activity's class name.
        ft.addToBackStack(javaClass.getName())
        ft.commit()
    }

}
