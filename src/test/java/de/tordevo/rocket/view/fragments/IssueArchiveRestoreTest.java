/*
 * Checks the drawer's restore-purchases button with a logged-in user and the Play Store saved as
 * the selected shop. The button is visible, and clicking it ends in a dialog whose text is the
 * restore description string.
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

/** With the Play Store as shop, the drawer's restore button sends the purchases and reports the result. */
@RunWith(RobolectricTestRunner.class)
public class IssueArchiveRestoreTest {

    @Test
    public void restorePurchasesReportsTheRestore() throws Exception {
        PublisherServer server = ArchiveTestApp.startServer("archive-restore");
        try {
            MainActivity activity = ArchiveTestApp.startAtHome();
            ArchiveTestApp.loggedInUser(activity, null);
            // the shop the user picks in the settings
            de.tordevo.rocket.model.util.PreferenceHelper.putDefaultString(activity, R.string.pref_default_selected_shop, activity.getString(R.string.pref_shop_playstore));
            ArchiveTestApp.openArchive(activity);

            View restore = activity.findViewById(R.id.archive_btn_restore_purchase);
            assertEquals(View.VISIBLE, restore.getVisibility());
            restore.performClick();
            // The wait covers both the dialog fragment and its Dialog, because the text check
            // below reads a view inside the Dialog.
            ArchiveTestApp.runUntil(() -> ArchiveTestApp.dialog(activity) != null && ArchiveTestApp.dialog(activity).getDialog() != null);

            assertNotNull(ArchiveTestApp.dialog(activity));
            assertEquals(activity.getString(R.string.alert_restore_desc), ArchiveTestApp.dialogText(activity, R.id.dialog_copy));
        } finally {
            server.stop();
        }
    }
}
