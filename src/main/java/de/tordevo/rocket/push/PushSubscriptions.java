/*
 * Subscribes the device to, or unsubscribes it from, one Firebase Messaging topic whose name is
 * built from the app_module string resource. The resource read and the topic call run inside an
 * AsyncTask. Firebase reports each outcome asynchronously, and the code only writes a debug log
 * line when the operation completes.
 */
package de.tordevo.rocket.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.tordevo.rocket.R;

public class PushSubscriptions {

    /**
     * The lock covers only building and queueing the AsyncTask. The topic calls run later on a
     * background thread, and this lock does not serialize them.
     */
    public static synchronized void setTopicSubscription(final Context context, boolean subscribe) {

        Log.d("FCM_PUSH_TAG", "subscribeToTopics");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String appModule = context.getString(R.string.app_module);
                // Each of the two recognized module names becomes the prefix. Any other value
                // leaves the prefix empty, so the topic becomes "_ereader_android".
                String topicPrefix = "";
                if ("spiegel".equals(appModule)) {
                    topicPrefix = "spiegel";
                } else if ("managermagazin".equals(appModule)) {
                    topicPrefix = "managermagazin";
                }

                String topic = topicPrefix + "_ereader_android";
                if (subscribe) {
                    subscribeTopic(topic);
                } else {
                    unsubscribeTopic(topic);
                }

                return null;
            }
        }.execute((Void) null);
    }

    private static void subscribeTopic(final String topic) {
        Log.d("FCM_PUSH_TAG", "subscribe");
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg = topic + " erfolgreich abonniert";
                // The result is only logged, and a failed subscription is not retried here.
                if (!task.isSuccessful()) {
                    msg = topic + "-Abonnierung fehlgeschlagen";
                }
                Log.d("FCM_PUSH_TAG", msg);
            }
        });
    }

    private static void unsubscribeTopic(final String topic) {
        com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg = topic + " erfolgreich abbestellt";
                if (!task.isSuccessful()) {
                    msg = topic + "-Abbestellung fehlgeschlagen";
                }
                Log.d("FCM_PUSH_TAG", msg);
            }
        });
    }
}
