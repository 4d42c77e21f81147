/*
 * Holds fixed values that the app pairs with its web site: page addresses, String.format templates
 * with %s slots, regular expressions that sort URLs into kinds of page, cookie and user-agent
 * names, deep-link schemes and ad slot ids. Most patterns are kept as plain strings, so each
 * caller compiles them itself; BOOKMARK_LIST_SORT_URL_REGEX alone is a ready Regex. Capture group
 * positions in the patterns must stay in step with the index constants that read groups out of a
 * match.
 */
package jp.normerio.noichigo.ad.utils

import kotlin.text.Regex

/**
 * Kotlin object, so the const vals are inlined into callers at compile time; changing a value
 * means rebuilding every module that reads it.
 */
object Const {

    const val COVER_COMIC_VIEWER_URL_FORMAT = ""

    const val GOOGLE_PLAY_URL = "market://details?id=jp.normerio.noichigo.ad"

    const val ABOUT_BOOKMARK_RENEWAL_URL = "https://www.novel-site.example/help/n217"

    /**
     * One %s slot filled by String.format; it sits right after the literal n in the path, so the
     * argument supplies only what follows that n.
     */
    const val WRITER_NOTE_EDIT_URL = "https://www.novel-site.example/writer/book/n%s/note?hidden_link=1"
    const val WRITER_NOTE_EDIT_URL_TITLE = "感想ノート管理"

    const val REPORT_URL = "https://www.novel-site.example/report"
    const val REPORT_MAIL_ADDRESS = "support01@novel-site.example"
    /**
     * Two %s slots filled in order by String.format: the first directly after Android, the second
     * after the slash.
     */
    const val REPORT_MAIL_SUBJECT = "【野いちご】アプリ不具合報告(Android%s/%s)"
    /**
     * Triple-quoted, so the line breaks and blank lines are part of the value and no escape
     * sequences are needed.
     */
    const val REPORT_MAIL_BODY = """【お使いの端末や状況を教えてください】



--
いただいた報告をもとに改善いたします。
なお、個別の返信は行っておりません。"""

    const val MAIL_URL = "https://www.novel-site.example/message/receive"
    const val REGIST_INFO_EDIT = "https://www.novel-site.example/myconf"
    const val PASSWORD_EDIT_DONE_URL = "https://www.novel-site.example/myconf/done"
    const val QA_URL = "https://www.novel-site.example/help"
    const val KIYAKU_URL = "https://www.novel-site.example/kiyaku.spn.php"
    const val PRIVACY_URL = "https://www.novel-site.example/privacy.spn.php"

    const val RESET_PASSWORD_URL = "https://www.novel-site.example/reminder/resetpwd"

    const val FAV_AUTHOR_LIST_URL = "https://www.novel-site.example/favoriteauthor/list"
    const val PROFILE_EDIT_URL = "https://www.novel-site.example/home/profile"

    //運営からのお知らせ
    const val NEWS_URL = "https://www.novel-site.example/app/newsAnd"
    const val COVER_VIDEO_URL = "https://www.novel-site.example/app/video"

    const val URL_REGEX = "(http|https)://(www\\.)?novel-site\\.example"

    const val URL_TOP = "https://www.novel-site.example"

    const val APP_TOP_URL = "https://www.novel-site.example/webview"

    const val URL_SPN_TOP = "https://www.novel-site.example"
    const val SITE_URL_REGEX = "^https://www.novel-site.example"

    const val FAVORITE_LIST_URL = "https://www.novel-site.example/bookmark-list/favorite"

    const val BOOKMARK_ALL_URL = "https://www.novel-site.example/bookmark-list/all"
    /**
     * The single %s is filled with the author id.
     */
    const val AUTHOR_PRODUCT_BOOK_URL_FORMAT = "https://www.novel-site.example/bookstore/search/author_id/%s"

    const val BOOKMARK_LIST_URL = "https://www.novel-site.example/bookmark-list"

    /**
     * The only compiled Regex here, built when Const is first accessed; ^ and $ demand the whole
     * URL, so a path ending bookmark-list/n123/sort matches but the same path with a query string
     * does not.
     */
    val BOOKMARK_LIST_SORT_URL_REGEX = Regex("^https://www.novel-site.example/bookmark-list/n[0-9]+/sort$")

    /**
     * The leading dot gives a domain cookie, which also applies to subdomains of the site.
     */
    const val COOKIE_DOMAIN = ".novel-site.example"
    /**
     * Anchored only at the start, so any prefix before the site name is accepted, including the
     * leading dot of COOKIE_DOMAIN.
     */
    const val COOKIE_DOMAIN_REGEX = "^.*novel-site.example"
    const val SESSION_COOKIE_NAME = "noichigo"

    /** スロットID  フッター広告 */
    const val ADSTIR_SLOT_ID_FOOTER = 42
    /** スロットID  ヘッダー広告 */
    const val ADSTIR_SLOT_ID_HEADER = 5

    /** uri type schemeホスト部 */
    const val DEEP_LINK_SCHEME_HOST = "noichigo://"

    /**
     * Ends in $, so when used as a regular expression it accepts only the bare scheme and host
     * with nothing after them; the two schemes below follow the same form.
     */
    const val SCHEME_PUSH_SETTING = "noichigo://push-setting$"

    const val SCHEME_RECENTLY_READ_BOOKS = "noichigo://recently-read-books$"

