/*
 * Wraps the res child of a login response's mem element as MemberData, or leaves it null when res
 * is absent.
 */
package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element

@Element(name = "mem")
class Member {
    @get:Element(name = "res", required = false)
    @set:Element(name = "res", required = false)
    var data: MemberData? = null
}
