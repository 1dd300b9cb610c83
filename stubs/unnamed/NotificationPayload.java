// Part of the FCM stand-in: the notification part of a message.
package unnamed;

public final class NotificationPayload {
    public final String title;
    public final String body;

    public NotificationPayload(BundleNotificationReader reader) {
        this.title = reader.getString("title");
        this.body = reader.getString("body");
    }
}
