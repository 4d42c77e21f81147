// Stand-in for the KARTE SDK's user sync: no SDK is served here; with no KARTE user to sync, the
// URL is returned unchanged.
package io.karte.android.core.usersync;

public final class UserSync {

    private UserSync() {
    }

    public static String appendUserSyncQueryParameter(String url) {
        return url;
    }
}
