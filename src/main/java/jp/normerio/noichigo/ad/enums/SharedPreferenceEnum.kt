/*
 * Holds SharedPreferences key strings, with a nested enum for one more key.
 */
package jp.normerio.noichigo.ad.enums

/**
 * SharedPreferenceKey
 */
internal enum class SharedPreferenceEnum constructor(val key: String) {
    BasicData("basicData");

    internal enum class BasicDataEnum constructor(val key: String) {
        NewsCheckDate("newsCheckDate");
    }
}
