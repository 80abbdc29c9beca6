/*
 * Checks that an article whose content changes on the server is replaced on the device when the
 * issue is opened. The stub server data is copied into a scratch directory so one article file can
 * be edited without touching the shared stubs. Two articles are loaded on mobile data, then text
 * is appended to the second article's content and the server restarts on the edited data. Opening
 * the reader must delete the stale file, and paging to that article must fetch the new content.
 */
package de.tordevo.rocket.reader;

import static de.tordevo.rocket.reader.ReaderTestSupport.ISSUE;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.ReaderFragment;
import de.tordevo.rocket.view.views.reader.ArticleViewPager;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class Md5RefreshTest {

    /** An article changed on the server (new md5) is fetched again when the issue is opened. */
    @Test
    public void aChangedArticleMd5RefreshesTheStaleArticle() throws Exception {
        // Deleted and copied fresh on every run, so text appended by an earlier run does not carry
        // over.
        File data = new File("target/md5-data");
        FileHelper.deleteRecursively(data);
        copy(new File("stubs/server/data"), data);
        // prepareState supplies a state directory prepared by a normal startServer run.
        PublisherServer server = PublisherServer.start(data, prepareState());
        try {
            final Context context = RuntimeEnvironment.getApplication();
            ReaderTestSupport.storeLogin(context);
            // mobile data: the load stops after two articles, so the issue stays in progress
            ReaderTestSupport.network(context, false);
            final MainActivity activity = ReaderTestSupport.startToHomeCover(true);
            activity.findViewById(R.id.button_secondary).performClick();
            AppStart.run(300);
            ReaderTestSupport.clickDialog(activity, R.id.dialog_btn_main);
            // Waits for 2002 only; on mobile data the load stops there, so the issue stays partly
            // loaded.
            ReaderTestSupport.runUntil(() -> ReaderTestSupport.articleDownloaded(context, "2002"));
            AppStart.run(1000);
            // Path of article 2002's local content file, kept to watch it disappear and come back.
            final File article = new File(FileHelper.getIssueContentUrl(context, ISSUE, "2002", true, "content.html"));
            assertTrue(article.isFile());

            // The server is stopped while the article file is changed and then started again on
            // the same data, so later answers carry the changed article.
            server.stop();
            Files.write(new File(data, "issues/SP_2024_1/content/2002/content.html").toPath(),
                    "<p>Korrektur</p>".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            // Restarted on the state directory that prepareState filled.
            server = PublisherServer.start(data, new File("target/state-md5"));

            activity.findViewById(R.id.button_main).performClick();
            ReaderTestSupport.runUntil(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ReaderFragment);
            // the stale article was removed; paging to it loads the new one
            assertTrue(!article.exists());
            ((ArticleViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
            // Waits until the file exists again and holds the appended text.
            ReaderTestSupport.runUntil(() -> article.isFile() && new String(Files.readAllBytes(article.toPath()), StandardCharsets.UTF_8).contains("Korrektur"));
            assertTrue(new String(Files.readAllBytes(article.toPath()), StandardCharsets.UTF_8).contains("Korrektur"));
        } finally {
            server.stop();
        }
    }

    /**
     * Starts a server through startServer and stops it at once only to fill target/state-md5, then
     * returns that directory for the run on the copied data.
     */
    private static File prepareState() throws Exception {
        ReaderTestSupport.startServer("state-md5", true).stop();
        return new File("target/state-md5");
    }

    /**
     * Recursive copy; Files.copy without REPLACE_EXISTING fails if a target file already exists,
     * which is why the data directory is deleted before copying.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
