/*
 * Stores one secret password per book id in its own table inside the NoichigoDB file; NoichigoDB
 * runs the create SQL on a fresh install and on the 1-to-2 upgrade. Reads open a readable database
 * and look up the password by a bound book id. Writes replace any existing row for that book
 * within one transaction. Each call opens and closes its own database.
 */
package jp.normerio.noichigo.ad.db

import android.content.ContentValues
import android.content.Context
import android.provider.BaseColumns

/**
 * 暗証番号テーブル
 */
object SecretPasswordsTable {
    /**
     * 暗証番号テーブル作成SQL
     */
    var SECRET_PASSWORD_CREATE_SQL = "create table " +
            SecretPasswordsBaseColumns.TABLE_NAME + "(_id integer primary key autoincrement," +
            SecretPasswordsBaseColumns.BOOK_ID + "     integer not null unique ," +
            SecretPasswordsBaseColumns.SECRET_PASSWORD + " text        not null);"

    /**
     * 暗証番号取得
     *
     * @param context コンテキスト
     * @param bookId 本ID
     * @return 暗証番号
     */
    fun getSecretPasswordWithBookId(context: Context, bookId: String): String? {
        // DB取得
        val dbHelper = NoichigoDB(context)
        val db = dbHelper.readableDatabase
        // The ? placeholder is filled from arrayOf(bookId) in the query call below.
        val whereQuery = SecretPasswordsBaseColumns.BOOK_ID + " = ?"
        // DBから取得
        val cursor = db.query(SecretPasswordsBaseColumns.TABLE_NAME,
                arrayOf(SecretPasswordsBaseColumns.SECRET_PASSWORD),
                whereQuery, arrayOf(bookId), null, null, null)

        // book_id is unique, so at most one row can match; no match yields null.
        val secretPasswordStr: String? = if (cursor.moveToNext()) {
            cursor.getString(cursor.getColumnIndex(SecretPasswordsBaseColumns.SECRET_PASSWORD))
        } else null
        cursor.close()
        // 返す
        db.close()
        return secretPasswordStr
    }

    /**
     * 暗証番号の登録
     *
     * @param context コンテキスト
     * @param bookId 本ID
     * @param password 暗証番号
     */
    fun deleteAndInsertOne(
            context: Context,
            bookId: Int, password: String) {
        val dbHelper = NoichigoDB(context)
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        // 削除
        val whereQuery = SecretPasswordsBaseColumns.BOOK_ID + " = '" + bookId + "'"
        // Deleting first is needed because book_id is unique and a second row for the same id
        // would be rejected; e.g. saving "5678" for book 7, which held "1234", leaves one row with
        // "5678".
        db.delete(SecretPasswordsBaseColumns.TABLE_NAME, whereQuery, null)
        // 追加
        val values = ContentValues()
        values.put(SecretPasswordsBaseColumns.BOOK_ID, bookId)
        values.put(SecretPasswordsBaseColumns.SECRET_PASSWORD, password)
        db.insert(SecretPasswordsBaseColumns.TABLE_NAME, null, values)
        // Marks the delete and the insert for commit, so endTransaction applies both together.
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()
    }

    /**
     * 暗証番号テーブル
     */
    class SecretPasswordsBaseColumns : BaseColumns {
        companion object {
            // カラム設定
            /**
             * テーブル名
             */
            val TABLE_NAME: String = "secret_passwords"
            /**
             * 本ID
             */
            val BOOK_ID: String = "book_id"
            /**
             * 暗証番号
             */
            val SECRET_PASSWORD: String = "secret_password"

            /**
             * 本テーブルカラム
             */
            val TABLE_COLUMNS: Array<String> = arrayOf(
                    BOOK_ID
                    , SECRET_PASSWORD
            )
        }
    }
}
