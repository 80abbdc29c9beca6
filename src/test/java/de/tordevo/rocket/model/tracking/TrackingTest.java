/*
 * Walks MainActivity through start, a settings change and switching tracking off, and checks what
 * reaches LocalyticsRecord. On Wi-Fi the start loads data from the local PublisherServer that sets
 * the server's tracking permission, and the loop waits for both the home cover and that
 * preference. Each visit to the settings ends with onBackPressed and a 300 ms run, after which the
 * event is checked.
 */
package de.tordevo.rocket.model.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.localytics.android.LocalyticsRecord;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.SettingsScreen;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void eventsReachLocalyticsWhileServerAndUserAllowItTheOptInEventAlways() throws Exception {
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/tracking-server-state"));
        try {
            // On Wi-Fi the start loads the note, which carries the server's tracking permission.
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    AppStart.launcherIntent()).setup().get();
            View decor = activity.getWindow().getDecorView();
            // Up to 100 rounds of 200 ms, about 20 seconds; the assertion below fails if the
            // permission never arrived.
            for (int i = 0; i < 100 && !(AppStart.homeCoverShown(decor)
                    && PreferenceHelper.getBasicsBoolean(activity, R.string.pref_basic_allow_tracking_by_server, false)); i++) {
                AppStart.run(200);
            }
            assertTrue(PreferenceHelper.getBasicsBoolean(activity, R.string.pref_basic_allow_tracking_by_server, false));

            // A settings change goes out while the user allows tracking.
            SettingsScreen.open(activity);
            // The click toggles allow-push, and the recorded event reports "allow push" as
            // "false", so it went from on to off.
            SettingsScreen.click(activity, R.string.pref_default_allow_fcm);
            activity.onBackPressed();
            AppStart.run(300);
            // The event is checked only after leaving the screen and running for 300 ms.
            assertEquals("false", LocalyticsRecord.lastEvent("Settings Change").get("allow push"));

            // Switching tracking off: only the opt-in event goes out.
            SettingsScreen.open(activity);
            SettingsScreen.click(activity, R.string.pref_default_allow_tracking);
            activity.onBackPressed();
            AppStart.run(300);
            // With tracking now off, the opt-in event still goes out, with setting "off".
            assertEquals("off", LocalyticsRecord.lastEvent("Tracking Opt In").get("setting"));
            // Still only one "Settings Change" event: switching tracking off produced no second
            // one.
            assertEquals(1, LocalyticsRecord.events("Settings Change").size());
        } finally {
            server.stop();
        }
    }
}
