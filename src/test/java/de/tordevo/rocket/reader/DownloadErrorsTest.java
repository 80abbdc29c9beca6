/*
 * Runs three failure cases in sequence on one activity: a load while the server is stopped, a load
 * with a package format the app does not unpack, and opening the reader offline. startLoad drives
 * the load button and the issue dialog and waits for any dialog. assertArticleError checks that
 * dialog's headline and dismisses it, so each case starts with no dialog open. The server variable
 * is reassigned on restart, so finally stops whichever server is running.
 */
package de.tordevo.rocket.reader;

import static de.tordevo.rocket.reader.ReaderTestSupport.ISSUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadErrorsTest {

    /**
     * A failed article download and an article package that cannot be unpacked each show the
     * article error on the home cover; offline, an article that is not on the device shows the
     * issue's error page in the reader.
     */
    @Test
    public void downloadAndUnpackFailuresAndAMissingArticle() throws Exception {
        PublisherServer server = ReaderTestSupport.startServer("state-errors", true);
        try {
            final Context context = RuntimeEnvironment.getApplication();
            ReaderTestSupport.storeLogin(context);
            ReaderTestSupport.network(context, true);
            final MainActivity activity = ReaderTestSupport.startToHomeCover(true);

            // Stopped only after the home cover is up, so just the article requests meet the
            // missing server.
            server.stop();
            startLoad(activity);
            assertArticleError(activity);
            assertFalse(ReaderTestSupport.articleDownloaded(context, "2001"));

            // Restarted on the stub data with the target/state-errors directory.
            server = PublisherServer.start(new File("stubs/server/data"), new File("target/state-errors"));
            // a package format the app cannot unpack: the archive arrives but stays packed
            PreferenceHelper.putDefaultString(context, R.string.pref_development_download_compression_key, "zip");
            startLoad(activity);
            assertArticleError(activity);
            // The article file is on disk under its id, yet articleDownloaded stays false: the
            // transfer worked but unpacking did not.
            assertTrue(new File(LocalDownloadManager.getInstance(context).getIssueDirectory(ISSUE), "2001").isFile());
            assertFalse(ReaderTestSupport.articleDownloaded(context, "2001"));

            // A null active network makes the app see no connection when the reader opens.
            org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            activity.findViewById(R.id.button_main).performClick();
            // Waits until the reader page for 2001 exists and its WebView has a URL; the page
            // check comes first so find is never given a null page.
            ReaderTestSupport.runUntil(() -> ReaderTestSupport.page(activity, "2001") != null
                    && ReaderTestSupport.find(ReaderTestSupport.page(activity, "2001"), WebView.class).getUrl() != null);
            // Offline and without the article, the page loads the shared error page instead of the
            // content.
            assertTrue(ReaderTestSupport.find(ReaderTestSupport.page(activity, "2001"), WebView.class).getUrl().endsWith("shared/error.html"));
        } finally {
            server.stop();
        }
    }

    /**
     * Waits only for some dialog to appear; which dialog it is, is checked by assertArticleError.
     */
    private static void startLoad(MainActivity activity) throws Exception {
        activity.findViewById(R.id.button_secondary).performClick();
        AppStart.run(300);
        ReaderTestSupport.clickDialog(activity, R.id.dialog_btn_main);
        ReaderTestSupport.runUntil(() -> ReaderTestSupport.dialog(activity) != null);
    }

    private static void assertArticleError(MainActivity activity) throws Exception {
        TextView headline = (TextView) ReaderTestSupport.dialog(activity).getDialog().findViewById(R.id.dialog_headline);
        assertEquals(activity.getString(R.string.alert_dialog_error_article_failed_headline), headline.getText().toString());
        // Dismissing and running 300 ms clears the dialog, so the next startLoad does not find
        // this old one.
        ReaderTestSupport.dialog(activity).dismiss();
        AppStart.run(300);
    }
}
