/*
 * Filters out repeated taps: each instance remembers the time of the last accepted click, and
 * nowEventRunning returns true while a new click lands within the delay, 500 ms by default or the
 * milliseconds a caller passes.
 */
package jp.normerio.noichigo.ad.utils

class DoubleClickChecker {
    /**
     * Starts at 0, so the first call sees a very large interval and is always accepted.
     */
    private var oldClickTime: Long = 0

    // 以前のクリック時刻を記憶しておくプロパティ

    fun nowEventRunning(): Boolean {
        // Rejected clicks leave oldClickTime alone, so the window counts from the last accepted
        // one: taps at t, t+300 and t+600 with 500 ms give false, true, false. A negative
        // interval, as after the clock is set back, is also accepted.
        val newClickTime = System.currentTimeMillis()

        // クリックされた間隔を計算
        val clickInterval = newClickTime - oldClickTime

        // 負の値の場合は遅延時間内とみなさない
        if (0 <= clickInterval && clickInterval < CLICK_DELAY) {
            // クリック間隔が遅延時間内
            return true
        }

        // 新たなクリック時刻を記憶する
        oldClickTime = newClickTime

        return false
    }

    /**
     * Same steps as the overload above, but the window is the given number of milliseconds; it
     * shares oldClickTime with that overload.
     */
    fun nowEventRunning(miliSecondClickDelay: Int): Boolean {
        val newClickTime = System.currentTimeMillis()

        // クリックされた間隔を計算
        val clickInterval = newClickTime - oldClickTime

        // 負の値の場合は遅延時間内とみなさない
        if (0 <= clickInterval && clickInterval < miliSecondClickDelay) {
            // クリック間隔が遅延時間内
            return true
        }

        // 新たなクリック時刻を記憶する
        oldClickTime = newClickTime

        return false
    }

    companion object {

        // 連続クリック判定の遅延時間
        private val CLICK_DELAY = 500
    }
}
