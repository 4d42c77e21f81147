package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * 書籍のコンテンツ情報と抜き読み問題のコンテントを読み込むBean
 */
@Root(name = "root", strict = false)
class ContentsModel {

    // 共通部
    @get:Element(required = false, name = "common")
    @set:Element(required = false, name = "common")
    var common: Common? = null

    // ユーザーネーム
    @get:Element(required = false, name = "user_name")
    @set:Element(required = false, name = "user_name")
    var userName: String? = null

    // MemberID
    @get:Element(required = false, name = "member_id")
    @set:Element(required = false, name = "member_id")
    var memberId: String? = null

    // ジャンル1
    @get:Element(required = false, name = "genre1")
    @set:Element(required = false, name = "genre1")
    var genre1: String? = null

    // サブジャンル1
    @get:Element(required = false, name = "sub_genre1")
    @set:Element(required = false, name = "sub_genre1")
    var subGenre1: String? = null

    // サブジャンル2
    @get:Element(required = false, name = "sub_genre2")
    @set:Element(required = false, name = "sub_genre2")
    var subGenre2: String? = null


    // シークレットパスワードが一致しているかを判定
    @get:Element(required = false, name = "secret_password_ok")
    @set:Element(required = false, name = "secret_password_ok")
    var isSecretPasswordOk: Boolean = false

    // チャプターリスト
    @get:ElementList(required = false, name = "chapterList")
    @set:ElementList(required = false, name = "chapterList")
    var chapterList: List<ContentsChapterModel>? = null


    /**
     * コンテントチャプターBean
     */
    @Root(name = "chapter", strict = false)
    class ContentsChapterModel {

        // チャプターID
        @get:Element(required = false, name = "chapter_id")
        @set:Element(required = false, name = "chapter_id")
        var chapterId: String? = null

        // チャプター名
        @get:Element(required = false, name = "chapter_name")
        @set:Element(required = false, name = "chapter_name")
        var chapterName: String? = null

        // セクションリスト
        @get:ElementList(required = false, name = "sectionList")
        @set:ElementList(required = false, name = "sectionList")
        var sectionList: List<ContentsSectionModel>? = null
    }

    /**
     * コンテントセクションBean
     */
    @Root(name = "section", strict = false)
    class ContentsSectionModel {

        // セクションID
        @get:Element(required = false, name = "section_id")
        @set:Element(required = false, name = "section_id")
        var sectionId: String? = null

        // セクション名
        @get:Element(required = false, name = "section_name")
        @set:Element(required = false, name = "section_name")
        var sectionName: String? = null
    }
}
