/*
 * Holds one row of recently read books as nullable strings. Writes go through the public setX
 * functions, while the properties keep their setters private, so reading code cannot assign them
 * directly.
 */
package jp.normerio.noichigo.ad.beans

/**
 * 最近読んだ本(RecentlyReadBooksテーブルの1行)
 *
 * 値はNoichigoDBがsetXで詰め、読む側はプロパティで参照する。
 */
class RecentlyReadBookBean {
    /** 本ID */
    var bookId: String? = null
        private set
    /** 本のタイトル */
    var bookTitle: String? = null
        private set
    /** ジャンルID */
    var genreId: String? = null
        private set
    /** 作家名 */
    var authorName: String? = null
        private set
    /** 読んだページ */
    var readPage: String? = null
        private set
    /** 総ページ数 */
    var totalPage: String? = null
        private set

    /**
     * Each setX stores its argument unchanged, null included.
     */
    fun setBookId(bookId: String?) {
        this.bookId = bookId
    }

    fun setBookTitle(bookTitle: String?) {
        this.bookTitle = bookTitle
    }

    fun setGenreId(genreId: String?) {
        this.genreId = genreId
    }

    fun setAuthorName(authorName: String?) {
        this.authorName = authorName
    }

    fun setReadPage(readPage: String?) {
        this.readPage = readPage
    }

    fun setTotalPage(totalPage: String?) {
        this.totalPage = totalPage
    }
}
