/*
 * Holds one ranking entry as nullable strings, filled either through the twelve-argument
 * constructor or property by property after the empty constructor. The companion names the parent
 * tag and a column list kept in the constructor's parameter order.
 */
package jp.normerio.noichigo.ad.beans

class RankingBean {
    var rankingDate: String? = null
    var rank: String? = null
    var title: String? = null
    var userName: String? = null
    var bookId: String? = null
    var finish: String? = null
    var sht: String? = null
    var genre: String? = null
    var pageCount: String? = null
    var pvCount: String? = null
    var noteCount: String? = null
    var reviewCount: String? = null
    /**
     * keywords is set by neither the constructor nor the column list, so it stays null until
     * assigned directly.
     */
    var keywords: String? = null

    constructor(
        rankingDate: String,
        rank: String,
        title: String,
        userName: String,
        bookId: String,
        finish: String,
        sht: String,
        genre: String,
        pageCount: String,
        pvCount: String,
        noteCount: String,
        reviewCount: String
    ) {
        this.rankingDate = rankingDate
        this.rank = rank
        this.title = title
        this.userName = userName
        this.bookId = bookId
        this.finish = finish
        this.sht = sht
        this.genre = genre
        this.pageCount = pageCount
        this.pvCount = pvCount
        this.noteCount = noteCount
        this.reviewCount = reviewCount
    }

    constructor()

    companion object {
        // Companion vars are shared by every instance and can be reassigned at run time.
        var parentTag = "book"

        // Index i names the i-th constructor parameter; index 6, "short", pairs with sht.
        var xmlColumns = arrayOf(
            "ranking_date",
            "rank",
            "title",
            "user_name",
            "book_id",
            "finish",
            "short",
            "genre",
            "page_count",
            "pv_count",
            "note_count",
            "review_count",
        )
    }
}
