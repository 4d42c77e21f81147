/*
 * Four nullable string fields, with "res" named as the parent tag.
 */
package jp.normerio.noichigo.ad.beans

class SignupBean {
    var data: String? = null
    var errors: String? = null
    var uu: String? = null
    var us: String? = null

    companion object {
        var parentTag = "res"
    }
}
