/*
 * Keeps the status integer of a JSON reply, ignoring any other keys, and exposes it through
 * explicit accessor methods.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * 利用許諾登録結果
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class LoginUsageBean {

    /**
     * Remains 0 when the reply lacks status.
     */
    private var status: Int = 0

    fun getStatus(): Int {
        return status
    }

    fun setStatus(status: Int) {
        this.status = status
    }
}
