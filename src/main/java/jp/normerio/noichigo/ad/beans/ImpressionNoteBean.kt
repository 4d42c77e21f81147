/*
 * Holds one impression note on a book: the book's id, title and user name, the note text, the
 * writer's name, the creation date and ngFrom.
 */
package jp.normerio.noichigo.ad.beans

class ImpressionNoteBean {
    var bookId: String? = null
    var noteId: String? = null
    var bookTitle: String? = null
    var bookUserName: String? = null
    var note: String? = null
    var userName: String? = null
    var createDate: String? = null
    var ngFrom: String? = null


    constructor()

    /**
     * Sets every field except noteId, which stays null until it is assigned.
     */
    constructor(
        bookId: String, bookTitle: String, bookUserName: String,
        note: String, userName: String, createDate: String, ngFrom: String
    ) {
        this.bookId = bookId
        this.bookTitle = bookTitle
        this.bookUserName = bookUserName
        this.note = note
        this.userName = userName
        this.createDate = createDate
        this.ngFrom = ngFrom

    }

    companion object {

        var parentTag = "impressionNote"


        /**
         * Seven column names in the full constructor's parameter order. noteId has no column.
         */
        var xmlColumns = arrayOf(
            "book_id",
            "book_title",
            "book_user_name",
            "note",
            "user_name",
            "create_date",
            "ng_from")
    }

}
