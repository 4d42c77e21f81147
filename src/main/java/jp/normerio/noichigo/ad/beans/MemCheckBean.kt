/*
 * Holds three nullable strings under the parent tag res.
 */
package jp.normerio.noichigo.ad.beans

class MemCheckBean {
    var data: String? = null
    var uu: String? = null
    var us: String? = null

    companion object {

        var parentTag = "res"
    }

}
