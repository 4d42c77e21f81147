// Stand-in for the fluct SDK's ad sizes: no SDK is served here; only the size the app names.
package jp.fluct.fluctsdk;

public enum FluctAdSize {
    BANNER
}
