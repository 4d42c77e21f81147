/*
 * Places where a report was made. The constructor takes the label first, and School holds code 6
 * although it is declared before Other (5).
 */
package jp.normerio.books.commons.android.enums

/**
 * 通報が行われた場所
 */
enum class ReportLocationEnum(
    override val label: String,
    override val value: Int
)  : CodeEnumIF {
    AdvertisementBBS("宣伝BBS", 1),
    Novel("小説", 2),
    Review("レビュー", 3),
    Note("感想ノート", 4),
    School("野いちご学園", 6),
    Other("その他", 5);
}
