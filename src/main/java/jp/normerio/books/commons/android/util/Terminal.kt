package jp.normerio.books.commons.android.util

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager

class Terminal(context: Context) {
    /** Returns the device display width in pixels.  */
    val width: Float

    /** Returns the device display height in pixels.  */
    val height: Float

    private val scale:Float
    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // On API 30 and later, the size comes from the current window bounds. Earlier versions use
        // the default display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.width = wm.currentWindowMetrics.bounds.width().toFloat()
            this.height = wm.currentWindowMetrics.bounds.height().toFloat()
        } else {
            val display = wm.defaultDisplay
            val displaySize = Point()
            display.getSize(displaySize)
            this.width = displaySize.x.toFloat()
            this.height = displaySize.y.toFloat()
        }
        val resources = context.resources
        scale = resources.displayMetrics.density
    }

    /** Converts a dimension in dp to px (pixels).  */
    fun dpToPx(dp: Float): Float {
        // The 0.5 is added but the result stays Float, e.g. 10dp at density 2.0 gives 20.5.
        // Callers must truncate it themselves.
        return dp * scale + 0.5f
    }
}
