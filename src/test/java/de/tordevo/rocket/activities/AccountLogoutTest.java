/*
 * Logs in a subscriber, waits for access 3 and marks every issue row as bought. It then logs out
 * through the bridge and checks that the user fields, the token, the access value and the bought
 * flags are all cleared. Finally it reads sessions.json from the server's state folder to confirm
 * the old token is gone from it.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/** Logging out on the account screen opened from the home cover. */
@RunWith(RobolectricTestRunner.class)
public class AccountLogoutTest {

    @Test
    public void logoutClearsTheAccountAndTheBoughtFlagsAndChecksTheAccessAgain() throws Exception {
        PublisherServer server = AccountRig.server("account-logout-state", "users.json", AccountRig.users("abo@example.org", "",
                "{\"periodical\":\"SP\",\"shop\":\"google\",\"sku\":\"sp_abo\",\"receipt\":\"r1\",\"time\":0}"));
        try {
            FormularActivity account = AccountRig.openAccount(AccountRig.startHome());
            Context context = account.getApplicationContext();
            AccountRig.bridge(account).login("{\"email\":\"abo@example.org\",\"password\":\"geheim1\"}");
            AccountRig.awaitPageCall(account, "'success'");
            // The login starts the access check on its own, and this loop waits up to 50 rounds of
            // AppStart.run(200) for the subscription's 3.
            for (int i = 0; i < 50 && IssueStatusProvider.getInstance(context).getIssueAccess() != 3; i++) {
                AppStart.run(200);
            }
            assertEquals(3, IssueStatusProvider.getInstance(context).getIssueAccess());
            ContentValues bought = new ContentValues();
            bought.put("bought", true);
            // A null selection updates every row, so the query below shows that logout reset all
            // of them.
            context.getContentResolver().update(IssuesTable.getContentUri(context), bought, null, null);
            // The token is saved before logout, because logout empties it.
            String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");

            AccountRig.bridge(account).logout("{}");
            // The wait keys on "logout" because the login's answer, still the last loaded URL,
            // already contains 'success'.
            assertEquals("javascript:Bridge.dispatch('success', \"logout\")", AccountRig.awaitPageCall(account, "\"logout\""));
            FileInfo user = AccountStore.getInstance(context).getUser();
            assertNull(user.filePath);
            assertNull(user.fileName);
            assertNull(user.url);
            // With a default of null, an empty string proves the key was written as empty, not
            // removed.
            assertEquals("", PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, null));
            assertEquals(1, IssueStatusProvider.getInstance(context).getIssueAccess());
            // The flag was written as true, and it must match no row as 1 now.
            try (Cursor rows = context.getContentResolver().query(IssuesTable.getContentUri(context), new String[] {"bought"}, "bought = 1", null, null)) {
                assertEquals(0, rows.getCount());
            }
            // This gives the server time to write sessions.json before the file is read from disk.
            AppStart.run(500);
            // The path is the state folder that server("account-logout-state") created.
            assertFalse(new String(Files.readAllBytes(new File("target/account-logout-state/sessions.json").toPath()), "UTF-8").contains(token));
        } finally {
            server.stop();
        }
    }
}
