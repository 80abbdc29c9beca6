/*
 * Asks the server to verify an in-app purchase for one issue, then passes the result to
 * InAppPurchaseManager.onVerifiedResult with the issue and shop chosen here. The constructor picks
 * the shop from the market and prefers a stored unverified issue over remoteIssue. It looks up the
 * receipt and SKU first in that issue's article links, then in the inventory, and fills an XML
 * template. The issue and shop fields are set before either callback can run. The success callback
 * reports the parsed status; the error callback reports a status parsed from the error body, or
 * null.
 */
package de.tordevo.rocket.model.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.ArticleLink;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.api.base.XmlRequest;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.error.PurchaseEntry;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

import java.io.UnsupportedEncodingException;

public class VerifyPurchaseRequest {

	private XmlRequest request;
	/**
	 * Either the stored unverified issue or remoteIssue; passed back with every result.
	 */
	private Article issue;
	/**
	 * Holds "amazon" or "google"; a local variable of the same name shadows it until it is copied
	 * in after the shop is chosen.
	 */
	String shop;
	
	public VerifyPurchaseRequest(final Context context, final Article remoteIssue) {

		Response.Listener<String> listener = new Response.Listener<String> () {

			@Override
			public void onResponse(String response) {
				AppLog.debug("VerifyPurchaseRequest - response: " + response);

				PageInfo status = SpiegelResponseParser.parseStatus(response);
				
				// The status is forwarded unchanged; the manager reads the outcome from it.
				InAppPurchaseManager.getInstance(context).onVerifiedResult(status, issue, shop);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.debugNote("VerifyPurchaseRequest: - error: " + error);
				
				boolean bFailure = error instanceof AuthFailureError;

				if (bFailure) {
					AppLog.debugNote("VerifyPurchaseRequest - error: " + "AUTHENTICATION FAILED");
				} 

				PageInfo status = null;
				if (error.networkResponse != null && error.networkResponse.data != null) {
					try {
						// The error body is parsed like a success reply, so the manager can read a
						// server error status; without a body, status stays null.
						status = SpiegelResponseParser.parseStatus(new String(error.networkResponse.data, "UTF-8"));
						AppLog.debug("VerifyPurchaseRequest error payload: " + status);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					if (bFailure) {
						AppLog.debugNote("CheckAccessRequest - error: " + "AUTHENTICATION FAILED");
					} 
				} 
				InAppPurchaseManager.getInstance(context).onVerifiedResult(status, issue, shop);
			}
		};

		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
		String userId = null;
		String userToken = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");		
		String shop = null;
		String sku = "";
		String reciept = "";
		String sandbox = "false";
		String reqUrl = context.getString(R.string.url_purchase_complete);
				
		if (!TextUtils.isEmpty(baseUrl)) {
			reqUrl = reqUrl.replace("#BASEURL#", baseUrl);
			}

		// shop		
		if (AppInfo.getInstance(context).getMarket().equals("amazon")) {
			reqUrl += "?api=amazonIAP2";
			shop = "amazon";
		} else {
			shop = "google";
			}
		this.shop = shop;
		
		
		Article issueFound = InAppPurchaseManager.getInstance(context).findUnverifiedIssue(remoteIssue.getKey());
		AppLog.debug("VerifyPurchaseRequest: - unverifiedIssue: " + issueFound);
		
		if (issueFound != null) {
			issue = issueFound;
			// The stored issue takes the credit from remoteIssue, which later supplies the userId
			// for non-Google shops.
			issue.setCredit(remoteIssue.getCredit());
			if (issue.getArticleLinks() != null) {
				for (int i = 0; i < issue.getArticleLinks().size(); i++) {
					ArticleLink al = (ArticleLink) issue.getArticleLinks().get(i);
					// An article link whose title equals the shop holds the receipt in its image
					// URL and the SKU in its url; the first match wins.
					if (al.getTitle().equals(shop)) {
						reciept = al.getImageUrl();
						sku = al.getUrl();
						break;
					}
				}
			} 
		}
		
		// issue is still null when no unverified issue was found, so remoteIssue is used.
		if (issue == null) {
			issue = remoteIssue;
		} 
		AppLog.debug("VerifyPurchaseRequest: - currentIssue: " + issue);
		
		// If either value is still empty, both are taken from the inventory entry for the issue
		// key, when one exists.
		if (TextUtils.isEmpty(reciept) || TextUtils.isEmpty(sku)) {
			// fall back to the stored inventory entry
			PurchaseEntry pe = InAppPurchaseManager.getInstance(context).getInventoryItem(remoteIssue.getKey());
			if(pe != null) {
				reciept = pe.getReceipt();
				sku = pe.getSku();
			}
		}
		
		// appBuildType
		if (AppInfo.getInstance(context).getBuildType() == 2) {
			// Only build type 2 sends the sandbox flag as true.
			sandbox = "true";
		}

		String postXML = context.getString(R.string.in_app_purchase_post_xml);
		try {
			// assigned only once, so a missing value leaves the template unchanged
			postXML = postXML.replace("#periodical#", issue.getPublication()).replace("#volume#", issue.getYear())
					.replace("#issue#", issue.getIssueNumber()).replace("#token#", userToken).replace("#reciept#", reciept)
					.replace("#appVersion#", AppInfo.getInstance(context).getVersionName()).replace("#price#", issue.getPrice())
					.replace("#shop#", shop.toUpperCase())
					.replace("#client#", context.getString(R.string.client_string)).replace("#sandbox#", sandbox);
		} catch (NullPointerException e) {
			AppLog.debugNote("VerifyPurchaseRequest error: " + e);
		}
		
		// Google requests drop the whole user element and keep the SKU. Others fill userId from
		// the credit, or an empty string when it is null, and drop the sku element. These removals
		// match the literal tags, so the template must contain them exactly.
		if(!TextUtils.isEmpty(shop) && shop.toUpperCase().equals("GOOGLE")){ 
			postXML = postXML.replace("<user>#userId#</user>","");
			postXML = postXML.replace("#sku#", sku);			
		} else {
			userId = issue.getCredit();
			postXML = postXML.replace("#userId#", (issue.getCredit() == null) ? "" : userId);
			postXML = postXML.replace("<sku>#sku#</sku>","");
		}
		
		// The request is built in every case, even when the receipt or SKU is still empty.
		request = new XmlRequest(Request.Method.POST, reqUrl, postXML, listener, errorListener);
	}

	public XmlRequest getRequest() {	
		return request;
	}
}
