/*
 * Shows one TextView per ViewPager page title in a horizontally scrolling strip and draws an
 * indicator under the selected tab. setViewPager clears the strip, adds InternalViewPagerListener
 * to the pager and builds the tabs from the adapter. The listener then passes each page position
 * and fraction to TabStrip, which stores them and redraws, and to scrollToTabNow, which scrolls
 * the strip. Tapping a tab only sets currentItem on the pager, so all indicator and scroll updates
 * come back through the listener.
 */
package jp.normerio.noichigo.ad.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

/**
 * ViewPagerのページタイトルを横に並べたタブ。
 * 選択中のタブの下にTabColorizerの色のインジケーターを表示し、ページの移動に合わせてスクロールする。
 */
class SlidingTabLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : HorizontalScrollView(context, attrs, defStyle) {

    /**
     * タブのインジケーターの色を決める
     */
    interface TabColorizer {
        fun getIndicatorColor(position: Int): Int
    }

    /**
     * This is the only child of the scroll view; it holds the tab views and draws the indicator.
     */
    private val tabStrip = TabStrip(context)
    private var viewPager: ViewPager? = null
    /**
     * createTabView reads this when a tab is built, so a later change affects only tabs built
     * afterwards.
     */
    private var tabViewTextSizeSp = TAB_VIEW_TEXT_SIZE_SP
    /** スクロール時に選択中のタブの左に空ける幅 */
    private val titleOffset = (TITLE_OFFSET_DIPS * resources.displayMetrics.density).toInt()

    init {
        isHorizontalScrollBarEnabled = false
        // タブが少ないときは幅いっぱいに並べる
        isFillViewport = true
        addView(tabStrip, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setCustomTabColorizer(tabColorizer: TabColorizer) {
        tabStrip.tabColorizer = tabColorizer
        // Redraws at once, so the indicator takes the new colors without waiting for a page
        // change.
        tabStrip.invalidate()
    }

    /**
     * タブの文字サイズ。setViewPagerより前に設定する
     */
    fun setTabViewTextSizeSp(sizeSp: Int) {
        tabViewTextSizeSp = sizeSp
    }

    /**
     * ViewPagerのアダプタのページタイトルからタブを作る
     */
    fun setViewPager(viewPager: ViewPager?) {
        // The old tabs are removed even when viewPager is null, which leaves an empty strip.
        tabStrip.removeAllViews()
        this.viewPager = viewPager
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(InternalViewPagerListener())
            populateTabStrip(viewPager)
        }
    }

    /**
     * 指定のタブが見えるようにスクロールする。UIスレッド以外からも呼ばれるのでpostする
     */
    fun scrollToTab(tabIndex: Int, positionOffset: Int) {
        post { scrollToTabNow(tabIndex, positionOffset) }
    }

    private fun populateTabStrip(viewPager: ViewPager) {
        // A pager without an adapter gets no tabs.
        val adapter = viewPager.adapter ?: return
        for (i in 0 until adapter.count) {
            val tabView = createTabView(context)
            tabView.text = adapter.getPageTitle(i)
            // A tap only changes currentItem; the indicator and the scroll follow through the
            // listener's onPageSelected or onPageScrolled.
            tabView.setOnClickListener { viewPager.currentItem = i }
            tabStrip.addView(tabView)
        }
    }

    private fun createTabView(context: Context): TextView {
        val density = resources.displayMetrics.density
        // Dip sizes scale by density: at density 2.0 the padding is 32 px on each side and 24 px
        // at top and bottom.
        val paddingH = (TAB_VIEW_PADDING_H_DIPS * density).toInt()
        val paddingV = (TAB_VIEW_PADDING_V_DIPS * density).toInt()
        val textView = TextView(context)
        textView.gravity = Gravity.CENTER
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabViewTextSizeSp.toFloat())
        textView.setTextColor(Color.DKGRAY)
        textView.setPadding(paddingH, paddingV, paddingH, paddingV)
        return textView
    }

