/*
 * Holds the status and, inside data, a uuid string from a preference update; data stays null when
 * absent.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class UpdatePreferringBookBean {


    var status: Int = 0

    var data: UpdatePreferringBookDataBean? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class UpdatePreferringBookDataBean {

        var uuid: String? = null
    }
}
