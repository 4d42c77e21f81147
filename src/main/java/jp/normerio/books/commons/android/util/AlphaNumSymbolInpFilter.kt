/*
 * An InputFilter that rejects any typed or pasted chunk containing a character outside ASCII
 * letters, digits and symbols.
 */
package jp.normerio.books.commons.android.util

import android.text.InputFilter
import android.text.Spanned

/**
 * 半角英数字と記号だけを入力できるようにするフィルタ(パスワード用)
 */
class AlphaNumSymbolInpFilter : InputFilter {

    /**
     * Returning null keeps the edit as it is, and returning "" drops the whole inserted range, so
     * one bad character discards an entire paste.
     */
    override fun filter(source: CharSequence, start: Int, end: Int,
                        dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // 入力された文字に半角英数字・記号以外が含まれていれば入力させない
        return if (ALPHA_NUM_SYMBOL_REGEX.matches(source.subSequence(start, end))) {
            null
        } else {
            ""
        }
    }

    /**
     * The four symbol ranges together cover ASCII punctuation; space is excluded, and the trailing
     * * lets an empty source such as a deletion pass.
     */
    companion object {
        /**
         * Validator.IsPasswordFormatと同じ文字の範囲
         */
        private val ALPHA_NUM_SYMBOL_REGEX = Regex("[0-9a-zA-Z!-/:-@\\[-`{-~]*")
    }
}
