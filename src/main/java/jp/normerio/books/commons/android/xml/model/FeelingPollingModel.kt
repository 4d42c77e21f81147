/*
 * Maps an XML response with a "root" element onto nested objects for Simple XML. The response
 * carries a common status block, a feeling poll block and an error message. Every element is
 * optional and unknown elements are skipped, so a response missing any part still parses and
 * leaves that property null. The poll block holds three poll feeling id strings and a list of
 * other books, each read from a "book_other" element. All four classes implement Serializable with
 * fixed serialVersionUID values, so the whole object graph can go through Java serialization.
 */
package jp.normerio.books.commons.android.xml.model

import java.io.Serializable

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "root", strict = false)
class FeelingPollingModel: Serializable {
    @get:Element(name = "common", required = false)
    @set:Element(name = "common", required = false)
    var common: Common? = null

    @get:Element(name = "feelingPoll", required = false)
    @set:Element(name = "feelingPoll", required = false)
    var feelingPoll: FeelingPoll? = null

    @get:Element(name = "errorMsg", required = false)
    @set:Element(name = "errorMsg", required = false)
    var errorMsg: String? = null

    class Common : Serializable {
        @get:Element(name = "alive", required = false)
        @set:Element(name = "alive", required = false)
        var alive: String? = null

        @get:Element(name = "aliveMessage", required = false)
        @set:Element(name = "aliveMessage", required = false)
        var aliveMessage: String? = null

        companion object {
            private const val serialVersionUID = 7724219882673818353L
        }
    }

    class FeelingPoll : Serializable {
        @get:Element(name = "pollFeelingId1", required = false)
        @set:Element(name = "pollFeelingId1", required = false)
        var pollFeelingId1: String? = null

        @get:Element(name = "pollFeelingId2", required = false)
        @set:Element(name = "pollFeelingId2", required = false)
        var pollFeelingId2: String? = null

        @get:Element(name = "pollFeelingId3", required = false)
        @set:Element(name = "pollFeelingId3", required = false)
        var pollFeelingId3: String? = null

        @get:ElementList(inline = true, required = false)
        @set:ElementList(inline = true, required = false)
        var otherBook: List<BookOther>? = null

        companion object {
            private const val serialVersionUID = -3141728315505788271L
        }
    }

    @Root(name = "book_other", strict = false)
    class BookOther : Serializable {

        @get:Element(name = "book_id", required = false)
        @set:Element(name = "book_id", required = false)
        var bookId: String? = null

        @get:Element(name = "book_name", required = false)
        @set:Element(name = "book_name", required = false)
        var bookName: String? = null

        companion object {
            private const val serialVersionUID = -5712667992997582033L
        }
    }

    companion object {
        private const val serialVersionUID = 2396587401867421946L
    }
}
