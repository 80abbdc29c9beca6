/*
 * Drives a Play purchase in two halves against a local PublisherServer. First,
 * reportPurchaseForTest queues a purchase whose signature fails the check. The buy click must then
 * leave unverified purchases, full access, the overlay and the button label untouched. Then
 * afterAcceptedPurchase replays the steps after an accepted purchase: the receipt is stored
 * unverified and the after-purchase dialog appears. The server's verification then raises issue
 * access to 2 and empties the list. Last, the settings show the buyer id taken from the order id.
 */
package de.tordevo.rocket.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.android.vending.billing.BillingService;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.view.fragments.SettingsFragment;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/**
 * The purchase failure: a Play purchase that the test makes the billing stand-in report fails the
 * signature check, so nothing is stored or unlocked. Behind that check, an accepted purchase of an
 * anonymous buyer is stored unverified, verified by the server for the ghost buyer made from the
 * order id, access is checked again, the register offer shows, and the settings show the buyer id.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportedPurchaseTest {

    @Test
    public void reportedPurchaseIsRejectedAndAnAcceptedOneIsVerifiedByTheServer() throws Exception {
        PublisherServer server = PurchaseTestSupport.startServer("test-state-reported-purchase");
        try {
            MainActivity activity = PurchaseTestSupport.startAtHomeCover();
            Context context = activity.getApplicationContext();
            IssueStatusProvider status = IssueStatusProvider.getInstance(context);
            InAppPurchaseManager purchases = InAppPurchaseManager.getInstance(context);
            // Selecting Play in advance skips the shop selection dialog, so the click goes
            // straight into the billing flow.
            PreferenceHelper.putDefaultString(context, R.string.pref_default_selected_shop, activity.getString(R.string.pref_shop_playstore));
            Button buy = (Button) activity.findViewById(R.id.button_secondary);

            // Reported by the stand-in, but its signature is not the store's: rejected.
            BillingService.reportPurchaseForTest("{\"orderId\":\"GPA.9\",\"productId\":\"sp_2024_1\",\"purchaseToken\":\"token-9\"}", "c2lnbmF0dXJl");
            // The reported purchase is queued before the click, so the billing flow picks it up
            // during this click.
            buy.performClick();
            AppStart.run(2000);
            assertTrue(purchases.getUnverifiedIssues().isEmpty());
            assertFalse(status.hasFullAccess());
            assertFalse(PurchaseTestSupport.loadingOverlayShown(activity));
            assertEquals(activity.getString(R.string.home_issue_options_purchase), buy.getText().toString());

            // Behind the check: stored unverified, then verified by the server.
            PurchaseTestSupport.afterAcceptedPurchase(context, "GPA.1111", "token-1111");
            // This check runs right after the call and before any run time, so the receipt is
            // still unverified.
            assertNotNull(purchases.findUnverifiedIssue(status.getCurrentIssue().getKey()));
            // awaitDialog advances time while polling, which also lets the login and its verify
            // request proceed.
            Dialog registerOffer = PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.alert_after_purchase_headline));
            assertNotNull(registerOffer);
            AppStart.run(2000);
            // Access 2 is what the server's verification leaves for this issue, and verification
            // also empties the unverified list.
            assertEquals(2, status.getIssueAccess());
            assertTrue(purchases.getUnverifiedIssues().isEmpty());

            // The dialog is dismissed so it no longer covers the settings button.
            registerOffer.dismiss();
            SettingsFragment settings = PurchaseTestSupport.openSettings(activity);
            // The summary shows the order id passed to afterAcceptedPurchase, which saveGhostId
            // recorded as the buyer id.
            assertEquals("Käufer-Id: GPA.1111", settings.findPreference(activity.getString(R.string.preferences_default_purchase_info)).getSummary().toString());
        } finally {
            server.stop();
        }
    }
}
