package de.tordevo.rocket.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.view.views.web.NativeEventWebView;

/**
 * Fragment, displaying HTML content in a web view
 *
 */
public class HtmlSpecialFragment extends BaseFragment {

    /**
     * Name under which this fragment is identified.
     */
    public static String tag = "HTMLSpecial";

    // the webview that is used to display the HTML content
    private NativeEventWebView webView;

    // this is the url's base
    private String baseUrl;

    // this url is loaded into the webview
    private String targetUrl;

    // spinner shown while the page is loading
    private ProgressBar progressBar;

    /**
     * Set when the view is created and reported with the multimedia tracking call in onDetach.
     */
    private long startTime;

    /**
     * Set by setContent and reported with the multimedia tracking call in onDetach.
     */
    private String digasId;


    public HtmlSpecialFragment() {
    }

    /**
     * Always sets a non-null, empty argument bundle, so onCreate reaches readArguments for
     * fragments built here.
     */
    public static final HtmlSpecialFragment newInstance() {
        HtmlSpecialFragment fragment = new HtmlSpecialFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives configuration changes, so baseUrl, targetUrl and digasId set via
        // setContent are kept; onCreateView still runs again and builds a new web view that
        // reloads targetUrl.
        setRetainInstance(true);

        // read arguments, if available
        Bundle arg = getArguments();
        if (arg != null) {
            readArguments(arg);
        }
        // restore previous state, if available
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        // read extras from intent, if available
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            readIntentExtras(extras);
        }
    }

    @Override()
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_media_html, container, false);

        // The web view stays hidden behind the spinner until the first page has finished loading.
        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.debug("webview debug onPageFinished: url = " + url);

                // hide progress bar after finish loading the page
                progressBar.setVisibility(View.INVISIBLE);

                // show the WebView
                webView.setVisibility(View.VISIBLE);
            }
        };

        final WebChromeClient webChromeClient = new WebChromeClient() {
        };

        // The application context is used for the bridge and the web view, so neither refers to an
        // activity that a configuration change destroys.
        final JSInterface jsi = new JSInterface(getActivity().getApplicationContext());
        // The measurement starts at view creation; a recreated view restarts it.
        startTime = System.currentTimeMillis();
        webView = new NativeEventWebView(getActivity().getApplicationContext(), webViewClient, webChromeClient, jsi);
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        webView.setBackgroundColor(Color.WHITE);
        webView.setVisibility(View.INVISIBLE);
        layout.addView(webView);
        // Returning true swallows every long press, so the web view shows no text selection or
        // context menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true; // consume long clicks
            }
        });

        progressBar = (ProgressBar) layout.findViewById(R.id.spinner);
        DataUtils.tintProgressBar(progressBar);

        AppLog.debug("HTMLSpecialFragment mTargetUrl: " + targetUrl);
        // setContent has to run before the view is created; with no URL nothing loads, the web
        // view stays invisible and the spinner keeps showing.
        if (!TextUtils.isEmpty(targetUrl)) {
            webView.loadUrl(targetUrl);
        }

        View viewBtnClose = layout.findViewById(R.id.btn_close);
        // The web view is added after inflation and would otherwise sit above the close button.
        viewBtnClose.bringToFront();
        viewBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug("closeBtn onClick");
                // Closing works like the back key, so the normal back handling removes this
                // fragment.
                getActivity().onBackPressed();
            }
        });

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * An offline path wins over an online URL; when both are null targetUrl keeps its previous
     * value.
     */
    public void setContent(
            Context context,
            String mediaType,
            String issueId,
            String digasId,
            Object offlinePath,
            Object onlineUrl) {

        this.digasId = digasId;

        if (offlinePath != null) {
            // Example: digasId "123" passes "123/" as the path segment, and offlinePath
            // "index.html" then gives targetUrl = baseUrl + "index.html".
            baseUrl = FileHelper.getIssueContentUrl(context, issueId, digasId + "/", false, "");
            targetUrl = baseUrl + offlinePath.toString();
        } else if (onlineUrl != null) {
            targetUrl = onlineUrl.toString();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        AppLog.debug("HTMLSpecialFragment onDetach");

        // Loading a blank page stops any script or media the special page is still running before
        // the fragment leaves.
        resetWebview();

        // show the reader button and enable the nav drawer again
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_SHOW_SPIEGEL_BUTTON"));
        // super.onDetach has already unregistered this fragment's receiver, so only other
        // listeners receive these two broadcasts.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_ENABLE_NAV_DRAWER"));


        // Sent on every detach, also when nothing was loaded; targetUrl may then be null.
        LocalyticsManager.getInstance(getActivity()).trackMultimedia(LocalyticsManager.MULTIMEDIA_TYPE_HTML, startTime, digasId, targetUrl);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        AppLog.debug("HTMLSpecialFragment onAttach");

        // hide the reader buttons and disable the drawers
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_HIDE_SPIEGEL_BUTTON"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_HIDE_DOWNLOAD_PROGRESS_BUTTON"));
        // super.onAttach has already registered this fragment's receiver, so it also gets the two
        // drawer actions back, through its own empty hooks.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_DISABLE_NAV_DRAWER"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_DISABLE_ISSUE_ARCHIVE_DRAWER"));
    }

    /**
     * Read arguments that were passed to the fragment.
     */
    private void readArguments(Bundle arg) {
    }

    /**
     * Read intent extras, if available.
     */
    private void readIntentExtras(Bundle extras) {
    }

    /**
     * Restore previous state if available.
     */
    private void restoreState(Bundle state) {
    }

    /**
     * webView is null when no view was ever created; the view is blanked and destroyed here.
     */
    private void resetWebview() {
        AppLog.debug("HTMLSpecialFragment resetWebview");
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
        }
    }
}
