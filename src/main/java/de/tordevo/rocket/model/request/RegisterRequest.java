/*
 * Registers a new account by filling an XML template from the caller's JSON and sending it as a
 * POST, then reacts to the server's answer. The constructor sets up both callbacks first and then
 * fills the template. The email, password and optInValue fields it sets are read later by the
 * success callback and by trackRegister. On success it stores the returned token and new
 * credentials, tracks the event and broadcasts ACTION_REGISTER_SUCCESS; on failure it broadcasts
 * ACTION_REGISTER_FAILED with a message. The request is only built once every required JSON key
 * has been read.
 */
package de.tordevo.rocket.model.request;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.data2.LoginRequest;
import de.tordevo.rocket.model.api.base.XmlRequest;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest {

	private XmlRequest request;
	private String email = null;
	private String password = null;
	/**
	 * Raw marketing opt-in value from the JSON; trackRegister maps exactly "1" to "true" and every
	 * other value to "false".
	 */
	private String optInValue;
	
	public RegisterRequest(final Context context, JSONObject registryInfo) {
				
		Response.Listener<String> listener = new Response.Listener<String> () {

			@Override
			public void onResponse(String response) {
				// The parsed reply supplies both the session token kept in preferences and the sid
				// written into the stored user record.
				LoginRequest accountInfo = SpiegelResponseParser.parseLogin(response);
								
				PreferenceHelper.putBasicsString(context, R.string.pref_basic_token, accountInfo.getToken());

				// store email, password and device id of the new account
				AccountStore accountStore = AccountStore.getInstance(context);
				// The current user record is changed in place: email goes into filePath, password
				// into fileName and the sid into url, and saveUser then persists it.
				FileInfo fi = accountStore.getUser();
				fi.filePath = email;
				fi.fileName = password;
				fi.url = accountInfo.getSid();
				accountStore.saveUser();	
				
				// localytics tracking (string)
				trackRegister(context, "success", accountInfo.getErrorCode());			
				
				// notify "register success"
				Intent intent = new Intent();
				// Receivers match this exact action string; LocalBroadcastManager delivers it only
				// inside the app process.
				intent.setAction("ACTION_REGISTER_SUCCESS");
				
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);				
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.debugNote("RegisterRequest: - error: " + error);
			
				// Generic fallback message, replaced only when the error response carries a body.
				String errorMessage = context.getResources().getString(R.string.useraccount_error_register_failed);

				if (error.networkResponse != null && error.networkResponse.data != null) {
					
					try {
						// The error body is decoded as UTF-8 and parsed with the same login parser
						// as a success reply; failure tracking runs only on this path, so an error
						// without a body is not tracked.
						LoginRequest errorInfo = SpiegelResponseParser.parseLogin(new String(error.networkResponse.data, "UTF-8"));
						errorMessage = errorInfo.getErrorMessageLong();
					
						// localytics tracking (string)
						trackRegister(context, "failed", errorInfo.getErrorCode());						
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						}				
					
					if (error instanceof AuthFailureError) {
						AppLog.debugNote("RegisterRequest - error: " + "AUTHENTICATION FAILED");
					}
				}
				AppLog.debugNote("RegisterRequest: - errorMessage: " + errorMessage);

				// notify "register failed"
				Intent intent = new Intent();
				intent.setAction("ACTION_REGISTER_FAILED");
				// Receivers read the text to show from the EXTRA_ERROR_MESSAGE extra.
				intent.putExtra("EXTRA_ERROR_MESSAGE", errorMessage);
				
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
		};		
		
		// The URL resource may contain #BASEURL#; it is replaced only when a base URL is stored,
		// otherwise the placeholder stays in the URL.
		String reqUrl = context.getResources().getString(R.string.url_register);

		// replace BASEURL dynamically, if shopstatus-app
		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
		if (!TextUtils.isEmpty(baseUrl)) {
			reqUrl = reqUrl.replace("#BASEURL#", baseUrl);
			}
		
		// parameters
		String optInOrigin = "App: " + context.getString(R.string.app_name);
		// Example: version name 5.1 and version code 42 give "Android, <device id>, v5.1_42".
		String optInOriginDetail = "Android, " + AppInfo.getDeviceId() + ", v" + AppInfo.getInstance(context).getVersionName() + "_" + AppInfo.getInstance(context).getVersionCode();
		String postXML = "";		
		JSONObject jsonMarketingObj;
		
		try {
			// A missing marketing, value, text or user key throws JSONException, which skips the
			// rest of this block and leaves request null.
			jsonMarketingObj = registryInfo.getJSONObject("marketing");
			optInValue = jsonMarketingObj.getString("value");

			FileInfo fileInfo = AccountStore.getInstance(context).getUser();

			postXML = context.getResources().getString(R.string.register_post_xml);
							
			// The five user-typed fields pass through escapeCdata before being wrapped in CDATA.
			postXML = postXML.replace("#email#", "<![CDATA[" + escapeCdata(registryInfo.getString("email")) + "]]>");
			postXML = postXML.replace("#password#", "<![CDATA[" + escapeCdata(registryInfo.getString("password")) + "]]>");
			postXML = postXML.replace("#lastname#", "<![CDATA[" + escapeCdata(registryInfo.getString("lastname")) + "]]>");
			postXML = postXML.replace("#firstname#", "<![CDATA[" + escapeCdata(registryInfo.getString("firstname")) + "]]>");
			postXML = postXML.replace("#salutation#", "<![CDATA[" + escapeCdata(registryInfo.getString("salutation")) + "]]>");			
			postXML = postXML.replace("#optInValue#", "<![CDATA[" + optInValue + "]]>");
			postXML = postXML.replace("#optInText#", "<![CDATA[" + jsonMarketingObj.getString("text") + "]]>");
			postXML = postXML.replace("#version#", "<![CDATA[" + AppInfo.getInstance(context).getVersionCode() + "]]>");
			postXML = postXML.replace("#client#", "<![CDATA[" + context.getString(R.string.client_string) + "]]>");
			// The old-account values come from the stored user's type and checksum fields.
			postXML = postXML.replace("#olduser#", "<![CDATA[" + fileInfo.type + "]]>");
			postXML = postXML.replace("#oldpassword#", "<![CDATA[" + fileInfo.checksum + "]]>");
			// The two origin values are inserted without a CDATA wrapper.
			postXML = postXML.replace("#optInOrigin#", optInOrigin);
			postXML = postXML.replace("#optInOriginDetail#", optInOriginDetail);

			// Kept for the success callback, which writes them into the account store.
			email = registryInfo.getString("email");
			password = registryInfo.getString("password");

			request = new XmlRequest(Request.Method.POST, reqUrl, postXML, listener, errorListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public XmlRequest getRequest() {
		return request;
	}
	
	
	/**
	 * The int passed as attempts is the server error code, so 17 is sent as "code 17", next to
	 * status "success" or "failed".
	 */
	private void trackRegister(final Context context, String status, int attempts) {
		
		// localytics tracking (string)
		String attemptsString = "code " + attempts;
		String optInValueString = (optInValue.equals("1")) ? "true" : "false" ;
		LocalyticsManager.getInstance(context).trackRegister(status, attemptsString, optInValueString);					
	}	

	/**
	 * For example "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML parser joins back into "a]]>b"
	 * across two CDATA sections.
	 */
	private static String escapeCdata(String value) {
		// "]]>" inside user input would end the CDATA section early
		return value.replace("]]>", "]]]]><![CDATA[>");
	}
}
