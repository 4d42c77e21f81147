package jp.normerio.noichigo.ad.enums

/**
 * ローカルブロードキャストIntentのAction名
 */
internal enum class LocalBroadcastActionEnum constructor(val actionName: String) {
    /** お知らせ件数更新  */
    NewsCount("newsCount"),
    /** 基本情報  */
    BasicInfo("basicInfo"),
    /** 検索用ジャンル選択  */
    SelectedGenre4Search("selectedGenre4Search"),
    /** 検索用感想選択  */
    SelectedFeeling4Search("selectedFeeling4Search"),
    /** Push通知設定状態から戻った時  */
    BackAtPushSetting("backAtPushSetting"),
    /** ログイン完了  */
    Logined("logined"),
    /** ログアウト  */
    LogOut("logOut"),
    /** ログイン画面で戻ボタン押下時  */
    LoginBackBtn("loginBackBtn");
}
