/*
 * Parses one purchase JSON string into an order id, SKU, purchase time and token. Malformed JSON
 * makes the constructor throw JSONException.
 */
package de.tordevo.rocket.model.util.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Play purchase, read from the store's purchase JSON. The receipt is the purchase token,
 * which the server needs together with the SKU to verify the purchase.
 */
public class PurchaseEntry {

	private String orderId;
	private String sku;
	private long timestamp;
	private String receipt;

	public PurchaseEntry(String purchaseJson) throws JSONException {
		JSONObject o = new JSONObject(purchaseJson);
		// optString and optLong do not throw on missing keys: an absent field leaves an empty
		// string or 0 instead.
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		timestamp = o.optLong("purchaseTime");
		receipt = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getReceipt() {
		return receipt;
	}
}
