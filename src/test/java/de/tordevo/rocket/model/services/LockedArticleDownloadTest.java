/*
 * Asks for article 2002, which lies outside the teaser, with no access token, and checks how the
 * server's refusal surfaces. The expected order is ACTION_DOWNLOAD_ARTICLE_FAILED first, then a
 * cancel broadcast flagged as caused by an error. No content/2002 folder may exist afterwards.
 */
package de.tordevo.rocket.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.util.FileHelper;

@RunWith(RobolectricTestRunner.class)
public class LockedArticleDownloadTest {

    @Test
    public void anArticleOutsideTheTeaserIsRefusedToAUserWithoutAccessAndNothingIsUnpacked() throws Exception {
        DownloadHost host = new DownloadHost("locked-article-test-server-state",
                "ACTION_DOWNLOAD_ARTICLE_COMPLETE", "ACTION_DOWNLOAD_ARTICLE_FAILED", "ACTION_UNPACK_ARTICLE_FAILED",
                "ACTION_ARTICLE_DOWNLOADS_CANCELED");
        try {
            // asks for the full content as if owned: the server decides by the token, and there is none
            LocalDownloadManager.getInstance(host.context).startArticleDownload("SP_2024_1", "2002", true, false);
            // Waiting for all three outcomes reports a wrong one at once instead of after the
            // timeout.
            assertEquals("ACTION_DOWNLOAD_ARTICLE_FAILED", host.runUntil("ACTION_DOWNLOAD_ARTICLE_COMPLETE",
                    "ACTION_DOWNLOAD_ARTICLE_FAILED", "ACTION_UNPACK_ARTICLE_FAILED").getAction());
            // the loader hides, as after an error
            assertTrue(host.runUntil("ACTION_ARTICLE_DOWNLOADS_CANCELED").getBooleanExtra("EXTRA_ISSUE_DOWNLOAD_CANCELLED_BY_ERROR", false));
            assertFalse(new File(FileHelper.getIssuesDirPath(host.context) + "SP_2024_1/content/2002").exists());
        } finally {
            host.server.stop();
        }
    }
}
