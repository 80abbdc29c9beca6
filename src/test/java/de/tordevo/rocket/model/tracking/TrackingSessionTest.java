/*
 * Checks that the session in LocalyticsRecord follows MainActivity's lifecycle: open after setup,
 * closed on pause. Once the user's allow-tracking preference is false, resuming must not open a
 * new session. The activity starts from AppStart.launcherIntent with the local PublisherServer
 * running.
 */
package de.tordevo.rocket.model.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.localytics.android.LocalyticsRecord;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.standin.server.PublisherServer;
import de.tordevo.rocket.start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class TrackingSessionTest {

    @Test
    public void sessionOpensAndClosesWithTheActivityWhileTheUserAllowsTracking() throws Exception {
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/tracking-session-server-state"));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    AppStart.launcherIntent()).setup();
            assertTrue(LocalyticsRecord.sessionOpen());
            controller.pause();
            assertFalse(LocalyticsRecord.sessionOpen());

            // Written between pause and resume, so the resume runs with tracking already switched
            // off.
            PreferenceHelper.putDefaultBoolean(controller.get(), R.string.pref_default_allow_tracking, false);
            controller.resume();
            assertFalse(LocalyticsRecord.sessionOpen());
        } finally {
            server.stop();
        }
    }
}
