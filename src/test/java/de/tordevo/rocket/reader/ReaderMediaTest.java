/*
 * Exercises the reader's openMultimedia bridge call for each media type. It invokes the call on an
 * article page's JS interface, then inspects either the fragment in the content frame or the
 * activity the shadow records as started. Galleries are opened, refilled and closed as
 * MediaImageFragment, including one added without any media. The internal web page opens as
 * HtmlSpecialFragment, while external links and videos start activities. With no active network,
 * the video raises the CustomDialog instead. Each call is followed by AppStart.run so that posted
 * work finishes before the check.
 */
package de.tordevo.rocket.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.activities.VideoPlayerActivity;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.HtmlSpecialFragment;
import de.tordevo.rocket.view.fragments.MediaImageFragment;
import de.tordevo.rocket.view.views.reader.ArticleViewPager;
import de.tordevo.rocket.view.views.reader.gallery.GalleryViewPager;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderMediaTest {

    /**
     * An article's media calls: the picture gallery, the internal web page, an external link and a
     * video; offline the video gives the "internet required" dialog.
     */
    @Test
    public void articlesOpenGalleryWebPageLinkAndVideo() throws Exception {
        PublisherServer server = ReaderTestSupport.startServer("state-media", true);
        try {
            final MainActivity activity = ReaderTestSupport.openReader();
            ArticleViewPager pager = (ArticleViewPager) activity.findViewById(R.id.pager);
            // Index 1 is article 2002; the wait below holds until that page shows 2002's
            // content.html.
            pager.setCurrentItem(1);
            ReaderTestSupport.runUntil(() -> ReaderTestSupport.loaded(ReaderTestSupport.page(activity, "2002"), "2002"));
            // as the second article's script calls it
            bridge(activity, "2002").openMultimedia("{\"type\":\"slideshow\",\"target\":[{\"src\":\"images/1.png\"},{\"src\":\"images/2.png\"}]}");
            AppStart.run(500);
            Fragment gallery = current(activity);
            assertTrue(gallery instanceof MediaImageFragment);
            // The adapter count equals the two src entries in the slideshow's target array.
            assertEquals(2, ((android.support.v4.view.ViewPager) gallery.getView().findViewById(R.id.view_article_gallery_pager)).getAdapter().getCount());
            // a slideshow handed to the open gallery replaces its pictures
            ((MediaImageFragment) gallery).loadMedia(activity.getApplicationContext(), "slideshow", ReaderTestSupport.ISSUE, "2002", java.util.Arrays.asList(
                    java.util.Collections.singletonMap("src", "images/1.png"), java.util.Collections.singletonMap("src", "images/2.png"), java.util.Collections.singletonMap("src", "images/1.png")));
            // Three maps are passed, so the count rises from 2 to 3; a repeated src still counts
            // as its own picture.
            assertEquals(3, ((android.support.v4.view.ViewPager) gallery.getView().findViewById(R.id.view_article_gallery_pager)).getAdapter().getCount());
            gallery.getView().findViewById(R.id.btn_close).performClick();
            AppStart.run(500);
            // a gallery of one picture makes that picture the pager's current image too
            bridge(activity, "2002").openMultimedia("{\"type\":\"slideshow\",\"target\":[{\"src\":\"images/1.png\"}]}");
            AppStart.run(500);
            // currentImageView is already set right after opening, because the gallery holds a
            // single picture.
            assertNotNull(((GalleryViewPager) current(activity).getView().findViewById(R.id.view_article_gallery_pager)).currentImageView);
            current(activity).getView().findViewById(R.id.btn_close).performClick();
            AppStart.run(500);
            // a gallery that never got its media, as one the system recreates, closes as well
            activity.getFragmentManager().beginTransaction().add(R.id.content_frame, MediaImageFragment.newInstance()).addToBackStack(null).commit();
            AppStart.run(500);
            current(activity).getView().findViewById(R.id.btn_close).performClick();
            AppStart.run(500);
            // After each close the content frame is back at the ReaderFragment, so all three
            // galleries were popped.
            assertTrue(current(activity) instanceof de.tordevo.rocket.view.fragments.ReaderFragment);

            pager.setCurrentItem(2);
            ReaderTestSupport.runUntil(() -> ReaderTestSupport.loaded(ReaderTestSupport.page(activity, "2003"), "2003"));
            bridge(activity, "2003").openMultimedia("{\"type\":\"internal_webview\",\"target\":\"index.html\"}");
            AppStart.run(500);
            Fragment special = current(activity);
            assertTrue(special instanceof HtmlSpecialFragment);
            // The relative target index.html resolves inside the article's folder, hence the URL
            // ends in 2003/index.html.
            assertTrue(ReaderTestSupport.find(special.getView(), WebView.class).getUrl().endsWith("2003/index.html"));
            special.getView().findViewById(R.id.btn_close).performClick();
            AppStart.run(500);

            String link = "http://127.0.0.1:" + PublisherServer.PORT + "/web/home";
            bridge(activity, "2003").openMultimedia("{\"type\":\"external_webview\",\"url\":\"" + link + "\",\"trigger\":\"textlink\"}");
            AppStart.run(300);
            // getNextStartedActivity also removes the intent from the shadow's queue, so each
            // later check sees only the next start.
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link, browser.getDataString());
            // a link without a trigger opens as well; one without a URL opens nothing
            bridge(activity, "2003").openMultimedia("{\"type\":\"external_webview\",\"url\":\"" + link + "\"}");
            AppStart.run(300);
            assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
            bridge(activity, "2003").openMultimedia("{\"type\":\"external_webview\",\"trigger\":\"textlink\"}");
            AppStart.run(300);
            // null here means the call without a url started nothing, since the queue was already
            // emptied by the check above.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());

            String video = "http://127.0.0.1:" + PublisherServer.PORT + "/api/video/SP/2024/1";
            bridge(activity, "2003").openMultimedia("{\"type\":\"video\",\"url\":\"" + video + "\"}");
            AppStart.run(300);
            Intent player = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
            // The player receives the video URL unchanged under this extra key.
            assertEquals(video, player.getStringExtra("EXTRA_READER_MEDIA_PLAYER_PATH"));

            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // A null active network info makes the device look offline to ConnectivityManager.
            shadowOf(manager).setActiveNetworkInfo(null);
            bridge(activity, "2003").openMultimedia("{\"type\":\"video\",\"url\":\"" + video + "\"}");
            AppStart.run(500);
            // Offline, no player is started; the dialog found under the "CustomDialog" tag carries
            // the internet-required headline.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            TextView headline = (TextView) ReaderTestSupport.dialog(activity).getDialog().findViewById(R.id.dialog_headline);
            assertEquals(activity.getString(R.string.alert_dialog_error_internet_required_headline), headline.getText().toString());
        } finally {
            server.stop();
        }
    }

    /**
     * The fragment in the content frame: the reader, or a media fragment opened over it.
     */
    private static Fragment current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Finds the page tagged with the article id, then its web view, then the interface registered
     * there as "Android".
     */
    private static de.tordevo.rocket.model.util.jsbridge.JSInterface bridge(MainActivity activity, String digasId) {
        return ReaderTestSupport.bridge(ReaderTestSupport.find(ReaderTestSupport.page(activity, digasId), WebView.class));
    }
}
