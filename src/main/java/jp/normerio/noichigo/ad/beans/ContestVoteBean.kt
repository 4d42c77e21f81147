/*
 * Holds a single nullable string, rtCd, under the parent tag root.
 */
package jp.normerio.noichigo.ad.beans

class ContestVoteBean {
    var rtCd: String? = null

    companion object {
        var parentTag = "root"
    }
}
