/*
 * Lists HTTP statuses as CodeEnumIF value and label pairs; only OK (200) is defined.
 */
package jp.normerio.books.commons.android.enums

/**
 * HTTPステータスコード
 */
enum class HttpStatusCodeEnum(
    override val value: Int,
    override val label: String
) : CodeEnumIF {
    OK(200, "OK");
}
