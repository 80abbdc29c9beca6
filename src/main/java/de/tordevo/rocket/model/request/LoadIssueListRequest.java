/*
 * Requests the issue gallery for the periodicals the user has marked visible and hands the raw
 * reply to receivers through a local broadcast. The constructor joins the visible subscriptions
 * into a periodical filter, picks the all-issues or personal gallery template by the cases value
 * and builds a GET request. The reply is not parsed here; it travels in the broadcast extras
 * together with the requested volume and case, so receivers can tell which query it answers.
 * Errors are only logged.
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
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data2.Page;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;

public class LoadIssueListRequest
{
	/**
	 * Stays null when no subscription is visible or none is stored, because the request is built
	 * only for a non-empty periodical filter.
	 */
	private StringRequest request;

	public LoadIssueListRequest(final Context context, final int cases, final String volume)
	{
		AppLog.debug("LoadIssueListRequest");
		Response.Listener<String> responseListener = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response) 
			{
				// The response string is passed on unchanged; parsing is left to whoever receives
				// ACTION_ISSUE_LIST_AVAILABLE.
				Intent i = new Intent("ACTION_ISSUE_LIST_AVAILABLE");
				i.putExtra("EXTRA_ISSUE_LIST_PAYLOAD", response);
                i.putExtra("EXTRA_ISSUE_LIST_REQUEST_VOLUME", volume);
                i.putExtra("EXTRA_ISSUE_LIST_REQUEST_CASE", cases);
				LocalBroadcastManager.getInstance(context).sendBroadcast(i);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				AppLog.debugNote("LoadIssueListRequest: - error: " + error);
				
				if (error instanceof AuthFailureError)
				{
					AppLog.debugNote("LoadIssueListRequest - error: AUTHENTICATION FAILED");
				}

				AppLog.debugNote("LoadIssueListRequest: - error.getMessage: " + error.getMessage());
				AppLog.debugNote("LoadIssueListRequest: - error.getNetworkTimeMs: " + error.getNetworkTimeMs());
			}
		};

		String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
		String reqUrl = null;
        String periodicalFilter = "";
        RecentIssueStore recentIssueStore = RecentIssueStore.getInstance(context);

        ArrayList<Page> pages = recentIssueStore.getSubscriptions();
        if(pages != null)
        {
            // Joins the periodicals of visible pages with "-", e.g. visible "a", hidden "b",
            // visible "c" gives "a-c".
            for(int i = 0; i < pages.size(); i++)
            {
                Page page = pages.get(i);
                if(page.isVisible())
                {
                    if(periodicalFilter.length() > 0) periodicalFilter += "-";
                    periodicalFilter += page.getPeriodical();
                }
            }
        }
        // -1 means no volume filter. A null or non-numeric volume leaves it at -1, because the
        // parse exception is swallowed. Example: "2016" gives 2016, "" stays -1.
        int volumeFilter = -1;
        try
        {
            volumeFilter = Integer.parseInt(volume);
        } catch (Exception e) {

        }

        AppLog.debug("periodicalFilter: " + periodicalFilter);
        if(!TextUtils.isEmpty(periodicalFilter))
		{
            // Cases 0 and 2 share the all-issues gallery template, and only case 1 uses the
            // personal gallery, which needs the token.
            switch(cases)
            {
				case 0:
                case 2:
                    String urlGalleryAll = context.getResources().getString(R.string.url_gallery_all);
				    reqUrl = urlGalleryAll.replace("#PERIODICAL#", periodicalFilter).replace("#OPTION#", AppInfo.getInstance(context).getAppId()).replace("#DEVICE_VERSION#", AppInfo.getInstance(context).getEncodedVersion());
                    // The volume is appended only for the all-issues cases. For example, volume
                    // 2016 appends "?volume=2016".
                    if(volumeFilter > -1)
                        reqUrl += "?volume=" + volumeFilter;
                    break;
                case 1:
				    String urlGalleryMy= context.getResources().getString(R.string.url_gallery_my);
				    // The token is substituted as stored, so an empty stored token leaves an empty
				    // value where #TOKEN# was.
				    reqUrl = urlGalleryMy.replace("#PERIODICAL#", periodicalFilter).replace("#TOKEN#", token).replace("#OPTION#", AppInfo.getInstance(context).getAppId()).replace("#DEVICE_VERSION#", AppInfo.getInstance(context).getEncodedVersion());
                    break;
            }
			// Applied after the case switch, so the base URL is filled in for both templates.
			if(!TextUtils.isEmpty(baseUrl)) reqUrl = reqUrl.replace("#BASEURL#", baseUrl);
			AppLog.debug("LoadIssueListRequest: " + reqUrl);
			request = new StringRequest(Request.Method.GET, reqUrl ,responseListener, errorListener);
		}
	}

	public StringRequest getRequest()
	{
		return request;
	}
}
