/*
 * Sets up a WebView that talks to the app through a JavaScript interface named "Android".
 * Scrolling becomes a percentage that is stored and passed to a ValueListener, and
 * setInitialScrollPosition maps a percentage back to a scroll offset. In full screen, as
 * RecentIssueStore reports it, touches are intercepted and multi-touch is swallowed. allowsTouch
 * hit-tests an event against the HotSpot list from setNativeEvents and reports whether a hotspot
 * claims it.
 */
package de.tordevo.rocket.view.views.web;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data2.HotSpot;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.view.views.web.listener.ValueListener;

import java.util.ArrayList;

public class NativeEventWebView extends WebView
{
    private Context context;
    private float progress;
    private ValueListener scrollListener;
    private ArrayList<HotSpot> nativeEvents;

    private boolean ready = false;

    public NativeEventWebView(Context ctx, WebViewClient client, WebChromeClient chromeClient, JSInterface jsInterface)
    {
        super(ctx);

        context = ctx;

        // Delete the webview cache at startup
        this.clearCache(true);

        this.getSettings().setJavaScriptEnabled(true);

        // Needed for local storage
        this.getSettings().setDomStorageEnabled(true);

        // Script in pages loaded from file URLs may not read other file URLs or other origins.
        this.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.getSettings().setAllowFileAccessFromFileURLs(false);

        // Don't require user interaction to autoplay videos
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Setup for debugging webview
        boolean debug = PreferenceHelper.getDefaultBoolean(context, R.string.pref_default_allow_debug_webview, false);
        // Remote debugging turns on only when the default-preference flag is set and the device
        // runs API 19 or later; the call is static, so it affects every WebView in the process.
        if (debug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        // Set WebViewClient
        if (client != null)
            this.setWebViewClient(client);

        // Set WebChromeClient
        if (chromeClient != null)
            this.setWebChromeClient(chromeClient);

        // Set web interface that "connects" android with the web content
        this.addJavascriptInterface(jsInterface, "Android");
    }

    public void setListener(ValueListener listener)
    {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        // The scrollable range is the content height in pixels minus the view's bottom edge, and
        // the ratio is multiplied by 100: content 2000 at scale 1.5 is 3000, minus a bottom of
        // 1000 leaves 2000, so t = 500 gives 25.
        progress = (float) (((double) t / (getContentHeight() * getScale() - getBottom())) * 1000f / 10f);

        if (scrollListener != null)
            scrollListener.onValueChanged(progress, t);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public void setInitialScrollPosition(final float percent)
    {
        // This reverses the progress formula: with the same 2000-pixel range, 25 percent gives
        // 500. The offset is computed from the content height now and applied about 10 ms later
        // through a Handler on this thread.
        final int scrollY = (int) ((getContentHeight() * getScale() - getBottom()) / 100.0 * percent);
        Runnable run = new Runnable()
        {
            public void run()
            {
                setScrollY(scrollY);
            }
        };

        // Delay
        new Handler().postDelayed(run, 10);
    }

    public float getProgressFloat()
    {
        return progress;
    }

    public void setNativeEvents(ArrayList<HotSpot> nativeEvents)
    {
        // This replaces the hotspot list that allowsTouch searches; until it is set, allowsTouch
        // returns true for every event.
        this.nativeEvents = nativeEvents;
    }

    /*
    *  Swallow multi-touch events while in full screen
    */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
        }

        // In full screen, events with two or more pointers are consumed here and never reach the
        // WebView, so pinch gestures do nothing.
        if (RecentIssueStore.getInstance(context).isFullscreen())
        {
            // if multi touch do nothing
            if (event.getPointerCount() >= 2)
                return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Intercept all touch events while in full screen
        return RecentIssueStore.getInstance(context).isFullscreen();
    }

    public boolean allowsTouch(MotionEvent ev)
    {
        // Check if the x/y of the event intersects the x/y/width/height of an item that has native events
        if (nativeEvents != null)
        {
            // Correct coordinates. Maybe this could work with a plain getScaleX()function?
            final float scale = getResources().getDisplayMetrics().density;

            // Absolute coordinates with scroll and scale factor
            final Point point = new Point(Math.round(ev.getX() / scale + getScrollX() / scale), Math.round(ev.getY() / scale + getScrollY() / scale));

            // The point converts pixels to density-independent units and adds the scroll offset:
            // at density 2, x 300 with scrollX 100 gives 150 + 50 = 200. That value is compared
            // directly with each HotSpot rectangle.
            for (int i = 0; i < nativeEvents.size(); i++)
            {
                HotSpot ne = nativeEvents.get(i);

                // The edges are exclusive, and the first hotspot that contains the point decides;
                // later overlapping hotspots are not checked.
                if (point.x > ne.getX() && point.x < ne.getX() + ne.getWidth() &&
                        point.y > ne.getY() && point.y < ne.getY() + ne.getHeight())
                {
                    // we are over an element
                    // check what event it is
                    ArrayList<String> events = ne.getEvents();

                    // the result boolean
                    boolean result = true;

                    // Any matching type makes the result false: "all" always, "tap" on down or up,
                    // and "hpan" or "vpan" on any move, with no check of direction. An empty event
                    // list leaves the result true.
                    for (int j = 0; j < events.size(); j++)
                    {
                        String eventtype = events.get(j);

                        if (eventtype.equals("all"))
                        {
                            result = false;
                        }
                        else if (ev.getAction() == MotionEvent.ACTION_MOVE && eventtype.equals("hpan"))
                        {
                            result = false;
                        }
                        else if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_DOWN) && eventtype.equals("tap"))
                        {
                            result = false;
                        }
                        else if (ev.getAction() == MotionEvent.ACTION_MOVE && eventtype.equals("vpan"))
                        {
                            result = false;
                        }
                    }

                    return result;
                }
            }

            // nothing found
            return true;
        }
        else
        {
            // nativeEvents not ready yet
            return true;
        }
    }
}
