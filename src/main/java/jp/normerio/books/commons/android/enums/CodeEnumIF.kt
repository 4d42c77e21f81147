/*
 * Shared contract that lets each code enum expose an integer code and a label.
 */
package jp.normerio.books.commons.android.enums

interface CodeEnumIF{
    /**
     * コード値
     */
    val value: Int
    /**
     * ラベル
     */
    val label: String
}
