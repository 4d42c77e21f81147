/*
 * Holds one topic's id, type, title and link as nullable strings; the companion keeps the matching
 * XML column names in the same order as these fields, plus the parent tag name.
 */
package jp.normerio.noichigo.ad.beans

class TopicsBean {
    // インスタンス変数
    var topicsId: String? = null
    var topicsType: String? = null
    var topicsTitle: String? = null
    var topicsLink: String? = null

    companion object {

        // XMLカラム名
        var xmlColumns = arrayOf(
                "topics_id"
                , "topics_type"
                , "topics_title"
                , "topics_link"
        )
        // XMLタグ名
        var parentTag = "topics"
    }
}
