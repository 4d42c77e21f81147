/*
 * Holds the children of the res element: the us and uu values, and data, whose element name comes
 * from the property because no name is given.
 */
package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element

@Element(name = "res")
class MemberData {
    @get:Element(required = false)
    @set:Element(required = false)
    var data: String? = null

    @get:Element(name = "us", required = false)
    @set:Element(name = "us", required = false)
    var id: String? = null

    @get:Element(name = "uu", required = false)
    @set:Element(name = "uu", required = false)
    var password: String? = null
}
