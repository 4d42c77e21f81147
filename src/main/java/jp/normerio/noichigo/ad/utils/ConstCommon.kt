/*
 * Gathers names shared across screens: Intent extra keys, SharedPreferences file and key names,
 * cookie and user-agent settings, registration result codes and fixed user-facing messages. A
 * value stored under one of these keys is found again only by the same string, so renaming a value
 * here leaves data saved under the old one unread.
 */
package jp.normerio.noichigo.ad.utils

import jp.normerio.books.commons.android.constants.BooksConstants

object ConstCommon {
    /**
     * A plain val rather than const, so it is a field set when ConstCommon is first accessed
     * instead of being inlined into callers.
     */
    val API_URL_TOP = BooksConstants.API_URL

    /** アフィリエイトID Amazon */
    const val AFFILIATE_ID_AMAZON = 1
    /** アフィリエイトID 楽天   */
    const val AFFILIATE_ID_RAKUTEN = 2

    /** アプリ内フレーバー： 野いちご */
    const val FLAVOR_NOICHIGO = "noichigo"
    /** アプリ内フレーバー： berrys */
    const val FLAVOR_BERRYS = "berrys"

    /**
     * Kept as strings, so compare them as text, not as numbers.
     */
    const val SEX_MAN = "1"
    const val SEX_WOMAN = "2"

    const val STRING_EXTRA_USER_NAME = "userName"
    const val STRING_EXTRA_MAIL_ADDRESS = "mailAddress"
    const val STRING_EXTRA_KEY = "key"
    const val STRING_EXTRA_PASSWORD = "password"
    const val STRING_EXTRA_TITLE = "title"

    const val STRING_EXTRA_URL = "url"

    const val STRING_EXTRA_BIRTH_YEAR = "birthYear"
    const val STRING_EXTRA_BIRTH_MONTH = "birthMonth"
    const val STRING_EXTRA_BIRTH_DAY = "birthDay"

    const val STRING_EXTRA_MAIL_MAGA_BC = "mailMagaBc"
    const val STRING_EXTRA_MAIL_MAGA_NI = "mailMagaNi"

    /**
     * Upper case unlike the other extra keys; the exact spelling is what the receiver must look
     * up.
     */
    const val STRING_EXTRA_ROAD = "ROAD"

    const val STRING_EXTRA_HOW_TO_KNOW_INT = "howToKnowInt"
    const val STRING_EXTRA_JOB_INT = "jobInt"
    const val STRING_EXTRA_SEX = "sex"
    const val STRING_EXTRA_SECRET_QUESTION_ANSWER = "secretQuestionAnswer"
    const val STRING_EXTRA_SECRET_QUESTION_INT = "secretQuestionInt"
    const val STRING_EXTRA_POSTAL_CODE = "postalCode"

    const val STRING_EXTRA_BOOK_ID = "bookId"
    const val STRING_EXTRA_READ_PAGE = "readPage"
    const val STRING_EXTRA_AUTHOR_NAME = "authorName"
    const val STRING_EXTRA_BOOK_TITLE = "bookTitle"
    const val STRING_EXTRA_PAGE_ID = "pageId"
    const val STRING_EXTRA_PAGE_NUM = "pageNum"

    const val STRING_EXTRA_BOOK_IDS = "bookIds"
    const val STRING_EXTRA_DEEP_LINK = "deepLink"


    //*****************************************//
    //SharedPreference keys
    //*****************************************//

    const val SP_DEFAULT = "default"

    const val SP_WEB_LOGIN_EXPIRE_TIME = "webLoginExpireTime"

    /**
     * The stored key is the exact string shown; changing its spelling would orphan values already
     * saved under it.
     */
    const val SP_SHOWED_MSG = "shoedMsg"
    const val SP_NEXT_BASIC_INFO_TIME4KARTE = "nextBasicInfoTime4Karte"
    const val SP_UU = "uu"

    const val SP_DATA_VERSION = "versionData"
    const val SP_VERSION = "version"
    const val SP_LATEST_CHECKED_VERSION = "latestCheckedVersion"

