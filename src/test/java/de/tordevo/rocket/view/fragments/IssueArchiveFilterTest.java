/*
 * Checks the archive drawer's publication filter with 2023 selected. Unchecking the second
 * checkbox, labelled Magazin Extra, removes that publication's issues from the grid and marks its
 * subscription invisible in the database. A click on the first box, which is then the only checked
 * one, is refused and leaves the grid as it was.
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

/** Unchecking a publication in the drawer takes its issues out of the grid. */
@RunWith(RobolectricTestRunner.class)
public class IssueArchiveFilterTest {

    @Test
    public void uncheckingAPublicationFiltersItOut() throws Exception {
        PublisherServer server = ArchiveTestApp.startServer("archive-filter");
        try {
            MainActivity activity = ArchiveTestApp.startAtHome();
            ArchiveTestApp.openArchive(activity);
            ArchiveTestApp.select(activity, "2023");

            android.view.ViewGroup checkBoxes = (android.view.ViewGroup) activity.findViewById(R.id.layout_gallery_filter_list);
            // The checkbox at child index 1 is matched against subscription index 1 below, so the
            // test relies on the boxes following the subscription order.
            android.widget.CheckBox extra = (android.widget.CheckBox) checkBoxes.getChildAt(1);
            assertEquals("Magazin Extra", extra.getText().toString());
            extra.performClick();
            // Two and a half seconds of host time let the filter change reach the grid before the
            // grid is read.
            de.tordevo.rocket.start.AppStart.run(2500);

            assertEquals(Arrays.asList("52/2023"), ArchiveTestApp.gridTitles(activity));
            assertFalse(de.tordevo.rocket.model.database.RocketDatabase.getSubscriptions(activity).get(1).isVisible());

            // the last checked publication cannot be unchecked
            android.widget.CheckBox magazin = (android.widget.CheckBox) checkBoxes.getChildAt(0);
            magazin.performClick();
            de.tordevo.rocket.start.AppStart.run(2500);
            // The box stays checked, so at least one publication always stays visible and the grid
            // still shows 52/2023.
            assertTrue(magazin.isChecked());
            assertEquals(Arrays.asList("52/2023"), ArchiveTestApp.gridTitles(activity));
        } finally {
            server.stop();
        }
    }
}
