/*
 * Lists the search kinds, coded 1, 2 and 4.
 */
package jp.normerio.noichigo.ad.enums

/**
 * 検索種別Enum
 */
internal enum class SearchTypeEnum constructor(val value: Int) {
    Title(1),
    UserName(2),
    Keyword(4)
}
