// Stand-in for Firebase App Indexing's indexable builders: the SDK is not served here; hands out
// a plain builder for the one document type the app makes.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class Indexables {

    private Indexables() {
    }

    public static Indexable.Builder noteDigitalDocumentBuilder() {
        return new Indexable.Builder("NoteDigitalDocument");
    }
}
