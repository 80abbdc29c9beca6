/*
 * Checks the archive's loaded selection and the drawer's delete-all button. Setting progress to
 * 100 on SP_2024_1 marks that issue as downloaded, so the grid lists only 1/2024. Confirming the
 * delete dialog removes the issue's files from disk and leaves an empty grid with the empty view
 * showing. Forty more downloaded 2023 rows, half of them without a date, are then inserted, and a
 * filter-update broadcast reloads the grid, which must list a dated issue first.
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
            // Only the progress column changes, and only on the row whose issue_id is SP_2024_1.
            activity.getContentResolver().update(IssuesTable.getContentUri(activity), values, "issue_id = ?", new String[] {"SP_2024_1"});
            File toc = new File(FileHelper.getIssuesDirPath(activity) + "SP_2024_1/content/toc");
            // The toc directory must exist before the delete, so that its absence afterwards
            // proves the delete removed it.
            assertTrue(toc.isDirectory());
            ArchiveTestApp.openArchive(activity);

            ArchiveTestApp.select(activity, activity.getString(R.string.archive_spinner_loaded));
            assertEquals(Arrays.asList("1/2024"), ArchiveTestApp.gridTitles(activity));

            activity.findViewById(R.id.archive_btn_delete_all).performClick();
            AppStart.run(500);
            // The dialog shows the confirmation text, which shows that the first click only asked
            // and deleted nothing; the main button below confirms the delete.
            assertEquals(activity.getString(R.string.archive_delete_all_confirm_message), ArchiveTestApp.dialogText(activity, R.id.dialog_copy));
            ArchiveTestApp.dialog(activity).getDialog().findViewById(R.id.dialog_btn_main).performClick();
            AppStart.run(2500);

            assertFalse(toc.exists());
            assertEquals(Collections.emptyList(), ArchiveTestApp.gridTitles(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.issueListEmpty).getVisibility());

            // downloaded issues without a release date are listed after the dated ones
            for (int issue = 1; issue <= 40; issue++) {
                values = new ContentValues();
                values.put("issue_id", "SP_2023_" + issue);
                values.put("periodical", "SP");
                values.put("volume", "2023");
                values.put("issue", String.valueOf(issue));
                values.put("progress", 100);
                // Even issues get a null date. Odd issues get a date whose first two digits are
                // issue % 28 + 1: issue 1 gives 02012023, issue 27 gives 28012023, and issue 29
                // wraps back to 02012023. Issue 27 alone has the largest leading number, 28, and
                // the assertion below expects it first.
                values.put("date", issue % 2 == 0 ? null : String.format("%02d012023", issue % 28 + 1));
                activity.getContentResolver().insert(IssuesTable.getContentUri(activity), values);
            }
            // The test relies on a broadcast with this action to make the archive reload its list
            // from the rows just inserted.
            android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new android.content.Intent("ACTION_ISSUE_ARCHIVE_FILTER_UPDATE"));
            AppStart.run(1000);
            // Only the first title is checked, so the order of the rest, including the twenty
            // undated issues, is not asserted.
            assertEquals("27/2023", ArchiveTestApp.gridTitles(activity).get(0));
        } finally {
            server.stop();
        }
    }
}
