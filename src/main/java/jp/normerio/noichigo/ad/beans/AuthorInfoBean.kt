/*
 * Holds an author info response: an integer status, 0 by default, and nullable data carrying the
 * member's profile fields and a list of timestamped log entries.
 */
package jp.normerio.noichigo.ad.beans

class AuthorInfoBean {
    var status: Int = 0
    var data: AuthorInfoData? = null

    class AuthorInfoData {
        var member_id: String? = null
        var created_at: String? = null
        var user_name: String? = null
        var logs: List<AuthorInfoLog>? = null
        var profile: String? = null
        var favorite_author: String? = null
        var favorite_author2: String? = null
        var favorite_author3: String? = null
        var favorite_author4: String? = null
        var favorite_author5: String? = null
        var q1: String? = null
        var q2: String? = null
        var favorite_authors: String? = null

    }

    /**
     * One log entry: its text and its creation time.
     */
    class AuthorInfoLog {
        var text: String? = null
        var created_at: String? = null
    }
}