    const val SP_DATA_AD_RATE = "adRate"
    const val SP_AD_RATE = "adRate"

    /**
     * A number rather than a key name, despite the SP_ prefix.
     */
    const val SP_NEXT_BASIC_INFO_INTERVAL4KARTE = 1

    const val SP_DATA_LOGIN = "loginData"
    const val SP_ONCE_LOGINED = "onceLogined"
    const val SP_LOGINED = "logined"
    const val SP_ID = "id"
    const val SP_UUID = "uuid"
    const val SP_READ_AFTER_RECT_AD = "readAfterRectAd"

    const val SP_DATA_CHAR_SETTING = "charSettingData"
    const val SP_CHAR_SIZE = "charSize"
    const val SP_CHAR_COLOR_TYPE = "charColorType"

    const val SP_WEB_SYNCED = "webSynced"
    const val SP_DATA_RECOMMEND = "recommendData"

    const val SP_FIREBASE_REGISTRATION_TOKEN = "firebaseRegistrationToken"

    const val SP_DATA_PUSH_SETTING = "pushSetting"
    const val SP_PUSH_TYPE = "pushType"
    const val SP_PUSH_ID = "pushId"
    const val SP_PUSH_ARG = "pushArg"
    const val SP_PUSH_URL = "pushUrl"

    const val SP_DATA_PUSH_NOTIFICATION = "pushNotification"

    const val SP_PUSH_DIALOG_STATUS = "pushDialogStatus"
    const val SP_PUSH_DIALOG_TIME = "pushDialogTime"
    const val SP_PUSH_KARTE_LINK = "pushKarteLink"

    const val SP_NEED_TO_UPDATE_PUSH_SETTING = "needToUpdatePushSetting"

    const val SP_PUSH_FIRST_SETTING_FLAG = "pushFirstSettingFlag"

    /**  uuid cookie用パラメータ名称  */
    const val UUID_COOKIE_NAME = "appClientUuid"

    //cookie関連パラメータ
    const val SESSION_COOKIE_TIME_OUT_TIME = 3480

    /** ユーザーエージェント追加情報 */
    const val ADDITIONAL_UA_FORMAT = " %s %s (%s)"

    /**
     * Three distinct codes; callers compare a result against these values.
     */
    const val USER_REGISTRATION_CODE_NORMAL = 0 // 通常
    const val USER_REGISTRATION_CODE_ERROR = 1 // エラー
    const val USER_REGISTRATION_CODE_FETAL = 2 // 登録異常
    /**
     * The strings true and false, not Booleans, so comparisons are on text.
     */
    const val MAIL_MAGAZINE_ON = "true"
    const val MAIL_MAGAZINE_OFF = "false"

    const val KIYAKU_URL_TITLE = ""
    const val PRIVACY_URL_TITLE = ""
    /**
     * Same text as Const.WRITER_NOTE_EDIT_URL_TITLE, but a separate constant, so editing one
     * leaves the other unchanged.
     */
    const val WRITER_NOTE_EDIT_URL_TITLE = "感想ノート管理"

    const val BOLD_DIVIDER_HEIGHT = 1

    /**
     * The same path that Const.APP_TOP_URL ends with.
     */
    const val APP_TOP_URI = "/webview"
    const val FRAGMENT_TAG_WEBVIEW = "WebViewFragment"

    const val ERROR_MESSAGE_POLLED = "本作品には、すでに投票済みです"

    /** 通信エラーメッセージ */
    const val NETWORK_ERROR_MSG = "データの取得に失敗しました。\r\n" + "アクセスし直してください。"


    const val MSG_FULL_OF_BOOK_IN_BS = "本棚がいっぱいです。"
    const val MSG_LOGIN_FAIL = "ログインに失敗しました。"

    /**
     * エラーページ表示時のURLとタイトル
     */
    const val ERROR_FILE_URL = "file:///android_asset/webview_error.html"
    /**
     * Shown together with ERROR_FILE_URL, a page in the app's android_asset folder, so the error
     * page loads without a network connection.
     */
    const val ERROR_PAGE_TITLE = "障害のお知らせ"

}
