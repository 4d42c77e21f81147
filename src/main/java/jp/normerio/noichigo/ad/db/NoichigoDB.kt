/*
 * Opens the app's SQLite file "noichigoDB" at version 2, which holds a recently-read-books table
 * and the secret password table. Companion helpers each build their own helper, open a writable
 * database and first trim the history to the newest rows. They then read rows by updated_at
 * descending into RecentlyReadBookBean objects and close the database in finally. A failed query
 * gives the caller null, or an empty or partial list, instead of an exception.
 */
package jp.normerio.noichigo.ad.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import jp.normerio.noichigo.ad.beans.RecentlyReadBookBean

/** データベース定義  */
class NoichigoDB     /** コンストラクタ  */
/**
 * Each companion helper makes a new instance on the context it is given, so no database handle is
 * kept between calls.
 */
@JvmOverloads constructor(con: Context) : SQLiteOpenHelper(con, DB, null, DB_VERSION) {

    /** DB生成  */
    override fun onCreate(db: SQLiteDatabase) {
        // Columns are declared integer or text, but the readers below fetch every value with
        // getString, so SQLite returns integers as their decimal text.
        val recentlyReadBooksSql = "create table " +
                RecentlyReadBooksBaseColumns.TABLE_NAME + " (_id integer primary key autoincrement," +
                RecentlyReadBooksBaseColumns.BOOK_ID + "     integer     not null," +
                RecentlyReadBooksBaseColumns.BOOK_TITLE + "  text        not null," +
                RecentlyReadBooksBaseColumns.GENRE_ID + "    integer     not null," +
                RecentlyReadBooksBaseColumns.AUTHOR_ID + "   integer     not null," +
                RecentlyReadBooksBaseColumns.AUTHOR_NAME + " text        not null," +
                RecentlyReadBooksBaseColumns.READ_PAGE + "   integer     not null," +
                RecentlyReadBooksBaseColumns.TOTAL_PAGE + "  integer     not null," +
                RecentlyReadBooksBaseColumns.UPDATED_AT + "  integer     not null)"
        // A fresh install creates both tables here, so onUpgrade only has to cover databases made
        // at version 1, which lack the password table.
        db.execSQL(recentlyReadBooksSql)
        // 暗証番号用
        db.execSQL(SecretPasswordsTable.SECRET_PASSWORD_CREATE_SQL)
    }

    /** DB更新  */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        when {
            // Only the exact pair 1 to 2 matches; any other pair, including a later 1-to-3
            // upgrade, falls through and changes nothing.
            oldVersion == 1 && newVersion == 2 -> // 1から2へのDBバージョンアップ
                // テーブル追加
                db.execSQL(SecretPasswordsTable.SECRET_PASSWORD_CREATE_SQL)
        }
    }

    companion object {
        // DB設定
        /** DBファイル名  */
        private const val DB = "noichigoDB"
        /** DBバージョン  */
        private const val DB_VERSION = 2

        // 上限定義
        /** 最近読んだ本取得時の最大数  */
        private const val RECENTLY_READ_BOOK_LIMIT = 100

        /**
         * 最近読んだ本を取得する。
         *
         * @return 最近読んだ本
         */
        fun getMostRecentlyReadBook(context: Context): RecentlyReadBookBean? {
            var db: SQLiteDatabase? = null
            var bean: RecentlyReadBookBean? = null
            try {
                // A writable database is needed because deleteOverLimitBooks deletes rows before
                // the read.
                db = NoichigoDB(context).writableDatabase
                deleteOverLimitBooks(db!!)
                // Limit "1" with updated_at descending means the loop below runs at most once, and
                // bean stays null when the table is empty.
                val c = db.query(
                        RecentlyReadBooksBaseColumns.TABLE_NAME,
                        RecentlyReadBooksBaseColumns.TABLE_COLUMNS,
                        null,
                        null,
                        null,
                        null,
                        RecentlyReadBooksBaseColumns.UPDATED_AT + " DESC",
                        "1"
                )

                while (c.moveToNext()) {
                    var bookId = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.BOOK_ID))
                    // Removes every non-digit character, e.g. "b-42" becomes "42"; an all-digit id
                    // is unchanged.
                    bookId = Regex("[^0-9]").replace(bookId, "")
                    val bookTitle = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.BOOK_TITLE))
                    val genreId = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.GENRE_ID))
                    val authorName = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.AUTHOR_NAME))
                    val readPage = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.READ_PAGE))
                    val totalPage = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.TOTAL_PAGE))
                    bean = RecentlyReadBookBean()
                    bean.setBookId(bookId)
                    bean.setBookTitle(bookTitle)
                    bean.setGenreId(genreId)
                    bean.setAuthorName(authorName)
                    bean.setReadPage(readPage)
                    bean.setTotalPage(totalPage)
                }
                c.close()
            } catch (e: Exception) {
                // 不足しているカラムがある場合はNullで返す
            } finally {
                // db is null only when opening the database threw, so there is nothing to close in
                // that case.
                if (null != db) {
                    db.close()
                }
            }

            return bean
        }

        /**
         * 最近読んだ本を取得する。
         *
         * @return 最近読んだ本
         */
        fun getRecentlyReadBooks(context: Context): List<RecentlyReadBookBean> {
            val data = ArrayList<RecentlyReadBookBean>()
            var db: SQLiteDatabase? = null
            try {
                db = NoichigoDB(context).writableDatabase
                deleteOverLimitBooks(db!!)

                // Same query as the single-row version but capped at RECENTLY_READ_BOOK_LIMIT
                // (100) rows, newest first.
                val c = db.query(
                        RecentlyReadBooksBaseColumns.TABLE_NAME,
                        RecentlyReadBooksBaseColumns.TABLE_COLUMNS,
                        null,
                        null,
                        null,
                        null,
                        RecentlyReadBooksBaseColumns.UPDATED_AT + " DESC",
                        RECENTLY_READ_BOOK_LIMIT.toString()
                )

                while (c.moveToNext()) {
                    var bookId = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.BOOK_ID))
                    bookId = Regex("[^0-9]").replace(bookId, "")
                    val bookTitle = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.BOOK_TITLE))
                    val genreId = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.GENRE_ID))
                    val authorName = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.AUTHOR_NAME))
                    val readPage = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.READ_PAGE))
                    val totalPage = c.getString(c.getColumnIndex(RecentlyReadBooksBaseColumns.TOTAL_PAGE))
                    val bean = RecentlyReadBookBean()
                    bean.setBookId(bookId)
                    bean.setBookTitle(bookTitle)
                    bean.setGenreId(genreId)
                    bean.setAuthorName(authorName)
                    bean.setReadPage(readPage)
                    bean.setTotalPage(totalPage)
                    data.add(bean)
                }
                c.close()
            } catch (e: Exception) {
                // 不足しているカラムがある場合はEmptyで返す
            } finally {
                if (null != db) {
                    db.close()
                }
            }

            // If a row throws partway through, the catch keeps the beans already added, so the
            // list can be shorter than the table rather than empty.
            return data
        }

        /**
         * 履歴が上限を超えた場合、古いものを削除する。
         *
         * @param db DBオブジェクト
         */
        private fun deleteOverLimitBooks(db: SQLiteDatabase) {
            // 履歴を取得
            val c = db.query(
                    RecentlyReadBooksBaseColumns.TABLE_NAME,
                    RecentlyReadBooksBaseColumns.TABLE_COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    RecentlyReadBooksBaseColumns.UPDATED_AT + " ASC" // 古い順
            )

            // リミットより多い場合
            if (c.count >= RECENTLY_READ_BOOK_LIMIT) {
                // With 103 rows overNumber is 3 and the three oldest rows are removed; at exactly
                // 100 it is 0, so the loop stops on its first check of i != 0 and deletes nothing.
                val overNumber = c.count - RECENTLY_READ_BOOK_LIMIT
                var i = 0
                // オーバー分の古いもの削除
                while (c.moveToNext() && i != overNumber) {
                    // 先頭カラムは本ID
                    val bookId = c.getString(0)
                    // Index 0 holds book_id only because BOOK_ID is first in TABLE_COLUMNS;
                    // reordering that array would change which column this reads.
                    db.delete(RecentlyReadBooksBaseColumns.TABLE_NAME,
                            RecentlyReadBooksBaseColumns.BOOK_ID + " = " + bookId,
                            null
                    )
                    i++
                }
            }
            c.close()
        }
    }
}
