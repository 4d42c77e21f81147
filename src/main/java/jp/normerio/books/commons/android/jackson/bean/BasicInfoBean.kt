/*
 * Models the basic-info response for the current member: notice, mail and news counts, bookmark
 * counts, login state and a nested member detail. Top-level and data fields are nullable, so a
 * missing key stays null, while MemberDetail numbers default to 0. Every class here is
 * Serializable, so the whole tree can be Java-serialized together.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
class BasicInfoBean : Serializable {
    var status: Int? = null
    var data: Data? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Data : Serializable {
        @JsonProperty("notice_count")
        var noticeCount: Int? = null
        @JsonProperty("mail_count")
        var mailCount: Int? = null
        @JsonProperty("news_count")
        var newsCount: Int? = null
        @JsonProperty("member_id")
        var memberId: Int? = null
        @JsonProperty("user_name")
        var userName: String? = null
        @JsonProperty("bookmark_list_count")
        var bookmarkListCount: Int? = null
        @JsonProperty("fav_bookmark_list_count")
        var favBookmarkListCount: Int? = null
        @JsonProperty("bookmark_count")
        var bookmarkCount: Int? = null
        var login: Boolean? = null

        @JsonProperty("member_detail")
        var memberDetail: MemberDetail? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class MemberDetail : Serializable {
        @JsonProperty("age")
        var age: Int = 0
        /**
         * Keeps GENDER_NOT_SET when the JSON omits gender, so a server value equal to it cannot be
         * told apart from an absent key.
         */
        @JsonProperty("gender")
        var gender = GENDER_NOT_SET
        @JsonProperty("note_count")
        var noteCount: Int = 0
        @JsonProperty("product_book_count")
        var productBookCount: Int = 0
        @JsonProperty("public_book_count")
        var publicBookCount: Int = 0
        @JsonProperty("review_count")
        var reviewCount: Int = 0
        @JsonProperty("total_pv")
        var totalPv: Int = 0

        companion object {
            const val GENDER_NOT_SET = "未設定"
        }
    }
}
