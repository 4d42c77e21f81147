// Stand-in for the Five ad SDK's ad formats: no SDK is served here; only the formats the app names.
package com.five_corp.ad;

public enum FiveAdFormat {
    CUSTOM_LAYOUT, W320_H180
}
