/*
 * Lists labels with codes and display names. trackingName wraps the label, so BLUE gives
 * "ホーム（ブルー）".
 */
package jp.normerio.books.commons.android.enums

/**
 * レーベル
 */
enum class NiLabelEnum(
    override val value: Int,
    override val label: String
) : CodeEnumIF {
    NOICHIGO(14, "野いちご文庫"),
    PINK(1, "ピンク"),
    BLUE(2, "ブルー"),
    STARTS_TANKOUBON(6, "単行本"),
    STARTS(13, "スタ文"),
    BLACK(4, "ブラック"),
    PERPLE(3, "パープル");

    val trackingName: String
        get() = "ホーム（$label）"
}
