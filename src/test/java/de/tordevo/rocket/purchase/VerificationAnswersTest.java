/*
 * Plays a sequence of Play purchases against a local publisher server and checks the app's
 * reaction to each verification answer. It observes the issue status and the unverified list of
 * InAppPurchaseManager. The order is fixed: the first account's receipt is what makes the second
 * account's report of the same receipt fail. The retries at the end work only because that
 * purchase stays unverified. A JSInterface on the activity is called directly with empty JSON to
 * trigger logout and purchase.
 */
package de.tordevo.rocket.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/**
 * The server's answers to purchase verification for registered users: "identical" counts as
 * success; "cheating" (a receipt of another account) goes to the purchase-failed dialog, keeps the
 * purchase unverified and unlocks nothing; verification is then retried from the cover button and
 * from the page's "already bought" dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationAnswersTest {

    @Test
    public void identicalCountsAsSuccessCheatingFailsAndVerifyCanBeRetriedFromCoverAndDialog() throws Exception {
        PublisherServer server = PurchaseTestSupport.startServer("test-state-verification-answers");
        try {
            MainActivity activity = PurchaseTestSupport.startAtHomeCover();
            Context context = activity.getApplicationContext();
            // Singletons fetched once; their later reads reflect whatever the purchase flow
            // changed in between.
            IssueStatusProvider status = IssueStatusProvider.getInstance(context);
            PreferenceHelper.putDefaultString(context, R.string.pref_default_selected_shop, activity.getString(R.string.pref_shop_playstore));
            // Kept for the whole test; its label is checked later, after the purchase has failed.
            Button buy = (Button) activity.findViewById(R.id.button_secondary);
            JSInterface page = new JSInterface(activity);

            // First account buys the issue.
            PurchaseTestSupport.register(activity, "first@example.com");
            // Reports an accepted store purchase with an order id and receipt; the 3000 ms run
            // gives the verification request time to reach the server and come back.
            PurchaseTestSupport.afterAcceptedPurchase(context, "GPA.1", "receipt-1");
            AppStart.run(3000);
            // The same access value must still hold after the repeated purchase below.
            assertEquals(2, status.getIssueAccess());

            // Bought again: the server answers "identical", which is success.
            PurchaseTestSupport.afterAcceptedPurchase(context, "GPA.2", "receipt-2");
            AppStart.run(3000);
            // Relies on awaitDialog returning null when no dialog with the purchase-error title
            // shows up.
            assertNull(PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.alert_error_purchase_titel)));
            assertEquals(2, status.getIssueAccess());
            // An empty unverified list shows the second receipt was settled, not merely that
            // access stayed unchanged.
            assertTrue(InAppPurchaseManager.getInstance(context).getUnverifiedIssues().isEmpty());

            // Second account reports the first one's receipt: "cheating", nothing unlocked.
            page.logout("{}");
            AppStart.run(2000);
            PurchaseTestSupport.register(activity, "second@example.com");
            // Checked before the purchase, so the false readings after it cannot be explained by
            // access left over from the first account.
            assertFalse(status.hasFullAccess());
            // Reuses the first account's receipt, which the server has already recorded for that
            // account.
            PurchaseTestSupport.afterAcceptedPurchase(context, "GPA.3", "receipt-1");
            Dialog failed = PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.alert_error_purchase_cheating));
            assertNotNull(failed);
            // Dismissed before the retries, each of which must raise its own failure dialog.
            failed.dismiss();
            assertFalse(status.hasFullAccess());
            // The failed purchase stays recorded as unverified for the issue; both retries below
            // depend on this entry.
            assertNotNull(InAppPurchaseManager.getInstance(context).findUnverifiedIssue("SP_2024_1"));

            // Retry from the cover button, which now offers verification.
            AppStart.run(1000);
            // After 1000 ms of run time, the secondary button carries the verify label instead of
            // the buy label.
            assertEquals(activity.getString(R.string.home_verify_purchase), buy.getText().toString());
            // The click repeats the verification, and the server again answers with the cheating
            // error.
            buy.performClick();
            failed = PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.alert_error_purchase_cheating));
            assertNotNull(failed);
            failed.dismiss();

            // Retry from the page: the "already bought" dialog, whose button verifies again.
            page.purchaseissue("{}");
            Dialog bought = PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.alert_unverfied_purchase_headline));
            assertNotNull(bought);
            // The dialog's main button sends the verification once more, which fails the same way.
            bought.findViewById(R.id.dialog_btn_main).performClick();
            assertNotNull(PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.alert_error_purchase_cheating)));
            // After three failed verifications the account still has no full access.
            assertFalse(status.hasFullAccess());
        } finally {
            server.stop();
        }
    }
}
