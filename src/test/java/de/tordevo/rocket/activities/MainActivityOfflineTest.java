/*
 * Starts MainActivity with no PublisherServer running and checks that the start ends in the dialog
 * tagged CustomAlertDialog, having stored neither a base URL nor a current issue.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class MainActivityOfflineTest {

    @Test
    public void withoutTheServerTheNoConnectionDialogShows() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                AppStart.launcherIntent()).setup().get();
        // At most 50 rounds of AppStart.run(200), stopping as soon as the dialog is found; the
        // assertion below fails only if it never appeared.
        for (int i = 0; i < 50 && activity.getFragmentManager().findFragmentByTag("CustomAlertDialog") == null; i++) {
            AppStart.run(200);
        }
        assertNotNull(activity.getFragmentManager().findFragmentByTag("CustomAlertDialog"));
        assertNull(PreferenceHelper.getBasicsString(activity, R.string.pref_basic_base_url, null));
        assertNull(IssueStatusProvider.getInstance(activity).getCurrentIssue());
    }
}
