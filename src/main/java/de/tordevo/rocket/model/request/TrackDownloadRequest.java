/*
 * Reports a download event with a GET whose URL template carries the action, issue coordinates,
 * resume flag, token, device version and download time. Both callbacks only log, and nothing is
 * reported back to the caller. The request is built only when a base URL is stored; otherwise
 * getRequest returns null and the event is not sent.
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
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;

import java.io.UnsupportedEncodingException;

public class TrackDownloadRequest {
		
	private com.android.volley.toolbox.StringRequest request;
			
	public TrackDownloadRequest(final Context context, String action, String publication, String year, String issue, long downloadTime, boolean isResume) {
				
		Response.Listener<String> listener = new Response.Listener<String> () {

			@Override
			public void onResponse(String response) {
				AppLog.debug("TrackDownloadRequest - response: " + response);			
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.debugNote("TrackDownloadRequest: - error: " + error);
			
				// An error body, when present, is only decoded and logged; nothing is retried.
				if (error.networkResponse != null && error.networkResponse.data != null) {
					String errorString = null;
					
					try {
						 errorString = new String(error.networkResponse.data, "UTF-8");						
						AppLog.debugNote("TrackDownloadRequest - errorString: " + errorString);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					if (error instanceof AuthFailureError) {
						AppLog.debugNote("TrackDownloadRequest - error: " + "AUTHENTICATION FAILED");
					}
				}
			}
		};
		
		// A missing token and an empty one both become the literal text "null" in the URL.
		String userToken = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "null");
		if(TextUtils.isEmpty(userToken)) {
			userToken = "null";
		}

		// The resume flag is sent as the text "true" or "false".
		String isResumeValueString = isResume ? "true" : "false";
			
		String reqUrl = context.getResources().getString(R.string.url_tracking);
		
		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
		// All placeholder filling sits inside this check, so without a base URL the request field
		// stays null.
		if (!TextUtils.isEmpty(baseUrl)) {
			reqUrl = reqUrl.replace("#BASEURL#", baseUrl);
	
			reqUrl = reqUrl.replace("#ACTION#", action);
			reqUrl = reqUrl.replace("#PERIODICAL#", publication);
			reqUrl = reqUrl.replace("#VOLUME#", year);
			reqUrl = reqUrl.replace("#ISSUE#", issue);
			reqUrl = reqUrl.replace("#OPTION#", AppInfo.getInstance(context).getAppId());
	
			reqUrl = reqUrl.replace("#RESUME#", isResumeValueString);
			reqUrl = reqUrl.replace("#TOKEN#", userToken);
	
			reqUrl = reqUrl.replace("#DEVICE_VERSION#", AppInfo.getInstance(context).getEncodedVersion());
	
						
			// The time is written as a plain decimal number, so 1500 becomes "1500".
			reqUrl = reqUrl.replace("#DOWNLOAD_TIME#", downloadTime + "");

			request = new com.android.volley.toolbox.StringRequest(Request.Method.GET, reqUrl, listener, errorListener);
			}
	}

	
	public com.android.volley.toolbox.StringRequest getRequest() {
		return request;
	}
}
