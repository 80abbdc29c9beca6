/*
 * onPageStarted sets pageFinished to false and onPageFinished sets it to true, so getPageFinished
 * tells callers whether the most recent load has ended; it is false before any load.
 * shouldOverrideUrlLoading tests the deep-link rule before the http(s) rule. A URL that matches
 * both is therefore sent only as a deep link. Both link kinds leave the view through local
 * broadcasts, and the registered receivers decide what happens next.
 */
package de.tordevo.rocket.view.views.web.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.util.AppLog;

/**
 * Web view client that remembers whether the last page has finished and takes links out of the
 * page: deep links go to MainActivity as ACTION_CATCHED_DEEPLINK, other http(s) links open
 * externally through ACTION_OPEN_EXTERNAL_WEBLINK. All other URLs (local files) load in place.
 */
public class UrlHandlingWebViewClient extends WebViewClient {

    private boolean pageFinished = false;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageFinished = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        pageFinished = true;
    }

    public boolean getPageFinished() {
        return pageFinished;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Context context = view.getContext();

        // The test uses contains, not startsWith, so the deep-link string counts anywhere in the
        // URL, for example inside a query of an https link.
        if (url.contains(context.getString(R.string.deep_link_protokol))) {
            AppLog.debug("UrlHandlingWebViewClient deep link: " + url);
            Intent intent = new Intent("ACTION_CATCHED_DEEPLINK");
            intent.putExtra("EXTRA_DEEPLINK_URL", url);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // Returning true cancels the load in this view; only the broadcast carries the URL on.
            return true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            AppLog.debug("UrlHandlingWebViewClient external link: " + url);
            Intent intent = new Intent("ACTION_OPEN_EXTERNAL_WEBLINK");
            intent.putExtra("EXTRA_EXTERNAL_WEBLINK", url);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return true;
        }

        // Every other scheme falls through to the default, which lets the WebView load it in
        // place.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
