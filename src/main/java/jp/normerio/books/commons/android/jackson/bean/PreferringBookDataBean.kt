/*
 * Maps a reply of a status and a block of genre ids, keyword entries and a generation id. All
 * three classes are Java-serializable with fixed serialVersionUID values, so serialized instances
 * stay readable across compatible changes.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
class PreferringBookDataBean : Serializable {

    var status: Int = 0
    var data: PreferringData? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class PreferringData : Serializable {
        var genres: ArrayList<Int>? = null
        var keywords: ArrayList<PreferringKeywordBean>? = null
        var generationId: Int? = null

        companion object {

            private const val serialVersionUID = -8145345836136273142L
        }
    }

    /**
     * Has no ignoreUnknown annotation, so an unknown key inside a keyword entry follows the
     * ObjectMapper's own setting.
     */
    class PreferringKeywordBean : Serializable {
        var id: Int = 0
        var genre1: Int = 0
        var keyword: String? = null
        var status: Int = 0
        var selectedFlg: Int = 0

        companion object {

            private const val serialVersionUID = 7226846384704286814L
        }
    }

    companion object {

        private const val serialVersionUID = -2418273411392197817L
    }
}
