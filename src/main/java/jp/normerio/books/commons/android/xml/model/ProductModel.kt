/*
 * Describes a product with an image URL and a list of affiliate entries. It is annotated for both
 * Simple XML and Jackson, so the same class can be filled from a "product" XML element or from a
 * JSON object. Both readers skip unknown content: XML through strict = false and JSON through
 * ignoreUnknown.
 */
package jp.normerio.books.commons.android.xml.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "product", strict = false)
@JsonIgnoreProperties(ignoreUnknown = true)
class ProductModel {

    @get:Element(name = "image_url", required = false)
    @set:Element(name = "image_url", required = false)
    @JsonProperty("image_url")
    var imageUrl: String? = null

    /**
     * In XML the entries sit inside an affiliates wrapper element, while in JSON this is read from
     * the affiliates array.
     */
    @get:ElementList(name = "affiliates", required = false)
    @set:ElementList(name = "affiliates", required = false)
    @JsonProperty("affiliates")
    var affiliates: List<AffiliateModel>? = null

    @Root(name = "affiliate", strict = false)
    class AffiliateModel {

        @get:Element(name = "id", required = false)
        @set:Element(name = "id", required = false)
        @JsonProperty("id")
        var id: String? = null

        @get:Element(name = "url", required = false)
        @set:Element(name = "url", required = false)
        @JsonProperty("url")
        var url: String? = null
    }
}
