// Stand-in for Firebase App Indexing's action builders: the SDK is not served here; makes the
// plain view action the app records.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {

    private Actions() {
    }

    public static Action newView(String name, String url) {
        return new Action("ViewAction", name, url);
    }
}
