/*
 * Holds the parsed push notification type response; status and type both default to 0 when their
 * keys are absent.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * プッシュ通知種別(push-notification-type.json)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PushNotificationTypeBean {
    var status: Int = 0
    var data: Data? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Data {
        /**
         * 通知種別のビットの和
         */
        var type: Int = 0
    }
}
