/*
 * Shows the account screen as a local HTML page in a web view and relays login, registration,
 * logout and password recovery results between the JavaScript bridge and that page. onCreateView
 * builds the web view, bridge manager and close button once and keeps them across re-creation
 * because the fragment is retained. When the page finishes loading it is made visible and told
 * whether to show the login or logout view. The bridge callbacks then report success or errors
 * back to the page and set accountChanged, which decides how the close button leaves the activity.
 */
package de.tordevo.rocket.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data2.ActionSpec;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.LinkTarget;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.jsbridge.JSBridgeManager;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;
import de.tordevo.rocket.view.views.web.NativeEventWebView;
import de.tordevo.rocket.view.views.web.client.UrlHandlingWebViewClient;

public class UserAccountFragment extends BaseFragment implements JSInterface.BridgeListener {

    // PUBLIC

    public static UserAccountFragment newInstance() {
        UserAccountFragment fragment = new UserAccountFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        // Retained so the fields survive re-creation and onCreateView can return the layout
        // already built instead of loading the page again.
        fragment.setRetainInstance(true);

        return fragment;
    }

    // UI

    private RelativeLayout contentLayout;

    // WEBVIEW

    private NativeEventWebView webView;
    /**
     * Web client whose onPageFinished reveals the web view and pushes the current login state into
     * the page.
     */
    private UrlHandlingWebViewClient webViewListener;
    /**
     * Application context, set on each onCreateView and used for the web view, preferences,
     * analytics and broadcasts.
     */
    private Context appContext;

    // INTERFACE

    private JSBridgeManager bridgeManager;

    // STATE

    private JSInterface jsInterface;

    /**
     * Set after a successful login, registration or logout. The close button then finishes the
     * activity instead of going back.
     */
    private boolean accountChanged = false;

    // BASE CLASS OVERRIDES

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = getActivity().getApplicationContext();

        // The layout is built only on the first call. Later calls return the retained layout with
        // its page already loaded.
        if(contentLayout == null) {
            contentLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_useraccount, container, false);
            String fileUrl = FileHelper.getCommonContentUrl(appContext, "account.html", false, null);
            
            jsInterface = new JSInterface(appContext);
            webViewListener = new UrlHandlingWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The web view stays invisible from loadUrl until this point, then it is shown
                    // and given the login state.
                    webView.setVisibility(View.VISIBLE);
                    refreshLoginState();

