/*
 * Describes each footer tab with its position index, Japanese title and off and on icon drawables,
 * and maps a stored index back to its tab.
 */
package jp.normerio.noichigo.ad.fragment

import jp.normerio.noichigo.ad.R

/**
 * フッターのタブの種類
 */
enum class BottomTabEnum(val idx: Int, val title: String, val offDrawableId: Int, val onDrawableId: Int) {
    Home(0, "ホーム", R.drawable.menu_ico_home_off, R.drawable.menu_ico_home_on),
    History(1, "履歴", R.drawable.menu_ico_history_off, R.drawable.menu_ico_history_on),
    BookmarkList(2, "本棚", R.drawable.menu_ico_bookmark_off, R.drawable.menu_ico_bookmark_on),
    Search(3, "検索", R.drawable.menu_ico_search_off, R.drawable.menu_ico_search_on),
    News(4, "ニュース", R.drawable.menu_ico_news_off, R.drawable.menu_ico_news_on);

    companion object {
        /**
         * インデックスからタブを取得する
         */
        fun getBottomTab(idx: Int): BottomTabEnum {
            for (bte in BottomTabEnum.values()) {
                if (bte.idx == idx) {
                    return bte
                }
            }
            throw IllegalArgumentException("Couldn't find the idx")
        }
    }
}
