/*
 * Maps ad placement codes 0 to 3 to constants with Japanese labels. Jackson reads them from JSON
 * through the nested deserializer, which matches the token text against each code in turn.
 */
package jp.normerio.books.commons.android.enums

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.IOException

/**
 * 広告配置場所コード
 */
@JsonDeserialize(using = AdPositionNumberEnum.AdPositionNumberEnumDeserializer::class)
enum class AdPositionNumberEnum(
    override val label: String,
    override val value: Int
) : CodeEnumIF {
    Home("ホーム", 0),
    PageHeader("ページヘッダー", 1),
    PageFooter("ページフッター", 2),
    CoverMovie("表紙動画", 3);

    class AdPositionNumberEnumDeserializer : JsonDeserializer<Any?>() {
        @Throws(IOException::class)
        override fun deserialize(parser: JsonParser, ctxt: DeserializationContext): AdPositionNumberEnum? {
            // The number 2 and the string "2" both give PageFooter. Any code outside 0 to 3 ends
            // in null, so callers must handle a missing position.
            val value = parser.text
            for (apne in values()) {
                if (apne.value.toString() == value) {
                    return apne
                }
            }
            return null
        }
    }
}
