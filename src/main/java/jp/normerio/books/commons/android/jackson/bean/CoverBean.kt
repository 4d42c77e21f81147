/*
 * Maps a JSON response about one book onto mutable objects that Jackson fills: a status code, an
 * optional data wrapper, and a BookBean holding the work's metadata, reader flags and optional
 * comic, manga, contest and product details. Any key missing from the JSON leaves the initial
 * value in place, so callers see empty strings, zeros, false or null. BookBean adds read-only
 * helpers that turn the raw flags into per-site answers (public, partly public, closed, page
 * limit) by comparing a site id with the SiteKbnEnum NI and BC values. It also reads secretType as
 * bit flags and parses the color strings once into cached Android color ints.
 */
package jp.normerio.books.commons.android.jackson.bean

import android.graphics.Color
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.Date
import jp.normerio.books.commons.android.enums.SiteKbnEnum
import jp.normerio.books.commons.android.util.ColorUtil

@JsonIgnoreProperties(ignoreUnknown = true)
class CoverBean {

    /**
     * APIからの応答ステータスコード
     */
    var status: Int = 0

    /**
     * データ本体
     */
    var data: DataBean? = null

    /**
     * isStatusOK compares only against this value, so any other code, including the default 0 when
     * status is absent, reads as not OK.
     */
    companion object {
        /**
         * 正常時のステータスコード
         */
        const val STATUS_OK = 200
    }

    /**
     * @return ステータスコードがOKだったか
     */
    val isStatusOK: Boolean
        get() = STATUS_OK == status

    /**
     * The book stays null when its key is absent, so callers need a null check on both data and
     * book.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class DataBean {

        /**
         * APIからの応答データ本体
         */
        @JsonProperty("book")
        var book: BookBean? = null

        /**
         * Implements Serializable, and every nested bean it references does too, so a whole book,
         * including the color cache fields below, can go through Java serialization.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        class BookBean : Serializable {
            /**
             * 作品名
             */
            @JsonProperty("name")
            var name = ""
            /**
             * ジャンル名
             */
            @JsonProperty("genre_name")
            var genreName = ""
            /**
             * ジャンル ID
             */
            @JsonProperty("genre1")
            var genre1: Short = 0
            /**
             * サブジャンル ID
             */
            @JsonProperty("sub_genre1")
            var subGenre1: Short = 0
            /**
             * 作品ID
             */
            @JsonProperty("id")
            var id: Int = 0
            /**
             * ユーザー名
             */
            @JsonProperty("user_name")
            var userName = ""
            /**
             * 表紙画像URL
             */
            @JsonProperty("cover")
            var cover = ""
            /**
             * 表紙背景色
             */
            @JsonProperty("bg_color")
            var bgColor = ""
            /**
             * 表紙文字色
             */
            @JsonProperty("text_color")
            var textColor = ""
            /**
             * 最終更新日時
             */
            @JsonProperty("last_updated")
            var lastUpdated = Date()
            /**
             * 閲覧者に関する情報
             */
            @JsonProperty("reader")
            var reader = ReaderBean()
            /**
             * 総ページ数
             */
            @JsonProperty("page_count")
            var pageCount: Int = 0
            /**
             * NIで作品公開/非公開
             */
            @JsonProperty("display_ni")
            var displayNi = false
            /**
             * BCで作品公開/非公開
             */
            @JsonProperty("display_bc")
            var displayBc = false
            /**
             * 完結済みかどうか
             */
            @JsonProperty("finished")
            var finished = false

            /**
             * Page limits for partial publication on each site; getPartPublicPage returns one of
             * these two.
             */
            @JsonProperty("part_publication_page_ni")
            var partPublicationPageNi: Int = 0
            @JsonProperty("part_publication_page_bc")
            var partPublicationPageBc: Int = 0
            /**
             * Partial-publication flags; isPartPublic honors them only when the matching display
             * flag is also true.
             */
            @JsonProperty("part_publication_ni")
            var partPublicationNi: Boolean = false
            @JsonProperty("part_publication_bc")
            var partPublicationBc: Boolean = false

            @JsonProperty("exists_note")
            var existsNote: Boolean = false

            @JsonProperty("author_product_count")
            var authorProductCount: Int = 0

            @JsonProperty("all_total_character_count")
            var allTotalCharacterCount: Int = 0

            /**
             * Bit field read by isSecret, isSecretByPassword and isSecret4Fan; 0 means the work is
             * not secret.
             */
            @JsonProperty("secret_type")
            var secretType: Int = 0

            @JsonProperty("cover_image_url")
            var coverImageUrl = ""

            @JsonProperty("google_ad_ng")
            var googleAdNg: Boolean = false

