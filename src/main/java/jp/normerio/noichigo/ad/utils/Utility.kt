/*
 * Helpers shared across screens: they check date strings, cut random keys, pull book and page
 * identifiers out of site URLs with regular expressions and query parsing, and show centered long
 * toasts for failed tasks. The URL helpers compile their patterns on each call and take the first
 * pattern that matches, so the order of the checks decides which group is read. The error helpers
 * map the exception type to one of three string resources, and only one of them also finishes the
 * activity.
 */
package jp.normerio.noichigo.ad.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.widget.Toast
import java.net.ConnectException
import java.text.SimpleDateFormat
import java.util.UUID
import java.util.regex.Pattern
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.beans.PageInfoBean
import org.apache.commons.lang.ArrayUtils
import org.apache.commons.lang.StringUtils

object Utility {

    /**
     * Accepts only an eight-character yyyyMMdd string that the strict parser can read; null or any
     * other length returns false before any parsing.
     */
    fun isDate(strDate: String?): Boolean {

        if (strDate == null || strDate.length != 8) {
            return false
        } else {

            val sdf = SimpleDateFormat("yyyyMMdd")
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            sdf.isLenient = false

            try {
                sdf.parse(strDate)
            } catch (e: Exception) {
                return false
            }

            return true
        }
    }

    /**
     * Takes the first length characters of a random UUID string. A UUID string has 36 characters,
     * so any length above 36 yields all 36, and length 8 yields the first eight hex digits.
     */
    fun generateAuthKey(length: Int): String {
        val str = UUID.randomUUID().toString()
        return if (str.length > length) {
            str.substring(0, length)
        } else {
            str
        }

    }

    /**
     * Group 3 is the digits after the letter n (the book id) and group 4 is the page number. The
     * optional last group admits a query, and $ anchors the end of the match.
     */
    private const val BC_PAGE_URL_REGEX = "(http|https)" + "://www\\.berrys-cafe\\.jp/(pc|spn|m)/book/n(\\d+)/(\\d+)/(\\?.+)?$"
    private const val BOOK_ID_GROUP = 3
    private const val PAGE_NUMBER_GROUP = 4

    /**
     * Same shape without a page segment, so group 3 is again the book id; a URL that matches it is
     * treated as page 0.
     */
    private const val BC_BOOK_URL_REGEX = "(http|https)" + "://www\\.berrys-cafe\\.jp/(pc|spn|m)/book/n(\\d+)/(\\?.+)?$"
    private const val ZERO_PAGE = "0"

    /**
     * find() looks for a match anywhere in the string, so text before the scheme is tolerated, but
     * the $ anchor allows nothing after the optional query.
     */
    fun isBcPageURL(url: String): Boolean {
        val p = Pattern.compile(BC_PAGE_URL_REGEX)
        val m = p.matcher(url)
        return m.find()
    }

    /**
     * Tries the book-level pattern first, then the page-level one, and returns null when neither
     * matches. A path ending in /book/n123/4/ yields book id 123 and page 4; one ending in
     * /book/n123/ yields 123 and page 0.
     */
    fun getPageInfoFrmUrl(url: String): PageInfoBean? {

        var bean: PageInfoBean? = PageInfoBean()

        var p = Pattern.compile(BC_BOOK_URL_REGEX)
        var m = p.matcher(url)

        if (m.find()) {
            bean!!.bookId = m.group(BOOK_ID_GROUP)
            bean.pageNumber = ZERO_PAGE
        } else {
            p = Pattern.compile(BC_PAGE_URL_REGEX)
            m = p.matcher(url)
            if (m.find()) {
                bean!!.bookId = m.group(BOOK_ID_GROUP)
                bean.pageNumber = m.group(PAGE_NUMBER_GROUP)
            } else {
                bean = null
            }
        }

        return bean
    }

