/*
 * Lets an implementer start the book page activity for a given book id.
 */
package jp.normerio.noichigo.ad.interfaces

interface SimpleListActivitable {
    fun startBookPageActivity(bookId: String)
}
