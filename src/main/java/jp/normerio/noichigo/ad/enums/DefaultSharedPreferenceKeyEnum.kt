/*
 * A single constant, Shortcut, with no properties; only its name distinguishes it.
 */
package jp.normerio.noichigo.ad.enums

enum class DefaultSharedPreferenceKeyEnum {
    Shortcut
}
