/*
 * onCreateWindow answers the WebView's request through resultMsg. It puts the catcher into the
 * WebViewTransport carried in resultMsg.obj and sends the message, which binds the catcher as the
 * new window. From then on, the catcher's client intercepts its loads. Both client callbacks end
 * in openExternal, which broadcasts locally, so only receivers in this app's process get the URL.
 */
package de.tordevo.rocket.view.views.web.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.tordevo.rocket.model.util.AppLog;

/**
 * Chrome client for web views with multiple-window support. A new window (target="_blank",
 * window.open) is handed a catcher web view that never shows anything: the URL it is asked to
 * load is opened externally through ACTION_OPEN_EXTERNAL_WEBLINK instead.
 */
public class PopupWindowChromeClient extends WebChromeClient {

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        final Context context = view.getContext();

        // A new catcher is created for every request, on the opener's context. It is handed only
        // to the transport and is not placed in any layout.
        WebView catcher = new WebView(context);
        catcher.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView catcherView, String url) {
                openExternal(context, url);
                // Returning true keeps the catcher from loading the URL itself.
                return true;
            }

            @Override
            public void onPageStarted(WebView catcherView, String url, Bitmap favicon) {
                // Reached when the first load of the new window skips shouldOverrideUrlLoading.
                // Only web URLs count, so an about:blank start opens nothing.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Loading stops first, so the catcher does not go on fetching a page that is
                    // now opened elsewhere.
                    catcherView.stopLoading();
                    openExternal(context, url);
                }
            }
        });

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(catcher);
        // The transport only takes effect once the message reaches its target. Returning true then
        // tells the WebView that a window was created.
        resultMsg.sendToTarget();
        return true;
    }

    private static void openExternal(Context context, String url) {
        AppLog.debug("PopupWindowChromeClient open: " + url);
        // The action and extra key are plain strings. They must match the receiver registered for
        // them, and UrlHandlingWebViewClient sends the same pair.
        Intent intent = new Intent("ACTION_OPEN_EXTERNAL_WEBLINK");
        intent.putExtra("EXTRA_EXTERNAL_WEBLINK", url);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