                    AppLog.debug("UserAccountFragment onPageFinished");
                }
            };

            webView = new NativeEventWebView(appContext, webViewListener, null, jsInterface);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(params);

            contentLayout.addView(webView);

            bridgeManager = new JSBridgeManager(getActivity().getApplicationContext(), webView);

            webView.setVisibility(View.INVISIBLE);
            webView.loadUrl(fileUrl);

            jsInterface.setBridgeListener(this);
            // Registered after loadUrl. Account callbacks go to this fragment, and the bridge
            // manager is the ready listener.
            jsInterface.setBridgeReadyListener(bridgeManager);

            final View closeButton = contentLayout.findViewById(R.id.close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(accountChanged) {
                        // Unless recent issues were restored, the current issue's key is broadcast
                        // as a new selection with EXTRA_ISSUE_IGNORE_CURRENT set. getCurrentIssue
                        // must return a non-null issue here.
                        if(! RecentIssueStore.getInstance(getActivity()).isRestored()) {
                            Article currentIssue = IssueStatusProvider.getInstance(getActivity()).getCurrentIssue();
                            Intent intent = new Intent("ACTION_ISSUE_SELECTED");
                            intent.putExtra("EXTRA_ISSUE_SELECTED", currentIssue.getKey());
                            intent.putExtra("EXTRA_ISSUE_IGNORE_CURRENT", true);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }

                        // Both branches use the same slide-out transition. The first finishes the
                        // whole activity, while the second leaves the decision to normal back
                        // handling.
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.dont_animate, R.anim.activity_slide_out_to_right);
                    } else {
                        getActivity().onBackPressed();
                        getActivity().overridePendingTransition(R.anim.dont_animate, R.anim.activity_slide_out_to_right);
                    }
                }
            });
            closeButton.bringToFront();
        }

        return contentLayout;
    }

    // METHODS

    private void refreshLoginState() {
        final String token = PreferenceHelper.getBasicsString(appContext, R.string.pref_basic_token, null);
        // A user counts as logged in only with both a stored login and a non-empty token.
        // Otherwise the page gets the login view.
        final boolean userLoggedIn = AccountStore.getInstance(appContext).hasLogin() && !TextUtils.isEmpty(token);

        if(userLoggedIn) {
            bridgeManager.view("logout");
            bridgeManager.userupdate(1);
        } else {
            bridgeManager.view("login");
        }
    }

    // INTERFACE

    @Override
    public void onJsCloseOverlay() {
        if(getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onNavigate(LinkTarget linkTarget) {
        AppLog.debug("onNavigate in UserAccountFragment");
    }

    @Override
    public void onLoginSuccess() {
        AppLog.debug("onLoginSuccess");

        // Callbacks can arrive before the web view and interface are built. This early return also
        // skips setting accountChanged and clearing data.
        if(webView == null || jsInterface == null)
            return;

        bridgeManager.success("login");
        accountChanged = true;

        if(getActivity() != null) {
            // After a login, issue timestamps and the bought flags in the database are cleared.
            // The timestamps are skipped when the fragment is detached.
            IssueStatusProvider.getInstance(getActivity()).clearIssueTimestamps();
        }
        RocketDatabase.clearBoughtFlags(appContext);
    }

    @Override
    public void onRecoverPasswordSuccess() {
        if(webView == null || jsInterface == null)
            return;

        bridgeManager.success("recoverpassword");
        LocalyticsManager.getInstance(appContext).trackPasswordLost();
    }

    @Override
    public void onRegisterSuccess() {
        if(webView == null || jsInterface == null)
            return;

        bridgeManager.success("register");
        accountChanged = true;
    }

    @Override
    public void onLogoutSuccess() {
        if(webView != null && jsInterface != null) {
            bridgeManager.success("logout");
        }
        // Unlike the other callbacks, logout marks the account as changed and stops article
        // downloads even without a web view. Only the reply to the page depends on the web view.
        accountChanged = true;

        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_CANCEL_ARTICLE_DOWNLOADS"));
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_READER_HIDE_DOWNLOAD_PROGRESS_BUTTON"));
    }

    @Override
    public void onLoginFailed(String message) {
        if(webView == null || jsInterface == null)
            return;

        if(TextUtils.isEmpty(message)) {
            // A null or empty login message is replaced by the generic failure text.
            message = getString(R.string.useraccount_error_login_failed);
        }
        bridgeManager.error(message);
    }

    @Override
    public void onLoginNoConnection() {
        if(webView == null || jsInterface == null)
            return;

        bridgeManager.error(getString(R.string.useraccount_error_login_no_connection));
    }

    @Override
    public void onRegisterFailed(String message) {
        if(webView == null || jsInterface == null)
            return;

        bridgeManager.error(message);
    }

    @Override
    public void onRecoverPasswordFailed() {
        if(webView == null || jsInterface == null)
            return;

        bridgeManager.error(getString(R.string.useraccount_error_recover_password_failed));
        // Password-lost tracking is sent on failure as well as on success.
        LocalyticsManager.getInstance(appContext).trackPasswordLost();
    }

    @Override
    public void onJsOpenMultimedia(String message) {
        AppLog.debug("onJSOpenMultiMedia: "+message);
        ActionSpec spec = SpiegelResponseParser.parseMultimediaCall(message);
        if(spec != null) {
            // Only the "external_webview" type is handled, by opening its URL in another app.
            // Other types, a missing URL and unparsable input are ignored.
            if(spec.getType()!=null && spec.getType().equals("external_webview") && spec.getUrl() != null) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(spec.getUrl()));
                // Needed because the activity is started from the application context rather than
                // from an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(i);
            }
        }
    }
}
