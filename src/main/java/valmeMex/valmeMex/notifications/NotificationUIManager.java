/*
 * Turns a push message, or a title, body and URI, into a system notification. Tapping it opens the
 * URI with an ACTION_VIEW intent, and the notification dismisses itself when tapped.
 */
package valmeMex.valmeMex.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.R;

public class NotificationUIManager {
    private NotificationUIManager() {}

    /**
     * Shared across calls so each notification gets a new id, starting at 1. Reusing an id would
     * replace the notification already on screen.
     */
    private static AtomicInteger notificationCounter = new AtomicInteger(0);

    public static void sendNotification(Context context, PushNotification notification) {
        sendNotification(context, notification.getTitle(), notification.getBody(), notification.getUri());
    }

    public static void sendNotification(Context context, String title, String body, String uri) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        b.setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // incrementAndGet hands out the id atomically, so concurrent callers never get the same
        // one.
        manager.notify(notificationCounter.incrementAndGet(), b.getNotification());
    }
}
