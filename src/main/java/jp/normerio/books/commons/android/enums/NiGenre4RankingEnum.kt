/*
 * Ranking genres for a second site, with the same fields as BcGenre4RankingEnum but without
 * LOVE_SHORT and with FAME added first. getGenrePosition returns a declaration index, and
 * getListLimit sizes the list, so reordering the entries shifts every position.
 */
package jp.normerio.books.commons.android.enums

/**
 * ランキング用のジャンル
 */
enum class NiGenre4RankingEnum(
    override val value: Int,
    override val label: String,
    val alias: String,
    val shortName: String,
    val webDirName: String?
    ) : CodeEnumIF {

    /**
     * webDirName is null here, and getGenrePosition only takes a non-null String, so FAME is never
     * matched. It still takes index 0 and pushes every other genre one place later.
     */
    FAME(100, "殿堂", "fame", "殿堂", null),
    ALL(0, "総合", "", "総合", ""),
    LOVE(1, "恋愛", "love", "恋愛", "love"),
    FRIEND(2, "青春･友情", "friend", "青春･友情", "friend"),
    NONFIC(3, "ノンフィクション・実話", "nonfic", "ノンフィクション･実話", "nonfic"),
    FANTASY(7, "ファンタジー・ＳＦ・冒険", "fantasy", "ファンタジー･ＳＦ･冒険", "fantasy"),
    MYSTERY(4, "ミステリー・サスペンス", "mystery", "ミステリー･サスペンス", "mystery"),
    HORROR(6, "ホラー・オカルト", "horror", "ホラー･オカルト", "horror"),
    ESSAY(12, "実用・エッセイ", "essay", "実用･エッセイ", "essay"),
    HISTORY(14, "歴史・時代", "history", "歴史･時代", "history"),
    FAIRY(10, "絵本・童話", "fairy", "絵本･童話", "fairy"),
    COMEDY(9, "コメディ", "comedy", "コメディ", "comedy"),
    POETRY(13, "詩・短歌・俳句・川柳", "poetry", "詩･短歌･俳句･川柳", "poetry"),
    OTHER(99, "その他", "other", "その他", "other");


    fun getListLimit(): Int {
        // For example, ALL shows 100 entries, while FAME and every other genre show 50.
        return if (this == ALL) 100 else 50
    }

    fun getTrackingName(): String {
        return "ランキング（$label）"
    }

    companion object {
        // Webサイトのディレクトリ名からenumを特定し、生成した配列の何番目にあるものかを数値で取得する。
        fun getGenrePosition(webDirName: String): Int? {
            // The result is the index in declaration order, with FAME counted first. For example,
            // "" gives 1 and "love" gives 2; an unknown name gives null.
            var position = 0
            for (ngr in values()) {
                if (ngr.webDirName == webDirName) {
                    return position
                }
                position++
            }
            return null
        }

    }
}
