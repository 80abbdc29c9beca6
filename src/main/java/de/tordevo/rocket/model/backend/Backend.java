/*
 * Static entry points that build backend requests and hand them to the shared RequestManager
 * queue, reporting results to the UI through local broadcasts. Almost every method reads the
 * stored base URL first. When it is present, the built request is queued directly; otherwise the
 * request goes to getBaseUrlAuto, which queues a BaseUrlRequest constructed with it. checkSession,
 * login and checkAccess together decide from the stored token and the AccountStore login state
 * whether to check the session, log in again or reset access. The integer action code passed to
 * the requests is interpreted by handleAction and handleLoginFailure.
 */
package de.tordevo.rocket.model.backend;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.backend.api.RequestManager;
import de.tordevo.rocket.model.request.BaseUrlRequest;
import de.tordevo.rocket.model.request.CheckAccessRequest;
import de.tordevo.rocket.model.request.CheckSessionRequest;
import de.tordevo.rocket.model.request.CurrentIssueRequest;
import de.tordevo.rocket.model.request.CurrentNoteRequest;
import de.tordevo.rocket.model.request.IssueInformationRequest;
import de.tordevo.rocket.model.request.LoadIssueListRequest;
import de.tordevo.rocket.model.request.LoginRequest;
import de.tordevo.rocket.model.request.LogoutRequest;
import de.tordevo.rocket.model.request.PublicationListRequest;
import de.tordevo.rocket.model.request.RecoverPasswordRequest;
import de.tordevo.rocket.model.request.RegisterRequest;
import de.tordevo.rocket.model.request.RestorePurchasesRequest;
import de.tordevo.rocket.model.request.SharingShortUrlRequest;
import de.tordevo.rocket.model.request.TrackDownloadRequest;
import de.tordevo.rocket.model.request.VerifyPurchaseRequest;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.network.NetworkUtils;

import org.json.JSONObject;

public class Backend {
    /**
     * Checks the session. Without a stored token but with a stored login, a new login is started.
     */
    public static void checkSession(Context context, int action){
        AppLog.debug("checkSession");
        // A missing preference defaults to an empty string, so the TextUtils.isEmpty checks below
        // treat an absent token or URL the same as a blank one.
        String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        if(AccountStore.getInstance(context).hasAnyLogin()){
            if(!TextUtils.isEmpty(token)){
                CheckSessionRequest r = new CheckSessionRequest(context, action);
                // If the request object could not build a Volley request, nothing is queued and
                // the call ends without any broadcast.
                if(r.getRequest() != null){
                    if(!TextUtils.isEmpty(bUrl)){
                        RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
                    }
                    else{
                        // Reached only when no base URL is stored, so the base URL is fetched
                        // first and the session request is handed along with it.
                        getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
                    }
                }
            }
            else{
                // no token, but a stored login: log in again

                if(AccountStore.getInstance(context).hasAnyLogin()){
                    // useFallback true makes login build a LoginRequest instead of calling back
                    // into checkSession, with no trigger or issue attached.
                    login(context, action, true, null, null);
                }
            }
        }
        else{
            // With no stored login, only action 1 leads to an access check; every other action
            // value ends here without a request.
            if(action == 1){
                checkAccess(context);
            }

        }
    }

    public static void login(Context context, int action, boolean useFallback, String trigger, Article issue){
        AppLog.debug("SpiegelBackend login");
        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        // With useFallback false, only checkSession runs, and trigger and issue are ignored. This
        // cannot loop: checkSession calls back into login only with useFallback true.
        if(!useFallback){
            checkSession(context, action);
        }
        else{
            // trigger and issue reach the backend only through this path, so callers that need
            // them must pass useFallback true.
            LoginRequest r = new LoginRequest(context, action, trigger, issue);
            if(r.getRequest() != null){
                if(!TextUtils.isEmpty(bUrl)){
                    RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
                }
                else{
                    getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
                }
            }
        }
    }

