/*
 * Fetches a short URL for an article of the current issue and opens the system share chooser with
 * text built from the caller's JSON. The constructor keeps that JSON in shareData and fills the
 * URL template from the current issue, digasId and app id. It then builds a GET request, and the
 * response callback reads shareData later. Both callbacks broadcast ACTION_HIDE_LOADING_OVERLAY,
 * so the overlay is removed on every outcome. Failures show a short error toast. A current issue
 * must exist when the constructor runs.
 */
package de.tordevo.rocket.model.request;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingShortUrlRequest {

	private com.android.volley.toolbox.StringRequest request;
	/**
	 * Assigned in the constructor before the request exists, so it is always set when the success
	 * callback reads the social texts.
	 */
	private JSONObject shareData;

	public SharingShortUrlRequest(final Context context, final String digasId, final JSONObject jsonDataObj) {

		Response.ErrorListener errListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.debugNote("SharingShortUrlRequest: - error: " + error);
	
				if (error instanceof AuthFailureError) {
					AppLog.debugNote("SharingShortUrlRequest - error: " + "AUTHENTICATION FAILED");
					}

				// hide loading-overlay ...
				Intent intentHide = new Intent();
				intentHide.setAction("ACTION_HIDE_LOADING_OVERLAY");		
				LocalBroadcastManager.getInstance(context).sendBroadcast(intentHide);
					
				// Only the generic error text is shown; the error details go to the log.
				Toast.makeText(context, context.getString(R.string.alert_error_default), Toast.LENGTH_SHORT).show();
			}
		};

		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				AppLog.debug("SharingShortUrlRequest - response:  " + response);
			
				// The short URL is taken from the parsed status's title; a null parse skips
				// sharing but still hides the overlay below.
				PageInfo pageInfo = SpiegelResponseParser.parseStatus(response);
				
				if (pageInfo != null) {
					AppLog.debug("SharingShortUrlRequest payload: " + pageInfo.getTitle());
					
					try {
						// getJSONObject throws when "social" is missing, which lands in the catch
						// below.
						JSONObject shareDataObj = shareData.getJSONObject("social");
						
						if (shareDataObj != null) {
							
							// create social info
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");								
							shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);								

							// title
							String subjectText  = shareDataObj.getString("subject");
							
							// social info
							String shareText	= shareDataObj.getString("intro");
							String socialText	= shareDataObj.getString("outro");
							String title 		= shareDataObj.getString("title");
							String subTitle		= shareDataObj.getString("text");
							String shortUrl		= pageInfo.getTitle();
							
							// Example: intro "Read", title "Foo", text "Bar", outro "Link" and
							// short URL "u" give "Read: Foo - Bar\n\nLink:\nu"; an empty text
							// drops the " - Bar" part.
							String descriptionText = shareText + ": " + title;
							if (!TextUtils.isEmpty(subTitle)) {
								descriptionText += " - " + subTitle;
								}							
							descriptionText += "\n\n" + socialText + ":\n" + shortUrl;
													
							shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, descriptionText);
							context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.reader_share_title)));

							Article currentIssue  = IssueStatusProvider.getInstance(context).getCurrentIssue();
							// Tracking needs the current issue's key and is skipped when none is
							// set; "system" is recorded as the share channel.
							if(currentIssue != null) {
								LocalyticsManager.getInstance(context).trackArticleShared(currentIssue.getKey(), digasId, shortUrl, "system");
							}
						}
						
						} catch (JSONException e) {
							e.printStackTrace();
							
							// Any missing social key aborts sharing with the default error toast;
							// the overlay is still hidden afterwards.
							Toast.makeText(context, context.getString(R.string.alert_error_default), Toast.LENGTH_SHORT).show();
						}				
					} 

				// hide loading-overlay ...
				Intent intentHide = new Intent();
				intentHide.setAction("ACTION_HIDE_LOADING_OVERLAY");		
				LocalBroadcastManager.getInstance(context).sendBroadcast(intentHide);
				}
		};

		shareData = jsonDataObj;

		// The default here is null, so with no stored base URL #BASEURL# stays in the URL.
		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, null);

		// getCurrentIssue is called several times and must be non-null each time; otherwise
		// construction throws before any request exists.
		String issueNumber = IssueStatusProvider.getInstance(context).getCurrentIssue().getIssueNumber();
		String reqUrl = context.getString(R.string.url_share_short_url);
		reqUrl = reqUrl.replace("#PERIODICAL#", IssueStatusProvider.getInstance(context).getCurrentIssue().getPublication());
		reqUrl = reqUrl.replace("#VOLUME#", IssueStatusProvider.getInstance(context).getCurrentIssue().getYear());
		reqUrl = reqUrl.replace("#ISSUE#", issueNumber);
		reqUrl = reqUrl.replace("#DIGASID#", digasId);
		reqUrl = reqUrl.replace("#OPTIONCODE#", AppInfo.getInstance(context).getAppId());
		if (!TextUtils.isEmpty(baseUrl)) {
			reqUrl = reqUrl.replace("#BASEURL#", baseUrl);
			}

		// A GET with no body; every parameter travels in the URL built above.
		request = new com.android.volley.toolbox.StringRequest(Request.Method.GET, reqUrl, listener, errListener);
	}

	public com.android.volley.toolbox.StringRequest getRequest() {
		return request;
	}

}
