/*
 * Builds the data bundle of a topic push and hands it to PushNotificationService in a
 * MESSAGING_EVENT intent by running the service's create and startCommand under Robolectric.
 * Posted notifications are read back from the shadow NotificationManager, which lists every
 * notification posted in the test, not just the newest.
 */
package de.tordevo.rocket.model.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test plumbing: hands a message to the app's push service as the push service would. */
final class PushDelivery {

    private PushDelivery() {
    }

    /** A message sent to the app's topic with the given data (null leaves a key out). */
    static Bundle message(String title, String body, String imageUrl) {
        Bundle bundle = new Bundle();
        // Every message comes from the same topic; only title, body and image_url vary.
        bundle.putString("from", "/topics/_ereader_android");
        if (title != null) bundle.putString("title", title);
        if (body != null) bundle.putString("body", body);
        if (imageUrl != null) bundle.putString("image_url", imageUrl);
        return bundle;
    }

    /** Delivers the message and returns all notifications posted so far. */
    static List<Notification> deliver(Bundle message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(message);
        // The assertions that follow rely on the message being handled within startCommand, so its
        // notifications are posted by the time this returns.
        Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1);
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
