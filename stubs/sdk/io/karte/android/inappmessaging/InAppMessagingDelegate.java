// Stand-in for the KARTE SDK's in-app messaging delegate: no SDK is served here; the one
// callback that the app overrides.
package io.karte.android.inappmessaging;

import android.net.Uri;

public abstract class InAppMessagingDelegate {

    public abstract boolean shouldOpenURL(Uri url);
}
