/*
 * Models a book-list response: a status, a login flag and a list of books, each carrying ranking,
 * page, bookmark, genre and product data. Every Book field is nullable, so any key the server
 * omits stays null instead of becoming 0 or false. Unknown keys are ignored on the top-level bean,
 * Data, Book and Product.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class BookListBean {
    /**
     * Null when the response has no data key, and status then keeps 0.
     */
    var data: Data? = null
    var status: Int = 0

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Data {
        var books: List<Book>? = null
        /**
         * Unlike books, this defaults to false rather than null when the key is absent.
         */
        var login: Boolean = false

        @JsonIgnoreProperties(ignoreUnknown = true)
        class Book {
            @JsonProperty("last_page_id")
            var lastPageId: Int? = null
            var secret: Boolean? = null
            @JsonProperty("last_page_number")
            var lastPageNumber: Int? = null
            @JsonProperty("most_page_number")
            var mostPageNumber: Int? = null
            @JsonProperty("total_character_count")
            var totalCharacterCount: Int? = null
            @JsonProperty("page_count")
            var pageCount: Int? = null
            var number: Int? = null
            var id: Int? = null
            @JsonProperty("member_id")
            var memberId: Int? = null
            var rank: Int? = null
            @JsonProperty("last_rank")
            var lastRank: Int? = null
            @JsonProperty("ranking_date")
            var rankingDate: String? = null
            /**
             * Nested product with an image URL and a list of affiliates, each holding an id and a
             * URL.
             */
            var product: Product? = null
            var rp: Int? = null
            @JsonProperty("has_comic")
            var hasComic: Boolean? = null
            @JsonProperty("has_video")
            var hasVideo: Boolean? = null
            @JsonProperty("most_page_id")
            var mostPageId: Int? = null
            var finished: Boolean? = null
            @JsonProperty("pv_count")
            var pvCount: Int? = null
            @JsonProperty("genre_name")
            var genreName: String? = null
            var genre1: Int? = null
            var name: String? = null
            @JsonProperty("user_name")
            var userName: String? = null
            var comment: String? = null
            var headline: String? = null
            var keywords: String? = null
            /**
             * Held as an Int here, whereas the list-row contract exposes bookmark status as a
             * String.
             */
            @JsonProperty("bookmark_status")
            var bookmarkStatus: Int? = null
            var recentlyReadPageNumber: Int? = null
            @JsonProperty("cover_image")
            var coverImage: String? = null
            @JsonProperty("active")
            var active: Boolean? = null

            @JsonIgnoreProperties(ignoreUnknown = true)
            class Product {
                class Affiliate {
                    var id: Int? = null
                    var url: String? = null
                }

                var affiliates: MutableList<Affiliate>? = null
                @JsonProperty("image_url")
                var imageUrl: String? = null
            }
        }
    }
}
