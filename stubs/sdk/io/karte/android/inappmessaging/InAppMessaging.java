// Stand-in for the KARTE SDK's in-app messaging: no SDK is served here, so no message is shown;
// it only holds the delegate the app sets (a static field, for the app's
// InAppMessaging.delegate = ...).
package io.karte.android.inappmessaging;

public final class InAppMessaging {

    public static InAppMessagingDelegate delegate;

    private InAppMessaging() {
    }
}
