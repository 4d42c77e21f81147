// Stand-in for the Five ad SDK's entry point: no SDK is served here; initialize and the sound
// setting are written to the log, and nothing reaches a network.
package com.five_corp.ad;

import android.content.Context;
import android.util.Log;

public class FiveAd {

    private static final String TAG = "FiveAd";
    private static FiveAd singleton;

    private FiveAd() {
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public static synchronized void initialize(Context context, FiveAdConfig config) {
        Log.d(TAG, "initialize appId=" + config.appId + " formats=" + config.formats + " isTest=" + config.isTest);
        singleton = new FiveAd();
    }

    public static synchronized FiveAd getSingleton() {
        return singleton;
    }

    public void enableSound(boolean enable) {
        Log.d(TAG, "enableSound " + enable);
    }
}
