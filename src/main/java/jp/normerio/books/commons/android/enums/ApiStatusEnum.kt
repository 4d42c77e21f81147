package jp.normerio.books.commons.android.enums

/**
 * 処理結果ステータス
 */
enum class ApiStatusEnum(
    override val value: Int,
    override val label: String
) : CodeEnumIF {
    // API正常終了
    NORMAL(200, "正常終了"),
    // API異常終了：リクエストパラメータ
    PARAM_ERR(40001, "パラメータ不正"),
    // API異常終了：ログインエラー
    LOGIN_ERR(40101, "ログインエラー "),
    // API異常終了：DBアクセスエラー
    DB_ERR(50001, "DBエラー");

}
