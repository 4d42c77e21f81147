/*
 * Names the recently-read-books table and its columns, which NoichigoDB uses in its create SQL,
 * its queries and its row deletes.
 */
package jp.normerio.noichigo.ad.db

import android.provider.BaseColumns

/** 最近読んだ本テーブルクラス  */
class RecentlyReadBooksBaseColumns : BaseColumns {
    /**
     * TABLE_COLUMNS leaves out _id and puts BOOK_ID first, so index 0 of a cursor built from it is
     * the book id, which deleteOverLimitBooks reads by position.
     */
    companion object {
        // カラム設定
        /** テーブル名  */
        val TABLE_NAME: String = "recently_read_books"
        /** 本ID  */
        val BOOK_ID: String = "book_id"
        /** 本タイトル  */
        val BOOK_TITLE: String = "book_title"
        /** ジャンルID  */
        val GENRE_ID: String = "genre_id"
        /** 著者ID  */
        val AUTHOR_ID: String = "author_id"
        /** 著者名  */
        val AUTHOR_NAME: String = "author_name"
        /** 既読ページ数  */
        val READ_PAGE: String = "read_page"
        /** 総ページ数  */
        val TOTAL_PAGE: String = "total_page"
        /** 閲覧時刻  */
        val UPDATED_AT: String = "updated_at"

        /** テーブルカラム  */
        val TABLE_COLUMNS: Array<String> = arrayOf(
                BOOK_ID
                , BOOK_TITLE
                , GENRE_ID
                , AUTHOR_ID
                , AUTHOR_NAME
                , READ_PAGE
                , TOTAL_PAGE
                , UPDATED_AT
        )
    }
}
