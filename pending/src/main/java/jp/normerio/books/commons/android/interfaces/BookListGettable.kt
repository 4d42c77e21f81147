package jp.normerio.books.commons.android.interfaces

/**
 * The return type is non-null, so implementations return an empty list rather than null.
 */
interface BookListGettable<E> {
    fun getBookList4ListView(): List<E>
}
