/*
 * Defines what a book row must provide for list display, plus one mutator for the bookmark status.
 * Every getter returns a nullable value, so callers must handle absence, and numeric-looking data
 * such as counts and ranks comes back as strings.
 */
package jp.normerio.books.commons.android.interfaces

import jp.normerio.books.commons.android.xml.model.ProductModel

interface BookListElementable {
    fun getAuthorName(): String?

    fun isShowStatus(): Boolean?

    fun isNew(): Boolean?

    fun getProduct(): ProductModel?

    fun getMostPageNumber(): String?

    fun getHeadline(): String?

    fun getTotalCharacterCount(): String?

    fun getBookmarkStatus(): String?

    fun hasManga(): Boolean?

    fun hasVideo(): Boolean?

    fun hasComic(): Boolean?

    fun getPageCount(): String?

    fun getPvCount(): String?

    fun getBookId(): String?

    fun getFinish(): String?

    fun setBookmarkStatus(status: String?)

    fun getKeywords(): String?

    fun getBookName(): String?

    fun getComment(): String?

    fun getRank(): String?

    fun getLastRank(): String?

    fun getGenreName(): String?

    fun getRp(): String?

    fun getGenre1(): String?
}
