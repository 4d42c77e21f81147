/*
 * Parses a lenient "root" response that holds a common block, a msg_cd code, a book id and a page
 * number. The page number stays a string, so callers have to convert it and handle both a missing
 * value and non-numeric text.
 */
package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "root", strict = false)
class PageNumber {

    @get:Element(name = "common", required = false)
    @set:Element(name = "common", required = false)
    var common: Common? = null

    @get:Element(name = "msg_cd", required = false)
    @set:Element(name = "msg_cd", required = false)
    var msgCd: String? = null

    @get:Element(name = "book_id", required = false)
    @set:Element(name = "book_id", required = false)
    var bookId: String? = null

    @get:Element(name = "page_number", required = false)
    @set:Element(name = "page_number", required = false)
    var pageNumber: String? = null
}
