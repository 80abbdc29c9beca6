/*
 * Runs the amazon market build against a local PublisherServer within one activity, so state
 * carries from step to step. A buy click without an account must bring the web-shop login dialog.
 * After registering, the store's answer must leave no unverified purchase, no full access and no
 * loading overlay. A receipt stored by hand then appears in the settings as a clearable entry.
 */
package de.tordevo.rocket.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.Preference;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.SettingsFragment;
import de.tordevo.standin.server.PublisherServer;

/**
 * The Amazon build with its stand-in store, which answers every purchase FAILED: buying needs a
 * login, a failed purchase stores and unlocks nothing and hides the loading overlay; the settings
 * have no shop choice, and list unverified Amazon purchases with the option to clear them.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest {

    @Test
    public void amazonPurchaseNeedsALoginFailsWithTheStandInAndUnverifiedPurchasesCanBeCleared() throws Exception {
        PublisherServer server = PurchaseTestSupport.startServer("test-state-amazon");
        try {
            // The market is set before the activity is launched, so the started app already runs
            // as the amazon build.
            AppInfo.getInstance(RuntimeEnvironment.getApplication()).setMarket("amazon");
            MainActivity activity = PurchaseTestSupport.startAtHomeCover();
            Context context = activity.getApplicationContext();
            InAppPurchaseManager purchases = InAppPurchaseManager.getInstance(context);
            Button buy = (Button) activity.findViewById(R.id.button_secondary);

            buy.performClick();
            // Even on the amazon market, the first click without an account leads to the
            // login-for-webshop dialog rather than to the store.
            assertNotNull(PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.alert_login_for_webshop_headline)));

            PurchaseTestSupport.register(activity, "amazon-buyer@example.com");
            buy.performClick();
            // Two seconds of run time let the purchase attempt and its failure handling finish
            // before the checks.
            AppStart.run(2000);
            assertTrue(purchases.getUnverifiedIssues().isEmpty());
            assertFalse(IssueStatusProvider.getInstance(context).hasFullAccess());
            assertFalse(PurchaseTestSupport.loadingOverlayShown(activity));

            // A receipt the purchase manager stored but the server has not verified yet.
            purchases.setPurchaseUnverified("SP_2024_1", InAppPurchaseManager.SHOP_AMAZON, "amazon-receipt-1", "stand-in-user");
            // The settings are opened after the receipt is stored, so the clear entry acts on that
            // receipt.
            SettingsFragment settings = PurchaseTestSupport.openSettings(activity);
            // The amazon build offers no shop choice, so this preference is absent and
            // findPreference returns null.
            assertNull(settings.findPreference(activity.getString(R.string.pref_default_selected_shop)));
            Preference clear = settings.findPreference(activity.getString(R.string.pref_purchase_unverified_key));
            assertNotNull(clear);
            // The tap goes through the list adapter like a real tap. It must empty the unverified
            // list and report this in a toast.
            PurchaseTestSupport.clickPreference(settings, R.string.pref_purchase_unverified_key);
            assertTrue(purchases.getUnverifiedIssues().isEmpty());
            assertEquals(activity.getString(R.string.alert_toast_delete_purchase_data), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
