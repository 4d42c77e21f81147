/*
 * Lets an implementer handle a request to open a book page by URL string.
 */
package jp.normerio.noichigo.ad.interfaces

interface BookPageDelegatable {
    fun openBookPage(url: String)
}
