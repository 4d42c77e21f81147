/*
 * Serializable model of the alive flag and message in a common element. Unnamed elements take
 * their names from their properties.
 */
package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element
import java.io.Serializable

/**
 * XMLから読み取るCommonタグのModel
 */
@Element(name = "common")
class Common : Serializable {

    @get:Element(required = false)
    @set:Element(required = false)
    var alive: String? = null

    @get:Element(required = false)
    @set:Element(required = false)
    var aliveMessage: String? = null

    companion object {
        /**
         * Kept fixed so serialized instances stay compatible while the fields are unchanged.
         */
        private const val serialVersionUID = 6637172007592335695L
    }
}
