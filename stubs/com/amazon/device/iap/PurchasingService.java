// Stand-in for the Amazon In-App Purchasing SDK (v2), which no package registry here serves:
// a billing service that never sells anything. Every purchase fails, purchase updates hold no
// receipts, and the answers reach the registered listener on the main looper, never inline.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.Collections;

public final class PurchasingService {

    /** Nothing here talks to a real store, so the stand-in reports sandbox mode. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final String USER_ID = "stand-in-user";
    private static final String MARKETPLACE = "US";

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        // The context is ignored in this stub, unlike the Amazon SDK, which uses it to reach the
        // Appstore.
        listener = purchasingListener;
    }

    /** Answers FAILED with no receipt. */
    public static RequestId purchase(String sku) {
        // Every purchase fails here without showing any purchase screen, unlike the Amazon SDK,
        // which runs the Appstore's purchase flow.
        final RequestId requestId = new RequestId();
        final PurchaseResponse response = new PurchaseResponse(requestId,
                PurchaseResponse.RequestStatus.FAILED, newUserData(), null);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseResponse(response);
                }
            }
        });
        return requestId;
    }

    /** Answers SUCCESSFUL with no receipts and nothing more to fetch. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, newUserData(),
                Collections.<Receipt>emptyList(), false);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseUpdatesResponse(response);
                }
            }
        });
        return requestId;
    }

    /** Nothing was sold, so there is nothing to fulfil. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }

    private static UserData newUserData() {
        return new UserData(USER_ID, MARKETPLACE);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
