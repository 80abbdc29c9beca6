/*
 * Handles in-app purchases through a BillingService. startSetup checks billing support and keeps
 * the service; launchPurchaseFlow and queryInventoryAsync call the store synchronously and post
 * their results to the main looper. Only one operation may run at a time: asyncOperation holds its
 * name until handleActivityResult or the posted inventory callback clears it. Every purchase the
 * store returns, from a purchase or from the owned list, goes through verifiedPurchase, which
 * checks its RSA signature against the base64 public key before building a PurchaseEntry. dispose
 * drops the service and the pending purchase listener and stops setup and inventory callbacks that
 * are already posted.
 */
package de.tordevo.rocket.model.util.billing.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingService;

import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.error.PurchaseCollection;
import de.tordevo.rocket.model.util.error.PurchaseEntry;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing through the store's billing service: setup, purchase and inventory
 * query. A purchase the store reports counts only if its signature matches the app's public key.
 * Listeners are called on the main thread.
 */
public class BillingHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is non-null only when the result is RESPONSE_OK after signature verification.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, PurchaseEntry info);
    }

    public interface OnIabInventoryListener {
        void onQueryInventoryFinished(IabResult result, PurchaseCollection inv);
    }

    /**
     * Kept in base64 form and decoded on every verification, so an invalid key shows up only as
     * failed verifications.
     */
    private final String publicKey;
    /**
     * All listener calls except handleActivityResult's are posted here, so they run on the main
     * thread after the calling method returns.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // null until setup succeeds, and again after dispose
    private BillingService service;
    /**
     * Checked inside the posted setup and inventory callbacks, so a dispose between posting and
     * running suppresses them.
     */
    private boolean disposed = false;
    /**
     * Name of the running operation, or null when idle; it also appears in the exception message
     * of startAsyncOperation.
     */
    private String asyncOperation;

    /**
     * Request code and listener of the pending purchase; handleActivityResult only handles a
     * result that matches both.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public BillingHelper(Context ctx, String base64PublicKey) {
        publicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        BillingService store = new BillingService();
        // The support check runs synchronously. The service is kept only on RESPONSE_OK, so later
        // calls after a failed setup report billing unavailable.
        int response = store.isBillingSupported();
        final IabResult result;
        if (response == IabResult.RESPONSE_OK) {
            service = store;
            result = new IabResult(response, "Setup successful.");
        } else {
            result = new IabResult(response, "Billing not supported.");
        }
        AppLog.debug("BillingHelper startSetup: " + result.getMessage());
        // Posting even the synchronous result means the listener never runs inside startSetup
        // itself.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) listener.onIabSetupFinished(result);
            }
        });
    }

    public void dispose() {
        disposed = true;
        // After this, launchPurchaseFlow and queryInventoryAsync take their "not set up" path, and
        // a posted purchase result finds no listener.
        service = null;
        purchaseListener = null;
    }

    /**
     * Clears the running async operation, so that the next one may start.
     */
    public void endAsyncOperation() {
        // Called by handleActivityResult and by the posted inventory callback; callers may also
        // use it to clear a purchase that never got a result.
        asyncOperation = null;
    }

    private void startAsyncOperation(String operation) {
        // Example: calling queryInventoryAsync after launchPurchaseFlow, before its result reached
        // handleActivityResult, throws here.
        if (asyncOperation != null)
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
    }

    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        // Without a service the error is posted and no operation is started. Unlike the other
        // callbacks this one does not check disposed.
        if (service == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_BILLING_UNAVAILABLE, "Billing not set up."), null);
                }
            });
            return;
        }
        startAsyncOperation("launchPurchaseFlow");
        AppLog.debug("BillingHelper launchPurchaseFlow sku: " + sku);

        // Stored before the store call so that the posted handleActivityResult finds them.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;

        // The store answers like Play's purchase screen, with activity-result data.
        final Intent data = service.purchase(sku, extraData);
        // The result code is always RESULT_OK on this path, so the content of the returned Intent,
        // or its absence, decides the outcome.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_OK, data);
            }
        });
    }

    /**
     * Returns false for any result that is not the answer to the pending purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, a second result for the same purchase or a result after dispose
        // all return false here.
        if (purchaseListener == null || requestCode != purchaseRequestCode)
            return false;

        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before the callback, so a purchase result is delivered at most
        // once.
        purchaseListener = null;
        endAsyncOperation();

        IabResult result;
        PurchaseEntry purchase = null;
        // Order of checks: cancel, then any other non-OK code or missing data as an error, then
        // the store's response code, then signature verification.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IabResult.RESPONSE_USER_CANCELED, "Purchase canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IabResult.RESPONSE_ERROR, "No purchase result (result code " + resultCode + ").");
        } else {
            // A missing response code extra counts as OK.
            int response = data.getIntExtra(BillingService.RESPONSE_CODE, IabResult.RESPONSE_OK);
            if (response != IabResult.RESPONSE_OK) {
                result = new IabResult(response, "Purchase not completed.");
            } else {
                purchase = verifiedPurchase(data.getStringExtra(BillingService.INAPP_PURCHASE_DATA),
                        data.getStringExtra(BillingService.INAPP_DATA_SIGNATURE));
                if (purchase == null)
                    result = new IabResult(IabResult.RESPONSE_ERROR, "Purchase could not be verified.");
                else
                    result = new IabResult(IabResult.RESPONSE_OK, "Success.");
            }
        }
        // Called directly, on whatever thread called handleActivityResult.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final OnIabInventoryListener listener) {
        // Same not-set-up path as launchPurchaseFlow: the error is posted and no operation starts.
        if (service == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(new IabResult(IabResult.RESPONSE_BILLING_UNAVAILABLE, "Billing not set up."), null);
                }
            });
            return;
        }
        // The store queries below block the caller's thread; only the listener call is posted.
        startAsyncOperation("refresh inventory");

        IabResult result;
        PurchaseCollection inventory = null;
        Bundle owned = service.getPurchases();
        int response = owned.getInt(BillingService.RESPONSE_CODE);
        if (response != IabResult.RESPONSE_OK) {
            result = new IabResult(response, "Error querying owned items.");
        } else {
            ArrayList<PurchaseEntry> items = new ArrayList<PurchaseEntry>();
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> dataList = owned.getStringArrayList(BillingService.INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(BillingService.INAPP_DATA_SIGNATURE_LIST);
            // The data and signature lists are paired by index. Entries that fail verification are
            // dropped silently, so the inventory may hold fewer purchases than the store listed.
            for (int i = 0; i < dataList.size(); i++) {
                PurchaseEntry purchase = verifiedPurchase(dataList.get(i), signatureList.get(i));
                if (purchase != null) {
                    items.add(purchase);
                    skus.add(purchase.getSku());
                }
            }

            List<PurchaseCollection.SkuDetails> details = new ArrayList<PurchaseCollection.SkuDetails>();
            // Details are requested for the owned SKUs plus moreSkus without duplicates; for
            // example owned [a] and moreSkus [a, b] ask for [a, b]. Detail entries with unreadable
            // JSON are skipped.
            if (querySkuDetails) {
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skus.contains(sku)) skus.add(sku);
                    }
                }
                Bundle answer = service.getSkuDetails(skus);
                // This overwrites the purchase query's response, so a failed details query makes
                // the whole result an error with a null inventory even though the purchases were
                // read.
                response = answer.getInt(BillingService.RESPONSE_CODE);
                if (response == IabResult.RESPONSE_OK) {
                    for (String json : answer.getStringArrayList(BillingService.DETAILS_LIST)) {
                        try {
                            details.add(new PurchaseCollection.SkuDetails(json));
                        } catch (JSONException e) {
                            AppLog.debugNote("BillingHelper unreadable sku details: " + json);
                        }
                    }
                }
            }

            if (response == IabResult.RESPONSE_OK) {
                inventory = new PurchaseCollection(items, details);
                result = new IabResult(response, "Inventory refresh successful.");
            } else {
                result = new IabResult(response, "Error querying sku details.");
            }
        }

        final IabResult finalResult = result;
        final PurchaseCollection finalInventory = inventory;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The operation ends before the disposed check, so it is cleared even when the
                // callback is suppressed.
                endAsyncOperation();
                if (!disposed) listener.onQueryInventoryFinished(finalResult, finalInventory);
            }
        });
    }

    /**
     * The purchase, or null when its signature does not match the public key or its data is
     * unreadable.
     */
    private PurchaseEntry verifiedPurchase(String purchaseData, String signature) {
        // A null purchase string or signature fails without any cryptographic check.
        if (purchaseData == null || signature == null || !verifySignature(purchaseData, signature)) {
            AppLog.debugNote("BillingHelper purchase signature verification failed");
            return null;
        }
        try {
            return new PurchaseEntry(purchaseData);
        } catch (JSONException e) {
            AppLog.debugNote("BillingHelper unreadable purchase data: " + purchaseData);
            return null;
        }
    }

    private boolean verifySignature(String signedData, String signature) {
        try {
            // The key is parsed as an X.509-encoded RSA public key on each call. Invalid base64
            // throws IllegalArgumentException and an invalid key throws GeneralSecurityException;
            // both end as false below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as received, so
            // that string must be passed through unchanged.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            AppLog.debugNote("BillingHelper signature check: " + e);
            return false;
        }
    }
}
