/*
 * Carries only the integer status, which stays 0 when absent.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class UpdatePushNotificationBean {

    var status: Int = 0
}
