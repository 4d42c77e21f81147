/*
 * Maps site codes to display values and back: genre, subgenre and feeling ids become labels or
 * drawable resource ids, and job and signup-source answers convert between integer ids and labels.
 * It also strips markup tags and computes an age from a birth date. The object holds no state, and
 * every lookup table is rebuilt on each call. Some results depend on BuildConfig.FLAVOR or on the
 * siteId argument. The reverse lookups search the forward tables by label, so a label edited in
 * one table changes which id its reverse lookup returns.
 */
package jp.normerio.noichigo.ad.utils

import java.util.Calendar
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.R

object UtilConverter {

    fun getRankingGenreNameFromId(id: String): String {
        // A new HashMap is built on every call; lookup is by exact string key, so "01" or " 1" do
        // not match "1".
        val genreMap = HashMap<String, String>()
        genreMap[""] = "総合"
        genreMap["1"] = "恋愛（長編）"
        genreMap["81"] = "恋愛（中・短編）"
        genreMap["4"] = "ミステリー・サスペンス"
        genreMap["12"] = "実用・エッセイ"
        genreMap["2"] = "青春・友情"
        genreMap["3"] = "ノンフィクション・実話"
        genreMap["6"] = "ホラー・オカルト"
        genreMap["7"] = "ファンタジー・ＳＦ・冒険"
        genreMap["14"] = "歴史・時代"
        genreMap["9"] = "コメディ"
        genreMap["10"] = "絵本・童話"
        genreMap["13"] = "詩・短歌・俳句・川柳"
        genreMap["99"] = "その他"
        // Any unknown id falls back to the same label as the empty key. For example, "5" has no
        // entry and returns the overall label, exactly as "" does.
        return genreMap[id] ?: "総合"
    }

    /**
     * The ids "1" and "81" share one icon, and icon numbers do not follow genre ids: "4" gives
     * ico_genre5 and "9" gives ico_genre10. Any id not listed, "99" included, gets ico_genre12.
     */
    fun getGenreIcon(genre1: String): Int {
        return when (genre1) {
            "" -> R.drawable.ico_genre0
            "1", "81" -> R.drawable.ico_genre1
            "4" -> R.drawable.ico_genre5
            "12" -> R.drawable.ico_genre7
            "7" -> R.drawable.ico_genre4
            "2" -> R.drawable.ico_genre2
            "3" -> R.drawable.ico_genre3
            "6" -> R.drawable.ico_genre6
            "14" -> R.drawable.ico_genre8
            "9" -> R.drawable.ico_genre10
            "10" -> R.drawable.ico_genre9
            "13" -> R.drawable.ico_genre11
            else -> R.drawable.ico_genre12
        }
    }

    fun getBookIcon4Genre(genre1: String): Int {
        // genre1 must be a decimal integer string; "" or any non-numeric text throws
        // NumberFormatException from toInt(). "81" and "99" are not listed and fall to the other
        // drawable.
        return when (genre1.toInt()) {
            1 -> R.drawable.rennai                 // 恋愛（長編）
            2 -> R.drawable.seisyun                // 青春・友情
            3 -> R.drawable.nonfiction             // ノンフィクション・実話
            4 -> R.drawable.mistery                // ミステリー・サスペンス
            6 -> R.drawable.horror                 // ホラー・オカルト
            7 -> R.drawable.fantasy                // ファンタジー・ＳＦ・冒険
            9 -> R.drawable.comedy                 // コメディ
            10 -> R.drawable.dowa                  // 絵本・童話
            12 -> R.drawable.essai                 // 実用・エッセイ
            13 -> R.drawable.sonata                // 詩・短歌・俳句・川柳
            14 -> R.drawable.rekishi               // 歴史・時代
            else -> R.drawable.other
        }
    }

