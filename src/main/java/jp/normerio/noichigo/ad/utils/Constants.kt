/*
 * Holds more shared values: service names, the book URL pattern with the query parameter names
 * used alongside it, ad settings and the cover page number.
 */
package jp.normerio.noichigo.ad.utils

object Constants {

    /** サービス名 */
    val SERVICE_NOICHIGO = "noichigo"
    val SERVICE_BERRYS = "berrys"
    /** このアプリのサービス */
    val SERVICE = SERVICE_NOICHIGO

    val SP_FIRST_USE = "firstUse"

    val NI_BOOK_URL = "(http|https)://(www\\.)?novel-site\\.example/read/book(.*)"
    val NI_URL_PRM_BOOK_ID = "book_id"
    val NI_URL_PRM_PAGE = "page"
    val NI_URL_PRM_CHAP_ID = "chapter_id"
    val NI_URL_PRM_SEC_ID = "section_id"
    val NI_URL_PRM_PG_ID = "page_id"

    val LINE_ERROR = "LINEアプリが見つかりません。"

    val ADVERTISE_AIRLOVE_URL = "https://www.novel-site.example/gakuen/short_story/search?ad=1&display_mode=1"


    /** アドスペース 設定 */
    val ADSTIR_MEDIA_ID = "YOUR_ADSTIR_MEDIA_ID"
    val ADSTIR_SLOT_ID_HOME = 44

    /**
     * 表紙のページ番号
     */
    val PAGE_NUMBER_COVER = "0"
}
