/*
 * Simple XML binding for feeling poll results under a root element named root, handed to list
 * adapters through BookListGettable. After parsing, getBookList4ListView returns feelingPollList
 * as is. Each mapping is optional and strict is false, so absent elements stay null and extra ones
 * are ignored.
 */
package jp.normerio.books.commons.android.xml.model

import jp.normerio.books.commons.android.interfaces.BookListGettable
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * フィーリング調査のXMLを読み込むModel
 */
@Root(name = "root", strict = false)
class FeelingPollModel : BookListGettable<Any> {

    /**
     * Unlike FeelingCountModel, this class declares no nested Common, so this binds to the
     * package-level Common class.
     */
    @get:Element(required = false, name = "common")
    @set:Element(required = false, name = "common")
    var common: Common? = null

    /**
     * One FeelingPollBookModel per feeling_poll child. All its fields, including the three poll
     * feeling ids, are kept as Strings.
     */
    @get:ElementList(required = false, name = "feeling_poll_list")
    @set:ElementList(required = false, name = "feeling_poll_list")
    var feelingPollList: List<FeelingPollBookModel>? = null


    /**
     * Returns the same list reference, or null when feeling_poll_list was absent from the XML.
     */
    override fun getBookList4ListView(): List<Any>? {
        return feelingPollList
    }

    /**
     * フィーリング調査したBook情報.
     */
    @Root(name = "feeling_poll", strict = false)
    class FeelingPollBookModel {

        // ブックID
        @get:Element(required = false, name = "book_id")
        @set:Element(required = false, name = "book_id")
        var bookId: String? = null

        // 作成日時
        @get:Element(required = false, name = "created_at")
        @set:Element(required = false, name = "created_at")
        var createdAt: String? = null

        // オプション1
        @get:Element(required = false, name = "poll_feeling_id1")
        @set:Element(required = false, name = "poll_feeling_id1")
        var pollFeelingId1: String? = null

        // オプション2
        @get:Element(required = false, name = "poll_feeling_id2")
        @set:Element(required = false, name = "poll_feeling_id2")
        var pollFeelingId2: String? = null

        // オプション3
        @get:Element(required = false, name = "poll_feeling_id3")
        @set:Element(required = false, name = "poll_feeling_id3")
        var pollFeelingId3: String? = null

        // 本のタイトル
        @get:Element(required = false, name = "book_name")
        @set:Element(required = false, name = "book_name")
        var bookName: String? = null

        // ユーザーID
        @get:Element(required = false, name = "user_id")
        @set:Element(required = false, name = "user_id")
        var userId: String? = null

        // ユーザーネーム
        @get:Element(required = false, name = "user_name")
        @set:Element(required = false, name = "user_name")
        var userName: String? = null
    }
}
