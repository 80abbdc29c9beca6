/*
 * Holds the purchases from one inventory query as a list and indexes the accompanying product
 * details by their productId, so callers can look up price data for a purchase's SKU in one map
 * lookup. The constructor needs a non-null details list, and it keeps the purchases list as
 * passed.
 */
package de.tordevo.rocket.model.util.error;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details from one inventory query.
 */
public class PurchaseCollection {

	private ArrayList<PurchaseEntry> items;
	private Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	public PurchaseCollection(ArrayList<PurchaseEntry> items, List<SkuDetails> details) {
		this.items = items;
		// When two details share a productId, the later one in the list replaces the earlier one
		// in the map.
		for (SkuDetails d : details) {
			skuDetails.put(d.sku, d);
		}
	}

	/**
	 * The list itself, not a copy.
	 */
	public List<PurchaseEntry> getItems() {
		return items;
	}

	/**
	 * null when the query returned no details for the SKU.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	/**
	 * A product as the store lists it, read from the store's details JSON.
	 */
	public static class SkuDetails {

		private String sku;
		private String price;

		public SkuDetails(String detailsJson) throws JSONException {
			JSONObject o = new JSONObject(detailsJson);
			sku = o.optString("productId");
			price = o.optString("price");
		}

		/**
		 * The formatted price including its currency sign.
		 */
		public String getPrice() {
			return price;
		}
	}
}
