/*
 * Controls how often the before-reading interstitial appears, using an ad rate fetched from the
 * server. The raw JSON of a successful fetch is kept in the ad-rate preferences and is re-parsed
 * for the interval on each check. A counter in the same file tracks book openings since the last
 * ad. For each opening, callers check shouldDisplayAdBeforeReading before calling
 * countUpAdBeforeReading.
 */
package jp.normerio.noichigo.ad.utils

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.ads.AdRequest

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.enums.ApiStatusEnum
import jp.normerio.books.commons.android.jackson.bean.AppAdRateBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.LogUtil

/**
 * 広告の表示率(サーバーの広告レート)を扱うクラス。
 * 広告レートはSharedPreferenceに保存し、読む前の広告は本を開いた回数で表示する。
 */
class AdRateManager {

    /**
     * 広告レートを取得して保存する。取得できなかった場合は前回保存したものを使う。
     */
    fun getAppAdRate(context: Context) {
        // The callback gets the application context, so the pending request does not hold an
        // activity.
        val task = ContentsDataRequestTask(context, hashMapOf("appId" to "1"))
        task.setCallback(AppAdRateCallback(context.applicationContext))
        task.execute(BooksConstants.API_URL + "/api/app-ad-rate.json")
    }

    /**
     * 広告の表示情報を読み直し、読む前の広告を表示する回なら広告を読み込んでおく
     */
    fun initDisplayAdInfo(context: Context) {
        // Skips loading while InterstitialAdManager already holds an ad.
        if (shouldDisplayAdBeforeReading(context) && InterstitialAdManager.mAdBeforeReading == null) {
            InterstitialAdManager.loadAdBeforeReading(context)
        }
    }

    /**
     * 読む前の広告を表示する回か。
     * 広告レートのbook_page_rect_time回に1回(前回の広告から数えてその回数目に本を開いたとき)表示する。
     */
    fun shouldDisplayAdBeforeReading(context: Context): Boolean {
        val denominator = getBookPageAdDenominator(context)
        // A missing or unreadable rate gives 0, so no ad is shown before reading.
        if (denominator <= 0) {
            return false
        }
        val count = getPreferences(context).getInt(ConstCommon.SP_READ_AFTER_RECT_AD, 0)
        // With interval 3, stored counts of 0, 1 and 2 give 1, 2 and 3 against 3, so every third
        // opening shows the ad.
        return count + 1 >= denominator
    }

    /**
     * 本を開いた回数を数える。読む前の広告を表示した回で0に戻る。
     */
    fun countUpAdBeforeReading(context: Context) {
        val preferences = getPreferences(context)
        var count = preferences.getInt(ConstCommon.SP_READ_AFTER_RECT_AD, 0) + 1
        // The count wraps to 0 at the interval, so it stays below the interval; with an interval
        // of 0 or less it stays 0.
        if (count >= getBookPageAdDenominator(context)) {
            count = 0
        }
        preferences.edit().putInt(ConstCommon.SP_READ_AFTER_RECT_AD, count).apply()
    }

    /**
     * 保存されている広告レートの、読む前の広告を表示する間隔。保存されていなければ0
     */
    private fun getBookPageAdDenominator(context: Context): Int {
        val json = getPreferences(context).getString(ConstCommon.SP_AD_RATE, null) ?: return 0
        return try {
            // Any failure while parsing the stored JSON is logged and treated as 0.
            ObjectMapper().readValue(json, AppAdRateBean::class.java).data.bookPageAdDenominator
        } catch (e: Exception) {
            LogUtil.e(e)
            0
        }
    }

    /**
     * 広告レート取得のコールバック。正常に取得できたときだけ保存する
     */
    private class AppAdRateCallback(private val context: Context) : AsyncTaskCallback<String?, Exception> {

        override fun onFinishTask(result: String?) {
            // An unparsable result is logged and not saved, so the previous rate stays in place.
            val bean = try {
                ObjectMapper().readValue(result, AppAdRateBean::class.java)
            } catch (e: Exception) {
                LogUtil.e(e)
                return
            }
            // The raw response string is stored only when its status is NORMAL.
            if (bean.status == ApiStatusEnum.NORMAL.value) {
                getPreferences(context).edit().putString(ConstCommon.SP_AD_RATE, result).apply()
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            // 前回保存した広告レートをそのまま使う
        }
    }

    companion object {

        fun createAdRequest(): AdRequest {
            return AdRequest.Builder().build()
        }

        /**
         * The rate JSON and the opening counter live in this one preferences file.
         */
        private fun getPreferences(context: Context) =
                context.getSharedPreferences(ConstCommon.SP_DATA_AD_RATE, Context.MODE_PRIVATE)
    }
}
