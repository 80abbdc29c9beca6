/*
 * Seeds one user without purchases together with its session t-none, stores that token and loads
 * SPE_2023_1 through Backend.loadIssueInformation. The test then polls until the access value
 * becomes 5, or 50 rounds of AppStart.run(200) have passed. The asserts check that SPE_2023_1
 * became the current issue and that its access is 5.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/** The access check of an issue the server marks as a demo. */
@RunWith(RobolectricTestRunner.class)
public class AccessDemoTest {

    @Test
    public void aDemoIssueGivesTheDemoState() throws Exception {
        PublisherServer server = AccountRig.server("access-demo-state", "users.json", AccountRig.users("ohne@example.org", "", ""), "sessions.json", AccountRig.session("t-none"));
        try {
            Context context = AccountRig.startHome().getApplicationContext();
            PreferenceHelper.putBasicsString(context, R.string.pref_basic_token, "t-none");
            // Opening the issue checks its access as the home cover does.
            Backend.loadIssueInformation(context, "SPE_2023_1");
            // The loop ends as soon as 5 appears. If it never does, the assert below fails and
            // shows the last stored value.
            for (int i = 0; i < 50 && IssueStatusProvider.getInstance(context).getIssueAccess() != 5; i++) {
                AppStart.run(200);
            }
            assertEquals("SPE_2023_1", IssueStatusProvider.getInstance(context).getCurrentIssue().getKey());
            assertEquals(5, IssueStatusProvider.getInstance(context).getIssueAccess());
        } finally {
            // The server is stopped even on failure, so its port and state folder are free for the
            // next test.
            server.stop();
        }
    }

}
