/*
 * Starts MainActivity again and again against the PublisherServer and checks when the rating
 * dialog appears. It stays away in the first five starts, and on the sixth while the package file
 * is fresh, but shows on the seventh once the file is dated eight days back. Rating five stars and
 * confirming the follow-up must open the store page for the package and close the dialog, and a
 * later start must not show it again. start keeps the last controller in running and takes that
 * activity down first; rateDialogShown tells the rating dialog from others by its first star view.
 */
package de.tordevo.rocket.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class AppRateStartTest {

    /**
     * The controller of the last start; null before the first.
     */
    private ActivityController<MainActivity> running;

    /** The user starts the app (and has left the one started before). */
    private MainActivity start() throws Exception {
        if (running != null) {
            running.pause().stop().destroy();
        }
        running = Robolectric.buildActivity(MainActivity.class,
                AppStart.launcherIntent()).setup();
        AppStart.run(300);
        return running.get();
    }

    private static Dialog rateDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog with a star_1 view counts, so other dialogs of the start are
        // ignored and null means no rating dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.star_1) != null ? dialog : null;
    }

    @Test
    public void ratingDialogShowsAfterTheConfiguredStartsAndDaysAndRatingOpensTheStoreOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The installed package, whose time the app takes as the install time.
        File installed = new File("target/apprate-installed.apk");
        installed.createNewFile();
        // The app takes the install time from the file at sourceDir, so setLastModified on that
        // file moves the install time.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.sourceDir = installed.getAbsolutePath();
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/apprate-server-state"));
        try {
            // Five starts are only counted.
            long eightDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8);
            installed.setLastModified(eightDaysAgo);
            for (int i = 0; i < 5; i++) {
                start();
                assertNull(rateDialogShown());
            }
            // Installed less than the configured days ago: the sixth start still waits.
            installed.setLastModified(System.currentTimeMillis());
            start();
            assertNull(rateDialogShown());
            installed.setLastModified(eightDaysAgo);
            MainActivity activity = start();
            Dialog dialog = rateDialogShown();
            assertTrue(dialog != null);

            // Five stars and "rate": the store confirmation leads to the store.
            dialog.findViewById(R.id.star_5).performClick();
            dialog.findViewById(R.id.dialog_btn_main).performClick();
            AppStart.run(200);
            // The store confirmation is the fragment tagged CustomDialog; tapping its main button
            // starts the store intent.
            DialogFragment confirmation = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CustomDialog");
            confirmation.getDialog().findViewById(R.id.dialog_btn_main).performClick();
            AppStart.run(200);
            // The next started intent must be the store page for this package.
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
            assertFalse(dialog.isShowing());

            // Rated: never shown again.
            start();
            assertNull(rateDialogShown());
        } finally {
            server.stop();
        }
    }
}
