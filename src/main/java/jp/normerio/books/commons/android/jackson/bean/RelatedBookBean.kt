/*
 * Holds the parsed related book list: a status and a nullable list of book entries. Snake_case
 * keys are mapped through JsonProperty and the rest by property name; any field missing from the
 * JSON stays null.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * 関連する本(ajax-related-book.json)
 *
 * Intentで本メニューへ渡すのでSerializable。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class RelatedBookBean : Serializable {
    var status: Int = 0
    /**
     * Null, not an empty list, when the response has no data key.
     */
    var data: List<Data>? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Data : Serializable {
        @JsonProperty("book_id")
        var bookId: Int? = null
        @JsonProperty("book_name")
        var bookName: String? = null
        @JsonProperty("user_name")
        var userName: String? = null
        @JsonProperty("genre_name")
        var genreName: String? = null
        @JsonProperty("page_count")
        var pageCount: Int? = null
        /**
         * 表紙のあらすじ
         */
        var cover: String? = null
        var keywords: List<String>? = null
    }
}
