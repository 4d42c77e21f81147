/*
 * Lists the guide and policy pages for two sites, each with an int code, a display label, a page
 * URL and the screen info used for tracking. Codes 2 to 8 belong to the NI site and codes 101 to
 * 108 belong to the BC site. getAboutAppEnums uses those code ranges to pick one site's entries in
 * declaration order. valueOf(Int) turns a stored code back into its constant.
 */
package jp.normerio.noichigo.ad.enums

import java.io.Serializable
import jp.normerio.books.commons.android.enums.CodeEnumIF
import jp.normerio.books.commons.android.enums.SiteKbnEnum
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * このアプリについてEnum
 */
enum class AboutAppEnum(override val value: Int,
                        override val label: String,
                        val url: String,
                        val screenInfo: TrackingManager.ScreenInfo)
    : CodeEnumIF, Serializable {
    /**
     * Codes are unique across both sites, so valueOf(Int) finds at most one match. Labels and
     * tracking screens repeat: for example, GuidePolicy is shared by NI_CONTENTS_POLICY and
     * BC_CONTENTS_POLICY.
     */
    NI_TERMS_OF_SERVICE(2, "会員規約", Const.KIYAKU_URL,
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideMemberAgreement)),
    NI_CONTENTS_GUIDELINE(3, "作品投稿ガイドライン", Const.URL_TOP + "/guideline.spn.php",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideContentsGuideline)),
    NI_CONTENTS_POLICY(4, "作品掲載ポリシー", Const.URL_TOP + "/poli0711.spn.php",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuidePolicy)),
    NI_PRIVACY_POLICY(5, "プライバシーポリシー", Const.PRIVACY_URL,
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuidePrivacy)),
    NI_ABOUT_COPYRIGHT(6, "著作権について", Const.URL_TOP + "/faq/faq2_spn_index.php",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideCopyright)),
    NI_OPERATION_POLICY(7, "運営方針", Const.URL_TOP + "/faq/faq3_spn_index.php",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideManagementPolicy)),
    /**
     * Loads an HTML file bundled in the app's assets instead of a web page, and
     * BC_OPEN_SOURCE_LICENSE points to the same file.
     */
    NI_OPEN_SOURCE_LICENSE(8, "オープンソースライセンス", "file:///android_asset/open_source_licenses.html",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideLicence)),
    BC_TERMS_OF_SERVICE(101, "利用規約", "https://www.site-two.example/spn/etc/agreement.html",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideAgreement)),
    BC_CONTENTS_POLICY(102, "作品掲載ポリシー", "https://www.site-two.example/spn/etc/policy.html",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuidePolicy)),
    BC_PRIVACY_POLICY(103, "プライバシーポリシー", "https://www.site-two.example/spn/etc/privacy.html",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuidePrivacy)),
    BC_ABOUT_COPYRIGHT(104, "著作権について", "https://www.site-two.example/spn/etc/copyright.html",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideCopyright)),
    BC_ABOUT_SEXUAL_SCENES(105, "性描写及び官能表現について", "https://www.site-two.example/spn/etc/expression.html",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideExpression)),
    BC_ABOUT_TROUBLE_PREVENTION(106, "トラブル防止について", "https://www.site-two.example/spn/etc/trouble.html",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideTrouble)),
    BC_OPERATION_POLICY(107, "運営方針", "https://www.site-two.example/spn/etc/management_policy.html",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideManagementPolicy)),
    BC_OPEN_SOURCE_LICENSE(108, "オープンソースライセンス", "file:///android_asset/open_source_licenses.html",
            TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.GuideLicence));

    companion object {
        /**
         * Overloads the generated valueOf(String) with a linear search on the int code. An unknown
         * code, such as 1 or 100, throws IllegalArgumentException rather than returning null.
         */
        fun valueOf(value: Int): AboutAppEnum {
            values().forEach { aae ->
                if (aae.value == value) {
                    return aae
                }
            }
            throw IllegalArgumentException("no such enum object for the value: " + value)
        }

        /**
         * Returns a new list in declaration order: NI yields the seven entries coded 2 to 8, and
         * BC yields the eight entries coded 101 to 108.
         */
        fun getAboutAppEnums(siteKbn: SiteKbnEnum): List<AboutAppEnum> {
            val result: MutableList<AboutAppEnum> = mutableListOf<AboutAppEnum>()
            // Any siteKbn other than NI or BC throws on the first constant checked, so no partial
            // list is returned.
            values().forEach { aae ->
                when (siteKbn) {
                    // Both bounds include 100, so an entry coded 100 would match both branches; no
                    // entry is declared with that code.
                    SiteKbnEnum.NI -> if (aae.value <= 100) {
                        result.add(aae)
                    }
                    SiteKbnEnum.BC -> if (aae.value in 100..200) {
                        result.add(aae)
                    }
                    else -> throw IllegalArgumentException("unsopported siteKbn")
                }
            }
            return result
        }
    }
}
