/*
 * Wraps a string's UTF-8 bytes in an in-memory input stream.
 */
package jp.normerio.books.commons.android.util

import java.io.ByteArrayInputStream

object IOUtil {

    /**
     * 文字列をUTF-8で読み出すInputStreamを返す
     */
    fun getByteArrayInputStream(str: String): ByteArrayInputStream {
        return ByteArrayInputStream(str.toByteArray(Charsets.UTF_8))
    }
}
