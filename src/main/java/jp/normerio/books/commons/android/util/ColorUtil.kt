/*
 * Turns a color string given without its "#" into the lowercase hex of its ARGB value, or of the
 * default when parsing fails.
 */
package jp.normerio.books.commons.android.util

import android.graphics.Color

object ColorUtil {
    fun parseColorString(colorStr: String?, defaultInt: Int): String {
        var defaultInt = defaultInt
        try {
            defaultInt = Color.parseColor("#" + colorStr)
        } catch (e: IllegalArgumentException) {
            // 解析できない場合はdefaultIntを使う
        }

        // Example: "ff0000" parses to 0xFFFF0000 and yields "ffff0000".
        return Integer.toHexString(defaultInt)
    }
}
