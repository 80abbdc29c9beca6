/*
 * Drives the home cover's buy button through shop choice and both shops against a local
 * PublisherServer, in one activity whose state carries over between steps. The first click opens
 * the shop selection, whose first item selects Google Play. The next click goes to Play, whose
 * cancellation leaves unverified purchases, issue access and the button label as before. Writing
 * webshop into the default shop preference makes the next click ask for a login. After
 * registering, the click starts SpiegelWebshopActivity, which is found in the activity's queue of
 * started intents.
 */
package de.tordevo.rocket.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.activities.SpiegelWebshopActivity;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/**
 * The buy button of the home cover, with the billing stand-in answering unpaid: no shop chosen,
 * then Google Play (canceled, nothing unlocked), then the web shop for an anonymous and
 * for a registered user.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyButtonTest {

    @Test
    public void buyButtonAsksForTheShopThenPlayIsCanceledAndTheWebShopWantsALogin() throws Exception {
        PublisherServer server = PurchaseTestSupport.startServer("test-state-buy-button");
        try {
            MainActivity activity = PurchaseTestSupport.startAtHomeCover();
            Context context = activity.getApplicationContext();
            Button buy = (Button) activity.findViewById(R.id.button_secondary);
            // The access level is taken before any purchase, so the canceled Play attempt can be
            // checked against it.
            int access = IssueStatusProvider.getInstance(context).getIssueAccess();
            assertEquals(activity.getString(R.string.home_issue_options_purchase), buy.getText().toString());

            // No shop chosen: the shop selection opens; the user picks Google Play.
            buy.performClick();
            Dialog shops = PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.dialog_shop_selection_headline));
            assertNotNull(shops);
            // Item 0 of the shop list is Google Play, as the isPlayStoreSelected check that
            // follows confirms.
            shadowOf(((AlertDialog) shops).getListView()).performItemClick(0);
            AppStart.run(500);
            assertTrue(InAppPurchaseManager.getInstance(context).isPlayStoreSelected());

            // Play: the stand-in cancels, nothing is stored unverified and access stays.
            buy.performClick();
            AppStart.run(2000);
            assertTrue(InAppPurchaseManager.getInstance(context).getUnverifiedIssues().isEmpty());
            assertEquals(access, IssueStatusProvider.getInstance(context).getIssueAccess());
            assertEquals(activity.getString(R.string.home_issue_options_purchase), buy.getText().toString());

            // Web shop, anonymous: the "log in for the web shop" dialog, no web shop.
            PreferenceHelper.putDefaultString(context, R.string.pref_default_selected_shop, "webshop");
            // The shop preference was written directly, not through the dialog, so this click
            // takes the web-shop path without asking.
            buy.performClick();
            assertNotNull(PurchaseTestSupport.awaitDialog(activity, activity.getString(R.string.alert_login_for_webshop_headline)));
            // Besides checking, this drains every intent started so far. The later check then sees
            // only intents started after registering.
            assertFalse(startedWebShop(activity));

            // Web shop, after the account page registered the user: the web shop opens.
            PurchaseTestSupport.register(activity, "buyer@example.com");
            buy.performClick();
            AppStart.run(2000);
            assertTrue(startedWebShop(activity));
        } finally {
            server.stop();
        }
    }

    private static boolean startedWebShop(MainActivity activity) {
        // getNextStartedActivity removes each intent it returns, so the loop consumes the queue. A
        // match returns at once and leaves any later intents queued.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (SpiegelWebshopActivity.class.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
