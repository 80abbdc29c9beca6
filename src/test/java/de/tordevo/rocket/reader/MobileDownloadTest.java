/*
 * Starts an issue load on a mobile connection and checks three things. The load stops after the
 * second article, exactly one mobile-data warning dialog is showing, and its main button stores
 * the choice not to show it again. The warning is found by scanning the activity's fragments for
 * showing dialogs tagged CustomDialog with the matching headline, so a second copy of the warning
 * would be counted.
 */
package de.tordevo.rocket.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.services.DownloadService;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class MobileDownloadTest {

    /**
     * On mobile data in the default "single" mode the load stops after the next article, and the
     * mobile-data warning shows once; its button keeps it from showing again.
     */
    @Test
    public void onMobileDataTheWarningShowsOnceAndOnlyTheNextArticleLoads() throws Exception {
        PublisherServer server = ReaderTestSupport.startServer("state-mobile", true);
        try {
            final Context context = RuntimeEnvironment.getApplication();
            ReaderTestSupport.storeLogin(context);
            // false selects a mobile connection rather than Wi-Fi; the checks below rely on it.
            ReaderTestSupport.network(context, false);
            MainActivity activity = ReaderTestSupport.startToHomeCover(true);
            activity.findViewById(R.id.button_secondary).performClick();
            AppStart.run(300);
            ReaderTestSupport.clickDialog(activity, R.id.dialog_btn_main);
            // Waits for 2002 and for the service to stop, so the missing 2003 below is final and
            // not merely still pending.
            ReaderTestSupport.runUntil(() -> ReaderTestSupport.articleDownloaded(context, "2002") && !DownloadService.downloading);
            AppStart.run(1000);
            assertTrue(ReaderTestSupport.articleDownloaded(context, "2001"));
            assertTrue(ReaderTestSupport.articleDownloaded(context, "2002"));
            // Two of the three articles are on disk, and the third was never fetched.
            assertFalse(ReaderTestSupport.articleDownloaded(context, "2003"));

            int warnings = 0;
            android.app.DialogFragment warning = null;
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                // Counts only dialogs that are showing and carry the mobile-warning headline, so
                // other custom dialogs and dismissed copies are ignored.
                if ("CustomDialog".equals(fragment.getTag()) && ((android.app.DialogFragment) fragment).getDialog().isShowing()
                        && activity.getString(R.string.dialog_mobile_download_headline).equals(
                        ((TextView) ((android.app.DialogFragment) fragment).getDialog().findViewById(R.id.dialog_headline)).getText().toString())) {
                    warnings++;
                    warning = (android.app.DialogFragment) fragment;
                }
            }
            // Exactly 1: a warning raised again for each article would push the count higher.
            assertEquals(1, warnings);
            warning.getDialog().findViewById(R.id.dialog_btn_main).performClick();
            AppStart.run(300);
            // Read from the basics preferences rather than the default ones, with false as the
            // default, so only a stored true passes.
            assertTrue(PreferenceHelper.getBasicsBoolean(context, R.string.pref_basic_dont_show_download_warning, false));
        } finally {
            server.stop();
        }
    }
}
