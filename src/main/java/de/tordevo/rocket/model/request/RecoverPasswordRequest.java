/*
 * Sends a PUT to the password-change URL template for a given user name and reports the outcome by
 * local broadcast. Any reply sends ACTION_RECOVER_PASSWORD_SUCCESS, and any error, including an
 * authentication failure, sends ACTION_RECOVER_PASSWORD_FAILED. The request is built in full in
 * the constructor and fetched through getRequest.
 */
package de.tordevo.rocket.model.request;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;

public class RecoverPasswordRequest {
    /**
     * Always assigned in the constructor, unlike the other request classes, which may leave it
     * null.
     */
    private StringRequest request;

    public RecoverPasswordRequest(final Context context, final String userName) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is only logged; any successful reply counts as success, whatever its
                // content.
                AppLog.debug("RecoverPasswordRequest - response: " + response);
                Intent intent = new Intent();
                intent.setAction("ACTION_RECOVER_PASSWORD_SUCCESS");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.debugNote("RecoverPasswordRequest: - error: " + error);

                // An authentication failure is logged separately, then falls through to the same
                // failure broadcast as every other error.
                if (error instanceof AuthFailureError) {
                    AppLog.debugNote("RecoverPasswordRequest - error: AUTHENTICATION FAILED");
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_RECOVER_PASSWORD_FAILED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        };
        String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        String client = context.getString(R.string.client_string);
        String url = context.getResources().getString(R.string.url_password_change);
        if (!TextUtils.isEmpty(baseUrl)) url = url.replace("#BASEURL#", baseUrl);
        // The user name goes into the URL path percent-encoded, the client string as given.
        url = url.replace("#USERNAME#", Uri.encode(userName));
        url = url.replace("#CLIENT#", client);
        // No body is supplied to the PUT here; the user name and client travel only in the URL.
        request = new StringRequest(Request.Method.PUT, url, responseListener, errorListener);
    }

    public StringRequest getRequest() {
        return request;
    }
}
