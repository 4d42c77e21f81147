/*
 * Holds the parsed response for the user's review of one book: the status and, in Data, the error
 * codes, the existing rating if there is one, and the book's name and author. Callers compare
 * status and the error entries against the companion constants.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 書いたレビュー(V2/review)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ReviewBean {
    var status: Int = 0
    var data: Data? = null

    /**
     * The error constants are Ints while Data.errors holds Strings, so matching an entry against
     * ERR_LOGIN needs a conversion; errors defaults to an empty list when the key is absent.
     */
    companion object {
        const val OK = 200
        const val NG = 400

        /** ログインエラー */
        const val ERR_LOGIN = 40101
        /** 作品が見つからない */
        const val ERR_NOT_FOUND_BOOK = 40401
        /** 自分の作品 */
        const val ERR_SELF = 40501
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Data {
        /**
         * エラーコード(NGのとき)
         */
        var errors: List<String> = ArrayList()
        /**
         * まだレビューを書いていなければnull
         */
        @JsonProperty("book_rate")
        var bookRate: BookRate? = null
        var book: Book? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class BookRate {
        var title: String? = null
        var comment: String? = null
        /**
         * 評価(1〜5)
         */
        var value: Int? = null
        /**
         * 2:ネタバレあり、1:なし
         */
        var type: Int = 0
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Book {
        var name: String? = null
        @JsonProperty("author_name")
        var authorName: String? = null
    }
}
