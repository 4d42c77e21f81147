/*
 * Mutable holder pairing an API response body with cookie strings and a status, all starting null.
 */
package jp.normerio.books.commons.android.callback.bean

/**
 * APIの結果とCookie情報を保持
 *
 */
class JsonContentsWithCookies {

    var jsonStr: String? = null
    var cookies: MutableList<String>? = null
    var status: String? = null

}
