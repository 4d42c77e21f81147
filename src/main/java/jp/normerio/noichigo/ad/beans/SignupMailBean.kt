/*
 * One nullable statusCode field, with "root" named as the parent tag.
 */
package jp.normerio.noichigo.ad.beans

class SignupMailBean {
    var statusCode: String? = null

    companion object {
        var parentTag = "root"
    }
}
