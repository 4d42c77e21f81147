/*
 * Simple XML binding for a single book's header and its list of rate entries, parsed from a root
 * element named root. Because strict is false, unknown elements are skipped. Because every mapping
 * has required set to false, any missing element leaves its property null. Annotations sit on both
 * getter and setter, so the framework reads and writes through the Kotlin property accessors.
 * Inside this class the name Common means the nested class below, not the package-level Common.
 */
package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * 書籍への評価とコメントを読み込むModel
 */
@Root(name = "root", strict = false)
class BookRateListByBookModel {

    // 共通部
    @get:Element(required = false, name = "common")
    @set:Element(required = false, name = "common")
    var common: Common? = null

    // 本の名前
    @get:Element(required = false, name = "book_name")
    @set:Element(required = false, name = "book_name")
    var bookName: String? = null

    // 著者の名前
    @get:Element(required = false, name = "book_user_name")
    @set:Element(required = false, name = "book_user_name")
    var bookUserName: String? = null

    // 星情報
    @get:Element(required = false, name = "star")
    @set:Element(required = false, name = "star")
    var star: String? = null

    /**
     * Filled from the bookRateList element with one BookRate per child. When the element is absent
     * the property stays null instead of becoming an empty list.
     */
    @get:ElementList(required = false, name = "bookRateList")
    @set:ElementList(required = false, name = "bookRateList")
    var bookRateList: List<BookRate>? = null

    /**
     * One rate entry. Star, ids and timestamps are all kept as raw Strings, so any numeric or date
     * handling has to parse them and allow for null.
     */
    @Element(required = false, name = "book_rate")
    class BookRate {

        // ID
        @get:Element(required = false, name = "rate_id")
        @set:Element(required = false, name = "rate_id")
        var rateId: String? = null

        // 評価
        @get:Element(required = false, name = "rate_star")
        @set:Element(required = false, name = "rate_star")
        var rateStar: String? = null

        // 感想文タイトル
        @get:Element(required = false, name = "rate_title")
        @set:Element(required = false, name = "rate_title")
        var rateTitle: String? = null

        // ユーザーネーム
        @get:Element(required = false, name = "user_name")
        @set:Element(required = false, name = "user_name")
        var userName: String? = null

        // 感想文
        @get:Element(required = false, name = "rate_comment")
        @set:Element(required = false, name = "rate_comment")
        var rateComment: String? = null

        // ネタバレ
        @get:Element(required = false, name = "neta")
        @set:Element(required = false, name = "neta")
        var neta: String? = null

        // 作成日時
        @get:Element(required = false, name = "created_at")
        @set:Element(required = false, name = "created_at")
        var createdAt: String? = null

        // 更新日時
        @get:Element(required = false, name = "updated_at")
        @set:Element(required = false, name = "updated_at")
        var updatedAt: String? = null
    }


    /**
     * 共通部Bean
     */
    class Common {
        // Aliveフラグ
        @get:Element(required = false, name = "alive")
        @set:Element(required = false, name = "alive")
        var alive: String? = null

        // AliveMessage
        @get:Element(required = false, name = "aliveMessage")
        @set:Element(required = false, name = "aliveMessage")
        var aliveMessage: String? = null
    }
}
