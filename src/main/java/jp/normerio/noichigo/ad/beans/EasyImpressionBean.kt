/*
 * Holds one feeling-poll record: a book's id and name, three poll feeling ids, the user's id and
 * name, and a creation time. Use the no-argument constructor with setters, or use the full
 * constructor to set every field at once.
 */
package jp.normerio.noichigo.ad.beans

class EasyImpressionBean {
    var bookId: String? = null
    var createdAt: String? = null
    var pollFeelingId1: String? = null
    var pollFeelingId2: String? = null
    var pollFeelingId3: String? = null
    var bookName: String? = null
    var userId: String? = null
    var userName: String? = null


    constructor()

    constructor(
        bookId: String, createdAt: String, pollFeelingId1: String, pollFeelingId2: String,
        pollFeelingId3: String, bookName: String, userId: String, userName: String
    ) {
        this.bookId = bookId
        this.createdAt = createdAt
        this.pollFeelingId1 = pollFeelingId1
        this.pollFeelingId2 = pollFeelingId2
        this.pollFeelingId3 = pollFeelingId3
        this.bookName = bookName
        this.userId = userId
        this.userName = userName

    }

    companion object {

        var parentTag = "feeling_poll"


        /**
         * Column names in the same order as the full constructor's parameters. parentTag names the
         * enclosing tag.
         */
        var xmlColumns = arrayOf(
            "book_id",
            "created_at",
            "poll_feeling_id1",
            "poll_feeling_id2",
            "poll_feeling_id3",
            "book_name",
            "user_id",
            "user_name")
    }

}
