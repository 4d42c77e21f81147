// Stand-in for the KARTE SDK's push message handler: no SDK is served here. A message is KARTE's
// when its data carries the marker krt_push_notification=true; its attributes are read from the
// data keys link, title, body and fileUrl.
package io.karte.android.notifications;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class MessageHandler {

    private static final String MARKER = "krt_push_notification";
    private static final String PREFIX = "krt_";

    private MessageHandler() {
    }

    public static boolean canHandleMessage(RemoteMessage message) {
        return "true".equals(message.getData().get(MARKER));
    }

    /** null for a message that is not KARTE's. */
    public static KarteAttributes extractKarteAttributes(RemoteMessage message) {
        if (!canHandleMessage(message)) {
            return null;
        }
        Map<String, String> data = message.getData();
        return new KarteAttributes(data.get("link"), data.get("title"), data.get("body"), data.get("fileUrl"));
    }

    /** Copies KARTE's own entries (keys starting with krt_) into the intent's extras. */
    public static void copyInfoToIntent(Map<String, String> data, Intent intent) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getKey().startsWith(PREFIX)) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
    }
}
