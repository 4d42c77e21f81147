/*
 * Holds the app-version response: a status plus optional required and latest versions, their
 * messages and an update URL.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class AppVersionBean {
    var data: AppVersionDataBean? = null
    var status: Int = 0

    @JsonIgnoreProperties(ignoreUnknown = true)
    class AppVersionDataBean {
        var requiredVersion: String? = null

        var latestVersion: String? = null

        var latestVersionMsg: String? = null

        var requiredVersionMsg: String? = null

        var updateUrl: String? = null
    }
}
