/*
 * Maps a ranking reply into a list of RankingBook entries and exposes them to list code through
 * BookListGettable and BookListElementable. Jackson fills each entry by its annotated JSON names.
 * The interface getters then either return a stored value, rename a field (title as book name,
 * userName as author, genre as genre1) or return a fixed value for features ranking rows do not
 * show. Numeric values such as rank, page count and view count are all held as strings.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import jp.normerio.books.commons.android.interfaces.BookListElementable
import jp.normerio.books.commons.android.interfaces.BookListGettable
import jp.normerio.books.commons.android.xml.model.ProductModel

@JsonIgnoreProperties(ignoreUnknown = true)
class RankingBean : BookListGettable<Any> {

    var status: Int = 0
    var data: List<RankingBook>? = null

    /**
     * Returns data itself widened to List<Any>, so it is null when the reply had no data key.
     */
    override fun getBookList4ListView(): List<Any>? = this.data

    @JsonIgnoreProperties(ignoreUnknown = true)
    class RankingBook : BookListElementable {

        /**
         * None of the overrides below returns this date, so it is reachable only through the
         * property.
         */
        @JsonProperty("ranking_date")
        var rankingDate: String? = null

        @JsonProperty("rank")
        private var rank: String? = null

        @JsonProperty("last_rank")
        private var lastRank: String? = null

        @JsonProperty("rp")
        private var rp: String? = null

        /**
         * Public property that also backs getBookName, as userName backs getAuthorName.
         */
        @JsonProperty("title")
        var title: String? = null

        @JsonProperty("user_name")
        var userName: String? = null

        @JsonProperty("book_id")
        private var bookId: String? = null

        @JsonProperty("finish")
        private var finish: String? = null

        @JsonProperty("genre")
        var genre: String? = null

        @JsonProperty("genre_name")
        private var genreName: String? = null

        @JsonProperty("page_count")
        private var pageCount: String? = null

        @JsonProperty("total_character_count")
        private var totalCharacterCount: String? = null

        @JsonProperty("pv_count")
        private var pvCount: String? = null

        @JsonProperty("keywords")
        private var keywords: String? = null

        @JsonProperty("bookmark_status")
        private var bookmarkStatus: String? = null

        /**
         * Parsed as a nested ProductModel object rather than a string, unlike the other fields.
         */
        @JsonProperty("product")
        private var product: ProductModel? = null

        override fun getRank(): String? {
            return rank
        }

        fun setRank(rank: String?) {
            this.rank = rank
        }

        override fun getLastRank(): String? {
            return lastRank
        }

        fun setLastRank(lastRank: String?) {
            this.lastRank = lastRank
        }

        override fun getRp(): String? {
            return rp
        }

        fun setRp(rp: String?) {
            this.rp = rp
        }

        override fun getBookId(): String? {
            return bookId
        }

        fun setBookId(bookId: String?) {
            this.bookId = bookId
        }

        override fun getFinish(): String? {
            return finish
        }

        fun setFinish(finish: String?) {
            this.finish = finish
        }

        override fun getGenreName(): String? {
            return genreName
        }

        fun setGenreName(genreName: String?) {
            this.genreName = genreName
        }

        override fun getPageCount(): String? {
            return pageCount
        }

        fun setPageCount(pageCount: String?) {
            this.pageCount = pageCount
        }

        override fun getTotalCharacterCount(): String? {
            return totalCharacterCount
        }

        fun setTotalCharacterCount(totalCharacterCount: String?) {
            this.totalCharacterCount = totalCharacterCount
        }

        override fun getPvCount(): String? {
            return pvCount
        }

        fun setPvCount(pvCount: String?) {
            this.pvCount = pvCount
        }

        override fun getKeywords(): String? {
            return keywords
        }

        fun setKeywords(keywords: String?) {
            this.keywords = keywords
        }

        override fun getBookmarkStatus(): String? {
            return bookmarkStatus
        }

        /**
         * The only setter marked override, so the interface itself requires bookmark status to be
         * writable after parsing, while the other setters exist only for this class.
         */
        override fun setBookmarkStatus(bookmarkStatus: String?) {
            this.bookmarkStatus = bookmarkStatus
        }

        override fun getProduct(): ProductModel? {
            return product
        }

        fun setProduct(product: ProductModel?) {
            this.product = product
        }

        override fun getBookName(): String? {
            return title
        }

        override fun getAuthorName(): String? {
            return userName
        }

        /**
         * Fixed false: no field of the reply is consulted, so ranking rows never report as new.
         */
        override fun isNew(): Boolean? {
            // ランキングには出さない
            return false
        }

        override fun getGenre1(): String? {
            return genre
        }

        override fun getComment(): String? {
            // ランキングには出さない
            return null
        }

        override fun getHeadline(): String? {
            // ランキングには出さない
            return null
        }

        override fun getMostPageNumber(): String? {
            // ランキングには出さない
            return null
        }

        override fun hasVideo(): Boolean? {
            // ランキングには出さない
            return false
        }

        /**
         * Always true, regardless of any parsed field, unlike the fixed false or null overrides
         * around it.
         */
        override fun isShowStatus(): Boolean? = true

        override fun hasManga(): Boolean? {
            // ランキングには出さない
            return false
        }

        override fun hasComic(): Boolean? {
            // ランキングには出さない
            return false
        }
    }
}
