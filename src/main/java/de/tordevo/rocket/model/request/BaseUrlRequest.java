/*
 * Fetches the server's base URL as raw bytes, stores it in the basic preferences and broadcasts
 * the outcome with the caller's mode as an extra. On success an optional follow-up string request
 * has its #BASEURL# placeholder filled and is queued. In table-of-contents mode the download for
 * the current issue then starts. Failures hide the loading overlay and broadcast failure actions
 * instead. The request is only built here, and getRequest hands it out for queuing.
 */
package de.tordevo.rocket.model.request;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.api.RequestManager;
import de.tordevo.rocket.model.api.base.ByteArrayRequest;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;

public class BaseUrlRequest {

    /**
     * Mode values travel as the EXTRA_BASE_URL_ACTION extra; only MODE_DOWNLOAD_TOC triggers extra
     * work in the listeners.
     */
    public static int MODE_PLAIN = 0;
    public static int MODE_DOWNLOAD_TOC = 1;
    public static int MODE_REFRESH_ISSUE = 2;

    private ByteArrayRequest request;

    public BaseUrlRequest(final Context context, String url, final StringRequest nextRequest, final int mode) {

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.debugNote("baseUrlRequest: - error: " + error);
                if (error instanceof AuthFailureError) {
                    AppLog.debugNote("baseUrlRequest - error: AUTHENTICATION FAILED");
                }

                // A missing connection is reported separately, before the general failure
                // broadcasts that follow for every error type.
                if (error instanceof NoConnectionError) {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_BASE_NO_CONNECTION");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                // loading overlay verstecken
                Intent intent = new Intent();
                intent.setAction("ACTION_HIDE_LOADING_OVERLAY");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent();
                intent.setAction("ACTION_BASE_URL_FAILED");
                intent.putExtra("EXTRA_BASE_URL_ACTION", mode);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // In TOC mode the download is never reached on error, so listeners waiting for it
                // also get a failure broadcast.
                if (mode == MODE_DOWNLOAD_TOC) {
                    Intent downloadTocFailed = new Intent();
                    downloadTocFailed.setAction("ACTION_DOWNLOAD_TOC_FAILED");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(downloadTocFailed);
                }
            }
        };


        Response.Listener<byte[]> successListener = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                AppLog.debug("baseUrlRequest - response ");

                // Bytes are decoded with the platform default charset and only line feeds are
                // removed, so a body "abc\n" is stored as "abc".
                String baseUrl = new String(response);
                // Zeilenumbrüche entfernen
                baseUrl = baseUrl.replace("\n", "");

                PreferenceHelper.putBasicsString(context, R.string.pref_basic_base_url, baseUrl);

                Intent intent = new Intent();
                intent.setAction("ACTION_BASE_URL_SUCCESS");
                intent.putExtra("EXTRA_BASE_URL_ACTION", mode);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // nextRequest ausführen
                if (nextRequest != null) {
                    // #BASEURL# +
                    String url = nextRequest.getUrl();
                    // Volley's getUrl returns the redirect URL once one is set, so setting it
                    // makes the queued request use the filled-in address; "#BASEURL#path" with
                    // base "abc/" becomes "abc/path".
                    url = url.replace("#BASEURL#", baseUrl);
                    nextRequest.setRedirectUrl(url);

                    AppLog.debug("BaseURLRequest nexRequest url: " + nextRequest.getUrl());
                    // Queued through RequestManager, which gives it the app retry policy.
                    RequestManager.getInstance(context).addToRequestQueue(nextRequest);
                }

                if (mode == MODE_DOWNLOAD_TOC) {
                    Article issue = IssueStatusProvider.getInstance(context).getCurrentIssue();
                    // Without a current issue there is nothing to download, so the same failure
                    // action as on error is sent.
                    if (issue != null) {
                        boolean fullAccess = IssueStatusProvider.getInstance(context).hasFullAccess();

                        LocalDownloadManager.getInstance(context).startDownloadTocShared(issue.getKey(), fullAccess);
                    } else {
                        Intent intentFailed = new Intent();
                        intentFailed.setAction("ACTION_DOWNLOAD_TOC_FAILED");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentFailed);
                    }
                }

            }
        };

        // URL anpassen
        // steht der Server nicht auf live, wird der eingestellte Server statt der übergebenen URL verwendet
        String defaultServer = PreferenceHelper.getDefaultString(context, R.string.pref_default_server, context.getString(R.string.preferences_default_initial_server));
        // Any value other than "live" replaces the caller's URL entirely with the stored server
        // value; "live" keeps the passed URL.
        if (!defaultServer.equals("live")) {
            url = defaultServer;
        }

        request = new ByteArrayRequest(Request.Method.GET, url, successListener, errorListener);

    }

    /**
     * The request is built in the constructor and is not queued by this class.
     */
    public ByteArrayRequest getRequest() {
        return request;
    }
}
