/*
 * Sends screen views and custom events to Firebase Analytics and to the Karte tracker. A
 * ScreenInfo wraps one ScreenEnum entry, and its track method sends a Karte view, a Firebase
 * screen-view event, or both, as the entry's ScreenTypeEnum selects. Custom Firebase events go
 * through sendEventTracking or sendEventTracking4Activity into logEventWithFirebase, which adds
 * the screen, category, action and label parameters. initFirebaseAnalytics must run before any
 * Firebase path, because reading the unassigned lateinit firebaseAnalytics throws
 * UninitializedPropertyAccessException. lastScreenName is shared state: sendScreenTracking4GA
 * writes it, and logEventWithFirebase falls back to it.
 */
package jp.normerio.noichigo.ad.utils

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import io.karte.android.tracking.Tracker

import java.io.Serializable
import java.util.EnumMap
import java.util.HashMap

import jp.normerio.books.commons.android.enums.SiteKbnEnum

import org.apache.commons.lang.StringUtils
import org.json.JSONObject

/**
 * TrackingManager
 *
 * Googleアナリティクス、カルテへのストラック処理を統合管理するオブジェクト
 */
object TrackingManager {
    /**
     * FirebaseAnalytics
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * 直前のスクリーン名
     */
    var lastScreenName: String? = null

    /**
     * Firebase用のタグを出力する際に使用するenum
     */
    enum class NiFirebaseAnalyticsParam(val label: String) {
        /**
         * Each label is a Bundle key. The screen-view path writes only ScreenName, while
         * logEventWithFirebase writes all four.
         */
        ScreenName("ni_screen_name"),
        Category("ni_category"),
        Action("ni_action"),
        Label("ni_label")
    }

    /**
     * カルテのアナリティクスイベントタグを出力する際に使用するenum
     */
    enum class KarteEvent(val value: String) {
        /**
         * sendEvent4Karte passes the value string to Tracker.track as the event name.
         */
        BookCoverOpen("book_cover_open"),
        BookReadStart("book_read_start"),
        BookReading("book_reading"),
        BookReadEnd("book_read_end"),
        AddBookmark("add_bookmark"),
        AddBookshelf("add_bookshelf"),
        FanRegistration("fan_registration"),
        CreateReview("create_review"),
        CreateNote("create_note"),
        CreateFeeling("create_feeling"),
        SignupMail("signup_mail"),
        OpenAuthorInfo("open_author_info"),
        WriterCreateBook("writer_create_book"),
        WriterAddBookKeyword("writer_add_book_keyword"),
        WriterUpdateBookBody("writer_update_book_body"),
        WriterFinishBook("writer_finish_book"),
        OpenPushNotification("open_push_notification"),
        OpenRecommendedBook("open_recommended_book"),
        OpenSnsShare("open_sns_share"),
        GoToBookstore("go_to_bookstore")
    }

    /**
     * カルテのアナリティクスイベントタグのオプションパラメータキーを出力する際に使用するenum
     */
    enum class KarteEventParam(val value: String) {
        /**
         * sendEvent4Karte turns each value into a JSON key, with the caller's Any? value stored
         * under it.
         */
        AuthorId("author_id"),
        AuthorName("author_name"),
        AuthorProductCount("author_product_count"),
        BookId("book_id"),
        BookName("book_name"),
        GenreName("genre_name"),
        IsFinished("is_finished"),
        IsProduct("is_product"),
        Keywords("keywords"),
        Page("page"),
        PushNotificationId("push_notification_id"),
        ReadCharacterCount("read_character_count"),
        Store("store"),
        TotalCharacterCount("total_character_count"),
        SnsType("sns_type")
    }

    /**
     * This is the key type of ScreenInfo.karteOptionalParams, which is sent with Tracker.view.
     */
    enum class KarteViewOptionalParam(val value: String) {
        ViewId("view_id")
    }

    /**
     * ストアを出力する際に使用するenum
     */
    enum class Store(val storeName: String) {
        Amazon("Amazon"),
        Rakuten("楽天")
    }

