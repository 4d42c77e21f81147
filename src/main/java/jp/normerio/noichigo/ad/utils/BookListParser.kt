/*
 * Parses an XML string into the given BookListGettable model class with Simple XML's Persister and
 * returns the model's list for a list view; a parse failure is logged and gives null.
 */
package jp.normerio.noichigo.ad.utils

import jp.normerio.books.commons.android.interfaces.BookListGettable
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import org.simpleframework.xml.core.Persister

/**
 * 本の一覧のXMLを読み込む
 */
object BookListParser {

    /**
     * XMLを指定のModelで読み込み、一覧の要素のリストを返す。
     * 一覧の要素がなければ空のリスト、読み込めなければnull。
     */
    fun parseList(xml: String, modelClass: Class<out BookListGettable<*>>): List<*>? {
        return try {
            // Passing false turns strict mode off, so the XML may carry elements that the model
            // does not map.
            val model = Persister().read(modelClass, IOUtil.getByteArrayInputStream(xml), false)
            // A parsed model with a null list yields an empty ArrayList, so null means only that
            // parsing failed.
            model.getBookList4ListView() ?: ArrayList<Any>()
        } catch (e: Exception) {
            LogUtil.e(e)
            null
        }
    }
}
