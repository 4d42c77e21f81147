/*
 * A serializable set of three poll feeling ids with a map of book strings.
 */
package jp.normerio.noichigo.ad.beans

import java.io.Serializable

class FeelingPollingBean : Serializable {
    var pollFeelingId1: String? = null
    var pollFeelingId2: String? = null
    var pollFeelingId3: String? = null
    /**
     * LinkedHashMap keeps insertion order and starts empty.
     */
    var books: MutableMap<String, String> = LinkedHashMap()

    companion object {

        var parentTag = "feelingPoll"
    }
}
