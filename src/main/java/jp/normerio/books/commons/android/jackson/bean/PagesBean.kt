/*
 * Maps a paged-text reply: a status, then data.pages, where each page carries its body, counts and
 * optional chapter and section ids and names. ApiParam lists request parameter keys as their wire
 * strings, and the companion holds the status codes to check before touching data.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class PagesBean {

    /**
     * Stays null when the reply has no data key.
     */
    @JsonProperty("data")
    var data: Data? = null

    @JsonProperty("status")
    var status: Int = 0

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Data {
        /**
         * lateinit: reading pages before Jackson has set it, for example when the key is missing,
         * throws UninitializedPropertyAccessException.
         */
        @JsonProperty("pages")
        lateinit var pages: List<Page>

        @JsonIgnoreProperties(ignoreUnknown = true)
        class Page {
            // Same lateinit rule as pages: a missing body key leaves it unset, and reading it
            // throws.
            @JsonProperty("body")
            lateinit var body: String

            // Nullable, so a missing or null chapter_id stays null rather than 0; sectionId
            // behaves the same way.
            @JsonProperty("chapter_id")
            var chapterId: Int? = null

            @JsonProperty("chapter_name")
            var chapterName: String? = null

            @JsonProperty("character_count")
            var characterCount: Int = 0

            @JsonProperty("id")
            var id: Int = 0

            @JsonProperty("page_number")
            var pageNumber: Int = 0

            @JsonProperty("section_id")
            var sectionId: Int? = null

            @JsonProperty("section_name")
            var sectionName: String? = null
        }
    }

    /**
     * Each constant's value is the exact parameter name, for example PageNumber.value is
     * page_number, so callers build request keys from here instead of raw strings.
     */
    enum class ApiParam(val value: String) {
        BookId("book_id"),
        Mem("mem"),
        Up("up"),
        SecretPassword("secret_password"),
        PageNumber("page_number"),
        Limit("limit"),
        ChapterId("chapter_id"),
        SectionId("section_id")
    }

    companion object {

        /** Parameter Error */
        const val ERR_PARAM = 40001

        /** 40401 Notfound Error */
        const val ERR_NOT_FOUND_BOOK = 40401
        /** 40402 not public page */
        const val ERR_NOT_PUBLIC_PAGE = 40402
        /** 40403 invalid secret password */
        const val ERR_SECRET = 40403

        /** 200 OK */
        const val STATUS_OK = 200
    }
}
