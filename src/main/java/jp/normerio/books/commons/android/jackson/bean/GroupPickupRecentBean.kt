/*
 * Holds the Jackson-parsed recent group pickup response: a status plus an optional Data that wraps
 * a list of pickup frames, each with a nullable id and title. Unknown JSON keys are ignored at
 * every level.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * 最近のグループピックアップ(V2/group-pickup-recent)
 *
 * DataはBundleで渡すのでSerializable。中のPickupもSerializableにしておく。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GroupPickupRecentBean {
    var status: Int = 0
    var data: Data? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Data : Serializable {
        /**
         * Null, not empty, when the response has no pickups key.
         */
        var pickups: List<Pickup>? = null
    }

    /**
     * ピックアップ枠(idはgroup-pickup-frameのid)
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Pickup : Serializable {
        var id: Int? = null
        var title: String? = null
    }
}
