/*
 * Maps a reply made of a status code and an optional data block holding a book name and a list of
 * integer error codes. The companion holds numeric codes for the status and for entries of errors,
 * to compare against after parsing.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class NoteCreateBean {

    var status: Int = 0
    /**
     * Null when the reply has no data object.
     */
    var data: Data? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Data {
        @JsonProperty("book_name")
        var bookName: String? = null

        /**
         * Starts as an empty list, so an absent errors key leaves nothing to iterate instead of
         * null.
         */
        var errors: List<Int> = ArrayList()
    }

    companion object {
        /** 200 OK */
        val OK = 200
        /** 400 BAD REQUEST */
        val NG = 400
        /** 40001 Parameter Error */
        val ERR_PARAM = 40001
        /** 40101 Authorization Error */
        val ERR_LOGIN = 40101
        /** 40501 Permission Deny Error */
        val ERR_SELF = 40501
        /** 40401 Notfound Error */
        val ERR_NOT_FOUND_BOOK = 40401

        /**
         * 本文が未入力
         */
        val ERR_NOTE_COMMENT_REQUIRED = 1
        /**
         * 本文が最大文字数を超えている
         */
        val ERR_NOTE_COMMENT_MAX = 2
        /**
         * 本文にNGワードが含まれている
         */
        val ERR_NOTE_COMMENT_NGWORD = 3
        /**
         * 投稿が許可されていない
         */
        val ERR_CLOSE_NOTE = 4
    }
}
