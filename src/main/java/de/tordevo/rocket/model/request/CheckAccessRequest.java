/*
 * Checks the account's access to the current issue and stores the result as an integer access
 * state plus a customer version on the user. Success maps the status title (subscription 3,
 * payment 2, demo 5, other or empty 0); an authentication failure maps the error body's name
 * (forbidden 4, nologin 1, other 0) and may start an automatic login instead. Both paths use
 * updateAccessState, which acts only on a changed state, and saveCustomerType, applied only to
 * issues of periodical label 0. Every response, success or any error, ends by hiding the loading
 * overlay and broadcasting ACTION_ACCESS_CHECKED.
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
import com.localytics.android.Localytics;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

import java.io.UnsupportedEncodingException;

public class CheckAccessRequest {

    /**
     * Stays null when no current issue exists, in which case getRequest returns null.
     */
    private StringRequest request;


    public CheckAccessRequest(final Context context) {

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // parse response
                PageInfo pageInfo = SpiegelResponseParser.parseStatus(response);
                // The access keyword is taken from the parsed title here, while the error path
                // reads the name instead.
                String access = pageInfo.getTitle();


                AccountStore accountStore = AccountStore.getInstance(context);
                FileInfo user = accountStore.getUser();

                // Starts at 2, which only the "payment" branch keeps; every other branch
                // overwrites it.
                int accessState = 2;

                // The stored version is kept unless a branch below changes it; for example "demo"
                // leaves it untouched.
                int version = user.version;

                if (!TextUtils.isEmpty(access)) {
                    if (access.equals("subscription")) {
                        accessState = 3;
                        version = 3;
                    } else if (access.equals("payment")) {
                        // Payment customers are graded by what the user record holds: a file path
                        // gives 2, otherwise a type gives 1, otherwise 0.
                        if (user.filePath != null) {
                            version = 2;
                        } else if (user.type != null) {
                            version = 1;
                        } else {
                            version = 0;
                        }
                    } else if (access.equals("demo")) {
                        accessState = 5;
                    } else {
                        accessState = 0;
                    }
                } else {
                    accessState = 0;
                }

                AppLog.debugNote("CheckAccessRequest: - access: " + access);
                Article issue = IssueStatusProvider.getInstance(context).getCurrentIssue();

                if (issue != null) {
                    // The version is written only for issues of periodical label 0; for other
                    // periodicals the user's version stays as it was, although the user is still
                    // saved below.
                    if (issue.getPublication() != null && issue.getPublication().equals(AppInfo.getInstance(context).getPeriodicalLabel(0))) {
                        saveCustomerType(context, version, user);
                    }
                }

                accountStore.saveUser();

                // Loading Overlay verstecken
                Intent intent = new Intent();
                intent.setAction("ACTION_HIDE_LOADING_OVERLAY");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Runs after the overlay broadcast and before ACTION_ACCESS_CHECKED, so
                // ACTION_ACCESS_CHANGED, if sent, goes out ahead of it.
                updateAccessState(context, accessState);

                Intent intentAccessChanged = new Intent();
                intentAccessChanged.setAction("ACTION_ACCESS_CHECKED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentAccessChanged);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.debugNote("CheckAccessRequest: - error: " + error);
                // Only authentication failures are evaluated; other errors skip straight to the
                // final broadcasts without changing the access state.
                if (error instanceof AuthFailureError) {
                    AppLog.debugNote("CheckAccessRequest - error: AUTHENTICATION FAILED");

                    AccountStore accountStore = AccountStore.getInstance(context);

                    FileInfo user = accountStore.getUser();

                    int version = user.version;

                    if (error.networkResponse != null) {
                        if (error.networkResponse.data != null) {
                            try {
                                // The error body is decoded as UTF-8; a missing response or body
                                // leaves state and user unchanged.
                                String response = new String(error.networkResponse.data, "UTF-8");
                                // parse response
                                PageInfo pageInfo = SpiegelResponseParser.parseStatus(response);
                                // Here the keyword comes from the name rather than the title, so
                                // the two paths read different fields of the same parser result.
                                String access = pageInfo.getName();
                                if (!TextUtils.isEmpty(access)) {
                                    int accessState;
                                    // Mapping: "forbidden" gives state 4 with the version graded
                                    // as for payment, "nologin" gives state 1 and version 0, and
                                    // any other non-empty name gives 0 with the version unchanged.
                                    if (access.equals("forbidden")) {
                                        if (user.filePath != null) {
                                            version = 2;
                                        } else if (user.type != null) {
                                            version = 1;
                                        } else {
                                            version = 0;
                                        }
                                        accessState = 4;
                                    } else if (access.equals("nologin")) {
                                        version = 0;
                                        accessState = 1;
                                    } else {
                                        accessState = 0;
                                    }

                                    boolean loginStarted = false;
                                    // With state 1 a stored login takes precedence; a ghost login
                                    // is used only when InAppPurchaseManager reports the Play
                                    // Store as selected. Either one starts Backend.login in mode
                                    // 1, with a trigger naming which login was used.
                                    if (accessState == 1) {
                                        if (AccountStore.getInstance(context).hasLogin()) {
                                            Backend.login(context, 1, true, LocalyticsManager.LOGIN_TRIGGER_AUTO_REGISTERED, null);
                                            loginStarted = true;
                                        } else if (AccountStore.getInstance(context).hasGhostLogin() && InAppPurchaseManager.getInstance(context).isPlayStoreSelected()) {
                                            Backend.login(context, 1, true, LocalyticsManager.LOGIN_TRIGGER_AUTO_GHOST, null);
                                            loginStarted = true;
                                        }
                                    }

                                    // When a login was started, neither the access state nor the
                                    // user is changed here, so the state is not set to 1.
                                    if (!loginStarted) {
                                        AppLog.debugNote("CheckAccessRequest: - access: " + access);
                                        Article issue = IssueStatusProvider.getInstance(context).getCurrentIssue();
                                        if (issue != null) {
                                            if (issue.getPublication() != null && issue.getPublication().equals(AppInfo.getInstance(context).getPeriodicalLabel(0))) {
                                                saveCustomerType(context, version, user);
                                            }
                                        }

                                        // Unlike the success path, the user is saved after the
                                        // state update and only on this branch.
                                        updateAccessState(context, accessState);
                                        accountStore.saveUser();
                                    }
                                }

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Loading Overlay verstecken
                // TODO: fixme: Overlay wird jetzt mehrmals geladen (AbstractIssueCollectionActivity.overlayOff())
                Intent intent = new Intent();
                // Sent for every error, including non-authentication ones and the case where a
                // login was started.
                intent.setAction("ACTION_HIDE_LOADING_OVERLAY");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                Intent intentAccessChanged = new Intent();
                intentAccessChanged.setAction("ACTION_ACCESS_CHECKED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentAccessChanged);
            }
        };

        String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
        String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        String issueId;

        if (IssueStatusProvider.getInstance(context).getCurrentIssue() != null) {
            issueId = IssueStatusProvider.getInstance(context).getCurrentIssue().getIssueNumber();
            String periodicaId = IssueStatusProvider.getInstance(context).getCurrentIssue().getPublication();
            String volumeId = IssueStatusProvider.getInstance(context).getCurrentIssue().getYear();

            String urlString = context.getResources().getString(R.string.url_access);
            // The token and ids are substituted only when all three issue values are present;
            // otherwise those placeholders stay in the URL.
            if (issueId != null && periodicaId != null && volumeId != null) {

                urlString = urlString.replace("#TOKEN#", token);
                urlString = urlString.replace("#PERIODICAL#", periodicaId);
                urlString = urlString.replace("#VOLUME#", volumeId);
                urlString = urlString.replace("#ISSUE#", issueId);
            }

            if (!TextUtils.isEmpty(baseUrl)) {
                urlString = urlString.replace("#BASEURL#", baseUrl);
            }

            AppLog.debug("CheckAccessRequest url: " + urlString);

            request = new StringRequest(Request.Method.GET, urlString, successListener, errorListener);
        } else {
            // Without a current issue no request is built and the state is forced to 0, which
            // clears content and broadcasts only if the state was different.
            updateAccessState(context, 0);
        }
    }

    public StringRequest getRequest() {
        return request;
    }

    /**
     * Compares with the stored access first, so repeating the same result causes no deletion and
     * no broadcast.
     */
    private void updateAccessState(Context context, int accessState) {
        AppLog.debug("accessChanged IssueStatusProvider.getInstance(context).getIssueAccess(): " + IssueStatusProvider.getInstance(context).getIssueAccess());
        AppLog.debug("accessChanged accessState: " + accessState);

        // Access Status ändern
        if (IssueStatusProvider.getInstance(context).getIssueAccess() != accessState) {
            IssueStatusProvider.getInstance(context).setIssueAccess(accessState);

            // Inhalte der ausgewählten Ausgabe müssen neu geladen werden
            FileHelper.deleteTocAndArticles(context, false, accessState == 5 || accessState == 2 || accessState == 3);

            Intent intent = new Intent();
            intent.setAction("ACTION_ACCESS_CHANGED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Sends the customer type name to Localytics as custom dimension 0 and writes the version into
     * the in-memory user; it reaches storage only through the saveUser call that both callers make
     * afterwards.
     */
    private void saveCustomerType(Context context, int version, FileInfo user) {
        AppLog.debug("saveCustomerType: " + version);

        Localytics.setCustomDimension(0, AccountStore.getInstance(context).getCustomerTypeName());

        user.version = version;
    }
}
