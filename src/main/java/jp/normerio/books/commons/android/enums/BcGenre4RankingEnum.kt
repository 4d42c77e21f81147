/*
 * Defines the ranking genres, each with a code, a label, an alias, a short name and a web
 * directory name. getGenrePosition turns a directory name into an index, so the declaration order
 * is part of the contract. Codes do not follow that order: FANTASY has code 7 but sits at position
 * 3.
 */
package jp.normerio.books.commons.android.enums

/**
 * ランキング用のジャンル
 */
enum class BcGenre4RankingEnum(
    override val value: Int,
    override val label: String,
    val alias: String,
    val shortName: String,
    val webDirName: String
    ) : CodeEnumIF {


    /**
     * ALL has an empty alias and an empty directory name, so getGenrePosition("") resolves to
     * position 0.
     */
    ALL(0, "総合", "", "総合", ""),
    LOVE(1, "恋愛（長編）", "love", "恋愛(長編)", "love"),
    /**
     * The alias "loveShort" and the directory name "shortLove" differ, so lookups must use
     * webDirName.
     */
    LOVE_SHORT(81, "恋愛（中・短編）", "loveShort", "恋愛(中･短編)", "shortLove"),
    FANTASY(7, "ファンタジー・ＳＦ・冒険", "fantasy", "ファンタジー･ＳＦ･冒険", "fantasy"),
    ESSAY(12, "実用・エッセイ", "essay", "実用･エッセイ", "essay"),
    MYSTERY(4, "ミステリー・サスペンス", "mystery", "ミステリー･サスペンス", "mystery"),
    FRIEND(2, "青春･友情", "friend", "青春･友情", "friend"),
    NONFIC(3, "ノンフィクション・実話", "nonfic", "ノンフィクション･実話", "nonfic"),
    HORROR(6, "ホラー・オカルト", "horror", "ホラー･オカルト", "horror"),
    HISTORY(14, "歴史・時代", "history", "歴史･時代", "history"),
    FAIRY(10, "絵本・童話", "fairy", "絵本･童話", "fairy"),
    COMEDY(9, "コメディ", "comedy", "コメディ", "comedy"),
    POETRY(13, "詩・短歌・俳句・川柳", "poetry", "詩･短歌･俳句･川柳", "poetry"),
    OTHER(99, "その他", "other", "その他", "other");


    /**
     * For example, COMEDY gives "ランキング（コメディ）".
     */
    fun getTrackingName(): String {
        return "ランキング（$label）"
    }

    /**
     * Every genre here returns 50, including ALL.
     */
    fun getListLimit(): Int {
        return 50
    }

    companion object {
        // Webサイトのディレクトリ名からenumを特定し、生成した配列の何番目にあるものかを数値で取得する。
        fun getGenrePosition(webDirName: String): Int? {
            // The result is the index in declaration order. For example, "shortLove" gives 2 and
            // "" gives 0 (ALL); an unknown name gives null.
            var position = 0
            for (bgr in values()) {
                if (bgr.webDirName == webDirName) {
                    return position
                }
                position++
            }
            return null
        }

    }
}
