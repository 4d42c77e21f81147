package jp.normerio.books.commons.android.interfaces

/**
 * Implementations return the parsed list itself, or null when the response held none.
 */
interface BookListGettable<E> {
    fun getBookList4ListView(): List<E>?
}
