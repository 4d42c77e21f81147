/*
 * Holds a string total and three feeling entries, each with a matching value, under the parent tag
 * graph.
 */
package jp.normerio.noichigo.ad.beans

class FeelingCountBean {
    var totalCnt: String? = null
    var feeling1: String? = null
    var feeling2: String? = null
    var feeling3: String? = null
    var feeling1Val: String? = null
    var feeling2Val: String? = null
    var feeling3Val: String? = null

    companion object {

        var parentTag = "graph"
    }
}