    /**
     * Subgenres exist only for genres "1" and "12". A null genreId or subgenreId never equals a
     * literal, so it falls through to the empty-string result.
     */
    fun getSubgenreNameFromId(genreId: String?, subgenreId: String?): String? {
        // Site check; both sites share the same subgenre names
        if (BuildConfig.FLAVOR == "noichigo") {
            if ("1" == genreId /* genre恋愛（長編） */) {
                if ("1" == subgenreId) {
                    return "純愛"
                } else if ("2" == subgenreId) {
                    return "ラブコメ"
                } else if ("3" == subgenreId) {
                    return "オフィスラブ"
                } else if ("4" == subgenreId) {
                    return "学園"
                } else if ("5" == subgenreId) {
                    return "実話"
                } else if ("99" == subgenreId) {
                    return "その他"
                }
            } else if ("12" == genreId /* genre実用・エッセイ */) {
                if ("1" == subgenreId) {
                    return "グルメ・レシピ"
                } else if ("2" == subgenreId) {
                    return "美容・健康"
                } else if ("3" == subgenreId) {
                    return "生活・趣味"
                } else if ("4" == subgenreId) {
                    return "子供"
                } else if ("5" == subgenreId) {
                    return "仕事"
                } else if ("99" == subgenreId) {
                    return "その他"
                }
            }
        } else {
            if ("1" == genreId /* genre恋愛（長編） */) {
                if ("1" == subgenreId) {
                    return "純愛"
                } else if ("2" == subgenreId) {
                    return "ラブコメ"
                } else if ("3" == subgenreId) {
                    return "オフィスラブ"
                } else if ("4" == subgenreId) {
                    return "学園"
                } else if ("5" == subgenreId) {
                    return "実話"
                } else if ("99" == subgenreId) {
                    return "その他"
                }
            } else if ("12" == genreId /* genre実用・エッセイ */) {
                if ("1" == subgenreId) {
                    return "グルメ・レシピ"
                } else if ("2" == subgenreId) {
                    return "美容・健康"
                } else if ("3" == subgenreId) {
                    return "生活・趣味"
                } else if ("4" == subgenreId) {
                    return "子供"
                } else if ("5" == subgenreId) {
                    return "仕事"
                } else if ("99" == subgenreId) {
                    return "その他"
                }
            }
        }
        // Reached for any unmatched pair, for example genre "4" with any subgenre, or genre "1"
        // with subgenre "6"; so in practice the caller receives "" rather than null.
        return ""
    }

    /**
     * The empty id means no filter chosen. afterSelected switches its label between the
     * all-feelings wording and the not-specified wording, and unknown ids map to the other label.
     */
    fun getFeelingNameFromId(feeling: String, afterSelected: Boolean): String {
        return when (feeling) {
            "" -> {
                if (afterSelected) {
                    "全ての気持ち"
                } else {
                    "指定しない"
                }
            }
            "1" -> "泣ける"
            "2" -> "切ない"
            "3" -> "感動！"
            "4" -> "ドキドキ"
            "5" -> "胸キュン"
            "6" -> "おもしろい"
            "7" -> "ワクワクする"
            "8" -> "怖い"
            "9" -> "ほのぼの"
            "10" -> "スカッとする"
            "11" -> "元気が出る"
            "12" -> "夢いっぱい"
            "13" -> "不思議な気分"
            "14" -> "ためになる"
            "15" -> "ビックリ"
            else -> "その他"
        }
    }

    /**
     * For the empty id this returns 0, which Android treats as no resource, so callers need to
     * check for 0 before setting an image. Icon numbers are shuffled against ids: "5" gives
     * ico_poll13 and "15" gives ico_poll5.
     */
    fun getFeelingIcon(feeling: String): Int {
        return when (feeling) {
            "" -> 0
            "1" -> R.drawable.ico_poll1
            "2" -> R.drawable.ico_poll2
            "3" -> R.drawable.ico_poll3
            "4" -> R.drawable.ico_poll4
            "5" -> R.drawable.ico_poll13
            "6" -> R.drawable.ico_poll7
            "7" -> R.drawable.ico_poll8
            "8" -> R.drawable.ico_poll9
            "9" -> R.drawable.ico_poll10
            "10" -> R.drawable.ico_poll11
            "11" -> R.drawable.ico_poll12
            "12" -> R.drawable.ico_poll6
            "13" -> R.drawable.ico_poll14
            "14" -> R.drawable.ico_poll15
            "15" -> R.drawable.ico_poll5
            else -> R.drawable.ico_poll0
        }
    }