    private fun scrollToTabNow(tabIndex: Int, positionOffset: Int) {
        // Returns without scrolling when no tab exists at the index, for example before the tabs
        // are built.
        val selectedChild = tabStrip.getChildAt(tabIndex) ?: return
        // Example with titleOffset 48 px (24 dp at density 2.0): tab 2 at left 300 with offset 0
        // scrolls to 252, while tab 0 with offset 0 scrolls to its own left edge.
        var targetScrollX = selectedChild.left + positionOffset
        if (tabIndex > 0 || positionOffset > 0) {
            // 前のタブが少し見えるようにする
            targetScrollX -= titleOffset
        }
        scrollTo(targetScrollX, 0)
    }

    private inner class InternalViewPagerListener : ViewPager.OnPageChangeListener {
        /**
         * Holds the pager's drag state, so onPageSelected can tell a swipe from a page change made
         * without dragging.
         */
        private var scrollState = ViewPager.SCROLL_STATE_IDLE

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            if (position < 0 || position >= tabStrip.childCount) {
                return
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset)
            val selectedTitle = tabStrip.getChildAt(position)
            // The scroll follows the drag: halfway (0.5) across a 200 px wide tab adds 100 px to
            // the target.
            val extraOffset = if (selectedTitle != null) (positionOffset * selectedTitle.width).toInt() else 0
            scrollToTabNow(position, extraOffset)
        }

        override fun onPageScrollStateChanged(state: Int) {
            scrollState = state
        }

        override fun onPageSelected(position: Int) {
            // スワイプ中はonPageScrolledで動かすので、タブのタップなどで移動したときだけここで合わせる
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f)
                scrollToTabNow(position, 0)
            }
        }
    }

    /**
     * タブを並べ、選択中のタブの下にインジケーターを描く
     */
    private class TabStrip(context: Context) : LinearLayout(context) {
        var tabColorizer: TabColorizer? = null
        private var selectedPosition = 0
        /**
         * Fraction from 0 to 1 toward the next tab; onDraw uses it to slide the indicator between
         * selectedPosition and the next tab.
         */
        private var selectionOffset = 0f
        /**
         * The indicator height in px; 3 dp is 6 px at density 2.0.
         */
        private val indicatorThickness = (INDICATOR_THICKNESS_DIPS * resources.displayMetrics.density).toInt()
        private val indicatorPaint = Paint()

        init {
            // A LinearLayout skips onDraw by default; clearing this flag lets the indicator draw.
            setWillNotDraw(false)
        }

        fun onViewPagerPageChanged(position: Int, positionOffset: Float) {
            selectedPosition = position
            selectionOffset = positionOffset
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val selectedTitle = getChildAt(selectedPosition) ?: return
            var left = selectedTitle.left
            var right = selectedTitle.right
            // 次のページへ移動中はインジケーターも次のタブへ寄せる
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                val nextTitle = getChildAt(selectedPosition + 1)
                // The edges blend linearly: with offset 0.25, moving from a tab at left 0 toward
                // one at left 200 gives left 50.
                left = (selectionOffset * nextTitle.left + (1f - selectionOffset) * left).toInt()
                right = (selectionOffset * nextTitle.right + (1f - selectionOffset) * right).toInt()
            }
            // With no colorizer set, the indicator is black.
            indicatorPaint.color = tabColorizer?.getIndicatorColor(selectedPosition) ?: DEFAULT_INDICATOR_COLOR
            canvas.drawRect(left.toFloat(), (height - indicatorThickness).toFloat(),
                    right.toFloat(), height.toFloat(), indicatorPaint)
        }
    }

    companion object {
        private const val TITLE_OFFSET_DIPS = 24
        private const val TAB_VIEW_PADDING_H_DIPS = 16
        private const val TAB_VIEW_PADDING_V_DIPS = 12
        private const val TAB_VIEW_TEXT_SIZE_SP = 12
        private const val INDICATOR_THICKNESS_DIPS = 3
        private const val DEFAULT_INDICATOR_COLOR = Color.BLACK
    }
}
