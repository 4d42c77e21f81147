/*
 * Holds the drawer API response that Jackson fills: a status code and an optional DrawerData with
 * the user name and unchecked and unread counts, ignoring unknown JSON keys at both levels, with
 * counts staying zero when absent.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * ドロワー関連の情報
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DrawerInfoBean {

    /**
     * APIからの応答ステータスコード
     */
    var status: Int = 0

    /**
     * APIからの応答データ本体
     */
    var data: DrawerData? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class DrawerData {
        /**
         * ユーザー名
         */
        var userName: String? = null
        /**
         * 未確認数
         */
        var uncheckedCount: Int = 0
        /**
         * 未読メール数
         */
        var unreadMailCount: Int = 0

        /**
         * 作者関連の未確認数
         */
        var authorUncheckedCount: Int = 0
    }
}
