/*
 * Checks that a plain click on the first cover in the 2023 grid makes SP_2023_52 the current issue
 * and puts the home cover in the content frame. keyShown gives the current issue's key, or null
 * while no issue is set, so the wait can poll it from the start.
 */
package de.tordevo.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.standin.server.PublisherServer;

/** Tapping a cover in the grid opens that issue on the home cover. */
@RunWith(RobolectricTestRunner.class)
public class IssueArchiveTapTest {

    @Test
    public void tappingACoverOpensTheIssueOnTheHomeCover() throws Exception {
        PublisherServer server = ArchiveTestApp.startServer("archive-tap");
        try {
            MainActivity activity = ArchiveTestApp.startAtHome();
            ArchiveTestApp.openArchive(activity);
            ArchiveTestApp.select(activity, "2023");

            android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) activity.findViewById(R.id.issueList);
            // The assertions expect the first grid child to be the cover of SP_2023_52.
            grid.getChildAt(0).performClick();
            ArchiveTestApp.runUntil(() -> "SP_2023_52".equals(keyShown(activity)));

            assertEquals("SP_2023_52", keyShown(activity));
            // The fragment check follows the key wait, so it also proves the issue opened on the
            // home cover and not elsewhere.
            assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeCoverFragment);
        } finally {
            server.stop();
        }
    }

    private static String keyShown(MainActivity activity) {
        de.tordevo.rocket.model.data2.Article issue = de.tordevo.rocket.model.data.IssueStatusProvider.getInstance(activity).getCurrentIssue();
        return issue == null ? null : issue.getKey();
    }
}
