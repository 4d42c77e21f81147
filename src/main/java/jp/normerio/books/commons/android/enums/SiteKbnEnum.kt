/*
 * Lists site kinds as CodeEnumIF value and label pairs, numbered 1 to 3.
 */
package jp.normerio.books.commons.android.enums

/**
 * サイト区分(値はBooksConstants.SITE_ID_*と同じ)
 */
enum class SiteKbnEnum(
    override val value: Int,
    override val label: String
) : CodeEnumIF {
    NI(1, "ノーイチ"),
    BC(2, "BC"),
    DS(3, "ダレ作");
}