    /**
     * Unlike the ranking lookup, this table has one romance entry under "1" and no "81" key. So
     * "81" falls through to the unselected label instead of a genre name.
     */
    fun getSearchGenreNameFromId(id: String, afterSelected: Boolean): String {
        val genreMap = HashMap<String, String>()
        if (afterSelected) {
            genreMap[""] = "全ジャンル"
        } else {
            genreMap[""] = "指定しない"
        }
        genreMap["1"] = "恋愛"
        genreMap["4"] = "ミステリー・サスペンス"
        genreMap["12"] = "実用・エッセイ"
        genreMap["2"] = "青春・友情"
        genreMap["3"] = "ノンフィクション・実話"
        genreMap["6"] = "ホラー・オカルト"
        genreMap["7"] = "ファンタジー・ＳＦ・冒険"
        genreMap["14"] = "歴史・時代"
        genreMap["9"] = "コメディ"
        genreMap["10"] = "絵本・童話"
        genreMap["13"] = "詩・短歌・俳句・川柳"
        genreMap["99"] = "その他"
        // The fallback differs from the empty-key label: "" returns one of the two afterSelected
        // labels, while an unknown id such as "5" returns the unselected label.
        return genreMap[id] ?: "未選択"
    }

    fun removeTag(input: String): String? {
        // The lazy pattern removes each span from "<" to the nearest ">", so "<b>hi</b>" becomes
        // "hi". "<>" is kept because ".+" needs at least one character, and a tag broken by a
        // newline is kept because "." does not match line breaks.
        return Regex("<.+?>").replace(input, "")
    }

