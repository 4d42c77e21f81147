package jp.normerio.books.commons.android.util

import android.webkit.CookieManager
import java.net.HttpCookie
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object CookieUtility {
    private val webkitCookieManager: CookieManager

    init {
        webkitCookieManager = CookieManager.getInstance()
    }

    fun setCookie(url: String, cookie: HttpCookie) {
        webkitCookieManager.setCookie(url, getHeaderCookie(cookie))
    }

    fun setCookie(url: String, cookie: String) {
        webkitCookieManager.setCookie(url, cookie)
    }

    /**
     * Builds attributes in the order name=value, Expires, Domain, Path, each ending with ";". The
     * name=value pair is omitted when the value is null; Expires is written only for a cookie with a
     * max age (now plus max age, or 1970 once it has expired).
     */
    private fun getHeaderCookie(cookie: HttpCookie): String {
        val buffer = StringBuilder()
        if (cookie.value != null) {
            buffer.append(cookie.name)
                    .append("=")
                    .append(cookie.value)
                    .append(";")
        }
        if (cookie.maxAge >= 0) {
            val dateFormat = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val cookieDate = dateFormat.format(if (cookie.hasExpired()) 0L else System.currentTimeMillis() + cookie.maxAge * 1000)
            buffer.append("Expires")
                    .append("=")
                    .append(cookieDate)
                    .append(";")
        }

        if (cookie.domain != null) {
            buffer.append("Domain")
                    .append("=")
                    .append(cookie.domain)
                    .append(";")
        }
        if (cookie.path != null) {
            buffer.append("Path")
                    .append("=")
                    .append(cookie.path)
                    .append(";")
        }
        return buffer.toString()
    }

    /**
     * Returns null when WebView holds no cookie for url. It returns an empty list when no entry
     * parses.
     */
    fun getCookies(domain: String, url: String): List<HttpCookie>? {
        val list = ArrayList<HttpCookie>()

        val cookie = webkitCookieManager.getCookie(url)

        if (cookie != null) {
            val cookieNodeArray = cookie.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in cookieNodeArray.indices) {
                val value = cookieNodeArray[i].trim { it <= ' ' }
                // Entries with an empty value, or a value containing "=" (which does not split
                // into exactly two parts), are skipped.
                val valueArray = value.split("=".toRegex()).toTypedArray()

                if (valueArray.size == 2 && valueArray[1].isNotEmpty()) {
                    val httpCookie = HttpCookie(valueArray[0], valueArray[1])
                    // The WebView cookie string carries no attributes, so domain and path come
                    // from the arguments.
                    httpCookie.domain = domain
                    httpCookie.path = "/"
                    list.add(httpCookie)
                }
            }
            return list
        }
        return null
    }
}
