// Stand-in for Google Mobile Ads' set-up calls: the SDK's API is not served here; each call is
// written to the log, and nothing reaches a network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.d(TAG, "initialize");
    }

    public static void setAppVolume(float volume) {
        Log.d(TAG, "setAppVolume " + volume);
    }

    public static void setAppMuted(boolean muted) {
        Log.d(TAG, "setAppMuted " + muted);
    }
}
