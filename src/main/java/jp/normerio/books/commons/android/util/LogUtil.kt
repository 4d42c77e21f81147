/*
 * Holds the shared log tag and logging entry points; as written, both methods ignore their
 * arguments.
 */
package jp.normerio.books.commons.android.util

object LogUtil {
    const val TAG = "BOOKS"

    fun d(tag: String, msg: String?) {
    }

    fun e(e: Exception) {
    }
}
