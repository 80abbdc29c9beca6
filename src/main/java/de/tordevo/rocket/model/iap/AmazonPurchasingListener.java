package de.tordevo.rocket.model.iap;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import de.tordevo.rocket.model.tracking.InAppPurchaseTrackingEvent;
import de.tordevo.rocket.model.tracking.LocalyticsManager;

import java.util.HashSet;
import java.util.Set;

/**
 * This class listens for the callbacks from the PurchasingService and forwards the results to the
 * {@link AmazonPurchaseManager}.
 */
public class AmazonPurchasingListener implements PurchasingListener {

    /**
     * The manager which is notified when a callback is received.
     */
    private final AmazonPurchaseManager manager;

    public AmazonPurchasingListener(AmazonPurchaseManager pManager) {
        manager = pManager;
    }


    /**
     * This is the callback for {@link com.amazon.device.iap.PurchasingService#getUserData()}.
     * It sets which user is active, or clears the user if the request failed.
     *
     * @param userDataResponse UserDataResponse containing the UserId, the request ID from the original getUserData()
     *                         request, the request's status, and the userData object.
     */
    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse) {
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        Log.d("IAPConsumablesApp", "onGetUserDataResponse: requestId (" + userDataResponse.getRequestId()
                + ") userIdRequestStatus: " + status + ")");

        // Statuses not listed here leave the stored user unchanged.
        switch (status) {
            case SUCCESSFUL:
                Log.d("IAPConsumablesApp", "onUserDataResponse: get user id (" + userDataResponse.getUserData().getUserId()
                        + ", marketplace (" + userDataResponse.getUserData().getMarketplace() + ") ");
                manager.updateUser(userDataResponse.getUserData().getUserId(), userDataResponse.getUserData().getMarketplace());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d("IAPConsumablesApp", "onUserDataResponse failed, status code is " + status);
                // Passing null clears the stored user, so later receipts are not tied to a
                // previous account.
                manager.updateUser(null, null);
                break;
        }

    }

    /**
     * This is the callback for {@link com.amazon.device.iap.PurchasingService#getProductData}.
     * It only logs the result.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d("IAPConsumablesApp", "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                Log.d("IAPConsumablesApp", "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");


                Log.d("IAPConsumablesApp", "onProductDataResponse: " + response.getUnavailableSkus().size() + " unavailable skus");

                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d("IAPConsumablesApp", "onProductDataResponse: failed, should retry request");
                break;
        }
    }

    /**
     * This is the callback for {@link com.amazon.device.iap.PurchasingService#getPurchaseUpdates(boolean)}. Each
     * receipt is handed to the manager, and further updates are requested while more are available.
     *
     * @param purchaseUpdatesResponse ProductUpdatesResponse containing the UserId, the request ID from the
     *                                original getPurchaseUpdates() request, the request's status, the users'
     *                                purchase updates since the last getPurchaseUpdates call, and offset information.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.d("IAPConsumablesApp", "onPurchaseUpdatesResponse: requestId (" + purchaseUpdatesResponse.getRequestId()
                + ") purchaseUpdatesResponseStatus (" + purchaseUpdatesResponse.getRequestStatus()
                + ") userId (" + purchaseUpdatesResponse.getUserData().getUserId() + ")");
        final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                // The user is updated before any receipt is handled, so the receipts are processed
                // against the responding account.
                manager.updateUser(purchaseUpdatesResponse.getUserData().getUserId(), purchaseUpdatesResponse.getUserData().getMarketplace());

                // Receipts are handed over one by one in the order the service returns them.
                for (final Receipt pReceipt : purchaseUpdatesResponse.getReceipts()) {
                    manager.handleReceipt(pReceipt, purchaseUpdatesResponse.getUserData());
                }

                // getPurchaseUpdates(false) asks for the next page rather than a full reset. Its
                // response comes back to this method, so pages are processed as a chain until
                // hasMore is false.
                if (purchaseUpdatesResponse.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("IAPConsumablesApp", "onProductDataResponse: failed, should retry request");
                break;
        }
    }


    /**
     * This is the callback for {@link com.amazon.device.iap.PurchasingService#purchase(String)}. A successful
     * receipt is handed to the manager; afterwards the loading overlay is hidden and the result is tracked.
     *
     * @param purchaseResponse PurchaseResponse contains the UserId, the request ID from the original purchase request,
     *                         and the request's status.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        // Statuses not covered by the switch keep "unknown" for both the hint and the tracked
        // state.
        String hint = "unknown";
        String stat = "unknown";
        String sku = "";
        // Non-successful responses may carry no receipt. The exception is swallowed so sku stays
        // "", and that empty value later separates canceled from failed.
        try {
            sku = purchaseResponse.getReceipt().getSku();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();


        Log.d("IAPConsumablesApp", "onPurchaseResponse: requestId (" + requestId
                + ") userId (" + userId
                + ") purchaseRequestStatus (" + status + ")");
        switch (status) {
            case SUCCESSFUL:
                hint = "success";
                stat = "success";
                final Receipt pReceipt = purchaseResponse.getReceipt();
                // The user is refreshed from this response before the receipt is applied.
                manager.updateUser(purchaseResponse.getUserData().getUserId(), purchaseResponse.getUserData().getMarketplace());

                Log.d("IAPConsumablesApp", "onPurchaseResponse: receipt json:" + pReceipt.toJSON());

                manager.handleReceipt(pReceipt, purchaseResponse.getUserData());
                break;

            case ALREADY_PURCHASED:
                hint = "item already owned";
                stat = "failed";
                Log.d("IAPConsumablesApp", "onPurchaseResponse: already purchased, should never get here for a consumable.");
                break;

            case INVALID_SKU:
                hint = "invalid sku";
                stat = "failed";
                Log.d("IAPConsumablesApp", "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                final Set<String> invalidSkus = new HashSet<String>();
                invalidSkus.add(purchaseResponse.getReceipt().getSku());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                hint = "failed";
                stat = "failed";
                // An empty sku means no receipt could be read, and this is tracked as a cancel
                // rather than a failure.
                if (sku.equals("")) {
                    hint = "canceled";
                    stat = "canceled";
                }
                Log.d("IAPConsumablesApp", "onPurchaseResponse: failed so remove purchase request from local storage");
                Log.d("IAPConsumablesApp", "onPurchaseResponse: failed iapManager: " + manager);
                manager.purchaseFailed();

                break;
        }

        // The loading overlay is hidden for every status, including those not handled above.
        Intent finishLoading = new Intent("ACTION_HIDE_LOADING_OVERLAY");
        LocalBroadcastManager.getInstance(manager.getContext()).sendBroadcast(finishLoading);

        if(manager.getContext() != null){
            // Tracked state/hint pairs: success/success, failed/item already owned, failed/invalid
            // sku, failed/failed, canceled/canceled, or unknown/unknown for other statuses.
            final InAppPurchaseTrackingEvent trackEvent = new InAppPurchaseTrackingEvent(sku,stat,hint, "sid", "amazon");
            LocalyticsManager.getInstance(manager.getContext()).addTrackEvent("InApp Purchase", trackEvent);
        }

    }

}