    /**
     * Queues the logout request.
     */
    public static void logout(Context context){
        // Unlike the other senders, logout queues its request without checking for a stored base
        // URL.
        LogoutRequest r = new LogoutRequest(context);
        if(r.getRequest() != null){
            RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
        }
    }

    public static void register(Context context, JSONObject customer){
        AppLog.debug("SpiegelBackend register");
        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        // The customer JSON object is handed to RegisterRequest as given.
        RegisterRequest r = new RegisterRequest(context, customer);

        if(r.getRequest() != null)
        {
            if(!TextUtils.isEmpty(bUrl)){
                RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
            }
            else{
                getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
            }

        }
    }

    /**
     * Checks the access state of the app
     */
    public static void checkAccess(Context context)
    {
        AppLog.debug("SpiegelBackend checkAccess");
        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
        // Only whether a token exists is logged, never its value.
        AppLog.debug("SpiegelBackend checkAccess token: " + (TextUtils.isEmpty(token) ? "none" : "present"));
        if (!TextUtils.isEmpty(token)) {
            CheckAccessRequest r = new CheckAccessRequest(context);
            if(r.getRequest() != null){
                if(!TextUtils.isEmpty(bUrl)){
                    RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
                }
                else{
                    getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
                }

            }
        } else {
            // Without a token no network call is made: access is set to 1, the stored table of
            // contents and articles are deleted, and ACTION_ACCESS_CHECKED is broadcast so
            // listeners get the same signal as after a backend check.
            IssueStatusProvider.getInstance(context).setIssueAccess(1);
            FileHelper.deleteTocAndArticles(context, false, false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_ACCESS_CHECKED"));
        }
    }

    public static void recoverPassword(Context context, String mail){
        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        RecoverPasswordRequest r = new RecoverPasswordRequest(context, mail);
        if(r.getRequest() != null){
            if(!TextUtils.isEmpty(bUrl)){
                RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
            }
            else{
                getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
            }

        }
    }

    public static void shareArticle(Context context, String digasId, JSONObject articleJson){
        // This default is null instead of an empty string, but TextUtils.isEmpty treats both
        // alike, so the branching matches the other methods.
        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, null);
        SharingShortUrlRequest r = new SharingShortUrlRequest(context, digasId, articleJson);
        if(r.getRequest() != null){
            // The loading overlay is shown only after a request was built, so no overlay appears
            // when getRequest returns null.
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("ACTION_SHOW_LOADING_OVERLAY"));
            if(!TextUtils.isEmpty(bUrl)){
                RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
            }
            else{
                getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
            }

        }
    }

    public static void loadIssueList(Context context, int listRequestCase, String volume){

        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");

        // listRequestCase and volume are passed through to LoadIssueListRequest unchanged.
        LoadIssueListRequest r = new LoadIssueListRequest(context, listRequestCase, volume);
        if(r.getRequest() != null){
            if(!TextUtils.isEmpty(bUrl)){
                RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
            }
            else{
                getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
            }

        }
    }

    public static void loadCurrentIssue(Context context){
        AppLog.debug("SpiegelBackendInterface loadCurrentIssue");
        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");

        CurrentIssueRequest r = new CurrentIssueRequest(context);
        if(r.getRequest() != null){
            if(!TextUtils.isEmpty(bUrl)){
                RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
            }
            else{
                getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
            }

        }
    }

    /**
     * Opens a stored issue with article links directly when the Play Store is used,
     * otherwise loads the issue information from the backend
     */

    public static void loadIssueInformation(Context context, String issueId){
        // Purchase data for the issue is refreshed before either branch runs, so it happens even
        // when the stored issue is opened without a request.
        InAppPurchaseManager.getInstance(context).refreshPurchaseData(issueId, "SpiegelBackendInterface loadIssueInformation");
        Article issueVo = RocketDatabase.getIssue(context, issueId);


        boolean usePlaystore = InAppPurchaseManager.getInstance(context).isPlayStoreSelected();

        AppLog.debug("loadIssueInformation usePlaystore: " + usePlaystore + " issueVo: " + issueVo);
        // All four conditions must hold for the local shortcut: Play Store selected, the issue
        // found in the database, and a non-null, non-empty article link list. The null check comes
        // first so size is never called on null. If any condition fails, an
        // IssueInformationRequest is sent.
        if(usePlaystore && issueVo != null && issueVo.getArticleLinks() != null && issueVo.getArticleLinks().size() > 0){
            IssueStatusProvider.setCurrentData(context, issueVo);
        }
        else{
            String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");

            IssueInformationRequest r = new IssueInformationRequest(context, issueId);
            if(r.getRequest() != null){
                if(!TextUtils.isEmpty(bUrl)){
                    RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
                }
                else{
                    getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
                }

            }
        }

    }

    /**
     * Loads the offers; without a token but with a stored login, logs in first
     */
    public static void loadOffers(Context context){

        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");

        String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
        // This check uses hasLogin, while checkSession uses hasAnyLogin. If there is no token and
        // no login of that kind, the offers request is sent without a token.
        if(TextUtils.isEmpty(token) && AccountStore.getInstance(context).hasLogin()){
            // Action 5 is the code that handleAction routes back to loadOffers.
            login(context, 5, true, null, null);
        }
        else{
            PublicationListRequest r = new PublicationListRequest(context);
            if(r.getRequest() != null){
                if(!TextUtils.isEmpty(bUrl)){
                    RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
                }
                else{
                    getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
                }

            }
        }
    }

    /**
     * Loads the current note on a Wi-Fi connection
     */
    public static void loadCurrentNote(Context context){
        // The note is fetched only on Wi-Fi; on a mobile connection or with no connection the
        // method returns without a request.
        if(NetworkUtils.getConnectionType(context) == ConnectivityManager.TYPE_WIFI){

            String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");

            CurrentNoteRequest r = new CurrentNoteRequest(context);
            if(r.getRequest() != null){
                if(!TextUtils.isEmpty(bUrl)){
                    RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
                }
                else{
                    getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
                }

            }
        }
    }

    /**
     * Sends the purchase verification request for the issue
     */
    public static void loadArticle(Context context, Article
            issue){
        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");

        // The request is built from the issue object as passed; no token or login state is checked
        // here.
        VerifyPurchaseRequest r = new VerifyPurchaseRequest(context, issue);
        if(r.getRequest() != null){
            if(!TextUtils.isEmpty(bUrl)){
                RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
            }
            else{
                getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
            }

        }
    }

    /**
     * Requests the restore of purchases from the backend
     */
    public static void restorePurchases(Context context){
        // isLoggedIn only feeds the log line; the restore request is built whether or not a login
        // exists.
        boolean isLoggedIn = AccountStore.getInstance(context).hasAnyLogin();
        AppLog.debug("restorePurchases userdataAvailable: " + isLoggedIn);
        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");

        RestorePurchasesRequest r = new RestorePurchasesRequest(context);
        if(r.getRequest() != null){
            if(!TextUtils.isEmpty(bUrl)){
                RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
            }
            else{
                getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
            }

        }
    }


    public static void sendFeedback(Context context, String action, String publication, String year, String issue, long downloadTime, boolean isResume) {

        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");

        // The download time and resume flag go into TrackDownloadRequest together with the
        // publication, year and issue identifiers.
        TrackDownloadRequest r = new TrackDownloadRequest(context, action, publication, year, issue, downloadTime, isResume);
        if(r.getRequest() != null){
            if(!TextUtils.isEmpty(bUrl)){
                RequestManager.getInstance(context).addToRequestQueue(r.getRequest());
            }
            else{
                getBaseUrlAuto(context, true, r.getRequest(), BaseUrlRequest.MODE_PLAIN);
            }

        }
    }

    /**
     *   Requests the backend base URL if none is stored or if force is true;
     *   otherwise broadcasts that the base URL is available
     */
    public static void getBaseUrlAuto(Context context, boolean force, com.android.volley.toolbox.StringRequest r, int actionMode)
    {

        // Every call in this class passes force true, so the base URL is always fetched again from
        // here. The else branch is reached only from a caller passing force false while a URL is
        // stored.
        String bUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        AppLog.debug("getBaseUrlAuto bUrl: " + bUrl);
        if(TextUtils.isEmpty(bUrl) || force){

            // The default server "live" reads the URL from the config_url resource. Any other
            // stored value is itself used as the config URL.
            String def_server = PreferenceHelper.getDefaultString(context, R.string.pref_development_default_server, "live");

            // Example: if the stored server value is "live", the config_url resource is used; if
            // it holds any other string, that string itself becomes the config URL.
            String configUrl = "";
            if(def_server.equals("live")){
                configUrl = context.getResources().getString(R.string.config_url);
            }
            else{
                configUrl = def_server;
            }

            // The pending request and actionMode travel with the BaseUrlRequest, so the original
            // request is not queued by this method in the forced branch.
            BaseUrlRequest baseUrlRequest = new BaseUrlRequest(context, configUrl, r, actionMode);
            if(baseUrlRequest.getRequest() != null){
                RequestManager.getInstance(context).addToRequestQueue(baseUrlRequest.getRequest());
            }

        }
        else{

            // In this branch the request r is never queued; only ACTION_BASE_URL_SUCCESS with
            // actionMode is broadcast, so the caller or a receiver must send its own request.
            Intent intent = new Intent("ACTION_BASE_URL_SUCCESS");
            intent.putExtra("EXTRA_BASE_URL_ACTION", actionMode);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);

        }
    }

    /**
     * Dispatches on the action codes 0, 1, 2, 4 and 5; any other value, including 3, does nothing.
     */
    public static void handleAction(Context context, int action, Article issue){
        switch(action){
            case 0:
            {
                int access = IssueStatusProvider.getInstance(context).getIssueAccess();
                // Action 0 checks access again only when the stored access is 1, the value
                // checkAccess sets when no token exists.
                if(access == 1){
                    checkAccess(context);
                }
                break;
            }
            case 1:
            {
                // Action 1 always checks access, whatever the stored access value is.
                checkAccess(context);
                break;
            }

            case 2:
            {
                // Only action 2 uses issue, passing it on for purchase verification.
                InAppPurchaseManager.getInstance(context).verifyPurchase(issue);
                break;
            }

            case 4:
            {
                // Action 4 makes no request; it only broadcasts ACTION_GOTO_WEBSHOP.
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("ACTION_GOTO_WEBSHOP"));

                break;
            }

            case 5:
            {
                loadOffers(context);
                break;
            }
        }
    }

    public static void handleLoginFailure(Context context, int action, PageInfo loginResponse, Article issue){
        switch (action) {
            // Actions 2 and 3 do not report the failure to the UI; they continue with purchase
            // verification against a fallback shop.
            case 2:
            case 3:
                AppLog.debug("Login failed!");
                String fallBackShop = "google";
                // Example: a market of "amazon" selects the "amazon" shop; any other market value
                // keeps "google".
                if(AppInfo.getInstance(context).getMarket().equals("amazon")){
                    fallBackShop = "amazon";
                }
                InAppPurchaseManager.getInstance(context).onVerifiedResult(loginResponse, issue, fallBackShop);
                break;

            default:
                Intent intent = new Intent();
                intent.setAction("ACTION_LOGIN_FAILED");
                // The error message extra is added only when a login response exists, so receivers
                // must handle a missing EXTRA_ERROR_MESSAGE.
                if(loginResponse != null){
                    intent.putExtra("EXTRA_ERROR_MESSAGE", loginResponse.getName());
                }
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(intent);
                break;
        }

    }

}
