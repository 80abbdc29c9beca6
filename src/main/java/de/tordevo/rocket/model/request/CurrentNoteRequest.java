/*
 * Loads the current note for the app's periodical and version, stores it in RecentIssueStore
 * together with the server's tracking permission, and broadcasts ACTION_SHOW_CURRENT_NOTE. The
 * note text sits in the status title and is parsed in a second step. A missing or unparsable part
 * stops handling without a broadcast, and errors are only logged.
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
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data2.ArticleMeta;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

public class CurrentNoteRequest {

    private StringRequest request;


    public CurrentNoteRequest(final Context context) {

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                AppLog.debugNote("CurrentNoteRequest: - response: " + response);

                // parse response
                PageInfo pageInfo = SpiegelResponseParser.parseStatus(response);

                // A null parse result or a null title is logged and nothing else happens.
                if (pageInfo == null || pageInfo.getTitle() == null) {
                    AppLog.debugNote("CurrentNoteRequest Exception empty payload");

                } else {

                    ArticleMeta articleMeta = null;
                    try {
                        // A parsing exception is caught and leaves articleMeta null, so the store
                        // and the broadcast below are skipped.
                        articleMeta = SpiegelResponseParser.parseNote(pageInfo.getTitle());
                    } catch (Exception e) {
                        AppLog.debugTagged("CurrentNoteRequest Exception Fehler beim parsen", e.toString());

                    }
                    if (articleMeta != null) {
                        // Tracking-Freigabe des Servers ablegen
                        PreferenceHelper.putBasicsBoolean(context, R.string.pref_basic_allow_tracking_by_server, articleMeta.getTrackingAllowed().booleanValue());

                        RecentIssueStore.getInstance(context).setCurrentNote(articleMeta);

                        Intent intent = new Intent();
                        intent.setAction("ACTION_SHOW_CURRENT_NOTE");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No broadcast is sent on failure, and no stored note is changed.
                AppLog.debugNote("CurrentNoteRequest: - error: " + error);
                if (error instanceof AuthFailureError) {
                    AppLog.debugNote("CurrentNoteRequest - error: AUTHENTICATION FAILED");
                }


            }
        };

        String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
        String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        String urlString = context.getResources().getString(R.string.url_current_note);
        // #BASEURL# is substituted first and only when stored; the remaining placeholders are
        // always replaced, the token with "" when none is stored.
        if (!TextUtils.isEmpty(baseUrl)) {
            urlString = urlString.replace("#BASEURL#", baseUrl);
        }
        urlString = urlString.replace("#TOKEN#", token);
        // Periodical label index 0 is used here, matching the access check.
        urlString = urlString.replace("#PERIODICAL#", AppInfo.getInstance(context).getPeriodicalLabel(0));
        urlString = urlString.replace("#OPTION#", AppInfo.getInstance(context).getAppId());
        urlString = urlString.replace("#DEVICE_VERSION#", AppInfo.getInstance(context).getVersionName());
        AppLog.debug("CurrentNoteRequest: " + urlString);

        request = new StringRequest(Request.Method.GET, urlString, successListener, errorListener);
    }

    /**
     * Returns the request built in the constructor; this class does not queue it.
     */
    public StringRequest getRequest() {
        return request;
    }
}
