/*
 * Holds the contest entry state for a book: entry flag, comment, banner image, vote status and
 * button labels.
 */
package jp.normerio.noichigo.ad.beans

class ContestEntryInfoBean {
    var bookId: String? = null
    var entryFlg: String? = null
    var authorComment: String? = null
    var entryBannerImg: String? = null
    var voted: String? = null
    var voteBtnTxt: String? = null
    var alreadyBtnTxt: String? = null

    companion object {
        var parentTag = "root"
    }
}
