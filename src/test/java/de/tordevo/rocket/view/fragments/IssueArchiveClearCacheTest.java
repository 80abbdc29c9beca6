package de.tordevo.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/** "Clear cache" in the drawer empties the caches, the archive's saved covers among them. */
@RunWith(RobolectricTestRunner.class)
public class IssueArchiveClearCacheTest {

    @Test
    public void clearCacheRemovesTheSavedCovers() throws Exception {
        PublisherServer server = ArchiveTestApp.startServer("archive-cache");
        try {
            MainActivity activity = ArchiveTestApp.startAtHome();
            ArchiveTestApp.openArchive(activity);
            ArchiveTestApp.select(activity, "2023");
            // The cache dir path is joined to the file name with no separator added here, so the
            // file only lies inside that directory if the returned path already ends with one.
            File cover = new File(FileHelper.getCacheDirPath(activity) + "SP_2023_52.png");
            ArchiveTestApp.runUntil(cover::exists);
            assertTrue(cover.exists());
            // Switching to 2024 before the clear lets the test check that clearing leaves the
            // current selection's grid in place; the assertion below expects only 1/2024.
            ArchiveTestApp.select(activity, "2024");

            activity.findViewById(R.id.archive_btn_clear_cache).performClick();
            // AppStart.run gives the main looper and any started services two seconds of
            // wall-clock time, so the clearing has to finish within that time.
            AppStart.run(2000);

            assertFalse(cover.exists());
            assertEquals(Arrays.asList("1/2024"), ArchiveTestApp.gridTitles(activity));

            // the caches are still emptied when the user leaves the app before the clearing starts
            File cached = new File(activity.getCacheDir(), "left.tmp");
            assertTrue(cached.createNewFile());
            java.util.List<Runnable> waiting = new java.util.ArrayList<>();
            // The AsyncTask executor is swapped for one that only collects tasks, so the clearing
            // this click starts is queued but not run.
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(waiting::add);
            activity.findViewById(R.id.archive_btn_clear_cache).performClick();
            // The default executor is restored at once, so only the task from the click above is
            // held back.
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
            ArchiveTestApp.controller.pause().stop().destroy();
            // The held tasks run on their own thread only after the activity is destroyed, so the
            // assertion below holds only if the clearing works without a live activity.
            Thread background = new Thread(() -> waiting.forEach(Runnable::run));
            background.start();
            background.join();
            // This extra run lets anything the tasks posted back to the main looper finish.
            AppStart.run(2000);
            assertFalse(cached.exists());
        } finally {
            server.stop();
        }
    }
}
