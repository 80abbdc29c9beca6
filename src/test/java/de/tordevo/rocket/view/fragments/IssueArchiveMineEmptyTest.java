/*
 * Checks the archive's mine selection in two states. With no logged-in user, selecting it records
 * no load timestamp and shows the empty view. After loggedInUser is called with null, selecting
 * mine again records a timestamp under that label, and the empty answer from the
 * archive-mine-empty data leaves the grid empty with the empty view showing.
 */
package de.tordevo.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/** "Mine": without a token no list is asked for; with a token and nothing owned the list is empty. */
@RunWith(RobolectricTestRunner.class)
public class IssueArchiveMineEmptyTest {

    @Test
    public void mineWithoutATokenAsksNothingAndAnEmptyListShowsTheEmptyView() throws Exception {
        PublisherServer server = ArchiveTestApp.startServer("archive-mine-empty");
        try {
            MainActivity activity = ArchiveTestApp.startAtHome();
            ArchiveTestApp.openArchive(activity);
            String mine = activity.getString(R.string.archive_spinner_mine);

            ArchiveTestApp.select(activity, mine);
            // no online load was scheduled for "mine"
            assertFalse(IssueStatusProvider.getInstance(activity).getIssueTimestamps().containsKey(mine));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.issueListEmpty).getVisibility());

            ArchiveTestApp.loggedInUser(activity, null);
            // Selecting 2024 first turns the next selection of mine into a real change. A Spinner
            // does not report a selection of the position it already holds.
            ArchiveTestApp.select(activity, "2024");
            ArchiveTestApp.select(activity, mine);
            // Two seconds let the online load and its answer complete before the grid is read.
            AppStart.run(2000);
            // the load ran and its empty answer left the grid empty
            assertTrue(IssueStatusProvider.getInstance(activity).getIssueTimestamps().containsKey(mine));
            assertEquals(Collections.emptyList(), ArchiveTestApp.gridTitles(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.issueListEmpty).getVisibility());
        } finally {
            server.stop();
        }
    }
}
