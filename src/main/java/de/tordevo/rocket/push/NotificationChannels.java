package de.tordevo.rocket.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

public class NotificationChannels {
    /**
     * Creates the default notification channel on Android O and newer.
     *
     * @param context Reference to a ContextWrapper instance.
     */
    public static void createDefaultChannel(ContextWrapper context) {
        // Build for Oreo!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			/* Create or update. */
            String channelId = "100_CHANNEL_ID_DEFAULT";
            Log.d("FCM_PUSH_TAG", "setting notification channel " + channelId);
            String channelName = "Benachrichtigungen";
            // Safe to run on every start: for an existing id, Android updates the name and
            // description but keeps the importance.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
