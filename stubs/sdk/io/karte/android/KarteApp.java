// Stand-in for the KARTE SDK's entry point: no SDK is served here; setup is written to the log,
// and nothing reaches a network.
package io.karte.android;

import android.content.Context;
import android.util.Log;

public final class KarteApp {

    private KarteApp() {
    }

    public static void setup(Context context, String appKey) {
        Log.d("KARTE", "setup appKey=" + appKey);
    }
}