    /**
     * カルテのユーザー属性
     */
    enum class KarteIdentifyParam(val value: String) {
        /**
         * sendIdentifyInfo4Karte uses these values as JSON keys in the object it passes to
         * Tracker.identify.
         */
        UserId("user_id"),
        UserName("name"),
        IsLogin("is_login"),
        Age("age"),
        Gender("gender"),
        BookshelfCount("bookshelf_count"),
        BookmarkListCount("bookmark_list_count"),
        FavBookmarkListCount("fav_bookmark_list_count"),
        ReviewCount("review_count"),
        NoteCount("note_count"),
        TotalPv("total_pv"),
        PublicBookCount("public_book_count"),
        ProductBookCount("product_book_count")
    }

    /**
     * カルテのViewに付記する属性
     */
    enum class KarteViewParam(val value: String) {
        ViewName("view_name"),
        Title("title")
    }

    /**
     * ScreenInfo.track reads this. GaKarte sends to both trackers, OnlyGa only to Firebase and
     * OnlyKarte only to Karte. No ScreenEnum entry uses OnlyKarte.
     */
    enum class ScreenTypeEnum {
        GaKarte,
        OnlyGa,
        OnlyKarte
    }

    /**
     * トラッキングするスクリーンの列挙
     */
    enum class ScreenEnum(
            val viewName: String,
            val gaTitle: String,
            val karteTitle: String? = null,
            val screenTypeEnum: ScreenTypeEnum = ScreenTypeEnum.GaKarte
    ) {
        /**
         * Entries with two arguments have a null karteTitle, so ScreenInfo reuses gaTitle for
         * Karte: Home gives "ホーム" on both sides. The screen type defaults to GaKarte.
         */
        Home("home", "ホーム"),

        /**
         * A third argument gives Karte a different title from the Firebase one.
         */
        GroupPickupFrameList("group_pickup_frame_list", "グループピックアップ（定番枠）", "グループピング定番枠"),
        GroupPickupList("group_pickup_list", "グループピックアップ", "グループピング"),
        FinishedList("finished_list", "完結"),
        RankingList("ranking_list", "ランキング"),
        RecommendList("recommend_list", "編集部オススメ"),
        PopularKeywordList("popular_keyword_list", "人気キーワード"),
        /**
         * This entry has the same gaTitle as PopularKeywordList, so Firebase screen views for the
         * two carry the same ni_screen_name. Only the Karte title and viewName tell them apart.
         */
        AttentionKeywordList("attention_keyword_list", "人気キーワード", "注目キーワード"),

        WriterMenu("writer_menu", "作家メニュー"),
        MyPage("mypage", "マイページ"),
        FavoriteAuthorEventList("favorite_author_event_list", "ファン作家の動き"),
        FavoriteAuthorList("favorite_author_list", "ファン作家一覧"),
        NoticeList("notice_list", "お知らせ一覧"),
        Message("message", "メッセージ"),

        AboutBookmarkRenewal("about_bookmark_renewal", "本棚機能のリニューアルについて"),
        PushNotificationSetting("push_notification_setting", "プッシュ通知の設定"),

        /**
         * QA has the same Firebase title as Browser but a separate Karte title, "ヘルプ".
         */
        QA("qa", "ブラウザ", "ヘルプ"),
        ProfileEdit("profile_edit", "プロフィール編集"),
        Feedback("feedback", "ご意見ご要望・不具合報告"),
        Setting("setting", "設定・その他"),
        AccountManagement("account_management", "登録情報管理"),
        Guide("guide", "このアプリについて"),
        GuideAgreement("guide_agreement", "利用規約"),
        GuidePolicy("guide_policy", "作品掲載ポリシー"),
        GuidePrivacy("guide_privacy", "プライバシーポリシー"),
        GuideCopyright("guide_copyright", "著作権について"),
        GuideManagementPolicy("guide_management_policy", "運営方針"),
        GuideExpression("guide_expression", "性描写及び官能表現について"),
        GuideTrouble("guide_trouble", "トラブル防止について"),
        GuideLicence("guide_licence", "オープンソースライセンス"),
        /**
         * OnlyGa entries are never sent to Karte, even though their Karte title still resolves to
         * gaTitle.
         */
        GuideMemberAgreement("guide_member_agreement", "会員規約", null, ScreenTypeEnum.OnlyGa),
        GuideContentsGuideline("guide_contents", "作品投稿ガイドライン", null, ScreenTypeEnum.OnlyGa),

        RecentReadList("recent_read_list", "履歴（最近読んだ本）"),
        BookmarkList("bookmark_list", "本棚"),

        Search("search", "検索（探す）"),
        SearchGenre("search_genre", "検索（ジャンル選択）"),
        SearchFeeling("search_feeling", "検索（気持ち選択）"),
        SearchResultList("search_result_list", "検索結果"),
        UpdatedList("updated_list", "検索（新着）"),
        AirLoveList("air_love_list", "検索（新着エアラブ）"),

        ReviewList("review_list", "検索（レビュー）"),
        ReviewDetail("review_detail", "レビュー詳細"),

        FeelingList("feeling_list", "検索（ひとこと感想）"),
        NoteList("note_list", "検索（感想ノート）"),
        NoteDetail("note_detail", "感想ノート詳細"),

        News("news", "ニュース（ニュース）"),
        Contest("contest", "ニュース（コンテスト）"),
        Bookstore("bookstore", "ニュース（書籍情報）"),


        Splash("splash", "スプラッシュ"),
        Browser("browser", "ブラウザ"),
        Login("login", "ログイン"),
        SignupMail("signup_mail", "会員登録（メール送信）"),
        Signup("signup", "会員登録"),
        SignupConfirm("signup_confirm", "会員登録確認"),

        /**
         * BookCover's Firebase title is "ページ". BookPage below is OnlyGa, and its title equals
         * ScreenName.PageContents.value.
         */
        BookCover("book_cover", "ページ", "表紙本文"),
        BookPage("book_page", "ページコンテンツ", null, ScreenTypeEnum.OnlyGa),
        BookMenuIndex("book_menu_index", "メニュー（目次）"),
        BookMenuInfo("book_menu_info", "メニュー（小説情報）"),
        BookMenuComment("book_menu_comment", "メニュー（コメント）"),
        BookReviewList("book_review_list", "レビュー一覧（作品）", "レビュー一覧"),
        ReviewEdit("review_edit", "レビューを書く"),
        FeelingGraph("feeling_graph", "ひとこと感想グラフ"),
        FeelingPoll("feeling_poll", "ひとこと感想投票"),
        FeelingPolled("feeling_polled", "ひとこと感想投票完了"),
        BookNote("book_note", "感想ノート編集"),
        BookMenuRecommend("book_menu_recommend", "メニュー（オススメ）"),

        /**
         * Deep-link and push entries go only to Firebase.
         */
        ActivateDeepLink("activate_deep_link", "ディープリンク起動", null, ScreenTypeEnum.OnlyGa),
        Push("push", "プッシュ", null, ScreenTypeEnum.OnlyGa),
        CharSetting("char_setting", "文字設定")
    }

