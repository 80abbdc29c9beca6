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

/** "Loaded" lists the downloaded issues; "delete all" in the drawer removes them. */
@RunWith(RobolectricTestRunner.class)
public class IssueArchiveLoadedTest {

    @Test
    public void loadedShowsTheDownloadedIssuesAndDeleteAllRemovesThem() throws Exception {
        PublisherServer server = ArchiveTestApp.startServer("archive-loaded");
        try {
            MainActivity activity = ArchiveTestApp.startAtHome();
            // The current issue counts as downloaded, as a finished download leaves it.
            ContentValues values = new ContentValues();
            values.put("progress", 100);
            activity.getContentResolver().update(IssuesTable.getContentUri(activity), values, "issue_id = ?", new String[] {"SP_2024_1"});
            File toc = new File(FileHelper.getIssuesDirPath(activity) + "SP_2024_1/content/toc");
            assertTrue(toc.isDirectory());
            ArchiveTestApp.openArchive(activity);

            ArchiveTestApp.select(activity, activity.getString(R.string.archive_spinner_loaded));
            assertEquals(Arrays.asList("1/2024"), ArchiveTestApp.gridTitles(activity));

            activity.findViewById(R.id.archive_btn_delete_all).performClick();
            AppStart.run(500);
            assertEquals(activity.getString(R.string.archive_delete_all_confirm_message), ArchiveTestApp.dialogText(activity, R.id.dialog_copy));
            ArchiveTestApp.dialog(activity).getDialog().findViewById(R.id.dialog_btn_main).performClick();
            AppStart.run(2500);

            assertFalse(toc.exists());
            assertEquals(Collections.emptyList(), ArchiveTestApp.gridTitles(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.issueListEmpty).getVisibility());
        } finally {
            server.stop();
        }
    }
}
