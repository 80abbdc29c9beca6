/*
 * Downloads a real TOC and article from the local PublisherServer through LocalDownloadManager and
 * DownloadHost, then checks how CheckIssueVersionTask reacts to md5 files that no longer match. A
 * stale article md5 removes only that article's folder. A stale TOC md5 removes the whole issue
 * folder and starts a new TOC download. The second test checks that LoadCoverVideoTask leaves no
 * video file when the server answers 404. The check helper runs the asynchronous task to its end
 * by pumping AppStart.run until the callback fires.
 */
package de.tordevo.rocket.model.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.ArticleState;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.services.DownloadHost;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class IssueMd5SyncTest {

    @Test
    public void staleMd5sRemoveTheArticleOrTheWholeIssueFolderWhichIsThenLoadedAgain() throws Exception {
        // Only the two completion actions are recorded, so runUntil waits for success, and a
        // failed download shows up as its 30-second timeout.
        DownloadHost host = new DownloadHost("md5-test-server-state", "ACTION_DOWNLOAD_TOC_COMPLETE", "ACTION_DOWNLOAD_ARTICLE_COMPLETE");
        try {
            Context context = host.context;
            // The article download is started only after the TOC is on disk and loaded into
            // IssueStatusProvider, the same order IssueDownloadTest follows.
            LocalDownloadManager.getInstance(context).startDownloadTocShared("SP_2024_1", false);
            host.runUntil("ACTION_DOWNLOAD_TOC_COMPLETE");
            IssueStatusProvider.getInstance(context).loadLocalToc("SP_2024_1", false);
            LocalDownloadManager.getInstance(context).startNewDownloadFromDigasId("SP_2024_1", "2001", false, false, false);
            host.runUntil("ACTION_DOWNLOAD_ARTICLE_COMPLETE");
            // an issue whose download is in progress, as MainActivity records it
            ContentValues values = new ContentValues();
            values.put("issue_id", "SP_2024_1");
            values.put("progress", 50);
            RocketDatabase.insertOrUpdate(context, IssuesTable.getContentUri(context), values, "issue_id = ?", new String[]{"SP_2024_1"}, false);
            // The Article handed to the task carries only key, publication, year and issue number;
            // nothing else is set.
            Article issue = new Article();
            issue.setKey("SP_2024_1");
            issue.setPublication("SP");
            issue.setYear("2024");
            issue.setIssueNumber("1");
            // Every unpacked package lives under the issue folder's content subfolder: toc,
            // shared, and one folder per digas id such as 2001.
            File content = new File(FileHelper.getIssuesDirPath(context) + "SP_2024_1/content");

            // current md5s: nothing changes
            assertFalse(check(context, issue));
            // false means the task found the TOC unchanged, and the downloaded article is left in
            // place.
            assertTrue(new File(content, "2001/content.html").isFile());

            // a stale article: only its folder goes
            Files.write(new File(content, "2001/md5").toPath(), "stale".getBytes(StandardCharsets.US_ASCII));
            // With 2001/md5 overwritten, the task deletes that article folder but still reports
            // false, because the TOC is unchanged and toc/toc.json stays.
            assertFalse(check(context, issue));
            assertFalse(new File(content, "2001").exists());
            assertTrue(new File(content, "toc/toc.json").isFile());

            // a stale TOC: the issue folder goes and the TOC is loaded again
            File marker = new File(content.getParentFile(), "Cover");
            // The extra file "Cover" sits in the issue folder outside content. Its disappearance
            // shows that the whole issue folder went, not just content.
            assertTrue(marker.createNewFile());
            Files.write(new File(content, "toc/md5").toPath(), "stale".getBytes(StandardCharsets.US_ASCII));
            // true is hasChanged. The task then deletes the issue folder and starts a fresh TOC
            // download, whose completion broadcast runUntil waits for next.
            assertTrue(check(context, issue));
            assertFalse(marker.exists());
            host.runUntil("ACTION_DOWNLOAD_TOC_COMPLETE");
            String md5 = new String(Files.readAllBytes(new File(content, "toc/md5").toPath()), StandardCharsets.US_ASCII);
            assertNotEquals("stale", md5);
            // The rewritten md5 differs from the stale text and has 32 characters, the length of
            // an MD5 hex digest.
            assertEquals(32, md5.length());
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aCoverVideoThatFailsToLoadLeavesNoLocalVideo() throws Exception {
        DownloadHost host = new DownloadHost("video-test-server-state");
        try {
            Context context = host.context;
            // Reports a connected Wi-Fi network so that the task sees a connection when it loads
            // the video.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            Article issue = new Article();
            issue.setKey("SP_2024_1");
            issue.setCoverVideo(new ArticleState());
            // The stand-in has no video for this issue and answers 404.
            issue.getCoverVideo().setUrl("http://127.0.0.1:" + PublisherServer.PORT + "/api/video/SP/2024/1");
            // The assertion right after relies on loadVideo having finished. The 404 must leave no
            // file at the path that FileHelper.getVideoPath builds for the name "Video".
            new LoadCoverVideoTask(context, true, false).loadVideo(issue);
            assertFalse(new File(FileHelper.getVideoPath(context, issue, "Video")).exists());
        } finally {
            host.server.stop();
        }
    }

    /** Runs CheckIssueVersionTask as MainActivity does before it opens an article. */
    private static boolean check(Context context, Article issue) throws Exception {
        // Holds null until the callback runs, which lets the loop tell "no answer yet" apart from
        // false.
        final AtomicReference<Boolean> result = new AtomicReference<>();
        new CheckIssueVersionTask(context, new CheckIssueVersionTask.Callback() {
            @Override
            public void onResult(boolean hasChanged) {
                result.set(hasChanged);
            }
        }).execute(issue);
        // At most 100 rounds of AppStart.run(100), about ten seconds, for the task's work and
        // callback to complete.
        for (int i = 0; i < 100 && result.get() == null; i++) {
            AppStart.run(100);
        }
        return result.get();
    }
}
