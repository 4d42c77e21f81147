// Stand-in for Google Mobile Ads' load error: the SDK's API is not served here; what an ad
// stand-in hands its callback when no ad loads.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
