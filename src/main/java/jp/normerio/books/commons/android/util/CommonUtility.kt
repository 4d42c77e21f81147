/*
 * Assorted stateless helpers: reading the installed version name, comparing dotted version
 * strings, regex URL checks, a centered error toast, grapheme counting and dp/px conversions. Each
 * method works only from its arguments and the given Context.
 */
package jp.normerio.books.commons.android.util

import android.content.Context
import android.content.pm.PackageManager
import android.view.Gravity
import android.widget.Toast
import java.text.BreakIterator
import java.util.regex.Pattern
import jp.normerio.books.commons.android.R
import org.apache.commons.lang.StringUtils

object CommonUtility {
    fun getVersionName(context: Context): String {
        val pm = context.packageManager
        var versionName = ""
        try {
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // Stays an empty string when the package cannot be found.
        return versionName
    }

    /**
     * Compares at most the first three dot-separated parts from left to right, and the first part
     * that differs decides. Empty or non-numeric input gives false, and so do equal versions, so a
     * version is not "over" itself. Example: app "2.10.0" against required "2.9" is equal at the
     * first part, and 10 > 9 at the second gives true.
     */
    fun isOverAppVersion(requiredVersion: String, appVersion: String): Boolean {
        if (StringUtils.isEmpty(appVersion) || StringUtils.isEmpty(requiredVersion)) {
            return false
        }
        val aVer = appVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val rVer = requiredVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        run {
            var i = 0
            while (i <= 2) {
                // A part missing from either side is skipped, so app "3" against required "3.1"
                // ends with false.
                if (aVer.size > i && rVer.size > i) {
                    val majorA: Int
                    val majorR: Int
                    try {
                        majorA = Integer.parseInt(aVer[i])
                        majorR = Integer.parseInt(rVer[i])
                    } catch (e: NumberFormatException) {
                        return false
                    }

                    if (majorA < majorR) {
                        return false
                    } else if (majorA > majorR) {
                        return true
                    }
                }
                i++
            }
        }
        return false
    }

    fun isURL(url: String, regex: String?): Boolean {
        if (regex != null) {
            val pattern = Pattern.compile(regex)
            val matcher = pattern.matcher(url)
            // find() accepts a match anywhere in url, not only a whole-string match; a null regex
            // always gives false.
            return matcher.find()
        }

        return false
    }

    /**
     * 例外メッセージ共通表示

     * @param context
     */
    fun dispExceptionMsg(context: Context) {
        val toast = Toast.makeText(context, R.string.error_occurred, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * 書記素を考慮した文字数を取得する

     * @param value
     * *
     * @return
     */
    fun getGraphemeLength(value: String?): Int {
        if (value == null)
            return 0
        var graphemeLength = 0
        val it = BreakIterator.getCharacterInstance()
        it.setText(value)
        // Each next() moves to the following character boundary, so an empty string returns 0
        // because next() is DONE at once.
        while (it.next() != BreakIterator.DONE) {
            graphemeLength++
        }
        return graphemeLength

    }

    /**
     * Pixel変換

     * @param dp
     * *
     * @param context
     * *
     * @return
     */
    fun convertDp2Px(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // Unlike convertDpToPixel in AdgeneUtilities, there is no rounding: 10 dp at density 3
        // gives 30.0.
        return dp * metrics.density
    }

    /**
     * DP変換

     * @param px
     * *
     * @param context
     * *
     * @return
     */
    fun convertPx2Dp(px: Int, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // The inverse of convertDp2Px: 45 px at density 3 gives 15.0.
        return px / metrics.density
    }
}
