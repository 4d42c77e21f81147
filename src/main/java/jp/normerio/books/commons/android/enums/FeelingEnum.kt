/*
 * Lists the reader feelings, each with a code, a label and a bcLabel. bcLabel differs from label
 * only for MOVED and DREAM. The companion's valueOf(Int) turns a stored code back into a constant.
 */
package jp.normerio.books.commons.android.enums

/**
 * 感想
 *
 *  1:泣ける,2:切ない,3:感動した,4:ドキドキ,5:胸キュン,6:おもしろい,7:ワクワクする,8:怖い,9:ほのぼの
 *  10:スカッとする,11:元気が出る,12:夢がある,13:不思議な気分,14:ためになる,15:ビックリ
 */

enum class FeelingEnum(
    override val value: Int,
    override val label: String,
    val bcLabel: String
) : CodeEnumIF {

    // 0:無し
    NONE(0, "", ""),
    // 1:泣ける
    CRY(1, "泣ける", "泣ける"),
    // 2:切ない
    PAINFUL(2, "切ない", "切ない"),
    // 3:感動した
    MOVED(3, "感動した", "感動！"),
    // 4:ドキドキ
    POUNDING(4, "ドキドキ", "ドキドキ"),
    // 5:胸キュン
    BREAST_KYUN(5, "胸キュン", "胸キュン"),
    // 6:おもしろい
    FUNNY(6, "おもしろい", "おもしろい"),
    // 7:ワクワクする
    EXCITED(7, "ワクワクする", "ワクワクする"),
    // 8:怖い
    SCARY(8, "怖い", "怖い"),
    // 9:ほのぼの
    DIMLY(9, "ほのぼの", "ほのぼの"),
    // 10:スカッとする
    SATISFIED(10, "スカッとする", "スカッとする"),
    // 11:元気が出る
    FEEL_UPLIFTED(11, "元気が出る", "元気が出る"),
    // 12:夢がある
    DREAM(12, "夢がある", "夢いっぱい"),
    // 13:不思議な気分
    STRANGE(13, "不思議な気分", "不思議な気分"),
    // 14:ためになる
    POSITIVE(14, "ためになる", "ためになる"),
    // 15:ビックリ
    SURPRISED(15, "ビックリ", "ビックリ");

    companion object {
        /**
         * Overloads the generated valueOf(String) by parameter type and scans the constants in
         * order. For example, valueOf(0) gives NONE and valueOf(16) throws
         * IllegalArgumentException.
         */
        fun valueOf(value: Int): FeelingEnum {
            for (fe in values()) {
                if (fe.value == value) {
                    return fe
                }
            }
            throw IllegalArgumentException("no such enum object for the value: $value")
        }
    }
}
