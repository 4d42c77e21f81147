/*
 * Maps a bookmark-save reply to a status and a process type naming whether the save inserted or
 * updated.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class SaveBookmarkBean {

    /**
     * Defaults to ERR_LOGIN, so a reply without status reads as a login error rather than 0 or OK.
     */
    var status: Int = ERR_LOGIN
    var data: Data? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Data {

        /**
         * Defaults to insert when process_type is absent.
         */
        @JsonProperty("process_type")
        var processType = PROCESS_TYPE_INSERT
    }

    companion object {

        const val PROCESS_TYPE_INSERT = "insert"
        const val PROCESS_TYPE_UPDATE = "update"

        // ステータス定義
        /** 200 OK */
        const val OK = 200
        /** 40101 Login_Error */
        const val ERR_LOGIN = 40101
    }
}
