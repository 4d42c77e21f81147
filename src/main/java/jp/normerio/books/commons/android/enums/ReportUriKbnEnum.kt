/*
 * Lists report target URI kinds as CodeEnumIF pairs; unlike the other enums here, the constructor
 * takes the label before the value.
 */
package jp.normerio.books.commons.android.enums

/**
 * 通報対象のURI区分
 */
enum class ReportUriKbnEnum(
    override val label: String,
    override val value: Int
) : CodeEnumIF {
    Page("作品ページ", 1);
}
