/*
 * Fills the legacy basics preferences with a login, a customer type, an issue list and a per-issue
 * subscription flag, sets the update level to 0 and runs PrefsMigrator once. It then checks four
 * things: the token is in the current basics store, and the user is in AccountStore with version
 * 3. The update notice flag is set and the legacy keys are gone. The update level reads 360. A
 * second migrate must not copy a new legacy token.
 */
package de.tordevo.rocket.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AccountStore;

@RunWith(RobolectricTestRunner.class)
public class PrefsMigratorTest {

    @Test
    public void movesLegacyPrefsOnceAndFlagsTheUpdateNotice() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences legacy = app.getSharedPreferences(app.getString(R.string.PREFERENCES_BASICS_V2), Context.MODE_PRIVATE);
        legacy.edit().putString("token", "t-1").putString("username", "reader@example.org").putString("password", "pw")
                .putString("last_customer_type", "subscriber").putString("issuelist", "12#13")
                .putBoolean("abo_for_issueid_12", true).commit();
        // Starting from level 0 lets the migration run; the level reads 360 afterwards.
        PreferenceHelper.putBasicsInt(app, R.string.pref_basic_updated, 0);

        PrefsMigrator.getInstance(app).migrate();

        assertEquals("t-1", PreferenceHelper.getBasicsString(app, R.string.pref_basic_token, null));
        // The legacy username is stored in the user's filePath field.
        assertEquals("reader@example.org", AccountStore.getInstance(app).getUser().filePath);
        assertEquals(3, AccountStore.getInstance(app).getUser().version);
        assertTrue(PreferenceHelper.getBasicsBoolean(app, R.string.pref_basic_show_update_300, false));
        assertNull(legacy.getString("token", null));
        assertNull(legacy.getString("username", null));
        assertFalse(legacy.contains("abo_for_issueid_12"));
        assertEquals(360, PreferenceHelper.getBasicsInt(app, R.string.pref_basic_updated, 0));

        // A second run finds nothing left to move.
        legacy.edit().putString("token", "t-2").commit();
        PrefsMigrator.getInstance(app).migrate();
        // The token written after the first run stays in the legacy file, and the token moved by
        // the first run is kept. The second run is therefore gated by what the first run recorded,
        // not by the legacy file's content.
        assertEquals("t-1", PreferenceHelper.getBasicsString(app, R.string.pref_basic_token, null));
    }
}
