/*
 * Gives each custom-scheme host its lowercase, hyphen-separated string in hostName.
 */
package jp.normerio.noichigo.ad.enums

/**
 * カスタムスキームホスト名
 */
enum class CustomSchemeHostEnum(val hostName: String) {
    Writer("writer"),
    MyPage("mypage"),
    GroupPickup("group-pickup"),
    GroupPickupFrame("group-pickup-frame"),
    Finished("finished"),
    Ranking("ranking"),
    Recommend("recommend"),
    /**
     * The singular and plural keyword hosts are distinct values.
     */
    PopularKeyword("popular-keyword"),
    PopularKeywords("popular-keywords"),
    RecentlyReadBooks("recently-read-books")
}
