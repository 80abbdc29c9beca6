/*
 * Launches MainActivity with a magazine web link as its intent and checks that the start turns the
 * path /SP/2023/52/ into issue SP_2023_52, makes it the current issue and shows its home cover.
 * The PublisherServer with the default data is up for the whole start.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.HomeCoverFragment;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkWebLinkStartTest {

    @Test
    public void magazineWebLinkAtStartIsConvertedAndOpensTheNamedIssue() throws Exception {
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/deeplink-web-server-state"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://magazin.publisher.example/SP/2023/52/"))).setup().get();
            View decor = activity.getWindow().getDecorView();
            // Up to 100 rounds of AppStart.run(200), stopping once the home cover is visible in
            // the decor view.
            for (int i = 0; i < 100 && !AppStart.homeCoverShown(decor); i++) {
                AppStart.run(200);
            }
            // One more second after the cover appears, so a cover replaced later in the start
            // fails the checks below instead of passing by timing.
            AppStart.run(1000);
            // The link names no article: the issue opens on its home cover.
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
            assertTrue(String.valueOf(shown), shown instanceof HomeCoverFragment);
            assertEquals("SP_2023_52", shown.getArguments().getString(HomeCoverFragment.argIssueId));
            assertEquals("SP_2023_52", IssueStatusProvider.getInstance(activity).getCurrentIssue().getKey());
            assertTrue(AppStart.homeCoverShown(decor));
        } finally {
            server.stop();
        }
    }
}
