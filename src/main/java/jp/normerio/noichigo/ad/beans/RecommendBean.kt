/*
 * Holds one recommended book as nullable strings; all seven fields appear in both the full
 * constructor and the column list, in the same order.
 */
package jp.normerio.noichigo.ad.beans

import jp.normerio.noichigo.ad.BuildConfig

class RecommendBean {
    var book: String? = null
    var bookTitle: String? = null
    var genre: String? = null
    var userName: String? = null
    var bookId: String? = null
    var comment: String? = null
    var headline: String? = null

    constructor(
        book: String,
        bookTitle: String,
        genre: String,
        userName: String,
        bookId: String,
        comment: String,
        headline: String
    ) {
        this.book = book
        this.bookTitle = bookTitle
        this.genre = genre
        this.userName = userName
        this.bookId = bookId
        this.comment = comment
        this.headline = headline
    }

    /**
     * The flavour is not berrys, so the branch never runs and comment and headline stay null
     * until assigned.
     */
    constructor() {
        // On the berrys flavour, comment and headline start non-null even if nothing later sets
        // them; other flavours leave them null.
        if (BuildConfig.FLAVOR.equals("berrys")) {
            comment = ""
            headline = ""
        }
    }

    companion object {
        /**
         * Same parent tag as RankingBean and ReviewBean.
         */
        var parentTag = "book"

        var xmlColumns = arrayOf(
            "book",
            "book_title",
            "genre",
            "user_name",
            "book_id",
            "comment",
            "headline"
        )
    }
}
