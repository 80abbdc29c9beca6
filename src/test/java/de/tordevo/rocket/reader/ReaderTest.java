/*
 * Walks the reading path from the home cover. The read button opens article 2001, a simulated
 * swipe moves to 2002, and a scroll report from that page is saved with it when the home button is
 * pressed. The read button, now labelled to continue, then reopens the reader at 2002. Along the
 * way the test checks the web view's file-access settings. It also checks that an area registered
 * through preventNativeEvents keeps touch moves from the pager. Helpers fake the swipe with drags
 * and drawn frames, and gather all shown text to find the page-position label.
 */
package de.tordevo.rocket.reader;

import static de.tordevo.rocket.reader.ReaderTestSupport.ISSUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.data2.TaggedValue;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.HomeCoverFragment;
import de.tordevo.rocket.view.fragments.ReaderFragment;
import de.tordevo.rocket.view.views.reader.ArticleViewPager;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The read button opens the first article, the pager moves to the next one with its page
     * number, the scroll progress and the article are saved when going home, and the reader
     * continues at the last-read article.
     */
    @Test
    public void readsPagesAndContinuesAtTheLastReadArticle() throws Exception {
        PublisherServer server = ReaderTestSupport.startServer("state-reader", true);
        try {
            final Context context = RuntimeEnvironment.getApplication();
            ReaderTestSupport.storeLogin(context);
            ReaderTestSupport.network(context, true);
            final MainActivity activity = ReaderTestSupport.startToHomeCover(true);
            activity.findViewById(R.id.button_main).performClick();
            // Waits until the reader fragment is in the frame, the page tagged 2001 exists, and
            // its web view is on content.html.
            ReaderTestSupport.runUntil(() -> current(activity) instanceof ReaderFragment
                    && ReaderTestSupport.page(activity, "2001") != null && ReaderTestSupport.loaded(ReaderTestSupport.page(activity, "2001"), "2001"));
            ArticleViewPager pager = (ArticleViewPager) activity.findViewById(R.id.pager);
            assertEquals(0, pager.getCurrentItem());
            assertTrue(ReaderTestSupport.loaded(ReaderTestSupport.page(activity, "2001"), "2001"));
            // The position label is found among all shown texts rather than by id; "1/3" is the
            // first of three articles.
            assertTrue(positionText(activity).contains("1/3"));
            // the page keeps local pages from reading other files, and a drag over an area its
            // script marks as panning vertically stays with the page
            android.webkit.WebView web = ReaderTestSupport.find(ReaderTestSupport.page(activity, "2001"), android.webkit.WebView.class);
            assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
            assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
            // One 5000 by 5000 rectangle from the origin covers the whole screen, marked for
            // vertical panning.
            ReaderTestSupport.bridge(web).preventNativeEvents("[{\"x\":0,\"y\":0,\"width\":5000,\"height\":5000,\"events\":[\"vpan\"]}]");
            AppStart.run(300);
            // A move at (50, 60) lies inside that rectangle, so shouldHandleTouch returns false.
            assertFalse(ReaderTestSupport.page(activity, "2001").shouldHandleTouch(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 50, 60, 0)));
            // An empty list clears the areas again, so the swipe below reaches the pager.
            ReaderTestSupport.bridge(web).preventNativeEvents("[]");
            AppStart.run(300);

            swipeToNext(pager);
            ReaderTestSupport.runUntil(() -> ReaderTestSupport.loaded(ReaderTestSupport.page(activity, "2002"), "2002"));
            assertTrue(ReaderTestSupport.loaded(ReaderTestSupport.page(activity, "2002"), "2002"));
            assertTrue(positionText(activity).contains("2/3"));
            // the page's scroll listener reports how far the article is read
            ReaderTestSupport.page(activity, "2002").onValueChanged(40f, 900);
            AppStart.run(300);

            activity.findViewById(R.id.fab_home).performClick();
            ReaderTestSupport.runUntil(() -> current(activity) instanceof HomeCoverFragment
                    && activity.findViewById(R.id.button_main) != null && activity.findViewById(R.id.button_main).isShown());
            // The read state keeps the last article id in value and its scroll in scrollPosition.
            TaggedValue readState = RocketDatabase.getReadState(context, ISSUE);
            assertEquals("2002", readState.value);
            assertEquals(40f, readState.scrollPosition, 0.01f);
            Button read = (Button) activity.findViewById(R.id.button_main);
            assertEquals(activity.getString(R.string.home_continue_reading), read.getText().toString());

            read.performClick();
            ReaderTestSupport.runUntil(() -> current(activity) instanceof ReaderFragment
                    && ReaderTestSupport.page(activity, "2002") != null && ReaderTestSupport.loaded(ReaderTestSupport.page(activity, "2002"), "2002"));
            // Index 1 is 2002, the middle of three, so the reader resumed where reading stopped
            // rather than at the first article.
            assertEquals(1, ((ArticleViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        } finally {
            server.stop();
        }
    }

    /** A finger swipe to the next page: drag, release, and the frames while the pager settles. */
    private static void swipeToNext(ArticleViewPager pager) throws Exception {
        // Ten steps of a fifteenth of the width each drag two thirds of the width leftward in
        // total, toward the next page.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-pager.getWidth() / 15f);
            AppStart.run(20);
        }
        pager.endFakeDrag();
        // Draws the whole window 40 times, 30 ms apart, to give the pager's settling the frames it
        // runs on.
        android.view.View screen = pager.getRootView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            screen.draw(canvas);
            AppStart.run(30);
        }
    }

    static Fragment current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Joins the text of every shown TextView with '|', so callers can test with contains.
     */
    static String positionText(MainActivity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(android.view.View view, StringBuilder texts) {
        // Views that are not shown are skipped, so hidden labels cannot match.
        if (view instanceof TextView && view.isShown()) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
