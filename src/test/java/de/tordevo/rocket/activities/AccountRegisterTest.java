/*
 * Registers a new user on an empty server state. It then checks the stored token and the user row
 * read back through a fresh AccountStore, and checks that a session check without a token logs in
 * again with the stored data. Registering the same form a second time must be refused with the
 * message the page receives.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/** Registering on the account screen opened from the home cover. */
@RunWith(RobolectricTestRunner.class)
public class AccountRegisterTest {

    /**
     * This is the form the page sends: login, salutation, names, and a marketing consent with its
     * value and the text shown for it.
     */
    private static final String FORM = "{\"email\":\"neu@example.org\",\"password\":\"geheim2\",\"salutation\":\"Frau\","
            + "\"firstname\":\"Eva\",\"lastname\":\"Muster\",\"marketing\":{\"value\":\"1\",\"text\":\"Neue Ausgaben per E-Mail\"}}";

    @Test
    public void registrationIsStoredAsTheLoginAndATakenEmailGivesTheServersMessage() throws Exception {
        PublisherServer server = AccountRig.server("account-register-state");
        try {
            FormularActivity account = AccountRig.openAccount(AccountRig.startHome());
            Context context = account.getApplicationContext();

            AccountRig.bridge(account).register(FORM);
            assertEquals("javascript:Bridge.dispatch('success', \"register\")", AccountRig.awaitPageCall(account, "'success'"));
            assertEquals(32, PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "").length());
            // What the next start reads: the stored user row.
            FileInfo stored = new AccountStore(context).getUser();
            assertEquals("neu@example.org", stored.filePath);
            assertEquals("geheim2", stored.fileName);
            assertNotNull(stored.url);
            assertTrue(new AccountStore(context).hasLogin());
            // The next start without a session logs in with it.
            PreferenceHelper.putBasicsString(context, R.string.pref_basic_token, "");
            // The token is empty, so the loop polls until a session check has stored a new one,
            // for at most 50 rounds of AppStart.run(200).
            Backend.checkSession(context, 0);
            for (int i = 0; i < 50 && PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "").isEmpty(); i++) {
                AppStart.run(200);
            }
            assertEquals(32, PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "").length());
            // The shared instance must hold the registered password as fileName after the
            // automatic login.
            assertEquals("geheim2", AccountStore.getInstance(context).getUser().fileName);

            // The same FORM again, whose e-mail is now registered on the server.
            AccountRig.bridge(account).register(FORM);
            assertEquals("javascript:Bridge.dispatch('error', \"Diese E-Mail-Adresse ist bereits registriert.\")",
                    AccountRig.awaitPageCall(account, "'error'"));
        } finally {
            server.stop();
        }
    }
}
