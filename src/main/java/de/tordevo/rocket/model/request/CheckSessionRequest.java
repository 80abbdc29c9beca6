/*
 * Checks whether the stored token still belongs to a logged-in session and either continues with
 * the requested action or starts a login. A parsed error code of 0 counts as logged in; any other
 * code, as well as an authentication failure, leads to Backend.login.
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
import de.tordevo.rocket.model.data2.LoginRequest;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

public class CheckSessionRequest {

    private StringRequest request;


    /**
     * The mode is not interpreted here; it is only forwarded to handleAction or login.
     */
    public CheckSessionRequest(final Context context, final int mode) {

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.debug("checkSessionRequest - response: " + response);

                // A null parse result ends handling silently: no broadcast, no action and no
                // login.
                LoginRequest sessionStatus = SpiegelResponseParser.parseLogin(response);
                if (sessionStatus != null) {

                    // if errorCode == 0 --> "session ok, user logged in"
                    // else --> try login
                    if (sessionStatus.getErrorCode() == 0) {
                        // callback login success

                        Intent intent = new Intent();
                        intent.setAction("ACTION_LOGIN_SUCCESS");
                        AppLog.debug("checkSessionRequest: context: " + context);
                        // The broadcast is issued before handleAction runs the action chosen by
                        // mode.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        // mode
                        Backend.handleAction(context, mode, null);

                    } else {
                        // try login
                        Backend.login(context, mode, true, null, null);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.debugNote("checkSessionRequest: - error: " + error);
                // Only authentication failures react; other errors, such as a lost connection, are
                // just logged and trigger no login.
                if (error instanceof AuthFailureError) {
                    // The token is cleared before login is called, so URLs built afterwards
                    // substitute an empty #TOKEN# instead of the rejected one.
                    AppLog.debugNote("checkSessionRequest - error: AUTHENTICATION FAILED");

                    AppLog.debug("checkSessionRequest - error toString: " + error.toString());
                    AppLog.debug("checkSessionRequest - error message: " + error.getMessage());
                    AppLog.debug("checkSessionRequest - error cause: " + error.getCause());

                    // --> token unbrauchbar
                    PreferenceHelper.putBasicsString(context, R.string.pref_basic_token, "");

                    // login
                    Backend.login(context, mode, true, null, null);
                }
            }
        };

        String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
        String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        String urlString = context.getResources().getString(R.string.url_check_session);
        // #TOKEN# is always replaced, with "" when no token is stored; #BASEURL# is replaced only
        // when a base URL exists.
        urlString = urlString.replace("#TOKEN#", token);

        if (!TextUtils.isEmpty(baseUrl)) {
            urlString = urlString.replace("#BASEURL#", baseUrl);
        }

        request = new StringRequest(Request.Method.GET, urlString, successListener, errorListener);
    }

    /**
     * Returns the request built in the constructor; queuing it is left to the caller.
     */
    public StringRequest getRequest() {
        return request;
    }
}
