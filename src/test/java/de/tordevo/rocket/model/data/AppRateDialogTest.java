/*
 * Drives the AppRateManager rating dialog through four answers in one running MainActivity: rate
 * without stars, later, one star, and five stars with no store app. Before the activity starts,
 * the package's source file is set to a file dated eight days back, as in AppRateStartTest.
 * showRateDialog opens the dialog, and confirm taps through the follow-up CustomDialog each answer
 * opens. confirm returns the follow-up's headline, so the test can tell which follow-up it was.
 */
package de.tordevo.rocket.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class AppRateDialogTest {

    private static Dialog showRateDialog(MainActivity activity) throws Exception {
        AppRateManager.getInstance(activity).showDialog(activity);
        AppStart.run(200);
        // Returns the latest dialog Robolectric has seen shown, which right after showDialog is
        // the rating dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the main button of the dialog the rating dialog opened and returns its headline. */
    private static String confirm(MainActivity activity) throws Exception {
        // The follow-up is found by its fragment tag CustomDialog; its headline is read before the
        // main button is tapped, while the dialog is still up.
        DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CustomDialog");
        String headline = ((TextView) shown.getDialog().findViewById(R.id.dialog_headline)).getText().toString();
        shown.getDialog().findViewById(R.id.dialog_btn_main).performClick();
        AppStart.run(200);
        return headline;
    }

    @Test
    public void laterPostponesTheDialogAndALowRatingOpensTheFeedbackMail() throws Exception {
        // Installed long enough ago for the dialog.
        File installed = new File("target/apprate-dialog-installed.apk");
        installed.createNewFile();
        installed.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.sourceDir = installed.getAbsolutePath();
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/apprate-dialog-server-state"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    AppStart.launcherIntent()).setup().get();
            AppStart.run(300);

            // "Rate" without stars only asks for them; "later" closes the dialog for the configured days.
            Dialog dialog = showRateDialog(activity);
            dialog.findViewById(R.id.dialog_btn_main).performClick();
            AppStart.run(200);
            assertEquals(activity.getString(R.string.app_rate_no_rating_title), confirm(activity));
            // The rating dialog stays open behind the no-rating notice, so stars can still be
            // picked.
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.dialog_btn_cancel).performClick();
            AppStart.run(200);
            assertFalse(dialog.isShowing());
            // Counts the dialogs shown so far; ten calls to maybeShowDialog after "later" must not
            // add one.
            int shown = ShadowDialog.getShownDialogs().size();
            for (int i = 0; i < 10; i++) {
                AppRateManager.getInstance(activity).maybeShowDialog(activity);
            }
            AppStart.run(200);
            assertEquals(shown, ShadowDialog.getShownDialogs().size());

            // One star and "rate": the apology leads to the feedback mail.
            dialog = showRateDialog(activity);
            dialog.findViewById(R.id.star_1).performClick();
            dialog.findViewById(R.id.dialog_btn_main).performClick();
            AppStart.run(200);
            assertEquals(activity.getString(R.string.app_rate_negative_rating_title), confirm(activity));
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The feedback mail comes wrapped in a chooser; the mail itself is the chooser's
            // EXTRA_INTENT.
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(activity.getString(R.string.app_rate_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertFalse(dialog.isShowing());

            // Five stars and "rate" with no store app on the device: the dialogs close, the app stays.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            dialog = showRateDialog(activity);
            dialog.findViewById(R.id.star_5).performClick();
            dialog.findViewById(R.id.dialog_btn_main).performClick();
            AppStart.run(200);
            assertEquals(activity.getString(R.string.app_rate_positive_rating_title_google), confirm(activity));
            assertFalse(dialog.isShowing());
        } finally {
            server.stop();
        }
    }
}
