/*
 * Connects purchase results from PurchasingService to the app's purchase handling for one issue at
 * a time. handleReceipt passes consumable receipts to handleConsumablePurchase. That method marks
 * the issue's purchase as unverified, reports fulfillment, then copies the user and receipt IDs
 * onto the issue and asks InAppPurchaseManager to verify it. The issue must be set through
 * setIssue before a receipt arrives; otherwise fulfillment is still reported but nothing is
 * recorded. updateUser keeps the cached AmazonUser matched to the latest user ID.
 */
package de.tordevo.rocket.model.iap;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.util.AppLog;

public class AmazonPurchaseManager {
    final private Context context;
    private AmazonUser user;
    private Article issue;

    public AmazonPurchaseManager(Context pContext)
    {
        context = pContext;
    }

    public void updateUser(String amazonUserId, String marketplace)
    {
        if (amazonUserId == null)
        {
            if (user != null)
            {
                user = null;
            }
        }
        else
        {
            // A new user object is created only when none is cached or the ID changed; with the
            // same ID but a different marketplace, the old object is kept.
            if (user == null || !amazonUserId.equals(user.getUserId()))
            {
                user = createUser(amazonUserId, marketplace);
            }
        }
    }


    public void handleConsumablePurchase(Receipt pReceipt, UserData pUserdata) {
        AppLog.debug("AmazonIapManager handleConsumablePurchase");
        if(issue != null){
            InAppPurchaseManager.getInstance(context).setPurchaseUnverified(issue.getKey(),InAppPurchaseManager.SHOP_AMAZON, pReceipt.getReceiptId(),pUserdata.getUserId());
        }

        // Fulfillment is reported even when no issue is set.
        PurchasingService.notifyFulfillment(pReceipt.getReceiptId(), FulfillmentResult.FULFILLED);

        persistPurchase(pReceipt.getReceiptId(), pUserdata);
    }

    public void handleReceipt(Receipt pReceipt, UserData pUserdata) {
        AppLog.debug("AmazonIapManager handleReceipt: " + pReceipt);


        // Only consumable receipts are handled; receipts of any other product type are ignored.
        switch (pReceipt.getProductType()) {
            case CONSUMABLE:
                handleConsumablePurchase(pReceipt, pUserdata);
                break;
        }
    }

    public void purchaseFailed(){
        AppLog.debug("AmazonIapManager purchaseFailed contetx: " + context);
    }

    private AmazonUser createUser(String amazonUserId, String marketplace) {
        return new AmazonUser(amazonUserId, marketplace);
    }


    private void persistPurchase(String productId, UserData pUserdata) {
        if(issue != null){
            issue.setCredit(pUserdata.getUserId());
            issue.setCopyright(productId);
            InAppPurchaseManager.getInstance(context).verifyPurchase(issue);

        }
    }

    public void setIssue(Article pIssue)
    {
        issue = pIssue;
    }

    public Context getContext(){
        return  context;
    }
}
