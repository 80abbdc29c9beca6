/*
 * Seeds the server with three users and one session for each of them, then starts up to the home
 * cover. Each step stores a token, calls Backend.checkAccess and reads the issue access value. A
 * local receiver on ACTION_ACCESS_CHECKED counts finished checks and samples whether the TOC file
 * exists at that moment, and access() waits on that count. All steps share one context, one user
 * object and the stored token, so each step starts from what the previous one left.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/**
 * The access check of the current issue (Backend.checkAccess, as the login, the session check and
 * the logout call it): the server's answer to the access state, the customer type and the TOC
 * clean-up.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessCheckTest {

    /**
     * u1 holds one subscription, u2 one purchase of SP_2024_1, and u3 neither.
     */
    private static final String USERS = "["
            + user("u1", "abo@example.org", "", "{\"periodical\":\"SP\",\"shop\":\"google\",\"sku\":\"sp_abo\",\"receipt\":\"r1\",\"time\":0}") + ","
            + user("u2", "kauf@example.org", "{\"issue\":\"SP_2024_1\",\"shop\":\"google\",\"sku\":\"sp_2024_1\",\"receipt\":\"r2\",\"time\":0}", "") + ","
            + user("u3", "ohne@example.org", "", "") + "]";
    /**
     * t-sub belongs to u1, t-pay to u2 and t-none to u3. Any other token has no session here.
     */
    private static final String SESSIONS = "[" + session("t-sub", "u1") + "," + session("t-pay", "u2") + "," + session("t-none", "u3") + "]";

    private Context context;
    /**
     * The receiver increments this counter; access() compares it before and after a check.
     */
    private int checked;
    /**
     * This is sampled inside the receiver, so it shows the file as it was when the check finished,
     * not at assert time.
     */
    private boolean tocOnDisk;

    @Test
    public void eachAnswerOfTheServerSetsItsStateAndCustomerType() throws Exception {
        PublisherServer server = AccountRig.server("access-check-state", "users.json", USERS, "sessions.json", SESSIONS);
        try {
            context = AccountRig.startHome().getApplicationContext();
            // This is the TOC of SP_2024_1, the issue that u2's purchase names.
            File toc = new File(FileHelper.getIssuesDirPath(context) + "SP_2024_1/content/toc/toc.json");
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    checked++;
                    tocOnDisk = toc.exists();
                }
            }, new IntentFilter("ACTION_ACCESS_CHECKED"));
            FileInfo user = AccountStore.getInstance(context).getUser();
            // Without a login the start sets "no login"; the teaser TOC stays.
            assertEquals(1, IssueStatusProvider.getInstance(context).getIssueAccess());
            assertTrue(toc.exists());

            // Subscription: full access, the teaser TOC is removed so the full one is loaded.
            assertEquals(3, access("t-sub"));
            // user.version follows the answer: 3 for t-sub, 2 for t-pay, 1 for t-none and 0 for an
            // unknown token.
            assertEquals(3, user.version);
            assertFalse(tocOnDisk);

            // The fields set on the shared user object before a check carry over to every later
            // step until they are set again.
            user.filePath = "kauf@example.org";
            assertEquals(2, access("t-pay"));
            assertEquals(2, user.version);

            user.filePath = null;
            user.type = "ghost-1";
            assertEquals(4, access("t-none"));
            assertEquals(1, user.version);

            user.type = null;
            // An unknown token gives access 1 and version 0, and the assert below shows that the
            // token itself stays stored.
            assertEquals(1, access("unknown-token"));
            assertEquals(0, user.version);
            assertEquals("unknown-token", PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, ""));

            // No token: no request, state "no login".
            assertEquals(4, access("t-none"));
            // The t-none check just before sets 4, so the 1 that follows can only come from the
            // empty-token check.
            assertEquals(1, access(""));

            // "nologin" with stored credentials logs in again.
            user.filePath = "ohne@example.org";
            user.fileName = "geheim1";
            // The check itself still reports 1. The new login happens afterwards, so the loop
            // polls until the stored token changes, for at most 50 rounds of AppStart.run(200).
            assertEquals(1, access("unknown-token"));
            for (int i = 0; i < 50 && "unknown-token".equals(PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "")); i++) {
                AppStart.run(200);
            }
            assertNotEquals("unknown-token", PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, ""));
        } finally {
            // The server is stopped even when an assert fails, so the next test can start its own.
            server.stop();
        }
    }

    /**
     * Returns the stored access once the counter moves, or after 50 rounds of AppStart.run(100). A
     * check that never broadcasts therefore yields whatever value was stored before.
     */
    private int access(String token) throws Exception {
        PreferenceHelper.putBasicsString(context, R.string.pref_basic_token, token);
        int before = checked;
        Backend.checkAccess(context);
        for (int i = 0; i < 50 && checked == before; i++) {
            AppStart.run(100);
        }
        return IssueStatusProvider.getInstance(context).getIssueAccess();
    }

    private static String user(String id, String email, String purchases, String subscriptions) {
        // Takes AccountRig's one-user array, puts the given id in place of u1 and strips the outer
        // brackets. The result is a bare object that can be joined into the USERS array.
        return AccountRig.users(email, purchases, subscriptions).replace("\"u1\"", "\"" + id + "\"").replaceAll("^\\[|\\]$", "");
    }

    private static String session(String token, String userId) {
        // Does the same for a session: the owner u1 becomes userId and the brackets are stripped.
        return AccountRig.session(token).replace("\"u1\"", "\"" + userId + "\"").replaceAll("^\\[|\\]$", "");
    }
}
