/*
 * Starts the app with a stored login and a token the server does not know, and checks that a new
 * token replaces it and that the current issue's access is set from the account the server holds.
 * It then puts the stale token back and calls Backend.checkSession directly, polling until the
 * token is fresh again. The FileInfo from AccountStore is filled and saved before the start, and
 * the later version check reads that same object.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/** The start with a stored login whose token the server no longer knows. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    /**
     * Same length as a real token, 32 characters, so fresh cannot tell the two apart by length
     * alone.
     */
    private static final String STALE = "0123456789abcdef0123456789abcdef";

    @Test
    public void staleTokenLeadsToANewLoginAndTheAccessOfTheCurrentIssueIsChecked() throws Exception {
        PublisherServer server = AccountRig.server("session-start-state", "users.json", AccountRig.users("abo@example.org", "",
                "{\"periodical\":\"SP\",\"shop\":\"google\",\"sku\":\"sp_abo\",\"receipt\":\"r1\",\"time\":0}"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            FileInfo user = AccountStore.getInstance(context).getUser();
            user.filePath = "abo@example.org";
            user.fileName = "geheim1";
            AccountStore.getInstance(context).saveUser();
            PreferenceHelper.putBasicsString(context, R.string.pref_basic_token, STALE);

            AccountRig.startHome();

            assertTrue(fresh(PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "")));
            assertEquals(3, IssueStatusProvider.getInstance(context).getIssueAccess());
            // user is the object fetched before the start, so this passes only if the start
            // updates that instance in place.
            assertEquals(3, user.version);

            // The session check itself: the server refuses the token, the app logs in anew.
            PreferenceHelper.putBasicsString(context, R.string.pref_basic_token, STALE);
            Backend.checkSession(context, 0);
            // At most 50 rounds of AppStart.run(100) while the stored token is still the stale one
            // or not 32 characters long.
            for (int i = 0; i < 50 && !fresh(PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "")); i++) {
                AppStart.run(100);
            }
            assertTrue(fresh(PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "")));
        } finally {
            server.stop();
        }
    }

    /** A token the server gave out, not the stale one. */
    private static boolean fresh(String token) {
        // The empty default from getBasicsString fails the length check, so a missing token never
        // counts as fresh.
        return token.length() == 32 && !STALE.equals(token);
    }
}
