/*
 * Parses a "root" response that holds a common block and a list of impression notes. It exposes
 * that list through BookListGettable, so list views can take the notes as generic items. Unknown
 * elements are ignored and every element is optional, so an absent field leaves null. Its
 * ImpressionNoteBook entries carry the same core note fields as
 * ImpressionNoteListModel.ImpressionNote but lack the owner flag and the reply.
 */
package jp.normerio.books.commons.android.xml.model

import jp.normerio.books.commons.android.interfaces.BookListGettable

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "root", strict = false)
class ImpressionNoteModel : BookListGettable<Any> {

    @get:Element(name = "common", required = false)
    @set:Element(name = "common", required = false)
    var common: Common? = null

    @get:ElementList(name = "impressionNoteList", required = false)
    @set:ElementList(name = "impressionNoteList", required = false)
    var impressionNoteList: List<ImpressionNoteBook>? = null

    @Root(name = "impressionNote", strict = false)
    class ImpressionNoteBook {

        @get:Element(name = "book_id", required = false)
        @set:Element(name = "book_id", required = false)
        var bookId: String? = null

        @get:Element(name = "note_id", required = false)
        @set:Element(name = "note_id", required = false)
        var noteId: String? = null

        @get:Element(name = "book_title", required = false)
        @set:Element(name = "book_title", required = false)
        var bookTitle: String? = null

        @get:Element(name = "book_user_name", required = false)
        @set:Element(name = "book_user_name", required = false)
        var bookUserName: String? = null

        @get:Element(name = "note", required = false)
        @set:Element(name = "note", required = false)
        var note: String? = null

        @get:Element(name = "user_name", required = false)
        @set:Element(name = "user_name", required = false)
        var userName: String? = null

        @get:Element(name = "create_date", required = false)
        @set:Element(name = "create_date", required = false)
        var createDate: String? = null

        @get:Element(name = "ng_from", required = false)
        @set:Element(name = "ng_from", required = false)
        var ngFrom: String? = null
    }

    /**
     * Returns the parsed list typed as List<Any>, which the covariance of Kotlin's read-only List
     * allows without converting it. The result is null when the impressionNoteList element was
     * absent.
     */
    override fun getBookList4ListView(): List<Any>? {
        return impressionNoteList
    }
}
