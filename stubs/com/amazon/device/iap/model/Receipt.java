// Stand-in for the Amazon In-App Purchasing SDK (v2), which no package registry here serves:
// the record of one purchase.
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lacks the SDK Receipt's purchase date, cancel date and isCanceled, so toJSON holds only these
 * three fields.
 */
public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;

    public Receipt(String receiptId, String sku, ProductType productType) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public JSONObject toJSON() {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("receiptId", receiptId);
        values.put("sku", sku);
        values.put("productType", productType == null ? null : productType.name());
        return new JSONObject(values);
    }
}
