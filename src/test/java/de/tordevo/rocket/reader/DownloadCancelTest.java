/*
 * Starts an issue download and cancels it through the download notification's action while the
 * activity is paused. A local broadcast receiver reacts to the download-started broadcast by
 * pausing the activity. One second later it reads notification id 1 and fires its first action.
 * Meanwhile a raw socket keeps the server busy so that no article can finish before the cancel.
 * The atomic flags are shared between the test thread and these callbacks.
 */
package de.tordevo.rocket.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.test.platform.app.InstrumentationRegistry;
import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadCancelTest {

    /**
     * While the issue loads and the app is in the background, the download notification shows;
     * its cancel button stops the queue and removes the notification.
     */
    @Test
    public void theNotificationsCancelButtonStopsTheDownload() throws Exception {
        PublisherServer server = ReaderTestSupport.startServer("state-cancel", true);
        try {
            final Context context = RuntimeEnvironment.getApplication();
            ReaderTestSupport.storeLogin(context);
            ReaderTestSupport.network(context, true);
            final MainActivity activity = ReaderTestSupport.startToHomeCover(true);
            final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final AtomicBoolean notified = new AtomicBoolean();
            final AtomicBoolean paused = new AtomicBoolean();
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // getAndSet lets only the first broadcast pause and cancel, even if the
                    // started broadcast arrives more than once.
                    if (paused.getAndSet(true)) {
                        return;
                    }
                    // Pausing the activity puts the app in the background, the state in which the
                    // notification is expected.
                    InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
                    // Runs 1000 ms later on the main looper, giving the app time to post the
                    // notification before it is read.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // Id 1 is the id the test expects for the download notification; a null
                        // result is recorded in notified rather than thrown inside the callback.
                        Notification notification = shadowOf(notifications).getNotification(1);
                        notified.set(notification != null);
                        if (notification == null) {
                            return;
                        }
                        try {
                            // Sends the first action's PendingIntent, the cancel button; a failure
                            // is rethrown unchecked because the Runnable cannot throw checked
                            // exceptions.
                            notification.actions[0].actionIntent.send();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }, 1000);
                }
            }, new IntentFilter("ACTION_NOTIFY_DOWNLOAD_STARTED"));

            activity.findViewById(R.id.button_secondary).performClick();
            AppStart.run(300);
            // holds the server's one thread for a while, so the first article stays in transfer
            final Socket stall = new Socket("127.0.0.1", PublisherServer.PORT);
            OutputStream out = stall.getOutputStream();
            // Only a request line with no headers and no blank line, so the server keeps waiting
            // on this connection for the rest of the request.
            out.write("GET /config HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Closes the socket after 4000 ms on its own thread, which frees the server for the
            // requests that follow the cancel.
            new Thread(() -> {
                try {
                    Thread.sleep(4000);
                    stall.close();
                } catch (Exception ignored) {
                }
            }).start();
            // Confirms the issue dialog's main choice, which starts the download and with it the
            // started broadcast.
            ReaderTestSupport.clickDialog(activity, R.id.dialog_btn_main);
            // 6000 ms covers the 1000 ms delay, the 4000 ms stall and the cancel that follows.
            AppStart.run(6000);
            // Checked first, because the article checks below would also pass if the download had
            // never begun.
            assertTrue(notified.get());
            assertFalse(ReaderTestSupport.articleDownloaded(context, "2001"));
            assertFalse(ReaderTestSupport.articleDownloaded(context, "2002"));
            assertFalse(ReaderTestSupport.articleDownloaded(context, "2003"));
            // After the cancel, no notification with id 1 remains.
            assertNull(shadowOf(notifications).getNotification(1));
        } finally {
            server.stop();
        }
    }
}
