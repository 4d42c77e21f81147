/*
 * Image view that, when fittingType is FIT_TO_WIDTH and a drawable is set, takes its full width
 * from the width spec and derives its height from the drawable's aspect ratio. In every other case
 * it measures as a plain ImageView.
 */
package jp.normerio.books.commons.android.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import jp.normerio.books.commons.android.enums.FittingTypeEnum
import kotlin.math.ceil

class NIImageView : ImageView {

    var fittingType = FittingTypeEnum.NONE

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val drawable = drawable
        if (drawable != null && fittingType == FittingTypeEnum.FIT_TO_WIDTH) {
            // Keep the drawable's aspect ratio while filling the available width
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            // heightMeasureSpec is not consulted on this path. Example: a 1080-pixel width and a
            // 400 by 300 drawable give ceil(1080 × 300 / 400) = 810, and ceil rounds any fraction
            // up.
            val height = ceil(width.toFloat() * drawable.intrinsicHeight / drawable.intrinsicWidth).toInt()
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
