/*
 * Parses the response to creating a note reply: a common block, an action string, a list of notes
 * and an error message, all optional within a lenient "root" element. The notes reuse
 * ImpressionNoteListModel.ImpressionNote, so each entry can carry its reply and its note owner
 * flag.
 */
package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "root", strict = false)
class ImpressionNoteReplyCreateModel {

    @get:Element(name = "common", required = false)
    @set:Element(name = "common", required = false)
    var common: Common? = null

    @get:Element(name = "action", required = false)
    @set:Element(name = "action", required = false)
    var action: String? = null

    @get:ElementList(name = "impressionNoteList", required = false)
    @set:ElementList(name = "impressionNoteList", required = false)
    var impressionNoteList: List<ImpressionNoteListModel.ImpressionNote>? = null

    @get:Element(name = "errorMsg", required = false)
    @set:Element(name = "errorMsg", required = false)
    var errorMsg: String? = null

    class Common {

        @get:Element(name = "alive", required = false)
        @set:Element(name = "alive", required = false)
        var alive: String? = null

        @get:Element(name = "aliveMessage", required = false)
        @set:Element(name = "aliveMessage", required = false)
        var aliveMessage: String? = null
    }
}