    const val SCHEME_STANDARD_GROUPING_FRAME = "noichigo://standard-group-frame$"

    const val NOTE_LIST_MANAGE_URL_REGEX = "(http|https)://(www\\.)?novel-site\\.example/writer/book/n([0-9]+)/note/list(\\?.+)?$"

    /**
     * Group 1 is the optional genre segment and group 2 the genre word alone; with no genre the
     * URL still matches and both groups are null.
     */
    const val RANKING_COMMON_URL_REGEX = "^https://www.novel-site.example(/(love|fantasy|essay|mystery|friend|nonfic|horror|history|fairy|comedy|poetry|other))?/ranking$"
    val RANKING_LOVE_SHORT_URL_REGEX: String? = null
    /**
     * Editors' recommendations of one genre. Group 3 captures the genre directory
     * (GenreEnum.recommendDirName), which picks the slider page. The host is the one that
     * FragmentContainerActivity treats as a site URL.
     */
    const val RECOMMEND_URL_REGEX = "^https://www.novel-site.example/recommend(/backnumber)?(/(love|friend|nonfic|fantasy|mystery|horror|essay|history|fairy|comedy|poetry|other))$"

    //サーバーとのリクエスト種別を示すユーザーエージェント
    //WebView処理
    const val UA_WEBVIEW = "NI_WebViewRequest"
    //API（HttpClient）処理
    const val UA_API = "NI_HttpClient"


    /**
     * A page of a book. Group 3 captures the book id and group 4 the page number (URLUtil's
     * BOOK_ID_INDEX_FOR_BOOK and PAGE_NUMBER_INDEX_FOR_BOOK).
     */
    const val BOOK_PAGE_URL_REGEX = "(http|https)://(www\\.)?novel-site\\.example/read/page/book_id/([0-9]+)/page/([0-9]+)$"

    /**
     * Group 1 captures the book id; anchored at both ends, so a cover URL with a query string does
     * not match.
     */
    const val BOOK_COVER_URL_REGEX = "^https://www.novel-site.example/read/book/book_id/([0-9]+)$"
    const val PAGE_INDEX_AT_BOOK_COVER_URL = 1


    /**
     * The one-word feeling poll. Group 3 captures the book id (URLUtil.BOOK_ID_INDEX_FOR_FEELING).
     */
    const val FEELING_POLL_URL_REGEX = "(http|https)://(www\\.)?novel-site\\.example/feeling/poll/book_id/([0-9]+)$"
    /**
     * Writing a review. Group 1 captures the book id (URLUtil.BOOK_ID_INDEX_FOR_REVIEW_INPUT).
     */
    const val REVIEW_INPUT_URL_REGEX = "^https://www.novel-site.example/review/input/book_id/([0-9]+)$"

    /**
     * The trailing .* accepts anything after login, whether a query string or a longer path.
     */
    const val LOGIN_URL_REGEX = "(http|https)://(www\\.)?novel-site\\.example/login.*$"
    /**
     * (\\?.*)? allows an optional query string and nothing else after signup/mail.
     */
    const val SIGN_UP_MAIL_URL_REGEX = "(http|https)://(www\\.)?novel-site\\.example/signup/mail(\\?.*)?$"

    /**
     * Stricter than SIGN_UP_MAIL_URL_REGEX: https only, www required, and no query string.
     */
    const val SIGN_UP_MAIL_URL_REGEX_NEW = "^https://www.novel-site.example/signup/mail$"
    const val SIGNUP_URL_REGEX = "(http|https)://(www\\.)?novel-site\\.example/signup(\\?.*)?$"
    /** ログアウト URL */
    const val LOGOUT_URL_REGEX = "(http|https)://(www\\.)?novel-site\\.example/logout(\\?.*)?$"
    /** ドメイン限定*/
    const val OWNER_URL_REGEX = "(http|https)://((www\\.)?novel-site\\.example|novel-support\\.example)"


    const val FIVE_AD_APP_ID = "YOUR_FIVE_APP_ID"
    const val FIVE_AD_COVER_SLOT_ID = "YOUR_FIVE_COVER_SLOT_ID"
    const val FIVE_AD_LAST_PAGE_SLOT_ID = "YOUR_FIVE_LAST_PAGE_SLOT_ID"

    /** サイトID */
    const val SITE_ID = 1
    const val USER_AVG_AGE = 15
    const val USER_MIN_AGE = 7


    const val PUSH_RANK_IN = 0x1000

    const val INTG_BOOK_ID_GROUP = 4

    const val COVER_AIRLOVE_LIST_URL_FORMAT = "https://www.novel-site.example/gakuen/short_story/search?ad=1&book_id=%s"
    const val COVER_AIRLOVE_URL = "https://www.novel-site.example/gakuen_api/airLoveList4Book"
    /**
     * Two %s slots, filled in order with the book id and then the from value.
     */
    const val COVER_MANGA_VIEWER_URL_FORMAT = "https://www.novel-site.example/read/viewer?book_id=%s&from=%s"


    /**
     * Lines are joined with \r\n; since every piece is a literal, the concatenation is done at
     * compile time and the value can stay const.
     */
    const val MAINTEIN_MSG = "現在、サーバー停止中です。\r\n\r\n" + "サービスの再開時間など詳しくは\r\n" + "WEB版「野いちご」を確認してください。\r\n\r\n" + "   https://www.novel-site.example"

}
