/*
 * Shared constants: package names, site and app IDs, book type codes, API base URLs, cookie names
 * and domains, and single-bit flags. The API URLs are computed from BuildTypeConfig when the
 * object initialises, so they are plain vals rather than const. The shifted values are distinct
 * powers of two, so several can be OR-ed into one Int and each tested with AND.
 */
package jp.normerio.books.commons.android.constants

import jp.normerio.books.commons.android.BuildTypeConfig

/**
 * 共通定数
 */
object BooksConstants {

    /** パッケージ名 ノーイチ */
    const val PACKAGE_NAME_NI = "jp.normerio.noichigo.ad"
    /** パッケージ名 BC */
    const val PACKAGE_NAME_BC = "jp.normerio.noichigo.ad.bc"
    /** パッケージ名 ダレ作 */
    const val PACKAGE_NAME_DS = "jp.normerio.daredemo_sakka.ad"
    /** パッケージ名ノベリスト */
    const val PACKAGE_NAME_NOVELIST = "jp.normerio.daredemo_sakka.ad"

    /** サイトID ノーイチ */
    const val SITE_ID_NI = "1"
    /** サイトID BC */
    const val SITE_ID_BC = "2"
    /** サイトID ダレ作 */
    const val SITE_ID_DS = "3"

    /** アプリID */
    const val APP_ID_ANDROID = "1"

    /** 電子書籍書籍の取扱区分(電子書籍) */
    const val ISSUED_BOOK_TYPE_EBOOK = 3
    /** 書籍の取扱区分(単行本) */
    const val ISSUED_BOOK_TYPE_PAPERBACK = 1
    /** 書籍の取扱区分(文庫) */
    const val ISSUED_BOOK_TYPE_SEPARATE_VOLUME = 2

    const val APP_KBN_AND = "2"

    /** APIサーバーURL  */
    val API_URL = BuildTypeConfig.API_SCHEME + BuildTypeConfig.API_DOMAIN
    /** APIサーバURL  */
    val API_V2_URL = "$API_URL/V2/"
    /** APIサーバーURL  */
    val NOICHIGO_API_SSL_URL = BuildTypeConfig.NOICHIGO_SSL_URL + "/api/"


    /**
     * A String, so a status must be compared as text, "200", not as the number 200.
     */
    const val JSON_API_STATUS_NORMAL = "200"


    const val SP_BS_GUIDE_DISPED = "bsGuideDisped"


    const val COOKIE_APP_KBN = "appkbn"

    const val ROOT_PATH = "/"

    /**
     * 0x01 shl 6 = 64. Across this object, bits 0 to 6 and 8 to 15 each belong to exactly one
     * flag, and bit 7 to none.
     */
    const val BOOKMARK_FINISH = 0x01 shl 6

    const val FAN_FINISH = 0x01 shl 0

    const val FAN_NEW_NOVEL = 0x01 shl 1

    const val FAN_UPDATE_NOVEL = 0x01 shl 2

    const val RANK_IN_BC = 0x01 shl 14

    const val RANK_IN = 0x01 shl 12

    const val BOOKMARK_NOVEL = 0x01 shl 11

    const val PV = 0x01 shl 13

    const val REPLY_BOOK_NOTE = 0x01 shl 15

    /**
     * The leading dot lets the cookie match the domain and its subdomains.
     */
    const val NI_COOKIE_DOMAIN = ".story-site.example"

    const val BC_COOKIE_DOMAIN = ".reader-portal.example"

    const val NI_COOKIE_ENABLE = "enableCookie"

    const val NI_COOKIE_ENABLE_VALUE = "OK"

    const val WRITE_BOOK_NOTE = 1 shl 9

    /** 本レビューを書く  */
    const val WRITE_REVIEW = 1 shl 10

    const val MAINTENANCE_DOMAIN = "mente.maintenance-info.example"


    /**
     * 1 shl 3 = 8, 1 shl 4 = 16 and 1 shl 5 = 32, which fill the gap between the FAN bits 0 to 2
     * and BOOKMARK_FINISH at bit 6.
     */
    const val FINISH_READ_FINISH = 1 shl 3
    const val FINISH_READ_NEW_NOVEL = 1 shl 4
    const val FINISH_READ_UPDATE_NOVEL = 1 shl 5
    const val BOOKMARK_UNREAD = 1 shl 8
}
