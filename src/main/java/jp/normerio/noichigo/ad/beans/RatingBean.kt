/*
 * Holds one rating as nullable strings, with a five-field constructor and an empty one whose
 * result depends on the build flavour.
 */
package jp.normerio.noichigo.ad.beans

import jp.normerio.noichigo.ad.BuildConfig

/*
  評価
 */
class RatingBean {
    var id: String? = null
    var bookTitle: String? = null
    var bookUserName: String? = null
    var star: String? = null
    var userName: String? = null
    var rateTitle: String? = null
    var rateComment: String? = null
    var neta: String? = null
    var createAt: String? = null
    var updateAt: String? = null

    /**
     * id, bookTitle, bookUserName, createAt and updateAt are left null by this constructor.
     */
    constructor(
        star: String,
        userName: String,
        rateTitle: String,
        rateComment: String,
        neta: String
    ) {
        this.star = star
        this.userName = userName
        this.rateTitle = rateTitle
        this.rateComment = rateComment
        this.neta = neta
    }
    /**
     * Only on the noichigo flavour does rateTitle start non-null; on other flavours every field
     * stays null.
     */
    constructor() {
        if (BuildConfig.FLAVOR.equals("noichigo")) {
            rateTitle = ""
        }
    }
    companion object {
        var parentTag = "book_rate"
    }
}
