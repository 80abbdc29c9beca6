/*
 * Checks that with a logged-in user, set from the SP, 2023, 52, sp_2023_52 array before the
 * archive opens, the first selection of mine fills the grid with the one issue the archive-mine
 * server data holds, 52/2023.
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

/** "Mine" with a token lists the issues the server holds for the user. */
@RunWith(RobolectricTestRunner.class)
public class IssueArchiveMineTest {

    @Test
    public void mineListsTheIssuesTheUserOwns() throws Exception {
        PublisherServer server = ArchiveTestApp.startServer("archive-mine");
        try {
            MainActivity activity = ArchiveTestApp.startAtHome();
            ArchiveTestApp.loggedInUser(activity, new String[] {"SP", "2023", "52", "sp_2023_52"});
            ArchiveTestApp.openArchive(activity);

            ArchiveTestApp.select(activity, activity.getString(R.string.archive_spinner_mine));
            // The wait ends as soon as the grid has any title. The exact-list assertion below then
            // also proves that nothing else was listed.
            ArchiveTestApp.runUntil(() -> !ArchiveTestApp.gridTitles(activity).isEmpty());

            assertEquals(Arrays.asList("52/2023"), ArchiveTestApp.gridTitles(activity));
        } finally {
            server.stop();
        }
    }
}
