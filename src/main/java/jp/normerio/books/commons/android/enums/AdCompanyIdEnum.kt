/*
 * Maps ad company codes to constants, each with a display label and an integer code. Jackson
 * builds them from JSON through the nested deserializer, which compares the token text with each
 * constant's code.
 */
package jp.normerio.books.commons.android.enums

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.IOException

/**
 * 広告会社ID
 */
@JsonDeserialize(using = AdCompanyIdEnum.AdCompanyIdEnumDeserializer::class)
enum class AdCompanyIdEnum(
    override val label: String,
    override val value: Int
) : CodeEnumIF {
    Adstir("Adstir", 0),
    AdGene("Ad Generation", 1),
    Nend("Nend", 2),
    Adfurikun("Adfurikun", 3),
    Five("Five", 4),
    IMobile("i-mobile", 5);

    class AdCompanyIdEnumDeserializer : JsonDeserializer<Any?>() {
        @Throws(IOException::class)
        override fun deserialize(parser: JsonParser, ctxt: DeserializationContext): AdCompanyIdEnum? {
            // parser.text is the text of the current token, so both the number 3 and the string
            // "3" give Adfurikun. An unmatched text such as "7" returns null instead of throwing.
            val value = parser.text
            for (acie in values()) {
                if (acie.value.toString() == value) {
                    return acie
                }
            }
            return null
        }
    }
}
