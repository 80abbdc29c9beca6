/*
 * Shows a single web view that loads a development page and connects it to a JavaScript bridge.
 * onCreateView builds a view client, a chrome client and a JSInterface, passes all three into
 * NativeEventWebView and adds that view to the inflated layout. It then creates a JSBridgeManager
 * over that view and registers the manager on the interface before the page starts loading. The
 * web view's pause, resume and destroy calls follow the fragment's own lifecycle.
 */
package de.tordevo.rocket.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data2.LinkTarget;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.jsbridge.JSBridgeManager;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.view.views.web.NativeEventWebView;

public class HtmlTestFragment extends BaseFragment implements JSInterface.BridgeListener {
    private NativeEventWebView webView;
    private WebViewClient webViewClient;
    private WebChromeClient chromeClient;
    private JSBridgeManager bridgeManager;
    private JSInterface jsInterface;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The application context is kept and used for the web view, the JS interface and the
        // preference lookup.
        context = getActivity().getApplicationContext();
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_html_test, container, false);

        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.debug("onPageFinished: url = " + url);
                // Visibility is set only here, once a page has finished loading; a load that never
                // finishes leaves the view as NativeEventWebView created it.
                webView.setVisibility(View.VISIBLE);
            }
        };
        chromeClient = new WebChromeClient();
        jsInterface = new JSInterface(context);
        jsInterface.setBridgeListener(this);

        webView = new NativeEventWebView(context, webViewClient, chromeClient, jsInterface);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        rootView.addView(webView);

        // The manager needs the finished web view, so it is created after the view is added;
        // registering it as the bridge-ready listener routes the interface's ready signal to it.
        bridgeManager = new JSBridgeManager(getActivity().getApplicationContext(), webView);
        jsInterface.setBridgeReadyListener(bridgeManager);

        // Loading starts only after both listeners are set on the interface, so callbacks from the
        // page find them in place.
        loadTestUrl();
        return rootView;
    }

    private void loadTestUrl() {
        // Falls back to the given default when the preference is not set.
        String url = PreferenceHelper.getDefaultString(context, R.string.pref_development_local_html_key, "http://www.publisher.example");
        AppLog.debug("load url = " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView makes a new web view, so this one is done with.
        if (webView != null) webView.destroy();
    }

    @Override
    public void onJsPreventNativeEvents(String argument) {
    }

    @Override
    public void onNavigate(LinkTarget target) {
    }
}
