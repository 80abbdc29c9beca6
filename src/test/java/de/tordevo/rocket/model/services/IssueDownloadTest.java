/*
 * Runs LocalDownloadManager end to end against the local PublisherServer. The shared TOC package
 * is downloaded and unpacked, IssueStatusProvider loads it, then article 2001 is fetched and
 * unpacked. Each download waits through runUntil for the complete action or either failure action,
 * so a failure returns at once and fails the equality check instead of timing out. The last step
 * swaps in the full TOC from the stubs and checks that moving on from 2001 starts the service for
 * 2002.
 */
package de.tordevo.rocket.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest {

    @Test
    public void tocAndArticlePackagesAreFetchedAndUnpackedIntoTheIssueFolder() throws Exception {
        DownloadHost host = new DownloadHost("download-test-server-state",
                "ACTION_DOWNLOAD_TOC_COMPLETE", "ACTION_DOWNLOAD_TOC_FAILED", "ACTION_UNPACK_TOC_FAILED",
                "ACTION_DOWNLOAD_ARTICLE_COMPLETE", "ACTION_DOWNLOAD_ARTICLE_FAILED", "ACTION_UNPACK_ARTICLE_FAILED");
        try {
            Context context = host.context;
            LocalDownloadManager manager = LocalDownloadManager.getInstance(context);

            manager.startDownloadTocShared("SP_2024_1", false);
            assertEquals("ACTION_DOWNLOAD_TOC_COMPLETE", host.runUntil("ACTION_DOWNLOAD_TOC_COMPLETE", "ACTION_DOWNLOAD_TOC_FAILED", "ACTION_UNPACK_TOC_FAILED").getAction());
            String issueDir = FileHelper.getIssuesDirPath(context) + "SP_2024_1";
            assertTrue(new File(issueDir + "/content/toc/toc.json").isFile());
            assertTrue(new File(issueDir + "/content/toc/md5").isFile());
            assertTrue(new File(issueDir + "/content/shared/bridge.js").isFile());
            assertFalse("the archive is deleted after unpacking", new File(issueDir + "/toc").exists());

            IssueStatusProvider provider = IssueStatusProvider.getInstance(context);
            assertTrue(provider.loadLocalToc("SP_2024_1", false));
            assertTrue("no token: the teaser", provider.isCurrentPreview());
            // The first TOC entry has digas id 2001, the article requested next.
            assertEquals("2001", provider.getCurrentToc().getToc().get(0).getDigasId());

            manager.startNewDownloadFromDigasId("SP_2024_1", "2001", false, false, false);
            assertEquals("2001", host.runUntil("ACTION_DOWNLOAD_ARTICLE_COMPLETE", "ACTION_DOWNLOAD_ARTICLE_FAILED", "ACTION_UNPACK_ARTICLE_FAILED").getStringExtra("EXTRA_READER_DIGAS_ID"));
            assertTrue(new File(issueDir + "/content/2001/content.html").isFile());
            assertTrue(new File(issueDir + "/content/2001/md5").isFile());
            // As with the TOC, no 2001 entry is left at the top level of the issue folder.
            assertFalse(new File(issueDir + "/2001").exists());
            // Judged against the TOC loaded from the download; the full TOC set next also lists
            // 2002.
            assertTrue(manager.isIssueFullyDownloaded("SP_2024_1"));

            // With the full TOC, stepping on from the loaded 2001 asks the service for the missing 2002.
            provider.setCurrentToc(SpiegelResponseParser.parseSourcedResponse("stubs/server/data/issues/SP_2024_1/content/toc/toc.json", "SP_2024_1"));
            manager.resetState();
            manager.startNewDownloadFromDigasId("SP_2024_1", "2001", true, false, false);
            // Robolectric only records the started-service intent without running the service; its
            // EXTRA_READER_DIGAS_ID names the next article to fetch.
            assertEquals("2002", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("EXTRA_READER_DIGAS_ID"));
        } finally {
            host.server.stop();
        }
    }
}