    /**
     * Only "1" maps to the first label; every other input, including "" and "2", maps to the
     * second.
     */
    fun getSex(input: String): String? {
        return when (input) {
            "1" -> "男"
            else -> "女"
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so lists built from this map show entries in the order
     * written here. Site 2 omits keys 1 and 2, and any siteId other than 1 or 2 yields an empty
     * map.
     */
    fun getJobMap(siteId: Int): Map<Int, String> {
        val jobs: MutableMap<Int, String> = LinkedHashMap()
        when (siteId) {
            1 -> {
                jobs[1] = "小学生"
                jobs[2] = "中学生"
                jobs[3] = "高校生"
                jobs[4] = "専門学校生"
                jobs[5] = "短大生"
                jobs[6] = "大学生"
                jobs[7] = "大学院生"
                jobs[8] = "フリーター"
                jobs[9] = "派遣社員"
                jobs[10] = "会社員"
                jobs[11] = "教員"
                jobs[12] = "公務員"
                jobs[13] = "自営業"
                jobs[14] = "自由業"
                jobs[15] = "主婦"
                jobs[16] = "無職"
                jobs[17] = "その他"
            }
            2 -> {
                jobs[3] = "高校生"
                jobs[4] = "専門学校生"
                jobs[5] = "短大生"
                jobs[6] = "大学生"
                jobs[7] = "大学院生"
                jobs[8] = "フリーター"
                jobs[9] = "派遣社員"
                jobs[10] = "会社員"
                jobs[11] = "教員"
                jobs[12] = "公務員"
                jobs[13] = "自営業"
                jobs[14] = "自由業"
                jobs[15] = "主婦"
                jobs[16] = "無職"
                jobs[17] = "その他"
            }
        }
        return jobs
    }


    /**
     * This is a linear scan over the labels; the first key in insertion order whose label equals
     * name is returned.
     */
    fun getJobId(name: String, siteId: Int): Int? {
        val map = getJobMap(siteId)
        for (key in map.keys) {
            val value = map[key]
            if (value == name) {
                return key
            }
        }
        // When no label matches, or siteId gives an empty map, the result is 0, not null; 0 is
        // never a key in the job table.
        return 0
    }

    /**
     * The result is null when jobId is absent for that site, for example jobId 1 with siteId 2.
     */
    fun getJob(siteId: Int, jobId: Int): String? {
        val joblist = getJobMap(siteId)
        return joblist[jobId]
    }

    /**
     * Only ids 1 to 5 have a question; any other id returns null.
     */
    fun getReminderQuestion(reminderQuestionId: Int): String? {
        val map: MutableMap<Int, String> = LinkedHashMap()
        map[1] = "初めて観た映画の題名をひらがなで"
        map[2] = "両親どちらかの旧姓をひらがなで"
        map[3] = "子どもの時の親友の名前をひらがなで"
        map[4] = "初めて飼ったペットの名前をひらがなで"
        map[5] = "好きな先生の名前をひらがなで"
        return map[reminderQuestionId]
    }

    /**
     * Insertion order differs from key order: for site 1, keys 17 and 18 come before 5, and 99 is
     * always last. Callers listing entries therefore see this order, not a numeric sort. Any
     * siteId other than 1, 2 or 3 yields an empty map.
     */
    fun getEntryMap(siteId: Int): Map<Int, String> {
        val map: MutableMap<Int, String> = LinkedHashMap()
        when (siteId) {
            1 -> {
                map[1] = "SNS(twitter,FaceBookなど)"
                map[2] = "ブログ(アメブロ,gooブログ,ライブドアブログなど)"
                map[3] = "クチコミ（友達からの紹介など）"
                map[4] = "検索サイト"
                map[17] = "アプリストアのランキング"
                map[18] = "アプリストアで検索"
                map[5] = "インターネット広告"
                map[12] = "ケータイ小説サイト「野いちご」"
                map[6] = "小説サイト「ベリーズカフェ」"
                map[7] = "上記以外の小説サイト"
                map[8] = "書籍（ケータイ小説文庫など）"
                map[9] = "雑誌"
                // Site check; this entry belongs to the noichigo site
                if (BuildConfig.FLAVOR == "noichigo") {
                    map[19] = "野いちご学園"
                }
                map[99] = "その他"
            }
            2 -> {
                map[1] = "SNS(twitter,FaceBookなど)"
                map[2] = "ブログ(アメブロ,ライブドアブログ,gooブログなど)"
                map[3] = "クチコミ（友達からの紹介など）"
                map[4] = "検索サイト"
                map[17] = "アプリストアのランキング"
                map[18] = "アプリストアで検索"
                map[20] = "書籍（ベリーズ文庫など）"
                map[5] = "インターネット広告"
                map[16] = "小説サイト「ベリーズカフェ」"
                map[6] = "ケータイ小説サイト「野いちご」"
                map[7] = "上記以外の小説サイト"
                map[8] = "女性情報サイトOZmall"
                map[10] = "女性情報誌OZmagazine・OZplus"
                map[12] = "地域情報誌aelde"
                map[11] = "上記以外の雑誌"
                map[99] = "その他"
            }
            3 -> {
                map[1] = "SNS(twitter,FaceBookなど)"
                map[2] = "ブログ(アメブロ,ライブドアブログ,gooブログなど)"
                map[5] = "インターネット広告"
                map[4] = "検索サイト"
                map[17] = "アプリストアのランキング"
                map[18] = "アプリストアで検索"
                map[6] = "ケータイ小説サイト「野いちご」"
                map[16] = "小説サイト「ベリーズカフェ」"
                map[51] = "野いちご[iPhoneアプリ]"
                map[52] = "野いちご[Androidアプリ]"
                map[53] = "ベリカフェ[iPhoneアプリ]"
                map[54] = "ベリカフェ[Androidアプリ]"
                map[7] = "上記以外の小説サイト"
                map[15] = "書籍（ケータイ小説文庫など）"
                map[20] = "書籍（ベリーズ文庫など）"
                map[8] = "女性情報サイトOZmall"
                map[10] = "女性情報誌OZmagazine・OZplus"
                map[12] = "地域情報誌aelde"
                map[11] = "上記以外の雑誌"
                map[99] = "その他"
            }
        }
        return map
    }

    /**
     * Like getJobId, this returns the first key whose label equals entryQ1 exactly, or 0 when none
     * matches.
     */
    fun getEntryQ1Id(siteId: Int, entryQ1: String): Int? {
        val map = getEntryMap(siteId)
        for (key in map.keys) {
            if (map[key] == entryQ1) {
                return key
            }
        }
        return 0
    }

    /**
     * The result is null when the id is not defined for that site, including key 19 on builds
     * without that flavor.
     */
    fun getEntryQ1(siteId: Int, entryQ1Id: Int): String? {
        val map = getEntryMap(siteId)
        return map[entryQ1Id]
    }

    /**
     * The age is the whole number of years elapsed by the device's current date in its default
     * time zone.
     */
    fun getAge(birthY: Int, birthM: Int, birthD: Int): Int {
        val today = Calendar.getInstance()
        // Start from the year difference, then subtract one if this year's birthday has not yet
        // come.
        var age = today[Calendar.YEAR] - birthY
        // Calendar.MONTH is zero-based, hence the +1. For example, if today is month 3 day 10 and
        // the birth date is month 3 day 15, the month check ties and the day check subtracts one.
        if (today[Calendar.MONTH] + 1 < birthM) {
            age--
        } else if (today[Calendar.MONTH] + 1 == birthM) {
            if (today[Calendar.DAY_OF_MONTH] < birthD) {
                age--
            }
        }
        return age
    }
}
