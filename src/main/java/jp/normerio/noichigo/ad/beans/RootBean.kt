/*
 * Serializable holder; alive is a string defaulting to "false", and both message fields start
 * non-null.
 */
package jp.normerio.noichigo.ad.beans

import java.io.Serializable

class RootBean : Serializable {
    var id: String? = null
    var alive: String = "false"
    var aliveMessage: String = ""
    var errorMsg: String = ""
    var bookName: String? = null
    var star: String? = null
}
