/*
 * Checks whether a password has an allowed form: 8 to 20 characters, each a digit, an ASCII letter
 * or ASCII punctuation, with at least two of those three kinds present. The whole-string pattern
 * is tested first. Then each kind is detected by removing its characters and checking whether the
 * string changed.
 */
package jp.normerio.books.commons.android.util

import java.util.regex.Pattern
import org.apache.commons.lang.StringUtils

object Validator {
    fun IsPasswordFormat(pass: String): Boolean {
        if (StringUtils.isEmpty(pass)) {
            return false
        } else {
            val pattern = Pattern.compile(PASS_REGEX)
            val matcher = pattern.matcher(pass)
            if (matcher.find()) {
                var resultCount = 0
                val pnum = Pattern.compile(NUMERIC_REGEX)
                val mnum = pnum.matcher(pass)

                // If removing every digit changes the string, at least one digit is present.
                if (pass != mnum.replaceAll("")) {
                    resultCount++
                }

                val palpha = Pattern.compile(ALPHA_REGEX)
                val malpha = palpha.matcher(pass)

                if (pass != malpha.replaceAll("")) {
                    resultCount++
                }

                val psymbol = Pattern.compile(SYMBOL_REGEX)
                val msymbol = psymbol.matcher(pass)

                if (pass != msymbol.replaceAll("")) {
                    resultCount++
                }

                // Example: "abcdefgh" has only letters, so one kind and false; "abcdefg1" has two
                // kinds and passes.
                if (resultCount < 2) {
                    return false
                }

                return true

            } else {
                return false
            }
        }
    }

    private val PASS_REGEX = "^[0-9a-zA-Z!-\\/:-@\\[-`{-~]{8,20}$"
    private val NUMERIC_REGEX = "[0-9]"

    private val ALPHA_REGEX = "[a-zA-Z]"

    /**
     * The four ranges together cover the printable ASCII punctuation that lies around the digits
     * and the letters.
     */
    private val SYMBOL_REGEX = "[!-\\/:-@\\[-`{-~]"
}
