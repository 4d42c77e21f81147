/*
 * Holds a parsed impression note list response: a common status block, a book owner flag, a cover
 * block and a list of notes, where each note may carry one reply. Simple XML fills it from a
 * "root" element and ignores unknown elements. Every element is optional, so missing strings and
 * objects stay null and missing flags stay false. ImpressionNoteReplyCreateModel reuses the
 * ImpressionNote entries, so adding a field to ImpressionNote changes what both responses read.
 */
package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "root", strict = false)
class ImpressionNoteListModel {

    @get:Element(name = "common", required = false)
    @set:Element(name = "common", required = false)
    var common: Common? = null

    /**
     * Read from the book_owner text as a Boolean. When the element is absent, the default false is
     * kept, so callers cannot tell an absent element from an explicit false.
     */
    @get:Element(name = "book_owner", required = false)
    @set:Element(name = "book_owner", required = false)
    var isBookOwner: Boolean = false

    @get:Element(name = "impressionNoteCover", required = false)
    @set:Element(name = "impressionNoteCover", required = false)
    var impressionNoteCover: ImpressionNoteCover? = null

    /**
     * The list is not inline, so the notes are expected inside an impressionNoteList wrapper
     * element. If the wrapper is absent, this stays null rather than becoming an empty list.
     */
    @get:ElementList(name = "impressionNoteList", required = false)
    @set:ElementList(name = "impressionNoteList", required = false)
    var impressionNoteList: List<ImpressionNote>? = null

    class Common {

        @get:Element(name = "alive", required = false)
        @set:Element(name = "alive", required = false)
        var alive: String? = null

        @get:Element(name = "aliveMessage", required = false)
        @set:Element(name = "aliveMessage", required = false)
        var aliveMessage: String? = null
    }

    /**
     * Shares the book_id, note_id, book_title and book_user_name element names with
     * ImpressionNote, but adds note_cover in place of the note body, user and owner fields.
     */
    class ImpressionNoteCover {

        @get:Element(name="book_id", required = false)
        @set:Element(name="book_id", required = false)
        var bookId: String? = null

        @get:Element(name="note_id", required = false)
        @set:Element(name="note_id", required = false)
        var noteId: String? = null

        @get:Element(name = "book_title", required = false)
        @set:Element(name = "book_title", required = false)
        var bookTitle: String? = null

        @get:Element(name = "book_user_name", required = false)
        @set:Element(name = "book_user_name", required = false)
        var bookUserName: String? = null

        @get:Element(name = "note_cover", required = false)
        @set:Element(name = "note_cover", required = false)
        var noteCover: String? = null
    }

    @Element(name = "impressionNote", required = false)
    class ImpressionNote {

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

        /**
         * As with isBookOwner, an absent note_owner element leaves this false.
         */
        @get:Element(name = "note_owner", required = false)
        @set:Element(name = "note_owner", required = false)
        var isNoteOwner: Boolean = false

        /**
         * Each note maps to a single impressionNoteReply child object here, not to a list of
         * replies.
         */
        @get:Element(name = "impressionNoteReply", required = false)
        @set:Element(name = "impressionNoteReply", required = false)
        var impressionNoteReply: ImpressionNoteReply? = null

        /**
         * The reply's published, created and updated times stay as raw strings, and this model
         * does no date parsing.
         */
        @Element(name = "impressionNoteReply", required = false)
        class ImpressionNoteReply {

            @get:Element(name="reply_id", required = false)
            @set:Element(name="reply_id", required = false)
            var replyId: String? = null

            @get:Element(name = "comment", required = false)
            @set:Element(name = "comment", required = false)
            var comment: String? = null

            @get:Element(name = "published_at", required = false)
            @set:Element(name = "published_at", required = false)
            var publishedAt: String? = null

            @get:Element(name = "created_at", required = false)
            @set:Element(name = "created_at", required = false)
            var createdAt: String? = null

            @get:Element(name = "updated_at", required = false)
            @set:Element(name = "updated_at", required = false)
            var updatedAt: String? = null
        }
    }
}
