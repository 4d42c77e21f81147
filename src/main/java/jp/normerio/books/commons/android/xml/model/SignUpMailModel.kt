/*
 * Reads a sign-up mail response from a lenient "root" element into its own common block and a
 * statusCode string. Both are optional, so either can be null after parsing.
 */
package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * サインアップモデル
 */
@Root(name = "root", strict = false)
class SignUpMailModel  {
    @get:Element(name = "common", required = false)
    @set:Element(name = "common", required = false)
    var common: Common? = null

    @get:Element(name = "statusCode", required = false)
    @set:Element(name = "statusCode", required = false)
    var statusCode: String? = null

    /**
     * Nested inside this model, so changing its alive or aliveMessage mapping affects only this
     * response.
     */
    class Common {
        @get:Element(name = "alive", required = false)
        @set:Element(name = "alive", required = false)
        var alive: String? = null

        @get:Element(name = "aliveMessage", required = false)
        @set:Element(name = "aliveMessage", required = false)
        var aliveMessage: String? = null
    }
}
