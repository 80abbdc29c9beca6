/*
 * Checks that the first app start subscribes exactly one push topic and that the push switch in
 * the settings removes it again. The subscribed topics are read from a private field of the
 * FirebaseMessaging instance. The server runs on the shared stub data with its own state
 * directory.
 */
package de.tordevo.rocket.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.SettingsScreen;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PushTopicsTest {

    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        // Reads the private topics field by reflection; this works only while the
        // FirebaseMessaging class on the test classpath declares a Set field of that name.
        Field field = FirebaseMessaging.class.getDeclaredField("topics");
        field.setAccessible(true);
        return (Set<String>) field.get(FirebaseMessaging.getInstance());
    }

    @Test
    public void firstStartSubscribesTheTopicAndTheSettingsSwitchUnsubscribes() throws Exception {
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/push-topics-server-state"));
        try {
            // get() on the launch result yields the started activity used for preferences and
            // settings below.
            MainActivity activity = AppStart.launch(100).get();
            // Comparing with a singleton set fails on an extra topic as well as on a missing one.
            assertEquals(Collections.singleton("_ereader_android"), topics());
            assertTrue(PreferenceHelper.getDefaultBoolean(activity, R.string.pref_default_allow_fcm, false));

            SettingsScreen.open(activity);
            SettingsScreen.click(activity, R.string.pref_default_allow_fcm);
            AppStart.run(500);
            assertTrue(topics().isEmpty());
            // The default passed is true, so false must come from the stored switch value.
            assertFalse(PreferenceHelper.getDefaultBoolean(activity, R.string.pref_default_allow_fcm, true));
        } finally {
            server.stop();
        }
    }
}
