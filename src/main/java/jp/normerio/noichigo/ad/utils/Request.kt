/*
 * Carries a URL, a cache directory, a status taken from Status, and a runnable to run for this
 * request.
 */
package jp.normerio.noichigo.ad.utils

import java.io.File

internal class Request(val url: String, val cacheDir: File, private val customRunnable: Runnable?) {

    // 0 : 待ち, 1 : ダウンロード中, 2 : ダウンロード済
    var status = Status.WAIT
        @Synchronized set

    val runnable: Runnable
        get() = customRunnable ?: defaultRunnable

    /**
     * Each read builds a new no-op Runnable, used when no custom one was given.
     */
    private val defaultRunnable: Runnable
        get() = Runnable { }

    interface Status {
        companion object {
            val WAIT = 0
            val LOADING = 1
            val LOADED = 2
        }
    }

}
