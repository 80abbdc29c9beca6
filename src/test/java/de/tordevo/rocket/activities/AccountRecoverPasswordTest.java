/*
 * Calls recoverpassword through the bridge twice. The first call uses the seeded user's e-mail and
 * is checked both by the page answer and by the server's password-resets.json. The second uses an
 * unknown e-mail, which must get the recover-failed error.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.standin.server.PublisherServer;

/** Password recovery on the account screen opened from the home cover. */
@RunWith(RobolectricTestRunner.class)
public class AccountRecoverPasswordTest {

    @Test
    public void knownEmailGetsAResetUnknownOneTheError() throws Exception {
        PublisherServer server = AccountRig.server("account-recover-state", "users.json", AccountRig.users("leser#abo@example.org", "", ""));
        try {
            FormularActivity account = AccountRig.openAccount(AccountRig.startHome());

            // a '#' in the e-mail reaches the server as part of it
            AccountRig.bridge(account).recoverpassword("{\"email\":\"leser#abo@example.org\"}");
            assertEquals("javascript:Bridge.dispatch('success', \"recoverpassword\")", AccountRig.awaitPageCall(account, "'success'"));
            // The file lives in the folder server() created. Its content must hold the full
            // e-mail, including the part after the '#'.
            assertTrue(new String(Files.readAllBytes(new File("target/account-recover-state/password-resets.json").toPath()), "UTF-8")
                    .contains("leser#abo@example.org"));

            AccountRig.bridge(account).recoverpassword("{\"email\":\"niemand@example.org\"}");
            // The expected text is built from the app's string resource, so the test follows
            // whatever text that resource holds.
            assertEquals("javascript:Bridge.dispatch('error', \"" + account.getString(R.string.useraccount_error_recover_password_failed) + "\")",
                    AccountRig.awaitPageCall(account, "'error'"));
        } finally {
            server.stop();
        }
    }
}
