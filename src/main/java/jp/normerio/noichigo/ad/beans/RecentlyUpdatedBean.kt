/*
 * Holds one recently updated book as nullable strings, set through the twelve-argument constructor
 * or property by property after the empty one. The companion gives the parent tag and column names
 * ordered like the constructor's parameters.
 */
package jp.normerio.noichigo.ad.beans

class RecentlyUpdatedBean {
    var id: String? = null
    var name: String? = null
    var memberId: String? = null
    var memberName: String? = null
    var requestDate: String? = null
    var genreName: String? = null
    var genre1: String? = null
    var pageCount: String? = null
    var finished: String? = null
    var totalView: String? = null
    var rateCount: String? = null
    var noteCount: String? = null
    /**
     * keywords has no constructor parameter or column name, so only direct assignment sets it.
     */
    var keywords: String? = null

    constructor(
        id: String,
        name: String,
        memberId: String,
        memberName: String,
        requestDate: String,
        genreName: String,
        genre1: String,
        pageCount: String,
        finished: String,
        totalView: String,
        rateCount: String,
        noteCount: String
    ) {
        this.id = id
        this.name = name
        this.memberId = memberId
        this.memberName = memberName
        this.requestDate = requestDate
        this.genreName = genreName
        this.genre1 = genre1
        this.pageCount = pageCount
        this.finished = finished
        this.totalView = totalView
        this.rateCount = rateCount
        this.noteCount = noteCount
    }

    constructor()

    companion object {
        var parentTag = "updated_book"

        // Twelve names match the twelve parameters by position, so a new field needs the same
        // index in both; index 6, "genre1", pairs with genre1.
        var xmlColumns = arrayOf(
            "id",
            "name",
            "member_id",
            "member_name",
            "request_date",
            "genre_name",
            "genre1",
            "page_count",
            "finished",
            "total_view",
            "rate_count",
            "note_count",
        )
    }
}
