/*
 * Checks that holding a finger on the first cover of the 2023 grid opens the archive dialog while
 * the archive fragment stays in the content frame. The dialog's main button then switches to the
 * home cover with SP_2023_52 as the current issue. The press is built from raw touch events, so
 * the view's own long-press timing is what fires it.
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

/** A long press on a cover opens the archive dialog and nothing else; its main button opens the issue. */
@RunWith(RobolectricTestRunner.class)
public class IssueArchiveLongPressTest {

    @Test
    public void longPressOpensTheArchiveDialogWithoutOpeningTheIssue() throws Exception {
        PublisherServer server = ArchiveTestApp.startServer("archive-longpress");
        try {
            MainActivity activity = ArchiveTestApp.startAtHome();
            ArchiveTestApp.openArchive(activity);
            ArchiveTestApp.select(activity, "2023");

            android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) activity.findViewById(R.id.issueList);
            android.view.View cover = grid.getChildAt(0);
            // Both events share this down time. The up event's time is read after the wait, so the
            // press lasts about a second.
            long down = android.os.SystemClock.uptimeMillis();
            cover.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
            // One second of host time between down and up is longer than Android's default
            // long-press timeout of 500 ms, so the long press fires while the finger is still
            // down.
            de.tordevo.rocket.start.AppStart.run(1000);
            cover.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 10, 10, 0));
            de.tordevo.rocket.start.AppStart.run(1500);

            assertNotNull(ArchiveTestApp.dialog(activity));
            assertEquals(activity.getString(R.string.dialog_issue_archive_copy), ArchiveTestApp.dialogText(activity, R.id.dialog_copy));
            // The archive fragment still fills the content frame, so lifting the finger did not
            // also act as a tap.
            assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof IssueArchiveFragment);

            ArchiveTestApp.dialog(activity).getDialog().findViewById(R.id.dialog_btn_main).performClick();
            // All three conditions are awaited together. The current issue is checked for null
            // before its key is read, because no issue may be set yet while the switch is in
            // progress.
            ArchiveTestApp.runUntil(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeCoverFragment
                    && de.tordevo.rocket.model.data.IssueStatusProvider.getInstance(activity).getCurrentIssue() != null
                    && "SP_2023_52".equals(de.tordevo.rocket.model.data.IssueStatusProvider.getInstance(activity).getCurrentIssue().getKey()));
            assertEquals("SP_2023_52", de.tordevo.rocket.model.data.IssueStatusProvider.getInstance(activity).getCurrentIssue().getKey());
        } finally {
            server.stop();
        }
    }
}