    /**
     * A null context shows nothing. A maintenance exception or a ConnectException shows the
     * maintenance message, any other exception shows the network error message, and a null
     * exception shows the generic error message.
     */
    fun dispErrMsg4FailedTask(context: Context?, e: Exception?) {
        if(context == null) {
            return
        }
        val toast: Toast = if (e != null) {
            if (e is ContentsDataRequestTask.MaintenanceException || e is ConnectException) {
                Toast.makeText(
                    context, R.string.maintenance_msg,
                    Toast.LENGTH_LONG
                )
            } else {
                Toast.makeText(
                    context,
                    R.string.network_error_msg,
                    Toast.LENGTH_LONG
                )
            }

        } else {
            Toast.makeText(
                context, R.string.error_occurred,
                Toast.LENGTH_LONG
            )
        }
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Uses the same exception-to-message mapping, then finishes the activity right after showing
     * the toast. A null activity neither shows a toast nor finishes.
     */
    fun dispErrMsg4FailedTaskAndFinishAct(
        activity: Activity?,
        e: Exception?
    ) {

        if(activity == null) {
            return
        }

        val st: Int = if (e != null) {
            if (e is ContentsDataRequestTask.MaintenanceException || e is ConnectException) {
                R.string.maintenance_msg
            } else {
                R.string.network_error_msg
            }
        } else {
            R.string.error_occurred
        }
        val toast = Toast.makeText(activity, st, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
        activity.finish()
    }

    /**
     * Always shows the generic error message, whatever the cause; the context must be non-null.
     */
    fun dispErrMsg4PersingErr(
        context: Context
    ) {

        val toast = Toast.makeText(
            context, R.string.error_occurred,
            Toast.LENGTH_LONG
        )
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * These append a path to the shared URL prefix pattern, and the trailing (.*) lets any rest of
     * the URL follow.
     */
    private const val NI_NOTE_LIST_URL = Const.URL_REGEX + "/booknote/list(.*)"
    private const val NI_NOTE_CREATE_URL = Const.URL_REGEX + "/booknote/create(.*)"


    private const val NI_PAGE_URL = Const.URL_REGEX + "/read/page(.*)"

    fun isNiPageURL(url: String): Boolean {
        val p = Pattern.compile(NI_PAGE_URL)
        val m = p.matcher(url)
        return m.find()
    }

    /**
     * Collects five identifiers, first from the query and then from path segments laid out as
     * name/value, so a path pair overrides a query value. After that only one level is kept. The
     * chapter id wins over the section id, which wins over the page id, and each of these keeps
     * only its own key. Failing those, a page value keeps the book id and the page.
     */
    fun getParamFromNiPageURL(url: String?): Map<String, Any?> {

        val result = HashMap<String, Any?>()

        // A null input gives an empty map rather than a map of null values.
        if (url == null) {
            return result
        }

        val uri = Uri.parse(url)

        result[Constants.NI_URL_PRM_BOOK_ID] = uri.getQueryParameter(Constants.NI_URL_PRM_BOOK_ID)
        result[Constants.NI_URL_PRM_CHAP_ID] = uri.getQueryParameter(Constants.NI_URL_PRM_CHAP_ID)
        result[Constants.NI_URL_PRM_SEC_ID] = uri.getQueryParameter(Constants.NI_URL_PRM_SEC_ID)
        result[Constants.NI_URL_PRM_PG_ID] = uri.getQueryParameter(Constants.NI_URL_PRM_PG_ID)
        result[Constants.NI_URL_PRM_PAGE] = uri.getQueryParameter(Constants.NI_URL_PRM_PAGE)

        val path = uri.path

        // Trailing empty segments from a final slash are dropped so that the last name still has
        // its value after it. A URI with no path throws here.
        val split = path!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // The loop stops one short of the end so that split[i + 1] is always in range; a name in
        // the last segment has no value and is ignored.
        for (i in 0 until split.size - 1) {

            if (split[i] == Constants.NI_URL_PRM_BOOK_ID) {
                result[Constants.NI_URL_PRM_BOOK_ID] = split[i + 1]
            } else if (split[i] == Constants.NI_URL_PRM_CHAP_ID) {
                result[Constants.NI_URL_PRM_CHAP_ID] = split[i + 1]
            } else if (split[i] == Constants.NI_URL_PRM_SEC_ID) {
                result[Constants.NI_URL_PRM_SEC_ID] = split[i + 1]
            } else if (split[i] == Constants.NI_URL_PRM_PG_ID) {
                result[Constants.NI_URL_PRM_PG_ID] = split[i + 1]
            } else if (split[i] == Constants.NI_URL_PRM_PAGE) {
                result[Constants.NI_URL_PRM_PAGE] = split[i + 1]
            }

        }

        val chap = result[Constants.NI_URL_PRM_CHAP_ID] as String?
        val sec = result[Constants.NI_URL_PRM_SEC_ID] as String?
        val pg = result[Constants.NI_URL_PRM_PG_ID] as String?
        val page = result[Constants.NI_URL_PRM_PAGE] as String?

        if (StringUtils.isNotEmpty(chap)) {
            result.remove(Constants.NI_URL_PRM_BOOK_ID)
            result.remove(Constants.NI_URL_PRM_SEC_ID)
            result.remove(Constants.NI_URL_PRM_PG_ID)
            result.remove(Constants.NI_URL_PRM_PAGE)
        } else if (StringUtils.isNotEmpty(sec)) {
            result.remove(Constants.NI_URL_PRM_BOOK_ID)
            result.remove(Constants.NI_URL_PRM_CHAP_ID)
            result.remove(Constants.NI_URL_PRM_PG_ID)
            result.remove(Constants.NI_URL_PRM_PAGE)
        } else if (StringUtils.isNotEmpty(pg)) {
            result.remove(Constants.NI_URL_PRM_BOOK_ID)
            result.remove(Constants.NI_URL_PRM_CHAP_ID)
            result.remove(Constants.NI_URL_PRM_SEC_ID)
            result.remove(Constants.NI_URL_PRM_PAGE)
        } else if (StringUtils.isNotEmpty(page)) {
            // A page on its own keeps the book id beside it.
            result.remove(Constants.NI_URL_PRM_CHAP_ID)
            result.remove(Constants.NI_URL_PRM_SEC_ID)
            result.remove(Constants.NI_URL_PRM_PG_ID)
        } else {
            result.remove(Constants.NI_URL_PRM_CHAP_ID)
            result.remove(Constants.NI_URL_PRM_SEC_ID)
            result.remove(Constants.NI_URL_PRM_PG_ID)
            // With no level and no page given, the page defaults to "1". For example, a query with
            // only book id 10 yields book id 10 and page 1; the book id stays even when it is
            // null.
            result[Constants.NI_URL_PRM_PAGE] = "1"
        }

        return result
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // データからBookId取得
    //
    ////////////////////////////////////////////////////////////////////////

    private const val INTG_BOOK_ID_GROUP = 3
    /**
     * Group 3 is the book id; the digits after note/ are matched but never read.
     */
    private const val BC_NOTE_LIST_URL_REGEX = "(http|https)" + "://www\\.berrys-cafe\\.jp/(pc|spn|m)/book/n(\\d+)/note/(\\d+)/(\\?.+)?$"

    private const val NI_NOTE_DETAIL_URL = Const.NOTE_LIST_MANAGE_URL_REGEX
    private const val BC_NOTE_CREATE_URL_REGEX = "(http|https)" + "://www\\.berrys-cafe\\.jp/(pc|spn|m)/book/n(\\d+)/note/(\\?.+)?$"


    /**
     * 感想→ノート関連画面のURLを判定し、該当する場合はURLから本IDを取得
     *
     * @param url URL文字列
     * @return bid
     */
    fun getBookIdFromImpressionNoteUrl(url: String): String? {

        var bid: String? = null

        var p = Pattern.compile(NI_NOTE_DETAIL_URL)
        var m = p.matcher(url)

        // The note-detail pattern is tried first under every service and reads group 3. For
        // SERVICE_NOICHIGO, the create and list URLs then read the book id from the query. Any
        // other service tries the two note patterns in order instead. No match leaves null.
        if (Constants.SERVICE == Constants.SERVICE_NOICHIGO) {
            if (m.find()) {
                bid = m.group(INTG_BOOK_ID_GROUP)
            } else if (CommonUtility.isURL(url, NI_NOTE_CREATE_URL)
                || CommonUtility.isURL(url, NI_NOTE_LIST_URL)
            ) {
                val uri = Uri.parse(url)
                bid = uri.getQueryParameter(Constants.NI_URL_PRM_BOOK_ID)

                // When the query lacks the book id, the segment after the name segment in the path
                // is used; a path without that segment leaves it null.
                if (bid == null) {
                    val path = uri.path
                    val split = path!!.split("/").toTypedArray()
                    val index = ArrayUtils.indexOf(split, Constants.NI_URL_PRM_BOOK_ID)
                    if (index >= 0 && split.size > index + 1) {
                        bid = split[index + 1]
                    }
                }
            }
        } else {
            if (m.find()) {
                bid = m.group(INTG_BOOK_ID_GROUP)
            } else {

                p = Pattern.compile(BC_NOTE_LIST_URL_REGEX)
                m = p.matcher(url)

                if (m.find()) {
                    bid = m.group(BOOK_ID_GROUP)
                } else {
                    p = Pattern.compile(BC_NOTE_CREATE_URL_REGEX)
                    m = p.matcher(url)
                    if (m.find()) {
                        bid = m.group(BOOK_ID_GROUP)
                    }
                }
            }
        }

        return bid
    }

    /**
     * Matches a review-list URL with an optional query. getBookIdFromReviewUrl reads group 3 as
     * the book id and returns null when there is no match.
     */
    private const val BC_REVIEW_LIST_URL_REGEX = "(http|https)" + "://www\\.berrys-cafe\\.jp/(pc|spn|m)/book/n(\\d+)/review/(\\?.+)?$"

    /**
     * 感想→レビュー一覧画面のURLを判定し、該当する場合はURLから本IDを取得
     *
     * @param url URL文字列
     * @return bid
     */
    fun getBookIdFromReviewUrl(url: String): String? {
        var bid: String? = null

        val p = Pattern.compile(BC_REVIEW_LIST_URL_REGEX)
        val m = p.matcher(url)

        if (m.find()) {
            bid = m.group(BOOK_ID_GROUP)
        }

        return bid
    }

}
