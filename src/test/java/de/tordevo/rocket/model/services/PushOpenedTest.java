/*
 * Follows a text-only push from delivery to opening. The posted notification carries title and
 * body, the body also as big text, and no picture. Sending its content intent starts MainActivity.
 * That activity is then set up against the local PublisherServer with server tracking allowed, and
 * a "FCM Push Opened" event must carry the push title. The preference has to be stored before the
 * activity is built.
 */
package de.tordevo.rocket.model.services;

import static de.tordevo.rocket.model.services.PushDelivery.deliver;
import static de.tordevo.rocket.model.services.PushDelivery.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.localytics.android.LocalyticsRecord;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PushOpenedTest {

    @Test
    public void textPushPostsANotificationWhoseOpeningStartsMainActivityAndIsTracked() throws Exception {
        List<Notification> posted = deliver(message("Neue Ausgabe", "Jetzt lesen", null));
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Neue Ausgabe", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jetzt lesen", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Jetzt lesen", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));

        // The user opens it; the server allowed tracking on an earlier start.
        Context context = RuntimeEnvironment.getApplication();
        // Without this permission no event is recorded, as TrackingGateTest shows for other
        // events.
        PreferenceHelper.putBasicsBoolean(context, R.string.pref_basic_allow_tracking_by_server, true);
        notification.contentIntent.send();
        // Sending the PendingIntent only records the activity start under Robolectric, so the
        // intent is taken out here and handed to buildActivity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The server is up only while MainActivity goes through setup.
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/push-opened-server-state"));
        try {
            Robolectric.buildActivity(MainActivity.class, started).setup();
        } finally {
            server.stop();
        }
        // The title comes from the intent the notification carried, which shows the push data
        // reaches MainActivity.
        assertEquals("Neue Ausgabe", LocalyticsRecord.lastEvent("FCM Push Opened").get("title"));
    }
}
