// Stand-in for Google Play's in-app billing service, which lives in the Play Store app and has
// no library on any registry here: a store that never sells anything. Billing is supported,
// nothing is owned, no product has details, and every purchase comes back canceled (response 1)
// with no purchase data. Answers use Play's response codes and bundle keys. Only a test, through
// reportPurchaseForTest, can make the next purchase report a sale.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BillingService {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private static String reportedPurchaseData;
    private static String reportedSignature;

    /**
     * Fixed at 0 here, while Play answers 3 (billing unavailable) where the device or account
     * cannot buy.
     */
    public int isBillingSupported() {
        return RESULT_OK;
    }

    /** Nothing is owned: empty purchase and signature lists. */
    public Bundle getPurchases() {
        Bundle owned = new Bundle();
        owned.putInt(RESPONSE_CODE, RESULT_OK);
        owned.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        owned.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return owned;
    }

    /** No product has details: an empty details list. */
    public Bundle getSkuDetails(List<String> skus) {
        Bundle details = new Bundle();
        details.putInt(RESPONSE_CODE, RESULT_OK);
        details.putStringArrayList(DETAILS_LIST, new ArrayList<String>());
        return details;
    }

    /**
     * Returns what Play's purchase screen hands back as activity-result data: canceled with no
     * purchase, unless a test reported a purchase, which this call then returns once.
     */
    public Intent purchase(String sku, String developerPayload) {
        Intent data = new Intent();
        if (reportedPurchaseData == null) {
            data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
            return data;
        }
        data.putExtra(RESPONSE_CODE, RESULT_OK);
        data.putExtra(INAPP_PURCHASE_DATA, reportedPurchaseData);
        data.putExtra(INAPP_DATA_SIGNATURE, reportedSignature);
        reportedPurchaseData = null;
        reportedSignature = null;
        return data;
    }

    /** For tests only: the next purchase(..) reports this purchase JSON and signature. */
    public static void reportPurchaseForTest(String purchaseJson, String signature) {
        reportedPurchaseData = purchaseJson;
        reportedSignature = signature;
    }
}
