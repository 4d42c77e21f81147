// Stand-in for Firebase App Indexing's index: the SDK is not served here; each update is written
// to the log, and nothing reaches a network.
package com.google.firebase.appindexing;

import android.util.Log;

public final class FirebaseAppIndex {

    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    private FirebaseAppIndex() {
    }

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public void update(Indexable indexable) {
        Log.d("FirebaseAppIndex", "update " + indexable);
    }
}
