package de.tordevo.rocket.reader;

import static de.tordevo.rocket.reader.ReaderTestSupport.ISSUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.NavigationDrawerFragment;
import de.tordevo.rocket.view.views.reader.ArticleViewPager;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderDrawerTest {

    /**
     * A tap on an article of the contents drawer (toc/content.html) opens it in the reader; a
     * starred article is stored and the favourites button then filters the contents page.
     */
    @Test
    public void contentsNavigateToAnArticleAndFilterFavourites() throws Exception {
        PublisherServer server = ReaderTestSupport.startServer("state-drawer", true);
        try {
            final MainActivity activity = ReaderTestSupport.openReader();
            Context context = activity.getApplicationContext();
            NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer);
            final WebView toc = ReaderTestSupport.find(drawer.getView(), WebView.class);
            // Waits for the drawer's web view to reach the contents page, so the bridge calls
            // below act on that page.
            ReaderTestSupport.runUntil(() -> toc.getUrl() != null && toc.getUrl().endsWith("toc/content.html"));
            JSInterface page = ReaderTestSupport.bridge(toc);
            // The bridge call with an empty object comes before navigate, the same order
            // ReaderToolsTest uses before acting on a page.
            page.bridge("{}");
            page.navigate("{\"type\":\"article\",\"target\":\"2003\"}");
            ReaderTestSupport.runUntil(() -> ReaderTestSupport.loaded(ReaderTestSupport.page(activity, "2003"), "2003"));
            // 2003 is the third of the three articles, so the zero-based pager index is 2.
            assertEquals(2, ((ArticleViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

            // Takes a JSON array of id and flag pairs; only 2003 is starred, so the favourites
            // column must hold just "2003".
            page.favouritesstore("[{\"id\":\"2003\",\"isFavourite\":true}]");
            AppStart.run(300);
            try (Cursor cursor = context.getContentResolver().query(IssuesTable.getContentUri(context),
                    new String[] {"favourites"}, "issue_id = ?", new String[] {ISSUE}, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("2003", cursor.getString(0));
            }
            drawer.getView().findViewById(R.id.toc_favourites).performClick();
            AppStart.run(300);
            // The click reaches the page as a javascript: URL, so the shadow's last loaded URL
            // records the filter dispatch with true.
            assertEquals("javascript:Bridge.dispatch('favouritesfilter', true)", shadowOf(toc).getLastLoadedUrl());
        } finally {
            // Stopping in finally frees the server's fixed port for the next test, even when an
            // assertion fails.
            server.stop();
        }
    }
}
