// Stand-in for Google Mobile Ads' full-screen content callback: the SDK's API is not served here.
// No interstitial ever loads, so none of these is called; each does nothing by default.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
