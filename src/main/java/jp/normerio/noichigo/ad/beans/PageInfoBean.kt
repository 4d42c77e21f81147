/*
 * Holds a book id and a page number, as strings, parsed from a page URL.
 */
package jp.normerio.noichigo.ad.beans

/**
 * ページのURLから取り出した本IDとページ番号
 */
class PageInfoBean {
    var bookId: String? = null
    var pageNumber: String? = null
}
