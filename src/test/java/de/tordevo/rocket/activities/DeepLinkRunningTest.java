/*
 * Sends deep links to an already running MainActivity and checks each reaction in turn: show links
 * start the web shop activity or an outside ACTION_VIEW, an unknown archive link changes nothing,
 * a magazine web link moves the home cover to the named issue, and a reader link opens the
 * ReaderFragment. All steps share one activity and one server, so each expects the state the
 * previous one left. The archive check, for instance, relies on the home cover still showing the
 * current issue SP_2024_1.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.HomeCoverFragment;
import de.tordevo.rocket.view.fragments.ReaderFragment;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkRunningTest {

    /** A link tapped outside the app reaches the running activity as a new intent. */
    private static void open(ActivityController<MainActivity> controller, String uri) {
        // Pauses before and resumes after the new intent, the order in which a running activity
        // receives one.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).resume();
    }

    @Test
    public void linksWhileRunningOpenTheUrlInTheShopOrOutsideTheMagazineIssueAndTheArticleAndUnknownOnesDoNothing() throws Exception {
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/deeplink-running-server-state"));
        try {
            ActivityController<MainActivity> controller = AppStart.launch(100);
            MainActivity activity = controller.get();
            String page = "http://127.0.0.1:" + PublisherServer.PORT + "/web/home";
            // The page URL is encoded so its colon and slashes stay inside the url= value of the
            // link; the started intents must carry it decoded again, equal to page.
            String encoded = Uri.encode(page);

            // show#…url= opens the URL in the web shop, with external=1 outside the app.
            open(controller, "publisher-app://show#p=SP&url=" + encoded);
            // getNextStartedActivity takes intents off the shadow's queue, so each is checked once
            // and the queue is empty again before the unknown link is sent.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SpiegelWebshopActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(page, started.getStringExtra("INTENT_EXTRA_URL"));
            open(controller, "publisher-app://show#external=1&url=" + encoded);
            started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(page, started.getDataString());

            // An unknown link changes nothing.
            open(controller, "publisher-app://archive#p=SP&j=2023&h=52");
            AppStart.run(500);
            assertNull(shadowOf(activity).getNextStartedActivity());
            Fragment home = activity.getFragmentManager().findFragmentById(R.id.content_frame);
            assertTrue(home instanceof HomeCoverFragment);
            assertEquals("SP_2024_1", home.getArguments().getString(HomeCoverFragment.argIssueId));

            // A magazine web link is converted, as at start, and opens the named issue's home cover.
            open(controller, "https://magazin.publisher.example/SP/2023/52/");
            // Checks the issue too, because the content frame already holds a home cover for
            // SP_2024_1; the fragment is re-read each round until its issue argument is
            // SP_2023_52, the key built from the path /SP/2023/52/.
            for (int i = 0; i < 100 && !(home instanceof HomeCoverFragment && "SP_2023_52".equals(home.getArguments().getString(HomeCoverFragment.argIssueId))); i++) {
                AppStart.run(200);
                home = activity.getFragmentManager().findFragmentById(R.id.content_frame);
            }
            assertTrue(String.valueOf(home), home instanceof HomeCoverFragment);
            assertEquals("SP_2023_52", home.getArguments().getString(HomeCoverFragment.argIssueId));

            // reader#… opens the issue and the article.
            open(controller, "publisher-app://reader#p=SP&j=2023&h=52&a=1001");
            Fragment shown = null;
            // Same bounded polling as above, up to 100 rounds of AppStart.run(200), keeping the
            // last fragment found for the failure message.
            for (int i = 0; i < 100 && !((shown = activity.getFragmentManager().findFragmentById(R.id.content_frame)) instanceof ReaderFragment); i++) {
                AppStart.run(200);
            }
            assertTrue(String.valueOf(shown), shown instanceof ReaderFragment);
            assertEquals("1001", shown.getArguments().getString(ReaderFragment.ARGUMENT_DIGAS_ID_KEY));
            assertEquals("SP_2023_52", IssueStatusProvider.getInstance(activity).getCurrentIssue().getKey());
        } finally {
            server.stop();
        }
    }
}