    /**
     * value is the Firebase event name. Only OpenNotification sets category, and no method here
     * reads it.
     */
    enum class NiFirebaseAnalyticsEvent(
            val value: String,
            val category: String? = null
    ) {
        // ページ閲覧イベント
        ScreenView("ni_screen_view"),

        // 書店へ遷移するボタン押下イベント
        GoToBookstore("ni_go_to_bookstore"),

        // 本棚登録ボタン押下イベント
        AddToBookShelf("ni_add_to_bookshelf"),

        // ひとこと感想ボタン押下イベント
        PostFeeling("ni_post_feeling"),

        // 感想ノート投稿イベント
        PostImpressionNote("ni_post_impression_note"),

        // 感想ノート削除イベント
        DeleteImpressionNote("ni_delete_impression_note"),

        // 感想ノート返信イベント
        PostImpressionNoteReply("ni_post_impression_note_reply"),

        // 感想ノート返信削除イベント
        DeleteImpressionNoteReply("ni_delete_impression_note_reply"),

        // 通知オープンイベント
        OpenNotification("ni_open_notification", "プッシュ通知オープン"),

        // 通知設定ダイアログ
        TurnOnNotificationSetting("ni_turn_on_notification_setting"),

        // レビュー投稿
        PostReview("ni_post_review"),

        // メルアドで会員登録ボタン
        SendEmailToSignUp("ni_send_email_to_sign_up"),

        // レコメンド読むボタン
        ReadRecommendNovel("ni_read_recommend_novel"),

        // ブックマークボタン
        AddBookmark("ni_add_bookmark"),

        // 本文ページのviewイベント
        BookPageScreenView("ni_book_page_screen_view"),

        // 文字サイズ変更イベント
        CharSizeChange("ni_char_size_change"),

        // 文字色・背景色変更イベント
        CharColorChange("ni_char_color_change")
    }

