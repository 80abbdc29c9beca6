/*
 * Runs a full start against the PublisherServer with the default data and checks what it leaves
 * behind: the base URL at the server's /api path, SP_2024_1 stored and loaded as the current
 * issue, the common content downloaded, a table of contents, both home buttons visible with the
 * start-reading label, and no alert dialog. It then feeds a hand-built swipe straight into the
 * cover's touch listener.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startUpLoadsTheCurrentIssueAndShowsItsHomeCover() throws Exception {
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/test-server-state"));
        try {
            MainActivity activity = AppStart.launch(100).get();
            View decor = activity.getWindow().getDecorView();
            Context context = activity.getApplicationContext();
            assertEquals("http://127.0.0.1:" + PublisherServer.PORT + "/api",
                    PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, null));
            assertEquals("SP_2024_1", RocketDatabase.getCurrentIssueId(context));
            assertEquals("SP_2024_1", IssueStatusProvider.getInstance(context).getCurrentIssue().getKey());
            assertTrue(FileHelper.isContentDownloaded(context));
            assertNotNull(IssueStatusProvider.getInstance(context).getCurrentToc());
            assertTrue(decor.findViewById(R.id.button_main).isShown());
            assertEquals(activity.getString(R.string.home_start_reading), ((Button) decor.findViewById(R.id.button_main)).getText().toString());
            assertTrue(decor.findViewById(R.id.button_secondary).isShown());
            assertNull(activity.getFragmentManager().findFragmentByTag("CustomAlertDialog"));

            // a sideways swipe on the cover that starts slowly is still held as sideways
            View scroll = decor.findViewById(R.id.scrollview);
            // The listener is taken from the view's shadow and called directly, so the test sees
            // the boolean each call returns.
            View.OnTouchListener swipe = org.robolectric.Shadows.shadowOf(scroll).getOnTouchListener();
            swipe.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
            // Moves go to x 105, 135 and 165 at y 301: the first step is only 5 pixels, the later
            // ones 30.
            for (int x = 105; x <= 165; x += 30) {
                swipe.onTouch(scroll, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 301, 0));
            }
            // The last move to (200, 302) lies 100 pixels right of the touch-down and 2 down; a
            // true result means the listener consumes it as sideways.
            assertTrue(swipe.onTouch(scroll, MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 200, 302, 0)));
        } finally {
            server.stop();
        }
    }
}
