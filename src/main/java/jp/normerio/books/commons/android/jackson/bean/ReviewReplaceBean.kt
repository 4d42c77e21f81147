/*
 * Holds the parsed result of posting or updating a review: the status and, on failure, a list of
 * error codes as strings. The companion lists both the five-digit request errors shared with
 * ReviewBean and the single-digit input validation codes.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * レビューの投稿・更新結果(V2/replace-review)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ReviewReplaceBean {
    var status: Int = 0
    var data: Data? = null

    /**
     * Validation codes 1 to 9 cover the title, body, rating and spoiler checks; like the other
     * codes, they must be converted before comparing them with the String entries of Data.errors.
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

        /** タイトル未入力 */
        const val ERR_TITLE_REQUIRED = 1
        /** タイトルが20文字を超える */
        const val ERR_TITLE_MAX = 2
        /** タイトルにNGワード */
        const val ERR_TITLE_NGWORD = 3
        /** 本文未入力 */
        const val ERR_COMMENT_REQUIRED = 4
        /** 本文が400文字を超える */
        const val ERR_COMMENT_MAX = 5
        /** 本文にNGワード */
        const val ERR_COMMENT_NGWORD = 6
        /** 評価未入力 */
        const val ERR_RATING_REQUIRED = 7
        /** 評価が1〜5以外 */
        const val ERR_RATING_IN = 8
        /** ネタバレの値が不正 */
        const val ERR_SPOILED_IN = 9
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Data {
        /**
         * エラーコード(NGのとき)
         */
        var errors: List<String> = ArrayList()
    }
}
