// Stand-in for the KARTE SDK's tracker: no SDK is served here; each event is written to the log
// with its values, and nothing reaches a network.
package io.karte.android.tracking;

import android.util.Log;

import org.json.JSONObject;

public final class Tracker {

    private static final String TAG = "KARTE";

    private Tracker() {
    }

    public static void view(String viewName, String title, JSONObject values) {
        Log.d(TAG, "view " + viewName + " title=" + title + " " + values);
    }

    public static void identify(JSONObject values) {
        Log.d(TAG, "identify " + values);
    }

    public static void track(String name, JSONObject values) {
        Log.d(TAG, "track " + name + " " + values);
    }
}
