// Stand-in for the KARTE SDK's notifications: no SDK is served here; the token is written to the
// log, and nothing reaches a network.
package io.karte.android.notifications;

import android.util.Log;

public final class Notifications {

    private Notifications() {
    }

    public static void registerFCMToken(String token) {
        Log.d("KARTE", "registerFCMToken " + token);
    }
}
