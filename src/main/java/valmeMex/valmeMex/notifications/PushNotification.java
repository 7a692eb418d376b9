/*
 * Immutable holder for a notification's title, body and the URI that the notification opens when
 * tapped. The tests pass it to NotificationUIManager.sendNotification.
 */
package valmeMex.valmeMex.notifications;

public class PushNotification {
    private final String title;
    private final String body;
    private final String uri;

    public PushNotification(String title, String body, String uri) {
        this.title = title;
        this.body = body;
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getUri() {
        return uri;
    }
}
