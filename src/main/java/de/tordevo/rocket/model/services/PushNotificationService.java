/*
 * Turns Firebase Cloud Messaging messages into system notifications. onMessageReceived reads the
 * title and body from the data payload, falls back to the notification payload, and drops the
 * message if both are still empty. It then downloads an optional "image_url" picture through
 * loadBitmap and posts a notification that opens MainActivity. loadBitmap sends the string from
 * buildUserAgent as its User-Agent header. getDefaultTitle and buildUserAgent both pick a product
 * name from the app_module string resource.
 */
package de.tordevo.rocket.model.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.tordevo.rocket.RocketApplication;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class PushNotificationService extends FirebaseMessagingService {

    private static final String TAG = "FCM_PUSH_TAG";

    /**
     * Only logs the refresh; this method neither stores nor forwards the token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received.");
    }


    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived from: " + message.getFrom());

        // Missing data keys come back as null, which the null-or-empty checks below treat the same
        // as an empty string.
        String title = message.getData().get("title");
        String body = message.getData().get("body");

        // fall back to the notification payload when the data keys "title" and "body" are missing
        if ((title == null || title.isEmpty()) && message.getNotification() != null) {
            title = message.getNotification().getTitle();
        }
        if ((body == null || body.isEmpty()) && message.getNotification() != null) {
            body = message.getNotification().getBody();
        }

        // when neither title nor body is present - bail out
        if ((body == null || body.isEmpty()) && (title == null || title.isEmpty())) {
            Log.e(TAG, "malformed push received from " + message.getFrom() + " - bailing out.");
            return;
        }

        // The number, 0 to 899999, is both the notification id and the PendingIntent request code,
        // so each push gets its own entry and its own intent; a repeated draw replaces the earlier
        // notification with that id.
        final int notificationId = new Random().nextInt(900000);
        // The download runs here, before the notification is built; a null result selects the
        // text-only layout below.
        final Bitmap bitmap = loadBitmap(message.getData().get("image_url"));

        // On Android 8 and later a notification is shown only if a channel with this id has been
        // registered with the system.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "100_CHANNEL_ID_DEFAULT");

        final Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed and this
        // intent is delivered to that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_MAIN);

        Bundle bundle = new Bundle();
        // The raw title is stored, not contentTitle, so the extra is null when only a body
        // arrived.
        bundle.putString("localytics_event_title", title);
        intent.putExtras(bundle);

        // PendingIntents whose intents differ only in extras would be shared, so the distinct
        // request code keeps each title separate; FLAG_ONE_SHOT lets the intent fire only once.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                notificationId /* Request code */,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Example: a body-only push in the "spiegel" module gets the title "Example Weekly".
        String contentTitle = (title == null || title.isEmpty()) ? getDefaultTitle() : title;
        // Without a picture, BigTextStyle lets a long body expand, and the large icon comes from
        // the app's icon resource.
        if (bitmap == null) {
            builder.setSmallIcon(R.drawable.ic_notifications)
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(contentTitle))
                    .setContentTitle(contentTitle)
                    .setContentText(body)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        } else {
            // With a picture, bigLargeIcon(null) hides the large icon while the notification is
            // expanded so the bitmap is not shown twice, and the body becomes the summary line.
            builder.setSmallIcon(R.drawable.ic_notifications)
                    .setLargeIcon(bitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon((Bitmap) null)
                            .setBigContentTitle(contentTitle)
                            .setSummaryText(body))
                    .setContentTitle(contentTitle)
                    .setContentText(body)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, builder.build());
    }


    /**
     * Any module value other than the two known names gets the generic German title.
     */
    private String getDefaultTitle() {
        String moduleName = getApplicationContext().getString(R.string.app_module);
        if ("spiegel".equals(moduleName)) {
            return "Example Weekly";
        } else if ("managermagazin".equals(moduleName)) {
            return "Example Business Monthly";
        } else {
            return "Benachrichtigung"; // "notification"
        }
    }

    /**
     * Returns null for a null or empty URL, and for any exception such as a malformed URL or a
     * failed connection or read. BitmapFactory also yields null when the bytes are not a decodable
     * image.
     */
    private Bitmap loadBitmap(final String imageUrl) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try {
                final Bitmap bitmap;
                final URL url = new URL(imageUrl);
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", buildUserAgent());
                connection.setDoInput(true);
                connection.connect();
                final InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return bitmap;
            } catch (Exception e) {
                Log.e(TAG, "unable to get bitmap from url: " + imageUrl);
            }
        }
        return null;
    }

    /**
     * Builds the prefix, then the app version name, then "(Android <release> (API Level <sdk>);
     * device; model; product; manufacturer; )". For module "managermagazin" the prefix is "Example
     * Business Monthly rocket reader ".
     */
    private String buildUserAgent() {
        String moduleName = getApplicationContext().getString(R.string.app_module);
        String productNameString = "rocket reader ";
        if ("spiegel".equals(moduleName)) {
            productNameString = "Example Weekly " + productNameString;
        } else if ("managermagazin".equals(moduleName)) {
            productNameString = "Example Business Monthly " + productNameString;
        }
        final StringBuilder userAgent = new StringBuilder(productNameString);
        // If an append throws, the error is logged and the partly built string is still returned.
        try {
            userAgent.append(RocketApplication.getVersionName());
            userAgent.append(" (Android ");
            userAgent.append(Build.VERSION.RELEASE);
            userAgent.append(" (API Level ");
            userAgent.append(Build.VERSION.SDK_INT);
            userAgent.append("); ");
            userAgent.append(Build.DEVICE);
            userAgent.append("; ");
            userAgent.append(Build.MODEL);
            userAgent.append("; ");
            userAgent.append(Build.PRODUCT);
            userAgent.append("; ");
            userAgent.append(Build.MANUFACTURER);
            userAgent.append("; ");
            userAgent.append(")");
        } catch (Exception e) {
            Log.e(TAG, "Error appending userAgent specifics.");
        }
        Log.d(TAG, userAgent.toString());
        return userAgent.toString();
    }
}
