/*
 * Logs the user out locally and, when a token exists, prepares a GET request that tells the
 * server. The local cleanup runs in the constructor at once, whether or not the request is ever
 * sent or succeeds. It tracks the logout and clears the session id, user name and password. It
 * then empties the token, broadcasts ACTION_LOGOUT_SUCCESS, clears issue timestamps and bought
 * flags, and rechecks access. The listeners only log.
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

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;

public class LogoutRequest
{
	/**
	 * Null when no token is stored, since there is then no session to end on the server.
	 */
	private StringRequest request;

	public LogoutRequest(final Context context)
	{
		Response.Listener<String> responseListener = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response) 
			{
				AppLog.debug("LogoutRequest - response: " + response);

            }
		};
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				AppLog.debugNote("LogoutRequest: - error: " + error);
				
				if (error instanceof AuthFailureError)
				{
					AppLog.debugNote("LogoutRequest - error: AUTHENTICATION FAILED");
				}
			}
		};
		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
		// Read before the token is emptied further down, so the request still carries the old
		// token.
		String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
		String reqUrl = context.getResources().getString(R.string.url_logout);
		if(!TextUtils.isEmpty(baseUrl)) reqUrl = reqUrl.replace("#BASEURL#", baseUrl);	
		if(!TextUtils.isEmpty(token))
		{ 
			reqUrl = reqUrl.replace("#TOKEN#", token);	
			AppLog.debug("LogoutRequest reqUrl: " + reqUrl);
			request = new StringRequest(Request.Method.GET, reqUrl, responseListener, errorListener); 
		}

		LocalyticsManager.getInstance(context).trackLogout();

        AccountStore accountStore = AccountStore.getInstance(context);
        FileInfo info = accountStore.getUser();
        // Only url, filePath and fileName are cleared; the ghost credentials in type and checksum
        // are left in place.
        info.url = null;
        info.filePath = null;
        info.fileName = null;
        accountStore.saveUser();

        // Emptied after the request URL was built, so the new value does not affect this request.
        PreferenceHelper.putBasicsString(context, R.string.pref_basic_token, "");
        Intent logoutSuccessIntent = new Intent();
        logoutSuccessIntent.setAction("ACTION_LOGOUT_SUCCESS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(logoutSuccessIntent);

        IssueStatusProvider.getInstance(context).clearIssueTimestamps();

        // Runs last, after the token and user fields are cleared, so the access check sees the
        // logged-out state.
        RocketDatabase.clearBoughtFlags(context);
        Backend.checkAccess(context);
    }

	public StringRequest getRequest()
	{
		return request;
	}
}
