/*
 * States of the push prompt dialog. valueOf(Int) maps a stored code back to a constant and throws
 * for anything outside 0 to 3.
 */
package jp.normerio.books.commons.android.enums

/**
 * プッシュダイアログのステータス
 */
enum class PushDialogStatusEnum(
    override val value: Int,
    override val label: String
) : CodeEnumIF {

    FIRST_TIME(0, "初期"),
    ON(1, "オン"),
    LATER(2, "後で"),
    NEVER(3, "もう表示しない");

    companion object {
        fun valueOf(value: Int): PushDialogStatusEnum {
            for (pdse in values()) {
                if (pdse.value == value) {
                    return pdse
                }
            }
            throw IllegalArgumentException("no such enum object for the value: $value")
        }
    }
}
