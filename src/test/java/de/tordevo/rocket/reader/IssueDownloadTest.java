/*
 * Loads a whole issue through the load button and the issue dialog. After each article-complete
 * broadcast it records which article finished and what the progress overlay showed. It then
 * deletes the loaded issue through the same dialog. The receiver writes into a LinkedHashSet,
 * which keeps arrival order, so the recorded list proves table-of-contents order and the progress
 * steps. The deletion half depends on the first half having left all three articles on disk.
 */
package de.tordevo.rocket.reader;

import static de.tordevo.rocket.reader.ReaderTestSupport.ISSUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.services.DownloadService;
import de.tordevo.rocket.view.views.shared.progress.DownloadProgressOverlay;

import java.util.LinkedHashSet;
import java.util.Set;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest {

    /** Load button, the issue dialog's download choice, then TOC order article by article up to 100 %. */
    @Test
    public void theIssueDialogLoadsAllArticlesInTocOrder() throws Exception {
        PublisherServer server = ReaderTestSupport.startServer("state-download", true);
        try {
            Context context = org.robolectric.RuntimeEnvironment.getApplication();
            ReaderTestSupport.storeLogin(context);
            ReaderTestSupport.network(context, true);
            final MainActivity activity = ReaderTestSupport.startToHomeCover(true);
            Button load = (Button) activity.findViewById(R.id.button_secondary);
            assertEquals(activity.getString(R.string.home_issue_options_load), load.getText().toString());
            load.performClick();
            AppStart.run(300);
            assertNotNull(ReaderTestSupport.dialog(activity));
            // Found once in the decor view; the receiver reads this same overlay instance for
            // every broadcast.
            final DownloadProgressOverlay overlay = ReaderTestSupport.find(activity.getWindow().getDecorView(), DownloadProgressOverlay.class);
            final Set<String> shown = new LinkedHashSet<>();
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Each entry pairs the article id from the broadcast with the overlay text, or
                    // "-" when the overlay is hidden.
                    shown.add(intent.getStringExtra("EXTRA_READER_DIGAS_ID") + ":" + (overlay.isShown() ? overlay.getText() : "-"));
                }
            }, new IntentFilter("ACTION_DOWNLOAD_ARTICLE_COMPLETE"));
            ReaderTestSupport.clickDialog(activity, R.id.dialog_btn_main);
            // Waits for the last article and for DownloadService.downloading to fall, so that no
            // broadcast is still to come when the set is read.
            ReaderTestSupport.runUntil(() -> ReaderTestSupport.articleDownloaded(context, "2003") && !DownloadService.downloading);
            AppStart.run(1000);
            // With three articles the overlay shows 33 % after the first and 66 % after the second
            // (1/3 and 2/3 cut to whole percent); by the third it is already hidden, hence
            // "2003:-".
            assertEquals("[2001:33 %, 2002:66 %, 2003:-]", shown.toString());
            assertFalse(overlay.isShown());
            assertTrue(ReaderTestSupport.articleDownloaded(context, "2001"));
            assertTrue(ReaderTestSupport.articleDownloaded(context, "2002"));
            assertTrue(ReaderTestSupport.articleDownloaded(context, "2003"));
            // The button label changes from load to loaded once all three articles are on disk.
            assertEquals(activity.getString(R.string.home_issue_options_loaded), load.getText().toString());

            // Loaded: the dialog offers only the deletion, which removes the articles and loads the TOC again.
            load.performClick();
            AppStart.run(300);
            ReaderTestSupport.clickDialog(activity, R.id.dialog_btn_main);
            // Both conditions are awaited, because the articles are removed first and the table of
            // contents is fetched again afterwards.
            ReaderTestSupport.runUntil(() -> !ReaderTestSupport.articleDownloaded(context, "2001")
                    && IssueStatusProvider.getInstance(context).hasLocalToc(ISSUE));
            assertFalse(ReaderTestSupport.articleDownloaded(context, "2001"));
            assertFalse(ReaderTestSupport.articleDownloaded(context, "2003"));
            assertTrue(IssueStatusProvider.getInstance(context).hasLocalToc(ISSUE));
        } finally {
            server.stop();
        }
    }
}
