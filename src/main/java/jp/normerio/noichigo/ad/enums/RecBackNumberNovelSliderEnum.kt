/*
 * Defines two slider tabs for finished back-number novels, long and medium/short. The tracking
 * name is just the label.
 */
package jp.normerio.noichigo.ad.enums

import android.graphics.Color
import jp.normerio.books.commons.android.enums.CodeEnumIF

internal enum class RecBackNumberNovelSliderEnum constructor(
        override var value: Int, override var label: String, var color: Int) : CodeEnumIF {
    FINISHED_LONG_NOVEL(0, "完結(長編)", Color.BLACK),
    FINISHED_SHORT_NOVEL(1, "完結(中･短編)", Color.BLACK);

    fun getTrackingName(): String {
        return label
    }

    companion object {
    }

}
