/*
 * Opens the account screen through AccountRig and logs in through the JavaScript bridge, first
 * with a wrong password and then with the right one. The page's answer is read as the last
 * javascript: URL the app loaded. After each attempt, the shared user object and the stored token
 * show what that attempt left behind.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.standin.server.PublisherServer;

/** Logging in on the account screen opened from the home cover. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @Test
    public void wrongPasswordShowsTheErrorAndClearsItThenTheRightOneLogsIn() throws Exception {
        PublisherServer server = AccountRig.server("account-login-state", "users.json", AccountRig.users("leser@example.org", "", ""));
        try {
            FormularActivity account = AccountRig.openAccount(AccountRig.startHome());
            Context context = account.getApplicationContext();
            FileInfo user = AccountStore.getInstance(context).getUser();

            AccountRig.bridge(account).login("{\"email\":\"leser@example.org\",\"password\":\"falsch\"}");
            // The wait ends at the first loaded URL that contains 'error', and that answer must
            // carry the wrong-credentials message.
            assertTrue(AccountRig.awaitPageCall(account, "'error'").contains("E-Mail-Adresse oder Passwort falsch"));
            // A failed attempt leaves filePath at the e-mail that was tried, but stores no
            // fileName and no token.
            assertEquals("leser@example.org", user.filePath);
            assertNull(user.fileName);
            assertEquals("", PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, ""));

            AccountRig.bridge(account).login("{\"email\":\"leser@example.org\",\"password\":\"geheim1\"}");
            // The whole URL is compared, which fixes the dispatch format, with the action name in
            // double quotes.
            assertEquals("javascript:Bridge.dispatch('success', \"login\")", AccountRig.awaitPageCall(account, "'success'"));
            assertEquals("geheim1", user.fileName);
            // Only the token's length is fixed here: 32 characters.
            assertEquals(32, PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "").length());
            assertNotNull(user.url);
        } finally {
            server.stop();
        }
    }
}
