/*
 * Turns an app or site URL into an activity launch. Each rule is tested against the URL with its
 * query removed, in a fixed order where the first match wins: ranking, recommend and history
 * screens, then login, sign-up mail, review input, feeling poll, push settings, book cover, book
 * page, site pages, and finally a generic view intent. Book ids and page numbers are read from
 * regex groups whose numbers are held in the private index constants at the end.
 */
package jp.normerio.noichigo.ad.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

import java.util.regex.Pattern

import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.noichigo.ad.BookPageActivity
import jp.normerio.noichigo.ad.BrowserActivity
import jp.normerio.noichigo.ad.FeelingPollingActivity
import jp.normerio.noichigo.ad.FragmentContainerActivity
import jp.normerio.noichigo.ad.LoginActivity
import jp.normerio.noichigo.ad.PushNotificationSettingActivity
import jp.normerio.noichigo.ad.ReviewCreateActivity
import jp.normerio.noichigo.ad.SendEmailActivity

object URLUtil {
    /**
     * Drops the whole query string and keeps the scheme, host, path and fragment.
     */
    fun getUrlWithoutQuery(url: String): String {
        return Uri.parse(url).buildUpon().clearQuery().build().toString()
    }

    /**
     * start activity by uri
     */
    fun startActivityByUrl(activity: Activity, uri: Uri, exceptActionView: Boolean = false): Boolean {
        // The full URL, query included, is kept for the extras and the view intent, while matching
        // uses the query-less form below.
        val url = uri.toString()
        var intent: Intent? = null
        // The loop body runs once. Every branch breaks except the exceptActionView case, which
        // raises cp to 2, so the loop ends with intent still null.
        var cp = 1
        while (cp <= 1) {
            val urlWithoutQuery = uri.buildUpon().clearQuery().build().toString()
            if (CommonUtility.isURL(urlWithoutQuery, Const.RANKING_COMMON_URL_REGEX) // 恋愛ランキング, テーマ別ランキング
                || CommonUtility.isURL(urlWithoutQuery, Const.RANKING_LOVE_SHORT_URL_REGEX)
                || CommonUtility.isURL(urlWithoutQuery, Const.RECOMMEND_URL_REGEX)
                || CommonUtility.isURL(urlWithoutQuery, Const.SCHEME_STANDARD_GROUPING_FRAME) // おすすめ
                || CommonUtility.isURL(urlWithoutQuery, Const.SCHEME_RECENTLY_READ_BOOKS) // 履歴
            ) {
                intent = Intent(activity, FragmentContainerActivity::class.java)
                // The full URL is passed, so the container screen still receives any query that
                // was ignored during matching.
                intent.putExtra(FragmentContainerActivity.ARG_CUSTOM_SCHEME_URL, url)
                intent.putExtra(FragmentContainerActivity.ARG_MODAL, true)
                break

            } else if (CommonUtility.isURL(
                    urlWithoutQuery,
                    Const.LOGIN_URL_REGEX
                )
            ) {
                intent = Intent(activity, LoginActivity::class.java)
                break

            } else if (CommonUtility.isURL(urlWithoutQuery, Const.SIGN_UP_MAIL_URL_REGEX)
                || CommonUtility.isURL(urlWithoutQuery, Const.SIGN_UP_MAIL_URL_REGEX_NEW)
            ) {
                intent = Intent(activity, SendEmailActivity::class.java)
                break

            } else if (Pattern.compile(Const.REVIEW_INPUT_URL_REGEX).matcher(urlWithoutQuery).find()) {
                intent = Intent(activity, ReviewCreateActivity::class.java)
                // The matcher from the condition is discarded, so the pattern is compiled again
                // and find() is rerun to read the groups.
                val matcher = Pattern.compile(Const.REVIEW_INPUT_URL_REGEX).matcher(urlWithoutQuery).apply { find() }
                // bookId is put as an Int here, while the other branches put a String. A missing
                // group or a non-numeric group throws instead of returning false.
                val bookId = Integer.parseInt(matcher.group(BOOK_ID_INDEX_FOR_REVIEW_INPUT)!!)
                intent.putExtra("bookId", bookId)
                break

            } else if (Pattern.compile(Const.FEELING_POLL_URL_REGEX).matcher(urlWithoutQuery).find()) {
                intent = Intent(activity, FeelingPollingActivity::class.java)
                val matcher = Pattern.compile(Const.FEELING_POLL_URL_REGEX).matcher(urlWithoutQuery).apply { find() }
                // Group 3 of the feeling poll pattern is put as a String, and it is null if that
                // group took no part in the match.
                val bookId = matcher.group(BOOK_ID_INDEX_FOR_FEELING)
                intent.putExtra("bookId", bookId)
                break

            } else if (CommonUtility.isURL(urlWithoutQuery, Const.SCHEME_PUSH_SETTING)) {
                intent = Intent(activity, PushNotificationSettingActivity::class.java)
                break

            } else {
                val bookPageMatcher =
                    Pattern.compile(Const.BOOK_COVER_URL_REGEX).matcher(urlWithoutQuery)
                if (bookPageMatcher.find()) {
                    intent = Intent(activity, BookPageActivity::class.java)
                    // A cover URL opens the book at the cover page constant instead of a page
                    // number read from the URL.
                    intent.putExtra("bookId", bookPageMatcher.group(1))
                    intent.putExtra("pageNum", Constants.PAGE_NUMBER_COVER)
                } else {
                    val bookPageMatcherN2 =
                        Pattern.compile(Const.BOOK_PAGE_URL_REGEX).matcher(urlWithoutQuery)
                    if (bookPageMatcherN2.find()) {
                        intent = Intent(activity, BookPageActivity::class.java)
                        intent.putExtra("bookId", bookPageMatcherN2.group(BOOK_ID_INDEX_FOR_BOOK))
                        intent.putExtra("pageNum", bookPageMatcherN2.group(PAGE_NUMBER_INDEX_FOR_BOOK))
                    } else if (CommonUtility.isURL(urlWithoutQuery, Const.SITE_URL_REGEX)) {
                        intent = Intent(activity, BrowserActivity::class.java)
                        intent.putExtra("url", url)
                    } else if (exceptActionView) {
                        cp++
                        continue
                    } else {
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    }
                }
                break
            }
        }

        return if (intent != null) {
            // Request code 0 is used for every target. The return value only tells whether an
            // intent was built and started.
            activity.startActivityForResult(intent, 0)
            true
        } else {
            false
        }
    }

    /**
     * These are group numbers within their respective Const regexes, so they must change whenever
     * those patterns change.
     */
    private val BOOK_ID_INDEX_FOR_REVIEW_INPUT = 1
    private val BOOK_ID_INDEX_FOR_FEELING = 3
    private val BOOK_ID_INDEX_FOR_BOOK = 3
    private val PAGE_NUMBER_INDEX_FOR_BOOK = 4
}
