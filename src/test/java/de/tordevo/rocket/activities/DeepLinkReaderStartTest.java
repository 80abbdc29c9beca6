/*
 * Starts MainActivity with a reader deep link as its launch intent and checks that the app ends in
 * the ReaderFragment for the named issue and article, with the PublisherServer serving the default
 * data throughout. The link's fields p=SP, j=2023 and h=52 give the issue key SP_2023_52, and
 * a=1001 is the article id found in the fragment's arguments.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.ReaderFragment;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkReaderStartTest {

    @Test
    public void readerLinkAtStartOpensTheIssueAndTheArticle() throws Exception {
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/deeplink-start-server-state"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("publisher-app://reader#p=SP&j=2023&h=52&a=1001"))).setup().get();
            Fragment shown = null;
            // Polls up to 100 rounds of AppStart.run(200); the assignment inside the condition
            // keeps the last fragment looked up, so when the limit is reached the assertion
            // message shows what the content frame held instead.
            for (int i = 0; i < 100 && !((shown = activity.getFragmentManager().findFragmentById(R.id.content_frame)) instanceof ReaderFragment); i++) {
                AppStart.run(200);
            }
            assertTrue(String.valueOf(shown), shown instanceof ReaderFragment);
            assertEquals("SP_2023_52", IssueStatusProvider.getInstance(activity).getCurrentIssue().getKey());
            assertEquals("1001", shown.getArguments().getString(ReaderFragment.ARGUMENT_DIGAS_ID_KEY));

            // With no recent entry left, opening the recent article does nothing.
            RecentIssueStore.getInstance(activity).clearRecent();
            // No assertion follows: the call only has to return without throwing once clearRecent
            // has emptied the store.
            RecentIssueStore.getInstance(activity).openRecentArticle();
        } finally {
            server.stop();
        }
    }
}
