// Stand-in for Firebase App Indexing's user actions: the SDK is not served here; each start and
// end is written to the log, and nothing reaches a network.
package com.google.firebase.appindexing;

import android.util.Log;

public final class FirebaseUserActions {

    private static final String TAG = "FirebaseUserActions";
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    private FirebaseUserActions() {
    }

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public void start(Action action) {
        Log.d(TAG, "start " + action);
    }

    public void end(Action action) {
        Log.d(TAG, "end " + action);
    }
}