            @JsonProperty("is_fame_bc")
            var isFameBc: Boolean = false

            @JsonProperty("keywords")
            var keywords: Array<String>? = null

            /**
             * 元ネタ作品
             */
            @JsonProperty("original_name")
            var originalName: String? = null

            @JsonProperty("comic")
            var comic: ComicBean? = null

            @JsonProperty("manga")
            var manga: MangaBean? = null

            @JsonProperty("contest_entry")
            var contestEntry: ContestEntryBean? = null

            @JsonProperty("video_exists")
            var videoExists: Boolean = false

            @JsonProperty("member_id")
            var memberId: Int = 0

            @JsonProperty("feeling_count")
            var feelingCount: Int = 0

            @JsonProperty("products")
            var products: List<ProductBean>? = null

            @JsonProperty("total_character_count")
            var totalCharacterCount: Int = 0

            @JsonProperty("total_pv")
            var totalPv: Long = 0

            /**
             * Kept as a raw string rather than the AdCompany enum, so any value the server sends
             * is stored as-is; when the key is missing it stays "adgeneration".
             */
            @JsonProperty("header_ad_company")
            var headerAdCompany: String = AdCompany.ADGENERATION.value

            @JsonProperty("footer_ad_company")
            var footerAdCompany: String = AdCompany.ADGENERATION.value

            /**
             * Maps each ad network to its wire string; in this class only the ADGENERATION value
             * is used, as the default for the two ad fields.
             */
            enum class AdCompany(val value: String) {
                FLUCT("fluct"), ADGENERATION("adgeneration"), IMOBILE("i-mobile")
            }

            /**
             * Flags about the viewing user; isClosed reads ownBook so that a hidden book stays
             * open to its owner.
             */
            @JsonIgnoreProperties(ignoreUnknown = true)
            class ReaderBean : Serializable {

                @JsonProperty("authed_to_read_secret_book")
                var authedToReadSecretBook = false

                @JsonProperty("own_book")
                var ownBook: Boolean = false

                @JsonProperty("is_fan")
                var isFan: Boolean = false

                @JsonProperty("can_review")
                var canReview: Boolean = false

            }

            @JsonIgnoreProperties(ignoreUnknown = true)
            class ContestEntryBean : Serializable {

                @JsonProperty("contest_url")
                var contestUrl = ""

                @JsonProperty("contest_title")
                var contestTitle: String = ""

                @JsonProperty("contest_banner_url")
                var contestBannerUrl = ""
            }

            @JsonIgnoreProperties(ignoreUnknown = true)
            class MangaBean : Serializable {
                @JsonProperty("headline")
                var headline: String = ""

                @JsonProperty("author_name")
                var authorName: String = ""

                @JsonProperty("illustrator")
                var illustrator: String = ""

                @JsonProperty("id")
                var id: Int = 0

                @JsonProperty("updated_at")
                var updatedAt: Date = Date()
            }

            @JsonIgnoreProperties(ignoreUnknown = true)
            class ComicBean : Serializable {
                @JsonProperty("title")
                var title: String = ""

                @JsonProperty("first_story_updated_at")
                var firstStoryUpdatedAt: Date = Date()

                @JsonProperty("author_name")
                var authorName: String = ""

                @JsonProperty("illustrator")
                var illustrator: String = ""

                @JsonProperty("id")
                var id: Int = 0

                @JsonProperty("first_story_id")
                var firstStoryId: Int = 0
            }

            /**
             * product_details starts as an empty mutable list, while affiliate_urls and image_url
             * stay null when absent.
             */
            @JsonIgnoreProperties(ignoreUnknown = true)
            class ProductBean : Serializable {
                class ProductDetail : Serializable {
                    @JsonProperty("author_name")
                    var authorName: String = ""
                }

                class AffiliateUrls : Serializable {
                    @JsonProperty("affiliate_id")
                    var affiliateId = 0

                    @JsonProperty("url")
                    var url: String = ""
                }

                @JsonProperty("issued_book_name")
                var issuedBookName: String = ""

                @JsonProperty("product_details")
                var productDetails: MutableList<ProductDetail> = mutableListOf()

                @JsonProperty("outline")
                var outline: String = ""

                @JsonProperty("issued_book_type_id")
                var issuedBookTypeId: Int = 0

                @JsonProperty("affiliate_urls")
                var affiliateUrls: List<AffiliateUrls>? = null

                @JsonProperty("image_url")
                var imageUrl: String? = null
            }

            /**
             * Caches for backgroundIntColor and textIntColor, filled on first read and never
             * cleared, so setting bgColor or textColor afterwards does not change the returned
             * color; they are not transient, so Java serialization carries them too.
             */
            private var cachedBackgroundIntColor: Int? = null
            private var cachedTextIntColor: Int? = null