    /**
     * PageContents has the same string as ScreenEnum.BookPage.gaTitle.
     */
    enum class ScreenName(val value: String) {
        PageContents("ページコンテンツ")
    }

    /**
     * Call this before any screen tracking or event logging so the lateinit field is assigned.
     */
    fun initFirebaseAnalytics(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * カルテのスクリーン遷移イベントを補足します
     *
     * @param context Context
     * @param viewName 画面を識別しやすいコード値
     * @param title 画面のタイトル
     * @param params カルテに送信するイベントのオプションパラメーター
     */
    private fun sendTracking4Karte(
            context: Context?,
            viewName: String,
            title: String,
            params: Map<KarteViewOptionalParam, String?>
    ) {
        // Karte calls go out only when Const.SITE_ID is BC's value. Otherwise the screen view is
        // dropped without any error, and the same gate guards identify and track below.
        if (context != null && Const.SITE_ID == SiteKbnEnum.BC.value) {
            // The org.json JSONObject.put with a null value removes the key, so null optional
            // params are left out of the view.
            val itemJSONObj = JSONObject()
            for (key in params.keys) {
                itemJSONObj.put(key.value, params[key])
            }
            // viewName identifies the screen and title is its display name.
            Tracker.view(viewName, title, itemJSONObj)
        }
    }

    /**
     * カルテにユーザーの識別情報を送信します
     *
     * @param params カルテに送信する識別情報
     */
    fun sendIdentifyInfo4Karte(params: Map<KarteIdentifyParam, Any?>) {
        // Unlike the screen-view path, there is no Context check here, only the site gate.
        if (Const.SITE_ID == SiteKbnEnum.BC.value) {
            val itemJSONObj = JSONObject()
            for (key in params.keys) {
                // Null attributes drop out of the JSON in the same way, so a null cannot be used
                // to clear a value.
                itemJSONObj.put(key.value, params[key])
            }
            Tracker.identify(itemJSONObj)
        }
    }

    /**
     * カルテのカスタムイベントを補足します
     *
     * @param event カスタムイベント
     * @param params 属性
     */
    fun sendEvent4Karte(event: KarteEvent, params: Map<KarteEventParam, Any?> = EnumMap(KarteEventParam::class.java)) {
        // With the default empty EnumMap, the event is sent with an empty JSON object.
        if (Const.SITE_ID == SiteKbnEnum.BC.value) {
            val key = event.value
            val itemJSONObj = JSONObject()
            for (p in params.keys) {
                itemJSONObj.put(p.value, params[p])
            }
            // The event name comes from the enum value, for example "add_bookmark" for
            // AddBookmark.
            Tracker.track(key, itemJSONObj)
        }
    }

    /**
     * Googleアナリティクスのスクリーン遷移イベントを補足します
     *
     * @param context Context
     * @param screenName スクリーン名
     */
    private fun sendScreenTracking4GA(context: Context?, screenName: String?) {
        // StringUtils.isEmpty is true for both null and "", so either one skips the event and
        // leaves lastScreenName unchanged.
        if (context != null && !StringUtils.isEmpty(screenName)) {
            val bundle = Bundle()
            bundle.putString(NiFirebaseAnalyticsParam.ScreenName.label, screenName)
            // lastScreenName is updated only when a screen view is actually logged. Later events
            // with no screen name report it.
            lastScreenName = screenName
            firebaseAnalytics.logEvent(NiFirebaseAnalyticsEvent.ScreenView.value, bundle)
        }
    }

    /**
     * The screen name may be null here, and logEventWithFirebase then uses lastScreenName. Apart
     * from that, this matches sendEventTracking.
     */
    fun sendEventTracking4Activity(
            screenName: String?,
            category: String,
            action: String,
            label: String,
            event: String,
            bundle: Bundle = Bundle()
    ) {
        // Both public event methods pass 0L as the value.
        logEventWithFirebase(event, bundle, screenName, category, action, label, 0L)
    }

    /**
     * The non-null screenName means the lastScreenName fallback never applies on this path.
     */
    fun sendEventTracking(
            screenName: String,
            category: String,
            action: String,
            label: String,
            event: String,
            bundle: Bundle = Bundle()
    ) {
        logEventWithFirebase(event, bundle, screenName, category, action, label, 0L)
    }

    /**
     * The caller's bundle is modified: these keys are added, or overwrite keys it already has. The
     * default Bundle() is fresh on each call.
     */
    private fun logEventWithFirebase(
            event: String,
            bundle: Bundle,
            screenName: String?,
            category: String,
            action: String,
            label: String,
            value: Long
    ) {
        // Firebaseに送信
        bundle.putString(NiFirebaseAnalyticsParam.ScreenName.label, screenName ?: lastScreenName)
        // For example, after a screen view for "本棚", a sendEventTracking4Activity call with a null
        // screenName logs ni_screen_name "本棚".
        bundle.putString(NiFirebaseAnalyticsParam.Category.label, category)
        bundle.putString(NiFirebaseAnalyticsParam.Action.label, action)
        bundle.putString(NiFirebaseAnalyticsParam.Label.label, label)
        // "value" and "currency" are literal keys. Since every caller passes 0L, each event
        // carries 0 with "JPY".
        bundle.putLong("value", value)
        bundle.putString("currency", "JPY")
        // event is the raw Firebase event name, typically a NiFirebaseAnalyticsEvent value.
        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * ScreenInfo implements Serializable. Its fields are an enum, strings, a boolean and a HashMap
     * of enum keys to strings, all of which are serializable.
     */
    class ScreenInfo(screenEnum: ScreenEnum) : Serializable {
        /**
         * The private setter is used only by init, so screenEnum is never null after construction,
         * despite its nullable type.
         */
        var screenEnum: ScreenEnum? = null
            private set
        /**
         * Callers may change either title after construction, and track reads them at call time.
         * Setting a title to null suppresses that tracker for this screen.
         */
        var customisedTitle4GA: String? = null
        var customisedTitle4Karte: String? = null

        /**
         * 画面遷移イベント送信させないフラグ、次回のtrack処理を一度だけスキップするために使用。
         */
        var shouldSkipTrackingOnce: Boolean = false
        /**
         * These params go only to the Karte view and are ignored for Firebase.
         */
        var karteOptionalParams: HashMap<KarteViewOptionalParam, String?> = HashMap()

        init {
            this.screenEnum = screenEnum
            customisedTitle4GA = screenEnum.gaTitle
            // QA resolves to "ブラウザ" for Firebase and "ヘルプ" for Karte. Home resolves to "ホーム" for
            // both.
            customisedTitle4Karte = screenEnum.karteTitle ?: screenEnum.gaTitle
        }

        /**
         * A null Context sends nothing, and a pending skip flag stays set until a call with a
         * Context.
         */
        fun track(context: Context?) {
            if (context == null) {
                return
            }
            screenEnum?.let { screen ->
                if (shouldSkipTrackingOnce) {
                    // Clearing the flag before returning skips exactly one call. The skip covers
                    // both Karte and Firebase.
                    shouldSkipTrackingOnce = false
                    return
                }
                // カルテトラッキング
                customisedTitle4Karte?.let { title4Karte ->
                    if (screen.screenTypeEnum == ScreenTypeEnum.GaKarte || screen.screenTypeEnum == ScreenTypeEnum.OnlyKarte) {
                        // Karte is sent before Firebase. sendTracking4Karte also applies the
                        // site-ID gate, so a GaKarte screen can end up sending to Firebase only.
                        sendTracking4Karte(context, screen.viewName, title4Karte, karteOptionalParams)
                    }
                }
                // Googleアナリティクストラッキング
                customisedTitle4GA?.let { title4GA ->
                    if (screen.screenTypeEnum == ScreenTypeEnum.GaKarte || screen.screenTypeEnum == ScreenTypeEnum.OnlyGa) {
                        // This call also updates lastScreenName, which later custom events fall
                        // back to.
                        sendScreenTracking4GA(context, title4GA)
                    }
                }
            }
        }

    }

}
