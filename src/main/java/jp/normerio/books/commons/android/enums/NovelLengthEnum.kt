/*
 * Search filter lengths. The codes are 0, 1, 2 and 4, and label2 is the wording used in search
 * results.
 */
package jp.normerio.books.commons.android.enums

/**
 * 小説の長さ
 */
enum class NovelLengthEnum(
    override val value: Int,
    override val label: String,
    val label2: String
    ) : CodeEnumIF {

    /**
     * 指定しない
     */
    ALL(0, "指定しない", "すべての作品"),
    /**
     * 長編
     */
    LONG(4, "長編", "長編作品"),
    /**
     * 中編
     */
    MEDIUM(2, "中編", "中編作品"),
    /**
     * 短編
     */
    SHORT(1, "短編", "短編作品");

    /**
     * For example, LONG gives "検索結果（長編作品）".
     */
    val trackingName: String
        get() = "検索結果（$label2）"

    companion object {
        @Throws(Throwable::class)
        fun valueOf(value: Int): NovelLengthEnum {
            for (nle in values()) {
                if (nle.value == value) {
                    return nle
                }
            }
            throw IllegalArgumentException("no such enum object for the value: $value")
        }
    }
}
