/*
 * Shows a full-screen web view that loads either a URL handed in by the intent or the shop URL
 * built from a string resource template. The template's #BASEURL# and #TOKEN# placeholders are
 * filled from stored basic preferences. Back steps through the web view's history before the
 * activity closes.
 */
package de.tordevo.rocket.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;

/**
 * Shows the web shop in a web view. Started with the action INTENT_ACTION_OPEN_URL it shows the
 * URL in INTENT_EXTRA_URL instead (deep links with url=).
 */
public class SpiegelWebshopActivity extends FragmentActivity {

    private static final String INTENT_ACTION_OPEN_URL = "INTENT_ACTION_OPEN_URL";
    private static final String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url;
        // Only this action makes the intent extra the URL; any other start, including one with no
        // action, builds the shop URL.
        if (INTENT_ACTION_OPEN_URL.equals(getIntent().getAction())) {
            url = getIntent().getStringExtra(INTENT_EXTRA_URL);
        } else {
            // Both preferences default to "", which the emptiness checks below treat as absent.
            String token = PreferenceHelper.getBasicsString(this, R.string.pref_basic_token, "");
            String baseUrl = PreferenceHelper.getBasicsString(this, R.string.pref_basic_base_url, "");
            url = getResources().getString(R.string.url_webshop);
            // With no stored base URL, the #BASEURL# placeholder stays in the URL as written.
            if (!TextUtils.isEmpty(baseUrl)) url = url.replace("#BASEURL#", baseUrl);
            // With no token the whole "?token=#TOKEN#" part is cut, so the URL carries no empty
            // token parameter; #TOKEN# in any other form stays.
            if (!TextUtils.isEmpty(token)) url = url.replace("#TOKEN#", token);
            else url = url.replace("?token=#TOKEN#", "");
        }
        AppLog.debug("SpiegelWebshopActivity url: " + url);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links of the shop stay in this web view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the shop's page history and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalyticsManager.getInstance(getApplicationContext()).resumeSession(getApplicationContext(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalyticsManager.getInstance(getApplicationContext()).pauseSession(getApplicationContext(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the web view so it releases its resources together with the activity.
        webView.destroy();
    }
}
