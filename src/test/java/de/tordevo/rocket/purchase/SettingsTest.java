/*
 * Walks one settings session end to end against a local publisher server. It fakes a Wi-Fi
 * connection, opens the settings fragment from the home cover and reads preference summaries. It
 * then clicks preferences and checks the stored values, the recorded push topics, the feedback
 * chooser intent and the tracked events. All steps share one activity, one fragment and the app's
 * default preferences, so each block relies on the state the earlier ones left behind. The
 * tracking event is only asserted after the back press, because it is recorded when the settings
 * are left.
 */
package de.tordevo.rocket.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.SettingsFragment;
import de.tordevo.standin.server.PublisherServer;

/**
 * The settings of a release build, opened from the home cover: version, no buyer id without a
 * Play purchase, no development or unverified-purchase entries; tracking opt-in and push switched
 * off (topic unsubscribed, opt-in tracked on leaving), shop choice and the feedback e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowTheAppStateAndStoreTheUsersChoices() throws Exception {
        PublisherServer server = PurchaseTestSupport.startServer("test-state-settings");
        try {
            // On Wi-Fi the app loads the current note, which carries the server's tracking permission.
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Robolectric's shadow reports this NetworkInfo as the active network, a connected
            // TYPE_WIFI network, before the activity is started.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            MainActivity activity = PurchaseTestSupport.startAtHomeCover();
            Context context = activity.getApplicationContext();
            // The topic is added to the recorded set by hand, so the later contains check proves
            // that the push switch removed it rather than that it was never there.
            PurchaseTestSupport.subscribedTopics().add("_ereader_android");
            SettingsFragment settings = PurchaseTestSupport.openSettings(activity);

            // Both summaries are compared as literal text, so a different version name or app
            // language breaks these checks.
            assertEquals("Version: 3.6.0", summary(settings, R.string.preferences_default_version));
            assertEquals("Keine Käufer-Id vorhanden.", summary(settings, R.string.preferences_default_purchase_info));
            // findPreference returns null for entries that are not on this settings screen, which
            // is what these two asserts require.
            assertNull(settings.findPreference(activity.getString(R.string.pref_category_unverified_key)));
            assertNull(settings.findPreference(activity.getString(R.string.pref_default_server)));

            // Each click flips one switch preference; the 1000 ms run lets the resulting change,
            // including the topic removal, take effect.
            PurchaseTestSupport.clickPreference(settings, R.string.pref_default_allow_tracking);
            PurchaseTestSupport.clickPreference(settings, R.string.pref_default_allow_fcm);
            AppStart.run(1000);
            // The default passed is true, so false can only come from a value the clicks stored.
            assertFalse(PreferenceHelper.getDefaultBoolean(context, R.string.pref_default_allow_tracking, true));
            assertFalse(PreferenceHelper.getDefaultBoolean(context, R.string.pref_default_allow_fcm, true));
            assertFalse(PurchaseTestSupport.subscribedTopics().contains("_ereader_android"));

            PurchaseTestSupport.clickPreference(settings, R.string.pref_default_selected_shop);
            Dialog shops = ShadowDialog.getLatestDialog();
            assertNotNull(shops);
            // Clicks list item index 1 of the shop dialog; the stored value checked below shows
            // that this item maps to "webshop".
            shadowOf(((AlertDialog) shops).getListView()).performItemClick(1);
            AppStart.run(500);
            assertEquals("webshop", PreferenceHelper.getDefaultString(context, R.string.pref_default_selected_shop, null));

            PurchaseTestSupport.clickPreference(settings, R.string.preferences_default_feedback);
            // The feedback entry starts a chooser, and the actual mail intent travels inside its
            // EXTRA_INTENT extra.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            // Only the first recipient is checked against the app's feedback address string.
            assertEquals(activity.getString(R.string.pref_feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Version 3.6.0"));

            // Leaving the settings is what records the opt-in event, so the assertion waits for
            // the back press and 1000 ms of run time.
            activity.onBackPressed();
            AppStart.run(1000);
            // Matched against the exact formatted event string, so any change to the event name,
            // parameter names or their order breaks it.
            assertTrue(PurchaseTestSupport.trackedEvents().contains("Tracking Opt In {setting=off, sid=unknown}"));
        } finally {
            server.stop();
        }
    }

    /**
     * Looks up the preference by its string-resource key; a missing preference or summary throws
     * NullPointerException rather than failing an assertion.
     */
    private static String summary(SettingsFragment settings, int key) {
        return settings.findPreference(settings.getString(key)).getSummary().toString();
    }
}
