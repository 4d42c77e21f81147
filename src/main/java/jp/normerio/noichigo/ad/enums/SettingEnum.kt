/*
 * Defines the settings menu entries, plus the lists shown when logged out and when logged in. Both
 * lists keep declaration order.
 */
package jp.normerio.noichigo.ad.enums

import jp.normerio.books.commons.android.enums.CodeEnumIF

internal enum class SettingEnum constructor(override val value: Int, override val label: String) : CodeEnumIF {
    USER_REGIST(1, "会員登録"),
    USER_INFO_ADMIN(2, "登録情報管理"),
    ABOUT_APP(3, "このアプリについて"),
    LOG_OUT(4, "ログアウト");


    companion object {

        /**
         * Looks up an entry by code. Any code outside 1 to 4 throws IllegalArgumentException.
         */
        fun valueOf(value: Int): SettingEnum {
            for (ba in SettingEnum.values()) {
                if (ba.value == value) {
                    return ba
                }
            }
            throw IllegalArgumentException("no such enum object for the value: "
                    + value)
        }

        /**
         * Leaves out account management and logout, so a logged-out user sees USER_REGIST and
         * ABOUT_APP.
         */
        fun getSettingEnum4NoLogin(): List<SettingEnum> {
            val result = ArrayList<SettingEnum>()
            for (se in SettingEnum.values()) {
                if(USER_INFO_ADMIN != se && SettingEnum.LOG_OUT != se) {
                    result.add(se)
                }
            }
            return result
        }

        /**
         * Leaves out registration only, which gives USER_INFO_ADMIN, ABOUT_APP and LOG_OUT.
         */
        fun getSettingEnum4Login(): List<SettingEnum> {
            val result = ArrayList<SettingEnum>()
            for (se in SettingEnum.values()) {
                if(USER_REGIST != se) {
                    result.add(se)
                }
            }
            return result
        }
    }

}
