/*
 * Asks the server to restore in-app purchases from the locally known inventory and hands the
 * parsed result back to InAppPurchaseManager. The constructor fills an XML template with the user
 * token, app version, shop, client, sandbox flag and one entry per purchase. The manager receives
 * onRestoreResult in every outcome: the parsed status on success, and null on an error or when
 * there is no inventory. In the no-inventory case no request is built, and getRequest returns
 * null.
 */
package de.tordevo.rocket.model.request;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.api.base.XmlRequest;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.error.PurchaseCollection;
import de.tordevo.rocket.model.util.error.PurchaseEntry;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

public class RestorePurchasesRequest {
	
	private XmlRequest request;
		
	public RestorePurchasesRequest(final Context context) {
				
		Response.Listener<String> listener = new Response.Listener<String> () {

			@Override
			public void onResponse(String response) {
				AppLog.debug("RestorePurchasesRequest - response: " + response);

				// The parsed status is forwarded as is; success tracking follows whatever it
				// contains.
				PageInfo status = SpiegelResponseParser.parseStatus(response);
				
				InAppPurchaseManager.getInstance(context).onRestoreResult(status);	

				// localytics tracking (string)
				LocalyticsManager.getInstance(context).trackInAppRestore("success");
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.debugNote("RestorePurchasesRequest: - error: " + error);
			
				if (error instanceof AuthFailureError) {
					AppLog.debugNote("RestorePurchasesRequest - error: " + "AUTHENTICATION FAILED");
				}

				// localytics tracking (string)
				LocalyticsManager.getInstance(context).trackInAppRestore("failed");				
				
				// report the failure as an empty restore result
				InAppPurchaseManager.getInstance(context).onRestoreResult((PageInfo) null);	
			}
		};		
		
		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
		// #BASEURL# is replaced unconditionally here, so with no stored base URL it becomes an
		// empty prefix.
		String reqUrl = context.getString(R.string.url_restore_purchases).replace("#BASEURL#", baseUrl);		
		String postXML = context.getString(R.string.in_app_restore_post_xml);
		String shop = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.pref_default_selected_shop), "");
		String purchaseList = "";
		String sandboxMode = "false";

		// GOOGLE is chosen only when the selected shop preference equals the Play Store value and
		// billing setup has finished; every other case, including an empty preference, sends
		// SPIEGEL.
		shop = (shop != null && shop.equals(context.getResources().getString(R.string.pref_shop_playstore)) && InAppPurchaseManager.getInstance(context).isSetupFinished()) ? "GOOGLE" : "SPIEGEL";

		// Only build type 2 switches the sandbox flag to true.
		if (AppInfo.getInstance(context).getBuildType() == 2) {
			 sandboxMode = "true";
		}
		
		PurchaseCollection purchaseCollection = InAppPurchaseManager.getInstance(context).getInventory();
		if (purchaseCollection != null) {
		
			// Each purchase appends a fresh copy of the single-purchase template and then fills
			// its placeholders. replace acts on the whole string, but earlier entries no longer
			// contain placeholders, so only the new copy changes. With two purchases, the list
			// holds two filled entries in inventory order.
			for (int i = 0; i < purchaseCollection.getItems().size(); i++) {
				PurchaseEntry pe = (PurchaseEntry) purchaseCollection.getItems().get(i);
				purchaseList += context.getString(R.string.in_app_restore_single_purchase);
				purchaseList = purchaseList.replace("#product_id#", pe.getSku());
				purchaseList = purchaseList.replace("#receipt#", pe.getReceipt());
				}
			
			// An empty string is sent when no token is stored.
			String userToken = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");				
			
			postXML = postXML.replace("#token#", userToken);
			postXML = postXML.replace("#appVersion#", AppInfo.getInstance(context).getVersionName());
			postXML = postXML.replace("#shop#", shop);
			postXML = postXML.replace("#client#", context.getString(R.string.client_string));
			postXML = postXML.replace("#sandbox#", sandboxMode);
			postXML = postXML.replace("#purchase-list#", purchaseList);

			AppLog.debug("RestorePurchasesRequest: " + reqUrl);			
			request = new XmlRequest(Request.Method.POST, reqUrl, postXML, listener, errorListener);
		} else {
			// With no inventory there is nothing to send, so the manager gets a null result at
			// once.
			InAppPurchaseManager.getInstance(context).onRestoreResult((PageInfo) null);	
			}
	}

	public XmlRequest getRequest() {
		return request;
	}
}
