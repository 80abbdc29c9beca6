/*
 * Parses delivery and publication-list XML with the app's parsers, writes the results into the
 * content provider through RocketDatabase, and reads them back. The first test checks keys,
 * prices, shop links and the cover video. The second checks publication names, visibility and
 * years. The first test registers CursorKeepingProvider under the app's provider authority so it
 * can inspect every cursor that a lookup opens. Each test keeps the order parse, store, read back.
 */
package de.tordevo.rocket.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.ArticleLink;
import de.tordevo.rocket.model.data2.Chapter;
import de.tordevo.rocket.model.data2.Page;
import de.tordevo.rocket.model.data2.Section;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.database.provider.PublicationTable;
import de.tordevo.rocket.model.util.response.DeliveryXmlParser;
import de.tordevo.rocket.model.util.response.PublicationListParser;

@RunWith(RobolectricTestRunner.class)
public class IssueStorageTest {

    /**
     * Two publications: the first carries a google and an amazon shop entry and a cover video, and
     * the second has none of these but adds an unknown element. The parser must therefore skip
     * tags it does not know without dropping the issue.
     */
    private static final String DELIVERY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<publicationsDeliveryServiceRequestResult><errorCode>0</errorCode>"
            + "<publications><name>SP_2024_1</name><volume>2024</volume><issue>1</issue><periodicalcode>SP</periodicalcode>"
            + "<price>5,90</price><currency>EUR</currency><date>05012024</date>"
            + "<shop><google><google-sku>sp_2024_1</google-sku></google><amazon><sku>SP-2024-1</sku></amazon></shop>"
            + "<titelbildvideo><url>http://127.0.0.1/v.mp4</url><loop>true</loop></titelbildvideo></publications>"
            + "<publications><name>SP_2023_52</name><volume>2023</volume><issue>52</issue><periodicalcode>SP</periodicalcode>"
            + "<price>5,50</price><currency>EUR</currency><date>23122023</date><unknown><x>1</x></unknown></publications>"
            + "</publicationsDeliveryServiceRequestResult>";

    /** The app's provider, keeping every cursor it hands out. */
    public static class CursorKeepingProvider extends DataProvider {
        /**
         * Static so the test can reach the cursors without a handle on the provider instance that
         * Robolectric creates; entries pile up across queries until the test clears them.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Delegates to DataProvider and records the cursor before returning it, so whatever
            // the caller later does with it, closing it or not, can be seen through the list.
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void deliveryIssuesAreStoredAndReadBackWithKeysAndShops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registering the subclass under the app's own authority makes queries against that
        // authority reach CursorKeepingProvider instead of the plain DataProvider.
        Robolectric.setupContentProvider(CursorKeepingProvider.class, context.getString(R.string.provider_authority));
        Section section = new DeliveryXmlParser().parseDeliveryResult(new StringReader(DELIVERY));
        assertEquals(2, section.getIssueList().size());

        for (Article issue : section.getIssueList()) {
            // Each issue row is stored by insertOrUpdate, selected by "issue_id = ?" with the
            // issue's key, and its shops are stored by a separate call. The reads below check that
            // getIssue puts both back together.
            RocketDatabase.insertOrUpdate(context, IssuesTable.getContentUri(context), RocketDatabase.issueToValues(issue),
                    "issue_id = ?", new String[]{issue.getKey()}, true);
            RocketDatabase.insertIssueShops(context, issue);
        }

        Article stored = RocketDatabase.getIssue(context, "SP_2024_1");
        assertEquals("SP_2024_1", stored.getKey());
        assertEquals("2024", stored.getYear());
        assertEquals("5,90", stored.getPrice());
        ArrayList<ArticleLink> shops = stored.getArticleLinks();
        assertEquals(2, shops.size());
        for (ArticleLink shop : shops) {
            // The google link holds the google-sku value and the other link holds the amazon sku,
            // so the shop title decides which of "sp_2024_1" and "SP-2024-1" to expect.
            assertEquals("google".equals(shop.getTitle()) ? "sp_2024_1" : "SP-2024-1", shop.getUrl());
        }
        assertEquals("http://127.0.0.1/v.mp4", stored.getCoverVideo().getUrl());

        // Cleared so that only the cursors opened by the next getIssue call are checked.
        CursorKeepingProvider.cursors.clear();
        Article other = RocketDatabase.getIssue(context, "SP_2023_52");
        assertEquals("SP_2023_52", other.getKey());
        // SP_2023_52 had no shop element, so its link list reads back as null rather than empty,
        // and every cursor the lookup opened must already be closed.
        assertNull(other.getArticleLinks());
        for (Cursor cursor : CursorKeepingProvider.cursors) {
            assertTrue("an issue without shops leaves no cursor open", cursor.isClosed());
        }
        // A key that was never stored yields null, not an empty Article.
        assertNull(RocketDatabase.getIssue(context, "SP_1999_1"));
    }

    @Test
    public void publicationListIsParsedAndStoredVisible() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String xml = "<publicationsDeliveryServiceRequestResult><errorCode>0</errorCode>"
                + "<publications><name>Magazin</name><periodicalcode>SP</periodicalcode><jahrgaenge><j>2024</j><j>2023</j></jahrgaenge></publications>"
                + "<publications><name>Extra</name><periodicalcode>SPE</periodicalcode><jahrgaenge><j>2023</j></jahrgaenge></publications>"
                + "</publicationsDeliveryServiceRequestResult>";
        // Each publications element becomes one Page, and its jahrgaenge children become that
        // Page's years in document order.
        Chapter chapter = new PublicationListParser().parsePublications(new StringReader(xml));
        assertEquals(2, chapter.getPages().size());
        for (Page page : chapter.getPages()) {
            // One row per Page goes straight through the content resolver into the publication
            // table.
            context.getContentResolver().insert(PublicationTable.getContentUri(context), RocketDatabase.subscriptionToValues(page));
        }
        // The first row read back is "Magazin", visible, with its years in the order the XML
        // listed them: 2024, then 2023.
        ArrayList<Page> stored = RocketDatabase.getSubscriptions(context);
        assertEquals(2, stored.size());
        assertEquals("Magazin", stored.get(0).getName());
        assertEquals(true, stored.get(0).isVisible());
        assertEquals(Arrays.asList("2024", "2023"), stored.get(0).getYears());
    }
}
