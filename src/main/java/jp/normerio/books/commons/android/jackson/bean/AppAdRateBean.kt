/*
 * Models the ad-rate response: a status and a data block pairing each ad position with an ad
 * company and a rate.
 */
package jp.normerio.books.commons.android.jackson.bean

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import jp.normerio.books.commons.android.enums.AdCompanyIdEnum
import jp.normerio.books.commons.android.enums.AdPositionNumberEnum

@JsonIgnoreProperties(ignoreUnknown = true)
class AppAdRateBean {
    var status: Int = 0
    /**
     * Starts as an empty data block, so a missing data key leaves appAdRates null while data
     * itself stays non-null.
     */
    var data: AppAdRateDataBean = AppAdRateDataBean()

    @JsonIgnoreProperties(ignoreUnknown = true)
    class AppAdRateDataBean {
        @JsonProperty("app_ad_rates")
        var appAdRates: ArrayList<PositionBean>? = null
        // Bound from the JSON key book_page_rect_time rather than a key matching its name, and
        // stays 0 when absent.
        @JsonProperty("book_page_rect_time")
        var bookPageAdDenominator: Int = 0
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class PositionBean {
        @JsonProperty("ad_company_id")
        var adCompanyId: AdCompanyIdEnum? = null
        @JsonProperty("position_number")
        var positionNumber: AdPositionNumberEnum? = null
        @JsonProperty("ad_rate")
        var adRate: Int = 0
    }
}
