/*
 * Holds a status code and a password-check result whose isCorrect flag stays false unless the
 * response sets it.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class CheckSecretPasswordBean {
    var data: CheckSecretPasswordData? = null
    var status: Int = 0

    class CheckSecretPasswordData {
        var isCorrect: Boolean = false
    }
}
