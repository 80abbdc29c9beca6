/*
 * Drives the app from the home cover into the archive against a local publisher server, then
 * presses the restore-purchase button twice and checks the dialog text that answers each press.
 * The first press runs without a login and the second after registration, so the two presses must
 * stay in this order.
 */
package de.tordevo.rocket.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/**
 * Restore purchases from the archive drawer with the Play shop: refused by the server without a
 * login (the error branch: the connection-error message), then restored for a registered user.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesTest {

    @Test
    public void restoreFromTheArchiveShowsTheServersAnswer() throws Exception {
        PublisherServer server = PurchaseTestSupport.startServer("test-state-restore");
        try {
            // Google Play was chosen in an earlier session.
            Context app = RuntimeEnvironment.getApplication();
            // Written before the activity starts, so the shop choice is already stored when the
            // home cover and archive are built.
            PreferenceHelper.putDefaultString(app, R.string.pref_default_selected_shop, app.getString(R.string.pref_shop_playstore));
            MainActivity activity = PurchaseTestSupport.startAtHomeCover();
            activity.findViewById(R.id.home_btn_archive).performClick();
            // Gives the app 3000 ms of run time so the archive drawer is open and laid out before
            // its restore button is looked up and its visibility asserted.
            AppStart.run(3000);
            View restore = activity.findViewById(R.id.archive_btn_restore_purchase);
            assertEquals(View.VISIBLE, restore.getVisibility());

            restore.performClick();
            // awaitDialog can return null (see the assertNull use in VerificationAnswersTest), so
            // assertNotNull fails when no dialog with the connection-error text appears.
            assertNotNull(PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.alert_restore_error_connection)));

            // Registers the user; the click below reuses the same button reference, which must now
            // reach the server with the new login.
            PurchaseTestSupport.register(activity, "restorer@example.com");
            restore.performClick();
            assertNotNull(PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.alert_restore_desc)));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server holding
            // PublisherServer.PORT for the next test.
            server.stop();
        }
    }
}
