package de.tordevo.rocket.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.views.reader.ReaderSettingsDialog;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    /**
     * The scroll-to-top button goes back to the top; the FAB menu's settings change the font size of the open page and the no-Wi-Fi download
     * mode; its share button fetches the short URL and offers the article in a chooser.
     */
    @Test
    public void settingsAndShareFromTheFabMenu() throws Exception {
        PublisherServer server = ReaderTestSupport.startServer("state-tools", true);
        try {
            MainActivity activity = ReaderTestSupport.openReader();
            WebView web = ReaderTestSupport.find(ReaderTestSupport.page(activity, "2001"), WebView.class);
            // As in the drawer test, the bridge call with an empty object comes before the page's
            // tools are used.
            ReaderTestSupport.bridge(web).bridge("{}");
            AppStart.run(300);

            // scrolled down, the scroll-to-top button goes back to the top of the article
            web.setScrollY(600);
            activity.findViewById(R.id.fab_top_standalone).performClick();
            AppStart.run(300);
            // The button brings the web view from 600 back to 0.
            assertEquals(0, web.getScrollY());

            activity.findViewById(R.id.fab_settings).performClick();
            AppStart.run(300);
            DialogFragment settings = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ReaderSettingsDialog.TAG);
            assertNotNull(settings);
            settings.getDialog().findViewById(R.id.reader_settings_fontsize_large).performClick();
            // Both choices are made in the same open dialog before one run, then both preferences
            // are read back.
            settings.getDialog().findViewById(R.id.reader_settings_nowlan_downloadmode_queue).performClick();
            AppStart.run(300);
            assertEquals("large", PreferenceHelper.getBasicsString(activity, R.string.pref_basic_reader_settings_fontsize, null));
            assertEquals("queue", PreferenceHelper.getBasicsString(activity, R.string.pref_basic_reader_settings_nowlan_downloadmode, null));
            // Only the font size reaches the page; the last loaded URL is its dispatch, with
            // "large" quoted as a JSON string.
            assertEquals("javascript:Bridge.dispatch('fontsize',\"large\")", shadowOf(web).getLastLoadedUrl());
            settings.dismiss();
            AppStart.run(300);

            // a tap on the page shows the FAB menu, which loads the article's share data
            tap(activity.findViewById(R.id.pager));
            AppStart.run(1000);
            activity.findViewById(R.id.fab_share).performClick();
            Intent chooser = null;
            // Polls up to 50 rounds of 200 ms, about 10 s, because the chooser starts only after
            // the share data arrives; it is looked for on the application's shadow.
            for (int i = 0; i < 50 && chooser == null; i++) {
                AppStart.run(200);
                chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            assertNotNull(chooser);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the actual share intent in EXTRA_INTENT, whose subject and text
            // are checked.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Lesetipp", share.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:" + PublisherServer.PORT + "/s/"));
        } finally {
            server.stop();
        }
    }

    private static void tap(android.view.View view) {
        long time = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up are sent at the same point 50 ms apart, with no move between them.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }
}
