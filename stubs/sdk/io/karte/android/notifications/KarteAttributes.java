// Stand-in for the KARTE SDK's push message attributes: no SDK is served here; a plain value
// object, filled by MessageHandler.extractKarteAttributes from the message data.
package io.karte.android.notifications;

public final class KarteAttributes {

    public final String link;
    public final String title;
    public final String body;
    public final String fileUrl;

    KarteAttributes(String link, String title, String body, String fileUrl) {
        this.link = link;
        this.title = title;
        this.body = body;
        this.fileUrl = fileUrl;
    }
}
