/*
 * Reads a login response from a lenient "root" element into a common block, a msg_cd code string
 * and a mem element read as Member. Any of the three may be absent, which leaves that property
 * null.
 */
package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "root", strict = false)
class Login {

    @get:Element(name = "common", required = false)
    @set:Element(name = "common", required = false)
    var common: Common? = null

    @get:Element(name = "msg_cd", required = false)
    @set:Element(name = "msg_cd", required = false)
    var msgCd: String? = null

    @get:Element(name = "mem", required = false)
    @set:Element(name = "mem", required = false)
    var member: Member? = null
}
