/*
 * Simple XML binding for a list of reading reviews under a root element named root, handed to list
 * adapters through BookListGettable. Parsing fills common and bookRateList, and
 * getBookList4ListView then hands the list out without transforming it. Because strict is false
 * and nothing is required, missing elements leave properties null and unknown ones are ignored.
 */
package jp.normerio.books.commons.android.xml.model

import jp.normerio.books.commons.android.interfaces.BookListGettable
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * 読書感想文一覧のXMLを読み込むModel
 */
@Root(name = "root", strict = false)
class BookRateListModel : BookListGettable<Any> {

    /**
     * No nested Common is declared in this class, so this is the package-level Common with its
     * Serializable alive flag and message.
     */
    @get:Element(required = false, name = "common")
    @set:Element(required = false, name = "common")
    var common: Common? = null

    /**
     * Each child element maps to one Book, and an absent element keeps this property null.
     */
    @get:ElementList(required = false, name = "bookRateList")
    @set:ElementList(required = false, name = "bookRateList")
    var bookRateList: List<Book>? = null

    /**
     * Adapterに渡すリストデータ.
     *
     * @return リスト表示で利用するデータ
     */
    override fun getBookList4ListView(): List<Any>? {
        // Returns the parsed list itself, so callers get null when bookRateList was missing. A
        // List<Book> is accepted as List<Any> because Kotlin's read-only List is covariant.
        return bookRateList
    }

    /**
     * 読書感想文を含むBook情報.
     */
    @Root(name = "book", strict = false)
    class Book {

        // 評価ID
        @get:Element(required = false, name = "book_rate_id")
        @set:Element(required = false, name = "book_rate_id")
        var bookRateId: String? = null

        // 本のタイトル
        @get:Element(required = false, name = "book_title")
        @set:Element(required = false, name = "book_title")
        var bookTitle: String? = null

        // 著者名
        @get:Element(required = false, name = "book_user_name")
        @set:Element(required = false, name = "book_user_name")
        var bookUserName: String? = null

        // 感想文ユーザーネーム
        @get:Element(required = false, name = "user_name")
        @set:Element(required = false, name = "user_name")
        var userName: String? = null

        // ブックID
        @get:Element(required = false, name = "book_id")
        @set:Element(required = false, name = "book_id")
        var bookId: String? = null

        // 星情報
        @get:Element(required = false, name = "star")
        @set:Element(required = false, name = "star")
        var star: String? = null

        // タイトル
        @get:Element(required = false, name = "rate_title")
        @set:Element(required = false, name = "rate_title")
        var rateTitle: String? = null

        // 感想文
        @get:Element(required = false, name = "rate_comment")
        @set:Element(required = false, name = "rate_comment")
        var rateComment: String? = null

        // ネタ情報
        @get:Element(required = false, name = "neta")
        @set:Element(required = false, name = "neta")
        var neta: String? = null
    }
}
