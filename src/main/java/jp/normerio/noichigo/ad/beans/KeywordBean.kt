/*
 * Holds one keyword string. Its parent tag and its single column are both named keyword.
 */
package jp.normerio.noichigo.ad.beans

class KeywordBean {
    var keyword: String? = null

    companion object {

        var parentTag = "keyword"

        var xmlColumns = arrayOf("keyword")
    }

}