            /**
             * 秘密の小説か
             */
            val isSecret: Boolean
                get() = secretType != SECRET_TYPE_NO

            /**
             * The and binds tighter than ==, so this tests the password bit alone: secretType 3
             * makes both this and isSecret4Fan true, while 2 makes only isSecret4Fan true.
             */
            val isSecretByPassword: Boolean
                get() = secretType and SECRET_TYPE_PASSWORD == SECRET_TYPE_PASSWORD

            val isSecret4Fan: Boolean
                get() = secretType and SECRET_TYPE_FAN == SECRET_TYPE_FAN

            /**
             * Only the NI and BC site ids are recognized; any other id returns false.
             */
            fun isPublic(siteId: Int): Boolean {
                return if (siteId == SiteKbnEnum.NI.value) {
                    displayNi
                } else if (siteId == SiteKbnEnum.BC.value) {
                    displayBc
                } else {
                    false
                }
            }

            /**
             * True only when the site's display flag and its partial flag are both set; for
             * example displayBc = false with partPublicationBc = true gives false, and unknown
             * site ids give false.
             */
            fun isPartPublic(siteId: Int): Boolean {
                var isPublic = false
                var isPartPublic = false
                if (siteId == SiteKbnEnum.NI.value) {
                    isPublic = displayNi
                    isPartPublic = partPublicationNi
                } else if (siteId == SiteKbnEnum.BC.value) {
                    isPublic = displayBc
                    isPartPublic = partPublicationBc
                }
                return isPublic && isPartPublic
            }

            /**
             * With includeNotPartPublic left false, target is always true, so the site's partial
             * page count comes back even for works that are not partly public.
             */
            fun getPartPublicPage(siteId: Int, includeNotPartPublic: Boolean = false): Int {
                // 一部公開でない作品を含める場合は総ページ数を返す
                val target = !includeNotPartPublic || isPartPublic(siteId)
                // Example: includeNotPartPublic = true, NI, displayNi = true and partPublicationNi
                // = false gives target false, so pageCount is returned.
                if (!target) {
                    return pageCount
                }
                // Any id other than NI's value gets partPublicationPageBc.
                return if (siteId == SiteKbnEnum.NI.value) {
                    partPublicationPageNi
                } else partPublicationPageBc
            }

            /**
             * @return 作品が閉鎖状態か
             */
            fun isClosed(siteId: Int): Boolean {
                // An unknown site id leaves isPublic false, so such a book counts as closed unless
                // the reader owns it.
                var isPublic = false
                if (siteId == SiteKbnEnum.NI.value) {
                    isPublic = displayNi
                } else if (siteId == SiteKbnEnum.BC.value) {
                    isPublic = displayBc
                }
                val isOwn = reader.ownBook
                // Ownership overrides visibility: an owner never sees the book as closed, even
                // when it is hidden on the site.
                return !isPublic && !isOwn
            }

            /**
             * 背景色を解析して返す
             */
            val backgroundIntColor: Int
                get() {
                    // Parsed on first access only; ColorUtil.parseColorString gets the raw bgColor
                    // together with the number 16699857, and its result is prefixed with '#' for
                    // Color.parseColor.
                    if (cachedBackgroundIntColor == null) {
                        // Color.parseColor throws IllegalArgumentException on a string it cannot
                        // read; the cache then stays null and the next access tries again.
                        cachedBackgroundIntColor = Color.parseColor(
                            "#" + ColorUtil.parseColorString(bgColor, 16699857)
                        )
                    }
                    // Cannot be null here, because the branch above either assigned it or threw.
                    return cachedBackgroundIntColor!!
                }

            /**
             * 文字色を解析して返す
             */
            val textIntColor: Int
                get() {
                    // Same lazy parse-and-cache as backgroundIntColor, using textColor and the
                    // number 3355443.
                    if (cachedTextIntColor == null) {
                        cachedTextIntColor = Color.parseColor(
                            "#" + ColorUtil.parseColorString(textColor, 3355443)
                        )
                    }
                    return cachedTextIntColor!!
                }

            /**
             * Values of secretType; PASSWORD and FAN are tested as separate bits, so a value can
             * carry both.
             */
            companion object {
                /**
                 * 秘密の小説ではない
                 */
                const val SECRET_TYPE_NO = 0

                /**
                 * 秘密の小説PW版
                 */
                const val SECRET_TYPE_PASSWORD = 1

                /**
                 * 秘密の小説 ファン公開版
                 */
                const val SECRET_TYPE_FAN = 2

            }
        }
    }
}
