/*
 * Holds one review as nullable strings, with a nine-argument constructor and an empty one for
 * property-by-property filling. The companion lists nine column names in constructor order under
 * its parent tag.
 */
package jp.normerio.noichigo.ad.beans

class ReviewBean {
    var bookRateId: String? = null
    var bookId: String? = null
    var bookTitle: String? = null
    var bookUserName: String? = null
    var star: String? = null
    var userName: String? = null
    var rateTitle: String? = null
    var rateComment: String? = null
    var neta: String? = null

    constructor(
        bookRateId: String,
        bookId: String,
        bookTitle: String,
        bookUserName: String,
        star: String,
        userName: String,
        rateTitle: String,
        rateComment: String,
        neta: String
    ) {
        this.bookRateId = bookRateId
        this.bookId = bookId
        this.bookTitle = bookTitle
        this.bookUserName = bookUserName
        this.star = star
        this.userName = userName
        this.rateTitle = rateTitle
        this.rateComment = rateComment
        this.neta = neta
    }

    constructor()

    companion object {
        // RankingBean and RecommendBean share this tag.
        var parentTag = "book"

        // Position decides pairing: index 0, "book_rate_id", goes with bookRateId, and index 8,
        // "neta", with neta.
        var xmlColumns = arrayOf(
            "book_rate_id",
            "book_id",
            "book_title",
            "book_user_name",
            "star",
            "user_name",
            "rate_title",
            "rate_comment",
            "neta"
        )
    }
}
