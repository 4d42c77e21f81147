/*
 * Pins two rules with plain JUnit: isOverAppVersion is true only when the second version is
 * strictly newer and numeric, and IsPasswordFormat accepts only 8 to 20 characters that mix at
 * least two kinds.
 */
package jp.normerio.books.commons.android.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** 起動時のバージョン判定と会員登録のパスワード判定: ジョブが拠って立つ規則 */
class CommonRulesTest {

    @Test
    fun appVersionIsOverOnlyWhenStrictlyNewer() {
        assertTrue(CommonUtility.isOverAppVersion("4.0.0", "4.0.1"))
        // Versions with different segment counts still compare: the shorter "4.0" is newer than
        // "3.9.9".
        assertTrue(CommonUtility.isOverAppVersion("3.9.9", "4.0"))
        assertFalse(CommonUtility.isOverAppVersion("4.0.0", "4.0.0"))
        assertFalse(CommonUtility.isOverAppVersion("4.1.0", "4.0.9"))
        // 数字でない部分や空の版は判定しない
        assertFalse(CommonUtility.isOverAppVersion("4.0.0", "4.a.1"))
        assertFalse(CommonUtility.isOverAppVersion("", "5.0.0"))
    }

    @Test
    fun passwordNeedsEightToTwentyCharsOfTwoKinds() {
        assertTrue(Validator.IsPasswordFormat("abcd1234"))
        assertTrue(Validator.IsPasswordFormat("abcd!?-_"))
        assertFalse(Validator.IsPasswordFormat("abcdefgh"))
        // Six characters fail the length rule even though they mix letters and digits.
        assertFalse(Validator.IsPasswordFormat("abc123"))
        assertFalse(Validator.IsPasswordFormat("abe0c7aaa803642ef48a3"))
        // Characters that are not half-width fail, even with digits present.
        assertFalse(Validator.IsPasswordFormat("あいうえお1234"))
        assertFalse(Validator.IsPasswordFormat(""))
    }
}
