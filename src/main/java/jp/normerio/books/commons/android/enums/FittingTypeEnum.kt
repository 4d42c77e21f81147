package jp.normerio.books.commons.android.enums

/**
 * 画像の合わせ方
 */
enum class FittingTypeEnum {
    /** 合わせない */
    NONE,
    /** 幅に合わせる(縦横比は保つ) */
    FIT_TO_WIDTH
}
