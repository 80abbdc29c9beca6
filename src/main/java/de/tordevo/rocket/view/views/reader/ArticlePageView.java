/*
 * Shows one reader article in a WebView inside a custom ViewGroup, with a white overlay, a
 * centered loading spinner and caption, and an optional snapshot image and read-progress bar
 * stacked above it. init must run first because it builds the WebView, the JS bridge and all child
 * views. setArticle and then loadContent follow: they load the article's local content.html if it
 * exists, or otherwise schedule a download and wait for a completion or failure broadcast. The web
 * client callbacks then update the UI, push user, issue and font data through the bridge, and
 * track read progress. resume and pause switch the page between active and inactive as the pager
 * moves, and unload and detach release listeners and the WebView.
 */
package de.tordevo.rocket.view.views.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data.ScreenMetrics;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.DigasEntry;
import de.tordevo.rocket.model.data2.HotSpot;
import de.tordevo.rocket.model.data2.LinkTarget;
import de.tordevo.rocket.model.data2.TocResponse;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.jsbridge.JSBridgeManager;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.model.util.network.NetworkUtils;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;
import de.tordevo.rocket.view.views.shared.progress.ProgressView;
import de.tordevo.rocket.view.views.web.NativeEventWebView;
import de.tordevo.rocket.view.views.web.listener.ValueListener;
import de.tordevo.rocket.view.views.web.client.PopupWindowChromeClient;
import de.tordevo.rocket.view.views.web.client.UrlHandlingWebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArticlePageView extends ViewGroup implements JSInterface.BridgeListener, ValueListener {

  /**
   * Callbacks to the pager. onLoadStarted fires on every page start. onLoadFinished fires only
   * when the finished URL contains pageUrl, or right away when loadContent is called after the
   * content has already been loaded.
   */
  public interface PageListener {
    void onLoadStarted();
    void onLoadFinished();
  }

  /**
   * Set by setArticle. Many methods dereference it without a check, so setArticle must run before
   * loading, broadcasting progress or unloading.
   */
  private DigasEntry          article;
  /**
   * Holds the article's digas id, not a full URL. It is used both to build the local content path
   * and as a substring test against loaded URLs and download broadcasts.
   */
  private String              pageUrl;
  private PageListener        pageListener;
  private JSInterface         jsInterface;
  private WebChromeClient     chromeClient;
  private UrlHandlingWebViewClient webViewClient;
  private NativeEventWebView  webView;
  private ImageView           snapshotView;
  private View                overlayView;
  private TextView            loadingText;
  private ProgressBar         loadingProgress;
  private ProgressView        progressView;
  private Runnable            loadRunnable;
  private Runnable            hideSnapshotTask;
  private ActionReceiver      receiver;
  private Handler             handler;
  /**
   * Set to true once a content.html load has been issued, either directly or after a download
   * finishes, so the same content is not loaded twice. resetWebView clears it.
   */
  private boolean             mLoaded             = false;
  /**
   * Read only when init builds the children. snapshotView and progressView exist only if these
   * flags were true at that point.
   */
  private boolean             useSnapshot         = false;
  private boolean             useProgressView     = false;
  /**
   * Marks the page the pager is currently showing. Only an active page reports scroll progress,
   * hides its overlay on page finish, and is affected by pause.
   */
  private boolean             active              = false;
  private boolean             firstPageInPager    = false;
  /**
   * Stays true after the first resume. It gates the one-time advertising handshake and the read
   * tracking on detach.
   */
  private boolean             resumed             = false;
  private boolean             sendTocOnLoad       = false;
  /**
   * Zero means no page has finished since the last page start. trackArticleRead uses it as the
   * start of the reading time.
   */
  private long                pageFinishedTime;
  /**
   * The sentinel -1 means unload has never run. unload stores webView.getProgressFloat() here, and
   * onPageFinished only finishes setup while this is -1 or exactly 100.
   */
  private float               progressOnPause     = -1;
  /**
   * A scroll position waiting to be applied once content has loaded. It is reset to 0 after being
   * applied, so it is used only once.
   */
  private float               pendingScrollPosition;
  /**
   * The last scroll distance reported by the WebView. It is kept even while the page is inactive,
   * so resume can broadcast it again.
   */
  private int                 lastDistance = 0;
  /**
   * The Y coordinate of the last ACTION_DOWN while in fullscreen. Later move, cancel and up events
   * are pinned to it.
   */
  private float               touchDownY = 0;
  private boolean             fullscreen = false;
  private JSBridgeManager     bridgeManager;

  public ArticlePageView(Context context) {
    super(context);
  }

  public ArticlePageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Must be called once before any other method, since setArticle, loadContent and the callbacks
   * all use the objects created here. Children are added in z-order: WebView, snapshot, white
   * overlay, spinner, caption, then the progress bar on top.
   */
  public void init() {
    AppLog.debug("ArticlePageView init");

    handler = new Handler();
    jsInterface = new JSInterface(getContext());
    jsInterface.setBridgeListener(this);

    webViewClient = new UrlHandlingWebViewClient() {

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AppLog.debug("ArticlePageView WebView onPageStarted: url = " + url);
        if(pageListener != null) pageListener.onLoadStarted();
        overlayView.setAlpha(1f);
        loadingProgress.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        // Resetting to 0 stops trackArticleRead from measuring time until the new page finishes.
        pageFinishedTime = 0;
        if (getContext() != null) {
          LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_HIDE_LOADING_OVERLAY"));
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        AppLog.debug("ArticlePageView WebView debug onPageFinished: url = " + url);
        AppLog.debug("ArticlePageView WebView debug mPageUrl: = " + pageUrl);
        AppLog.debug("ArticlePageView WebView debug onPageFinished: mProgressOnPause = " + progressOnPause);

        // The substring check keeps the error page or about:blank from reporting the article as
        // loaded, because pageUrl is the digas id.
        if(pageListener != null && url.contains(pageUrl)) pageListener.onLoadFinished();
        pageFinishedTime = System.currentTimeMillis();

        // After unload, progressOnPause holds the saved value. Unless that value is exactly 100,
        // later finishes skip all of the setup below.
        if (progressOnPause < 0 || progressOnPause == 100) {
          // With distance 0, the read part is one screen height, so a short article can count as
          // read as soon as it loads.
          calculateReadProgress(0);
          if (pendingScrollPosition > 0f) {
            webView.setInitialScrollPosition(pendingScrollPosition);
            pendingScrollPosition = 0f;
          }

          loadingProgress.setVisibility(View.GONE);
          loadingText.setVisibility(View.GONE);
          webView.setVisibility(View.VISIBLE);

          if (url.contains(pageUrl)) {
            sendUserUpdate();
            sendIssueUpdate();
            applyFontSize(getContext());
            bridgeManager.resume();
            // Bridge updates are sent only once the real article page has finished, because the
            // error page or a blank page would not handle them.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_HIDE_LOADING_OVERLAY"));
          }

          // The first page of the pager may not have been resumed yet, so firstPageInPager lets it
          // reveal itself and resume as soon as it loads.
          if (active || firstPageInPager) {
            hideOverlay();
            resume();
          }
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AppLog.debug("ArticlePageView shouldOverrideUrlLoading");
        return super.shouldOverrideUrlLoading(view, url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AppLog.debug("ArticlePageView onReceivedError failingUrl: " + failingUrl);
        // Any load error replaces the content with the issue's shared error page.
        // loadArticleContent later recognises that page by "error.html" in its URL and resets it.
        String errorUrl = FileHelper.getIssueContentUrl(getContext(), article.getIssueId(), "shared/error.html", false, null);
        webView.loadUrl(errorUrl);
      }
    };

    chromeClient = new PopupWindowChromeClient() {

      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        AppLog.debug("ArticlePageView onCreateWindow");
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        AppLog.debug("ArticlePageView chromeClient onConsoleMessage: " + cm.message());
        return super.onConsoleMessage(cm);
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AppLog.debug("ArticlePageView chromeClient onJsAlert message:  " + message);
        AppLog.debug("ArticlePageView chromeClient onJsAlert url:  " + url);
        return super.onJsAlert(view, url, message, result);
      }
    };

    // NativeEventWebView takes the clients and the JS interface at construction. Multiple windows
    // are enabled so that PopupWindowChromeClient.onCreateWindow is called for popups.
    webView = new NativeEventWebView(getContext(), webViewClient, chromeClient, jsInterface);
    webView.getSettings().setSupportMultipleWindows(true);
    LinearLayout.LayoutParams webviewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    webView.setLayoutParams(webviewParams);
    webView.setListener(this);
    addView(webView);
    // The bridge manager is also registered as the bridge-ready listener, so it learns when the
    // page's JS side is ready for calls.
    bridgeManager = new JSBridgeManager(getContext(), webView);
    webView.setListener(this);
    jsInterface.setBridgeListener(this);
    jsInterface.setBridgeReadyListener(bridgeManager);

    if (useSnapshot) {
      snapshotView = new ImageView(getContext());
      snapshotView.setVisibility(View.INVISIBLE);
      addView(snapshotView);
    }

    overlayView = new View(getContext());
    overlayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    overlayView.setBackgroundColor(getResources().getColor(R.color.white));
    addView(overlayView);

    // The spinner and caption get fixed sizes here, but onLayout positions them against the screen
    // size, not this view's bounds.
    int loaderSize = getResources().getDimensionPixelSize(R.dimen.reader_article_loaderanimation_width);
    LinearLayout.LayoutParams loaderLp = new LinearLayout.LayoutParams(loaderSize, loaderSize);
    loadingProgress = new ProgressBar(getContext());
    loadingProgress.setVisibility(GONE);
    loadingProgress.setLayoutParams(loaderLp);
    DataUtils.tintProgressBar(loadingProgress);
    addView(loadingProgress);

    LayoutParams loaderTextLp = new LayoutParams(
        getResources().getDimensionPixelSize(R.dimen.reader_article_loader_text_width),
        getResources().getDimensionPixelSize(R.dimen.reader_article_loader_text_height)
    );
    loadingText = new TextView(getContext());
    loadingText.setVisibility(GONE);
    loadingText.setLayoutParams(loaderTextLp);
    loadingText.setGravity(Gravity.CENTER_HORIZONTAL);
    addView(loadingText);

    if (useProgressView) {
      progressView = new ProgressView(getContext());
      progressView.setProgress(0);
      addView(progressView);
    }
  }

  /**
   * Does nothing when there is no current issue. If content is not yet loaded, it loads the local
   * file when present. If the file is missing and there is no connection, it shows the error page,
   * but only if the WebView has no URL yet. With a connection, it schedules a download and waits
   * for the download broadcast. If content is already loaded, it only notifies the listener and
   * applies a pending scroll.
   */
  private void loadArticleContent() {
    AppLog.debug("### ArticlePageView loadContent mLoaded: " + mLoaded);

    if (IssueStatusProvider.getInstance(getContext()).getCurrentIssue() != null) {
      if (!mLoaded) {
        String issueId = IssueStatusProvider.getInstance(getContext()).getCurrentIssue().getKey();
        // The true variant of getIssueContentUrl is used as a filesystem path for the existence
        // check, while the false variant below gives the URL that is handed to loadUrl.
        File file = new File(FileHelper.getIssueContentUrl(getContext(), issueId, pageUrl, true, "content.html"));
        AppLog.debug("ArticlePageView loadContent file.exists(): " + file.exists() + " file: " + FileHelper.getIssueContentUrl(getContext(), issueId, pageUrl, true, "content.html"));
        if (file.exists()) {
          Map<String, String> headers = new HashMap<>();
          headers.put("Authorization", "Bearer");
          String url = FileHelper.getIssueContentUrl(getContext(), issueId, pageUrl, false, "content.html");
          webView.loadUrl(url, headers);
          mLoaded = true;
          loadingText.setText(getResources().getString(R.string.reader_loader_text_opening));
        } else {
          // check network connection
          String errorUrl = FileHelper.getIssueContentUrl(getContext(), article.getIssueId(), "shared/error.html", false, null);
          // A connection type of 0 is treated as offline. When offline with a page already shown,
          // nothing changes.
          if (NetworkUtils.getConnectionType(getContext()) == 0 && webView.getUrl() == null) {
            if (article != null) {
              webView.loadUrl(errorUrl);
            }

          } else if (NetworkUtils.getConnectionType(getContext()) != 0) {
            final boolean fullAccess = IssueStatusProvider.getInstance(getContext()).hasFullAccess();

            // schedule a download of the article if a toc is available
            TocResponse toc = IssueStatusProvider.getInstance(getContext()).getCurrentToc();
            if (toc != null && toc.getToc() != null) {
              // Any earlier pending download for this page is cancelled first, so repeated calls
              // within the one-second delay start only one download.
              handler.removeCallbacks(loadRunnable);
              loadRunnable = new Runnable() {
                @Override
                public void run() {
                  // The download is keyed by the article's issue id and digas id. ActionReceiver
                  // then loads the content when the matching completion broadcast arrives.
                  LocalDownloadManager.getInstance(getContext()).startNewDownloadFromDigasId(article.getIssueId(), article.getDigasId(), false, fullAccess, false);
                }
              };
              handler.postDelayed(loadRunnable, 1000);
            }

            // reset error page if not downloaded until now
            if (webView.getUrl() != null && webView.getUrl().contains("error.html")) {
              // Clearing the error page also clears mLoaded and loads about:blank, so the
              // downloaded article can replace it later.
              resetWebView();
            }
            loadingProgress.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(getResources().getString(R.string.reader_loader_text_loading));
            if (getContext() != null) {
              LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_HIDE_LOADING_OVERLAY"));
            }
          }
        }
      } else {
        if (article != null) {
          if(pageListener != null) pageListener.onLoadFinished();
          if (pendingScrollPosition > 0f) {
            webView.setInitialScrollPosition(pendingScrollPosition);
            pendingScrollPosition = 0f;
          }
        }
      }
    }
  }

  /**
   * Hides the overlay immediately only if the page has already finished; otherwise onPageFinished
   * does it. It also undoes any shrink applied by setScale, and re-sends the current progress and
   * last distance so listeners match this page.
   */
  public void resume() {
    AppLog.debug("ArticlePageView resume: " + getTag());
    if (webViewClient.getPageFinished()) {
      hideOverlay();
    }
    if (!resumed) {
      // The advertising handshake is sent only on the first resume of this view.
      sendAdvertisingHandshake();
    }
    resumed = true;
    active = true;
    bridgeManager.resume();
    if (useSnapshot) {
      scheduleSnapshotHide();
    }
    webView.setVisibility(View.VISIBLE);
    setProgress(webView.getProgressFloat());
    sendProgressBroadcast(webView.getProgressFloat(), lastDistance);
    setScaleX(1);
    setScaleY(1);
  }

  /**
   * Does nothing for a page that is not active. Setting the progress to 0 also hides progressView
   * through setProgress.
   */
  public void pause(boolean disableSnapshots) {
    AppLog.debug("ArticlePageView pause: " + getTag());

    if (active) {
      active = false;
      bridgeManager.pause();
      setProgress(0);
      if (useSnapshot) {
        clearSnapshot();
        if (!disableSnapshots) {
          snapshotView.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  public void loadContent(PageListener pl) {
    AppLog.debug("ArticlePageView loadContent");
    setPageListener(pl);
    loadArticleContent();
  }

  /**
   * Children are laid out only when the bounds change. The full-size layers share this view's
   * bounds, while the spinner and caption are centered on screen metrics. For example, with a
   * screen width of 1080 and a loader width of 96, loaderLeft is 540 - 48 = 492.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (changed) {
      if (webView != null) {
        webView.layout(l, t, r, b);
      }
      if (null != snapshotView) {
        snapshotView.layout(l, t, r, b);
      }
      if (null != overlayView) {
        overlayView.layout(l, t, r, b);
      }

      if (loadingProgress != null) {
        int loaderLeft = ScreenMetrics.getInstance(getContext()).getScreenWidth() / 2 - getResources().getDimensionPixelSize(R.dimen.reader_article_loaderanimation_width) / 2;
        int loaderTop = ScreenMetrics.getInstance(getContext()).getScreenHeight() / 2 - getResources().getDimensionPixelSize(R.dimen.reader_article_loaderanimation_width) / 2;
        int loaderRight = loaderLeft + getResources().getDimensionPixelSize(R.dimen.reader_article_loaderanimation_width);
        int loaderBottom = loaderTop + getResources().getDimensionPixelSize(R.dimen.reader_article_loaderanimation_width);
        loadingProgress.layout(loaderLeft, loaderTop, loaderRight, loaderBottom);

        if (loadingText != null) {
          int loaderTextLeft = ScreenMetrics.getInstance(getContext()).getScreenWidth() / 2 - getResources().getDimensionPixelSize(R.dimen.reader_article_loader_text_width) / 2;
          // The caption sits below the spinner's bottom edge, shifted down by the vertical-offset
          // dimension.
          int loaderTextTop = loaderBottom + getResources().getDimensionPixelSize(R.dimen.reader_article_loader_text_vertical_offset);
          int loaderTextRight = loaderTextLeft + getResources().getDimensionPixelSize(R.dimen.reader_article_loader_text_width);
          int loaderTextBottom = loaderTextTop + getResources().getDimensionPixelSize(R.dimen.reader_article_loader_text_height);
          loadingText.layout(loaderTextLeft, loaderTextTop, loaderTextRight, loaderTextBottom);
        }
      }

      if (progressView != null) {
        int offset = getResources().getDimensionPixelOffset(R.dimen.spiegel_button_height);

        // The progress bar starts below a button-height offset and uses its measured size, which
        // onMeasure derives from the layout params set there.
        progressView.layout(0, offset, progressView.getMeasuredWidth(), progressView.getMeasuredHeight() + offset);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    if (progressView != null) {
      // The bar's height is the screen height minus the button height, and its width is the
      // progressbar-height dimension. These params must be set before measureChildren so the bar
      // is measured with them.
      int height = ScreenMetrics.getInstance(getContext()).getScreenHeight() - getResources().getDimensionPixelOffset(R.dimen.spiegel_button_height);
      progressView.setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(R.dimen.reader_progressbar_height), height));
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measureChildren(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Needs init first, because jsInterface is used. A null article is ignored. Position 0 marks the
   * page as active, so the first article reveals itself and reports progress without a separate
   * resume.
   */
  public void setArticle(DigasEntry article, int position) {
    if (article != null) {
      setTag(article.getDigasId());
      this.article = article;
      this.pageUrl = article.getDigasId();
      jsInterface.setId(article.getDigasId());
      if (position == 0) {
        active = true;
      }
    }
  }

  /**
   * The receiver is registered on attach and unregistered on detach, so download and JS events
   * reach only pages that are attached to a window.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    AppLog.debug("ArticlePageView onAttachedToWindow");

    // register broadcast receiver
    receiver = new ActionReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("ACTION_DOWNLOAD_ARTICLE_COMPLETE");
    filter.addAction("ACTION_DOWNLOAD_ARTICLE_FAILED");
    filter.addAction("ACTION_JS_TOGGLE_DEBUG");
    filter.addAction("ACTION_JS_PREVENT_NATIVE_EVENTS");
    filter.addAction("ACTION_JS_LEAVE_FULLSCREEN");
    filter.addAction("ACTION_JS_ENTER_FULLSCREEN");
    filter.addAction("ACTION_JS_CHANGE_FONTSIZE");
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    AppLog.debug("ArticlePageView onDetachedFromWindow");
    // Tracking runs before the WebView is destroyed, while article and timing data are still in
    // place.
    trackArticleRead();
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    receiver = null;
    webView.destroy();
    jsInterface.removeBridgeListener();
    jsInterface.removeBridgeReadyListener();
  }

  @Override
  public void onNavigate(LinkTarget target) {
    if (!TextUtils.isEmpty(target.getType()) && target.getType().equals("article")) {

      Intent intent = new Intent("ACTION_NAVIGATE_TO_ARTICLE");
      if (IssueStatusProvider.getInstance(getContext()).getCurrentIssue() != null) {
        intent.putExtra("EXTRA_READER_ISSUE_ID", IssueStatusProvider.getInstance(getContext()).getCurrentIssue().getKey());
      }
      intent.putExtra("EXTRA_READER_DIGAS_ID", target.getTarget());
      LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(intent);
    }
  }

  @Override
  public void onValueChanged(float progress, int distance) {
    lastDistance = distance;

    if (active) {
      calculateReadProgress(distance);
      sendProgressBroadcast(progress, distance);
    }
  }

  private void sendProgressBroadcast(float progress, int distance) {
    Intent intent = new Intent("ACTION_READER_UPDATE_SCROLL_PROGRESS");
    intent.putExtra("EXTRA_READER_SCROLL_PROGRESS", progress);
    intent.putExtra("EXTRA_READER_SCROLL_DISTANCE", distance);
    intent.putExtra("EXTRA_READER_DIGAS_ID", article.getDigasId());
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

  /**
   * Computes read / (contentHeight * scale) * 100, truncated to an int, where read is the scroll
   * distance plus one screen height. For example, content 2000 at scale 1.5 with distance 600 and
   * a screen height of 1200 gives 1800 / 3000 = 0.6, so 60. The stored progress only ever rises,
   * and a content height of 0 leaves it unchanged.
   */
  private void calculateReadProgress(int distance) {
    int read = distance + ScreenMetrics.getInstance(getContext()).getScreenHeight();

    AppLog.debug("calculateReadProgress getContentHeight: " + webView.getContentHeight());
    AppLog.debug("calculateReadProgress getScale: " + webView.getScale());
    AppLog.debug("calculateReadProgress read: " + read);

    if (webView.getContentHeight() > 0) {
      int readProgress = (int) (1 / ((webView.getContentHeight() * webView.getScale()) / (double) read) * 1000 / 10);

      if (readProgress > article.getProgress()) {
        article.setProgress(readProgress);
      }
    }
    AppLog.debug("calculateReadProgress readProgress: " + article.getProgress());
  }

  /**
   * Clearing the cache and loading about:blank also resets mLoaded, so the next loadArticleContent
   * or download completion will load content.html again.
   */
  public void resetWebView() {
    AppLog.debug("ArticlePageView resetWebview");
    if (webView != null) {
      webView.clearCache(true);
      mLoaded = false;
      webView.loadUrl("about:blank");
    }
  }

  /**
   * Sent only for a preview issue.
   */
  public void sendUserUpdate() {
    if (IssueStatusProvider.getInstance(getContext()).isCurrentPreview() && webView != null && jsInterface != null) {
      bridgeManager.userupdate(0);
    }
  }

  /**
   * Also limited to preview issues, and skipped when no price is known for the current issue.
   */
  public void sendIssueUpdate() {
    if (IssueStatusProvider.getInstance(getContext()).isCurrentPreview() && webView != null && jsInterface != null) {
      Article issue = IssueStatusProvider.getInstance(getContext()).getCurrentIssue();
      String price = InAppPurchaseManager.getInstance(getContext()).getPriceForIssue(issue);
      if (!TextUtils.isEmpty(price)) {
        bridgeManager.issueupdate(price);
      }
    }
  }

  public void sendAdvertisingHandshake() {
    if (webView != null && jsInterface != null && article != null) {
      bridgeManager.advertisingHandshake(article.getDigasId());
    }
  }

  public void exitFullscreen() {
    if (webView != null && jsInterface != null) {
      if (article != null) {
        AppLog.debug("exitFullscreen " + article.getDigasId());
      }
      bridgeManager.exitfullscreen();
    }
  }

  /**
   * A value of exactly 0 hides the bar, and any other value shows it.
   */
  public void setProgress(float p) {
    if (progressView != null) {
      progressView.setProgress(p);
      if (p == 0) {
        progressView.setVisibility(View.INVISIBLE);
      } else {
        progressView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void hideProgress() {
    if (progressView != null) {
      progressView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Used when leaving fullscreen. It brings the bar back only if it had progress, which matches
   * setProgress hiding it at 0.
   */
  private void showProgress() {
    if (progressView != null && progressView.getProgress() > 0) {
      progressView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The snapshot is hidden and its bitmap released 500 ms after resume. clearSnapshot cancels this
   * task if the page is paused first.
   */
  private void scheduleSnapshotHide() {
    hideSnapshotTask = new Runnable() {
      @Override
      public void run() {
        if (snapshotView != null) {
          snapshotView.setVisibility(View.INVISIBLE);
          snapshotView.setImageBitmap(null);
        }
      }
    };
    handler.postDelayed(hideSnapshotTask, 500);
  }

  /**
   * The fade runs only while the overlay is fully opaque, so repeated calls fade once per page
   * start. The pending TOC open is sent only once, on the first reveal after
   * setSendOpenTocEventOnLoaded(true).
   */
  private void hideOverlay() {
    if (overlayView.getAlpha() == 1) {
      overlayView.animate().alpha(0f).setDuration(200);

      if (sendTocOnLoad) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_OPEN_TOC"));
        sendTocOnLoad = false;
      }
    }
  }

  private void clearSnapshot() {
    // cancel a pending hide and clear the snapshot bitmap
    if (handler != null && hideSnapshotTask != null) {
      handler.removeCallbacks(hideSnapshotTask);
    }

    if (snapshotView != null) {
      snapshotView.setImageBitmap(null);
    }
  }

  /**
   * Returns true when there is no WebView. Otherwise it returns false in fullscreen, and in any
   * other case defers to what the WebView allows for that event.
   */
  public boolean shouldHandleTouch(MotionEvent event) {
    return webView == null || (webView.allowsTouch(event) && !fullscreen);
  }

  public void resetScrollPosition() {
    if (webView != null) {
      webView.setInitialScrollPosition(0);
    }
  }

  /**
   * Values in (0, 0.5) map to 1 - f, values in [0.5, 1) map to f, and all other values give 1. The
   * result is then clamped to at least 0.97. For example, 0.02 gives 0.98, 0.2 gives 0.8 and then
   * 0.97, and 0.99 stays 0.99. resume resets the scale to 1.
   */
  public void setScale(float f) {
    float scale = 1f;
    if (f > 0 && f < 0.5) {
      scale = 1 - f;
    } else if (f >= 0.5 && f < 1) {
      scale = f;
    }

    if (scale < 0.97f) {
      scale = 0.97f;
    }

    setScaleX(scale);
    setScaleY(scale);
  }

  public boolean isActive() {
    return active;
  }
  public void setActive(boolean value) {
    active = value;
  }

  /**
   * Reads the saved reader font size, defaulting to "medium", and forwards the string unchanged to
   * the page.
   */
  private void applyFontSize(Context context) {
    if (webView != null && jsInterface != null) {
      String fontSize = PreferenceHelper.getBasicsString(context, R.string.pref_basic_reader_settings_fontsize, "medium");
      bridgeManager.fontsize(fontSize);
    }
  }

  public void setFirstPageInPager(boolean value) {
    this.firstPageInPager = value;
  }

  /**
   * Stored here and applied after the next finished load of the article, or at once by loadContent
   * if the content is already loaded.
   */
  public void setInitialScrollPosition(float position) {
    pendingScrollPosition = position;
  }

  /**
   * Handles local broadcasts for this page. Download results are acted on only when both the issue
   * id matches the current issue and pageUrl contains the digas id, since several pages may
   * receive the same broadcast.
   */
  private class ActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("ACTION_DOWNLOAD_ARTICLE_COMPLETE")) {

        String digasId = intent.getStringExtra("EXTRA_READER_DIGAS_ID");
        String articleIssueId = intent.getStringExtra("EXTRA_READER_ISSUE_ID");


        if (articleIssueId != null && IssueStatusProvider.getInstance(context).getCurrentIssue() != null && articleIssueId.equals(IssueStatusProvider.getInstance(context).getCurrentIssue().getKey())) {
          if (!TextUtils.isEmpty(digasId)) {
            AppLog.debug("ArticlePageView ACTION_DOWNLOAD_ARTICLE_COMPLETE digasId: " + digasId);

            if (pageUrl.contains(digasId)) {
              // mLoaded guards against loading twice if a completion broadcast arrives after a
              // local load was already issued.
              if (!mLoaded) {
                AppLog.debug("ArticlePageView ACTION_DOWNLOAD_ARTICLE_COMPLETE mWebView.getUrl: " + webView.getUrl());
                mLoaded = true;
                String localUrl = FileHelper.getIssueContentUrl(getContext(), IssueStatusProvider.getInstance(getContext()).getCurrentIssue().getKey(), pageUrl, false, "content.html");
                webView.loadUrl(localUrl);
              }
            }
          }
        }
      } else if (intent.getAction().equals("ACTION_DOWNLOAD_ARTICLE_FAILED")) {
        String digasId = intent.getStringExtra("EXTRA_READER_DIGAS_ID");
        String articleIssueId = intent.getStringExtra("EXTRA_READER_ISSUE_ID");

        if (articleIssueId != null && IssueStatusProvider.getInstance(context).getCurrentIssue() != null && articleIssueId.equals(IssueStatusProvider.getInstance(context).getCurrentIssue().getKey())) {
          if (!TextUtils.isEmpty(digasId) && pageUrl.contains(digasId)) {
            AppLog.debug("ArticlePageView onReceive load Error for article: " + digasId);
            String errorUrl = FileHelper.getIssueContentUrl(getContext(), articleIssueId, "shared/error.html", false, null);
            webView.loadUrl(errorUrl);
          }
        }
      } else if (intent.getAction().equals("ACTION_JS_TOGGLE_DEBUG")) {
        if (jsInterface != null && webView != null) {
          bridgeManager.toggleDebug();
        }
      } else if (intent.getAction().equals("ACTION_JS_PREVENT_NATIVE_EVENTS")) {
        String digasId = intent.getStringExtra("EXTRA_READER_DIGAS_ID");
        // The teaser list is parsed before the id check, but it is applied only to the page whose
        // article digas id matches the extra.
        ArrayList<HotSpot> teasers = SpiegelResponseParser.parseTeaserList(intent.getStringExtra("EXTRA_JS_PREVENT_NATIVE_EVENTS"));
        if (article != null && !TextUtils.isEmpty(digasId) && article.getDigasId().equals(digasId) && webView != null) {
          webView.setNativeEvents(teasers);
        }
      } else if (intent.getAction().equals("ACTION_JS_LEAVE_FULLSCREEN")) {
        // Leaving fullscreen restores the bar and normal touch handling. The fullscreen flag makes
        // shouldHandleTouch return false while the page is fullscreen.
        showProgress();
        removeTouchListener();

        fullscreen = false;
      } else if (intent.getAction().equals("ACTION_JS_ENTER_FULLSCREEN")) {
        hideProgress();
        installTouchListener();

        fullscreen = true;
      } else if (intent.getAction().equals("ACTION_JS_CHANGE_FONTSIZE")) {
        applyFontSize(context);
      }
    }
  }

  /**
   * Cancels a pending download, saves the progress value for onPageFinished, stops loading, and
   * detaches the clients, bridge listeners and page listener. After this, the web client's
   * callbacks on this view no longer run. The article must have been set.
   */
  public void unload() {
    AppLog.debug("### ArticlePageView unload() - digasId: " + article.getDigasId());

    handler.removeCallbacks(loadRunnable);

    progressOnPause = webView.getProgressFloat();

    webView.stopLoading();
    webView.setWebChromeClient(null);
    webView.setWebViewClient(null);

    jsInterface.removeBridgeListener();
    jsInterface.removeBridgeReadyListener();

    setPageListener(null);

  }

  private void removeTouchListener() {
    if (webView != null) {
      webView.setOnTouchListener(null);
    }
  }

  /**
   * Records a read only after the page was resumed and more than 2000 ms have passed since the
   * last page finish. For example, a finish 5000 ms before detach reports a duration of 5000 along
   * with the stored read progress.
   */
  public void trackArticleRead() {
    if (resumed) {
      long finishedTime = System.currentTimeMillis();
      if (pageFinishedTime > 0 && finishedTime - pageFinishedTime > 2000) {//wait for 2 seconds
        long duration = finishedTime - pageFinishedTime;

        LocalyticsManager.getInstance(getContext()).trackArticleRead(article.getIssueId(), article.getDigasId(), article.getJson(), duration, article.getProgress());
      }
    }
  }

  /**
   * In fullscreen, each move, cancel and up event is given the Y coordinate of the down event, so
   * only horizontal movement reaches the WebView. Returning false lets the WebView still handle
   * every event.
   */
  private void installTouchListener() {
    if (webView != null) {
      webView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              touchDownY = event.getY();
              break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
              event.setLocation(event.getX(), touchDownY);
              break;
          }
          return false;
        }
      });
    }
  }

  /**
   * When enabled, the next overlay fade sends ACTION_OPEN_TOC and then clears the flag.
   */
  public void setSendOpenTocEventOnLoaded(boolean enabled) {
    sendTocOnLoad = enabled;
  }

  public int getLastDistance() { return lastDistance; }

  private void setPageListener(PageListener listener) {
    this.pageListener = listener;
  }

  public DigasEntry getArticle() {
    return this.article;
  }
}
