/*
 * Fetches basic account information from the server and spreads the result in several ways: a
 * synchronous local broadcast with the whole bean, an asynchronous news count broadcast, a local
 * logout when the server reports the user as logged out, and optionally an identify call through
 * TrackingManager. The contents bit flags choose which parts the server returns; the short
 * constructor, for example, asks for 2|4|8 = 14. An optional AsyncTaskCallback receives the raw
 * result or the failure after all of this.
 */
package jp.normerio.noichigo.ad.utils

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fasterxml.jackson.databind.ObjectMapper

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.jackson.bean.BasicInfoBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.enums.SharedPreferenceEnum

/**
 * 基本情報(お知らせ件数・会員情報など)をサーバーから取得し、LocalBroadcastで通知するクラス。
 * 基本情報はBasicInfo(extra "basic-info")、お知らせ件数はNewsCount(extra "count")で送る。
 *
 * @param context Context
 * @param callback 取得後に結果を渡すコールバック(なければnull)
 * @param contents 取得する情報(BasicInfoContentBflagのrawValueの論理和)
 * @param identifies4Karte 取得した会員情報をKARTEにも送るか
 */
class BasicInfoNotificationHelper(
        context: Context,
        private val callback: AsyncTaskCallback<String?, Exception>?,
        private val contents: Int,
        private val identifies4Karte: Boolean) {

    /**
     * Only the application context is kept, since the async callback can outlive the caller.
     */
    private val context: Context = context.applicationContext

    /**
     * お知らせ・メッセージ・運営からのお知らせの件数を取得する (マイページのバッジとニュースタブ用)
     */
    constructor(context: Context) : this(context, null, BasicInfoContentBflag.CONTENT_NOTICE_COUNT.rawValue or
            BasicInfoContentBflag.CONTENT_MAIL_COUNT.rawValue or BasicInfoContentBflag.CONTENT_NEWS_COUNT.rawValue, false)

    /**
     * 取得する情報のフラグ
     */
    enum class BasicInfoContentBflag(val rawValue: Int) {
        /** 本棚・ブックマーク件数 */
        CONTENT_BOOKMARK_INFO(1),
        /** お知らせ件数 */
        CONTENT_NOTICE_COUNT(2),
        /** メッセージ件数 */
        CONTENT_MAIL_COUNT(4),
        /** 運営からのお知らせ件数 */
        CONTENT_NEWS_COUNT(8),
        /** 会員の詳細 */
        CONTENT_MEMBER_DETAIL(16)
    }

    /**
     * 基本情報を取得する
     */
    fun getBasicInfo() {
        val loginPref = context.getSharedPreferences(ConstCommon.SP_DATA_LOGIN, Context.MODE_PRIVATE)
        val logined = loginPref.getBoolean(ConstCommon.SP_LOGINED, false)
        // The member id and key are sent only while logged in; otherwise, or when stored as null,
        // they go as empty strings.
        val mem = if (logined) loginPref.getString(ConstCommon.SP_ID, "") ?: "" else ""
        val up = if (logined) loginPref.getString(ConstCommon.SP_UU, "") ?: "" else ""
        // The device id is read from the "deviceId" preferences file even when the user is logged
        // out.
        val uuid = context.getSharedPreferences("deviceId", Context.MODE_PRIVATE).getString(ConstCommon.SP_UUID, "") ?: ""
        // お知らせ件数は最後にお知らせタブを開いた日時より新しいもの
        val basicData = context.getSharedPreferences(SharedPreferenceEnum.BasicData.key, Context.MODE_PRIVATE)
        val newsCheckDateKey = SharedPreferenceEnum.BasicDataEnum.NewsCheckDate.key
        // The stored Long is sent as text only when the key exists; otherwise the parameter is
        // blank.
        val newsCheckDate = if (basicData.contains(newsCheckDateKey)) basicData.getLong(newsCheckDateKey, 0).toString() else ""

        // The contents flags go as an Int, and appId is fixed to "1" as in AdRateManager.
        val task = ContentsDataRequestTask(context, hashMapOf(
                "mem" to mem,
                "up" to up,
                "uuid" to uuid,
                "contents" to contents,
                "newsCheckDate" to newsCheckDate,
                "appId" to "1"))
        task.setCallback(BasicInfoCallback())
        task.execute(BooksConstants.API_URL + "/api/basic-info.json")
    }

    private inner class BasicInfoCallback : AsyncTaskCallback<String?, Exception> {

        override fun onFinishTask(result: String?) {
            // On a parse failure, the raw result is passed as the status argument of the
            // callback's onFailedTask, and nothing is broadcast.
            val bean = try {
                ObjectMapper().readValue(result, BasicInfoBean::class.java)
            } catch (e: Exception) {
                LogUtil.e(e)
                callback?.onFailedTask(result, e)
                return
            }
            val data = bean.data
            // With no data, nothing is broadcast and logout is not checked, but onFinishTask is
            // still called below.
            if (data != null) {
                val lbm = LocalBroadcastManager.getInstance(context)
                // マイページが先に受け取り、まだログイン中のうちにログアウトを処理できるよう同期で送る
                val basicInfoIntent = Intent(LocalBroadcastActionEnum.BasicInfo.actionName)
                basicInfoIntent.putExtra("basic-info", bean)
                lbm.sendBroadcastSync(basicInfoIntent)
                // The news count goes out asynchronously, and only when the server included it, so
                // receivers get it after this method returns.
                data.newsCount?.let { count ->
                    val newsCountIntent = Intent(LocalBroadcastActionEnum.NewsCount.actionName)
                    newsCountIntent.putExtra("count", count)
                    lbm.sendBroadcast(newsCountIntent)
                }

                // ログイン中なのにサーバーではログインしていない場合はログインデータをクリアする
                val loginPref = context.getSharedPreferences(ConstCommon.SP_DATA_LOGIN, Context.MODE_PRIVATE)
                // Local login is cleared only when the server explicitly says false; a null login
                // leaves it untouched. The web login expiry is reset to 0 along with the other
                // fields.
                if (data.login == false && loginPref.getBoolean(ConstCommon.SP_LOGINED, false)) {
                    val edit = loginPref.edit()
                    edit.putString(ConstCommon.SP_ID, "")
                    edit.putString(ConstCommon.SP_UU, "")
                    edit.putBoolean(ConstCommon.SP_LOGINED, false)
                    edit.putBoolean(ConstCommon.SP_SHOWED_MSG, false)
                    edit.putLong(ConstCommon.SP_WEB_LOGIN_EXPIRE_TIME, 0L)
                    edit.apply()
                }

                if (identifies4Karte) {
                    sendIdentifyInfo4Karte(data)
                }
            }
            // Called for every parsed response, whatever its status or data.
            callback?.onFinishTask(result)
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            // Task failures are passed straight through, and nothing is broadcast.
            callback?.onFailedTask(status, err)
        }
    }

    /**
     * 会員情報をKARTEに送る
     */
    private fun sendIdentifyInfo4Karte(data: BasicInfoBean.Data) {
        // A null login counts as logged out, in which case only IsLogin=false is sent.
        val login = data.login == true
        val map = HashMap<TrackingManager.KarteIdentifyParam, Any?>()
        map[TrackingManager.KarteIdentifyParam.IsLogin] = login
        if (login) {
            map[TrackingManager.KarteIdentifyParam.UserId] = data.memberId
            map[TrackingManager.KarteIdentifyParam.UserName] = data.userName
            map[TrackingManager.KarteIdentifyParam.BookshelfCount] = data.bookmarkCount
            map[TrackingManager.KarteIdentifyParam.BookmarkListCount] = data.bookmarkListCount
            map[TrackingManager.KarteIdentifyParam.FavBookmarkListCount] = data.favBookmarkListCount
            // Detail fields are added only when memberDetail is present; any value may be null,
            // which the map's Any? type allows.
            data.memberDetail?.let { detail ->
                map[TrackingManager.KarteIdentifyParam.Age] = detail.age
                map[TrackingManager.KarteIdentifyParam.Gender] = detail.gender
                map[TrackingManager.KarteIdentifyParam.ReviewCount] = detail.reviewCount
                map[TrackingManager.KarteIdentifyParam.NoteCount] = detail.noteCount
                map[TrackingManager.KarteIdentifyParam.TotalPv] = detail.totalPv
                map[TrackingManager.KarteIdentifyParam.PublicBookCount] = detail.publicBookCount
                map[TrackingManager.KarteIdentifyParam.ProductBookCount] = detail.productBookCount
            }
        }
        TrackingManager.sendIdentifyInfo4Karte(map)
    }
}
