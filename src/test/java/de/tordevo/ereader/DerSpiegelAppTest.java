/*
 * Robolectric creates the application from the manifest before the test runs. The test only reads
 * back the state present right after that: the font registry, the notification channel, one stored
 * preference and the market that AppInfo reports.
 */
package de.tordevo.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.FontProvider;
import de.tordevo.rocket.model.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class DerSpiegelAppTest {

    @Test
    public void onCreateSetsUpFontsChannelPrefsAndMarket() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DerSpiegelApp);

        FontProvider fonts = FontProvider.getInstance(app);
        Typeface bold = fonts.getFont(app.getString(R.string.font_button_main));
        // The same Typeface instance for both keys shows that the two resources share one loaded
        // font. The dialog copy font and an unregistered name must each give a different object.
        assertSame(bold, fonts.getFont(app.getString(R.string.font_dialog_headline)));
        assertNotSame(bold, fonts.getFont(app.getString(R.string.font_dialog_copy)));
        assertNotSame(bold, fonts.getFont("unregistered"));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // getNotificationChannel returns null for an ID with no channel, so this proves the
        // channel was created.
        assertNotNull(notifications.getNotificationChannel("100_CHANNEL_ID_DEFAULT"));

        // The default of 0 makes this fail if the preference was never written.
        assertEquals(360, PreferenceHelper.getBasicsInt(app, R.string.pref_basic_updated, 0));
        assertEquals("google", AppInfo.getInstance(app).getMarket());
    }
}
