/*
 * Runs the home screen for the current issue. It shows the cover and background images, an
 * optional cover video on a TextureView, the read, download and reload buttons, a header menu and
 * a web view that loads a page built for that issue under the native content. The issue always
 * comes from the IssueStatusProvider singleton, and the MainActivity callbacks for access,
 * table-of-contents and download events re-run updateDownloadButton and updateReadButton.
 * Navigation, dialogs and fragment swaps are requested by LocalBroadcastManager intents.
 * inflateViewAndSetup builds the views and can run again; saveStateToArguments keeps state in the
 * arguments Bundle across those rebuilds.
 */
package de.tordevo.rocket.view.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.AppRateManager;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data.ScreenMetrics;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.ArticleState;
import de.tordevo.rocket.model.data2.DigasEntry;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.data2.LinkTarget;
import de.tordevo.rocket.model.data2.Paths;
import de.tordevo.rocket.model.data2.TaggedValue;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.download.LoadCoverVideoTask;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.network.NetworkUtils;
import de.tordevo.rocket.model.util.jsbridge.JSBridgeManager;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.view.touch.SwipeTouchListener;
import de.tordevo.rocket.view.views.cover.CoverOverlay;
import de.tordevo.rocket.view.views.shared.CustomScrollView;
import de.tordevo.rocket.view.views.shared.TransparentPseudoActionbar;
import de.tordevo.rocket.view.views.shared.progress.DownloadProgressState;
import de.tordevo.rocket.view.views.web.NativeEventWebView;
import de.tordevo.rocket.view.views.web.client.UrlHandlingWebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Acts as the TextureView surface listener for the cover video, a MainActivity listener for issue
 * and download events, the JS bridge listener and the scroll listener. The view fields below point
 * into the current inflation and are reassigned each time inflateViewAndSetup runs, so a reference
 * kept across a rebuild points at detached views.
 */
public class HomeCoverFragment extends BaseFragment implements TextureView.SurfaceTextureListener, MainActivity.MainActivityListener, JSInterface.BridgeListener, CustomScrollView.ScrollListener {

    /**
     * Keys of the arguments Bundle. That Bundle lives as long as the fragment and outlasts each
     * inflation, so it carries the issue id, the split button alpha, the download button
     * visibility and the web-view flag from one layout to the next.
     */
    public static String argIssueId = "ARGUMENT_ISSUE_ID";
    public static String argScrollPosition = "ARGUMENT_SCROLL_POSITION";
    public static String argButtonAlpha = "ARGUMENT_BUTTON_ALPHA";
    public static String argDownloadButtonVisible = "ARGUMENT_DOWNLOAD_BUTTON_VISIBLE";
    public static String argShowWebView = "ARGUMENT_SHOW_WEBVIEW";

    /**
     * Set in onCreate from build type 2. setupHeaderAndMenu uses it to decide whether the menu
     * button is visible, and onCreate runs before onCreateView, so the real value is in place by
     * then.
     */
    private boolean previewBuild = true;

    private View menuButton;
    private Button readButton;

    /**
     * Gate read by the click and touch listeners. onShowLoadingOverlay clears it and
     * onHideLoadingOverlay sets it again, so clicks made while the loading overlay shows do
     * nothing.
     */
    private boolean interactionEnabled = true;
    private DownloadProgressState downloadProgress;
    private Button downloadButton;
    private Button reloadButton;
    /**
     * Assigned only inside the arguments branch of inflateViewAndSetup, so it stays null when the
     * fragment has no arguments. The null checks in onAccessChecked, onPopBackstackToHome and
     * saveStateToArguments depend on that.
     */
    private View splitButton;

    /**
     * Non-null only between zoomCoverImage and onHomeCoverCloseAnimationComplete. consumeBackPress
     * takes the back press only while it is set, and onConfigurationChanged re-anchors it to the
     * new cover view.
     */
    private CoverOverlay transitionOverlay;
    private ImageView coverImage;
    private ImageView backgroundImage;
    private ImageView progressImage;
    TransparentPseudoActionbar actionBar;
    private View settingsButton;

    private WebView webView;
    private UrlHandlingWebViewClient webViewClient;

    private JSInterface jsInterface;
    private JSBridgeManager bridgeManager;



    TextureView videoView = null;
    ImageView zoomButton;
    ImageView soundToggleButton;
    ImageView restartButton;
    /**
     * Set by the reload button after an issue is deleted. The next onTocDownloadComplete clicks
     * the read button once and clears the flag; onDownloadTocFailed also clears it.
     */
    private boolean startReadingOnToc;
    /**
     * Reset to false by each inflation, so showIssueInformation may start the cover video task
     * once for each new set of views.
     */
    boolean coverVideoInitialized = false;

    /**
     * Created in onSurfaceTextureAvailable and released and set to null by resetMediaPlayer. The
     * sound and restart methods do nothing while it is null.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Hold the latest hide-controls callback, so cancelHideControls can remove it before a new
     * 4000 ms timer is posted.
     */
    private Handler hideHandler;
    private Runnable hideRunnable;
    /**
     * Sound toggle state. It is a field, not tied to a view, so it keeps its value across
     * reinflation; setVideoSound(false) reads it to pick the volume.
     */
    private boolean videoMuted;
    /**
     * Set to true at the end of the first inflation. It stops onIssueInformationAvailable from
     * touching videoView and the other views before they exist.
     */
    private boolean viewInflated = false;
    /**
     * Set by the web view client's onReceivedError and cleared when setupWebView or
     * loadWebViewContent starts a new page. While it is true, scheduleLayoutAnimation does not run
     * the layout animation.
     */
    private boolean webViewFailed;
    private ScrollView scrollView;

    /**
     * The issue id stored here only lasts until the first inflation. inflateViewAndSetup and
     * showIssueInformation replace argIssueId with the key of the provider's current issue.
     */
    public static HomeCoverFragment newInstance(String selectedIssueId) {
        HomeCoverFragment fragment = new HomeCoverFragment();
        Bundle args = new Bundle();
        args.putString(argIssueId, selectedIssueId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("HomeCoverFragment onCreate");
        // Compares the build type with 2. Only the result is kept; inflateViewAndSetup reads the
        // same build type again to decide whether the reload button exists.
        previewBuild = AppInfo.getInstance(getActivity()).getBuildType() == 2;

        // Hides the activity's loading overlay as soon as the fragment is created, not after the
        // layout is ready.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_HIDE_LOADING_OVERLAY"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("HomeCoverFragment onCreateView");
        // A bare FrameLayout is the fragment's root for its whole life. inflateViewAndSetup
        // empties and refills it, which lets reinflateLayout pass getView() as the container
        // without replacing the root.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        inflateViewAndSetup(inflater, frameLayout, savedInstanceState);
        return frameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // State is written to the arguments first, so the web-view flag and button state are still
        // readable when the layout is rebuilt next.
        saveStateToArguments();
        // Only screen layout sizes other than 2 are rebuilt. Their header and content stubs are
        // chosen by orientation in setupWebView, so a rotation needs new views. Size 2 keeps its
        // views, web view and player.
        if (ScreenMetrics.getInstance(getActivity().getApplicationContext()).getScreenLayoutSize() != 2) {
            resetWebView();
            resetMediaPlayer();
            reinflateLayout();
        }

        // After a rebuild, coverImage is a new view, so an open zoom overlay is pointed at it to
        // animate back to the right place.
        if (transitionOverlay != null && coverImage != null) {
            transitionOverlay.setSourceView(coverImage);
        }

    }

    private void reinflateLayout() {

        AppLog.debug("HomeCoverFragment reInflate");

        // A null saved state is passed, so the delayed web-view and scroll restore in
        // inflateViewAndSetup is skipped for reinflation.
        inflateViewAndSetup(LayoutInflater.from(getActivity()), (ViewGroup) getView(), null);

        // Calls onResume by hand to reload the cover and background into the new image views. This
        // also sends the enter-home broadcast again and may request the current issue if the
        // ten-minute limit has passed.
        onResume();
    }

    @Override
    public void onReinflateFragment() {
        // The new views start the video again, so the playing player is released first.
        resetMediaPlayer();
        reinflateLayout();
    }

    private void inflateViewAndSetup(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the previous inflation's views. Inflating with the container as root attaches
        // the layout and returns the container, so view and container are the same object below.
        container.removeAllViewsInLayout();
        View view = inflater.inflate(R.layout.fragment_home, container);

        final CustomScrollView customScrollView = (CustomScrollView) view.findViewById(R.id.scrollview);
        customScrollView.setListener(this);

        // Header and web-view setup come first. setupWebView also assigns scrollView and may
        // create webView, both of which the web-view restore below and the delayed scroll restore
        // need.
        setupHeaderAndMenu(view);
        setupWebView(getActivity().getApplicationContext(), view);


        coverImage = (ImageView) view.findViewById(R.id.cover_image);
        backgroundImage = (ImageView) view.findViewById(R.id.background_image);
        progressImage = (ImageView) view.findViewById(R.id.home_cover_progress);

        actionBar = (TransparentPseudoActionbar) view.findViewById(R.id.transparent_actionbar);
        // The new scroll view starts at the top, so the pseudo action bar's scroll offset goes
        // back to 0 to match.
        actionBar.setScrollOffset(0);

        readButton = (Button) view.findViewById(R.id.button_main);
        // Starts hidden. updateReadButton shows it only when a current issue exists, and the
        // download events hide and show it later.
        setViewVisibility(readButton, View.INVISIBLE);


        reloadButton = (Button) view.findViewById(R.id.button_internal_reload);
        // The reload button exists only for build type 2. Otherwise it is hidden and nulled, and
        // every later setViewVisibility call tolerates the null.
        if (AppInfo.getInstance(getActivity()).getBuildType() == 2) {
            setViewVisibility(reloadButton, View.INVISIBLE);
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HomeCoverFragment.this.getArguments() != null) {
                        // Deletes the stored issue content and marks that reading should start.
                        // The flag is used by the next onTocDownloadComplete.
                        FileHelper.deleteIssue(getActivity(), getArguments().getString(HomeCoverFragment.argIssueId), true);
                        startReadingOnToc = true;
                    }
                }
            });
        } else {
            reloadButton.setVisibility(View.GONE);
            reloadButton = null;
        }

        updateReadButton();

        downloadProgress = (DownloadProgressState) view.findViewById(R.id.issue_state);
        downloadButton = (Button) view.findViewById(R.id.button_secondary);

        // Hidden until updateDownloadButton decides between the verify, purchase, load and hidden
        // states.
        setViewVisibility(downloadButton, View.INVISIBLE);
        AppLog.debug("HomeCoverFragment DownloadButton setup INVISIBLE ");


        videoView = (TextureView) view.findViewById(R.id.home_cover_video);
        // Cleared here so that showIssueInformation, called at the end of this method, may start
        // the cover video task again for the new TextureView.
        coverVideoInitialized = false;
        restartButton = (ImageView) view.findViewById(R.id.home_cover_btn_restart);
        soundToggleButton = (ImageView) view.findViewById(R.id.home_cover_btn_sound_toggle);
        zoomButton = (ImageView) view.findViewById(R.id.home_cover_btn_zoom);

        // The video controls may be missing from the inflated layout, hence the null checks. When
        // present they start hidden; onPrepared shows the ones that apply.
        if (restartButton != null) {
            restartButton.setVisibility(View.GONE);
        }

        if (soundToggleButton != null) {
            soundToggleButton.setVisibility(View.GONE);
        }

        if (zoomButton != null) {
            zoomButton.setVisibility(View.GONE);
        }


        AppLog.debug("HomeCoverFragment inflateViewAndSetup: arguments: " + getArguments());


        Bundle args = getArguments();

        if (args != null) {



            AppLog.debug("HomeCoverFragment selectedIssueId: " + args.getString(HomeCoverFragment.argIssueId));



            // The provider's current issue wins over the id passed to newInstance: its key
            // overwrites argIssueId. With no current issue, the cover shows the placeholder and
            // the argument is left as it was.
            Article targetIssue = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue();
            if (targetIssue == null) {
                coverImage.setImageResource(R.drawable.cover_placeholder);
            } else {
                args.putString(HomeCoverFragment.argIssueId, targetIssue.getKey());
            }

            AppLog.debug("HomeCoverFragment mSplitButton: " + args.getInt(HomeCoverFragment.argButtonAlpha));
            splitButton = view.findViewById(R.id.splitbutton);
            // The saved argButtonAlpha is only logged. The split button is set fully opaque on
            // each inflation.
            splitButton.setAlpha(1.0f);

            updateDownloadButton(IssueStatusProvider.getInstance(getActivity()).getCurrentIssue());
            // restore webview
            if (webView != null && targetIssue != null) {
                // argShowWebView is true only if saveStateToArguments found the web view visible.
                // The view is hidden here and shown again by onPageFinished. The page loads only
                // when the issue access is not 0.
                if (args.getBoolean(argShowWebView)) {
                    webView.setVisibility(View.GONE);
                    if (IssueStatusProvider.getInstance(getActivity()).getIssueAccess() != 0) {
                        loadWebViewContent(targetIssue);
                    }
                }
            }
        }

        // onDown returns true so the detector keeps getting the following events of the gesture
        // and can report flings. In onFling, a vertical drift over 250 px cancels the gesture. A
        // leftward move over 120 px at more than 200 px/s opens read mode. For example, x 400 to
        // 250 at -800 px/s gives a distance of 150 and a speed of 800, so it switches. Rightward
        // flings are only logged.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                AppLog.debug("onFling has been called!");
                final int SWIPE_MIN_DISTANCE = 120;
                final int SWIPE_MAX_OFF_PATH = 250;
                final int SWIPE_THRESHOLD_VELOCITY = 200;
                // Any exception thrown while checking the gesture is swallowed, and the method
                // falls through to the superclass result.
                try {
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                        return false;
                    }
                    // right to left swipe

                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        AppLog.debug("Right to Left");
                        switchToReadMode();

                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        AppLog.debug("Left to Right");

                    }
                } catch (Exception e) {
                    // nothing
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });




        // Sends touches on the root layout to the gesture detector. The scroll view has its own
        // SwipeTouchListener, set in setupWebView.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        AppLog.debug("HomeCoverFragment onCreate savedInstanceState: " + savedInstanceState);

        // A non-null savedInstanceState means the fragment is being recreated. After a 100 ms
        // delay, the web page is loaded again and the scroll position saved by onSaveInstanceState
        // is restored. The getActivity check skips this if the fragment was detached in the
        // meantime.
        if (savedInstanceState != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Article article = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue();
                        if (article != null) {
                            if (IssueStatusProvider.getInstance(getActivity()).getIssueAccess() != 0) {
                                loadWebViewContent(article);
                                scrollView.scrollTo(0, savedInstanceState.getInt(argScrollPosition));
                            }
                        }
                    }
                }
            }, 100);
        }
        // Registers this fragment as the activity's back-press handler, so consumeBackPress can
        // close the zoom overlay. onDestroyView clears the registration.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBackPressHandler(this);
        }

        // Set before showIssueInformation, so later onIssueInformationAvailable calls know the
        // views exist.
        viewInflated = true;

        showIssueInformation();
    }

    private void setMenuButtonVisibility(boolean visible) {
        // menuButton is assigned in setupHeaderAndMenu, so this works only after the header has
        // been set up.
        menuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.debug("HomeCoverFragment onDestroyView");
        // Removes both JS bridge listeners first, so the bridge stops calling into this fragment
        // once its views are gone.
        if (jsInterface != null) {
            jsInterface.removeBridgeListener();
            jsInterface.removeBridgeReadyListener();
        }
        // Stops the page and loads about:blank; the WebView object itself is kept in the field.
        resetWebView();

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).clearBackPressHandler();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Tells the activity that the home screen is showing each time the fragment resumes,
        // including the manual call from reinflateLayout.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_NOTIFY_ENTER_HOME_SCREEN"));

        Article article = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue();
        // No request while one is pending (a deep link at start sets pending too, so its issue is
        // not replaced by the current one). Otherwise a missing article or an age over 600000 ms
        // triggers a request.
        long lastCurrentRequest = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getUpdateTime();
        long currentTime = System.currentTimeMillis();

        AppLog.debug("HomeCoverFragment showHomeFragment lastCurrentRequest:  " + lastCurrentRequest);
        AppLog.debug("HomeCoverFragment showHomeFragment currentTime:  " + currentTime);

        // reload the current issue if none is known or the last request is older than ten minutes
        if ((article == null || (currentTime - lastCurrentRequest) > 600000) && !IssueStatusProvider.getInstance(getActivity()).isPending()) {
            AppLog.debug("HomeCoverFragment showHomeFragment request current time left:  " + (currentTime - lastCurrentRequest));
            // The time is recorded before the request is sent, so further resumes within the next
            // 600000 ms do not send it again. For example, last request at 1000000 and now at
            // 1700001 gives an age of 700001, which is over the limit, so a request is sent.
            IssueStatusProvider.getInstance(getActivity().getApplicationContext()).setUpdateTime(currentTime);
            Backend.loadCurrentIssue(getActivity().getApplicationContext());

        }


        // The images are reloaded on each resume, even if they have not changed, as long as a
        // current issue exists.
        if (article != null) {
            AppLog.debug("HomeCoverFragment onResume currentIssue: " + article.getKey());
            updateCoverImage(article);
            updateBackgroundImage(article);

        }
    }

    @Override
    public void onPurchaseInventoryUpdated() {
        AppLog.debug("HomeCoverFragment onPurchaseInventoryUpdated");
        // Refreshes only when the split button exists, the settings button's alpha is not 0 and
        // the download button is visible. A hidden download button is left hidden after an
        // inventory change.
        if (splitButton != null && settingsButton.getAlpha() != 0f) {
            if (downloadButton.getVisibility() == View.VISIBLE) {

                updateDownloadButton(IssueStatusProvider.getInstance(getActivity()).getCurrentIssue());

            }
        }
    }

    @Override
    public void onAccessChanged() {
        AppLog.debug("HomeCoverFragment onAccessChanged");
    }


    @Override
    public void onAccessChecked() {
        AppLog.debug("HomeCoverFragment onAccessChecked");

        Article currentIssue = IssueStatusProvider.getInstance(getActivity()).getCurrentIssue();

        // An access check always leaves the split button fully opaque.
        if (splitButton != null) {
            splitButton.setAlpha(1f);
        }


        // If the provider has no table of contents yet, a shared TOC download starts with the
        // current full-access flag. Otherwise the web page is loaded; loadWebViewContent ignores a
        // null issue.
        if (getActivity() != null && !IssueStatusProvider.getInstance(getActivity()).hasToc() && currentIssue != null) {
            AppLog.debug("HomeCoverFragment onAccessChecked reloadToc");
            boolean fullAccess = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).hasFullAccess();
            LocalDownloadManager.getInstance(getActivity().getApplicationContext()).startDownloadTocShared(currentIssue.getKey(), fullAccess);
        } else {
            loadWebViewContent(currentIssue);
        }

        // Buttons are refreshed after either branch, so the new access state shows at once even
        // while the TOC download is running.
        updateDownloadButton(currentIssue);
        updateReadButton();


    }

    @Override
    public void onShowLoadingOverlay() {
        // The loading overlay callbacks only toggle interactionEnabled; the views stay as they
        // are.
        disableInteraction();
    }

    @Override
    public void onHideLoadingOverlay() {
        enableInteraction();
    }

    /**
     * Opens the reader for the current issue through an ACTION_NAVIGATE_TO_ARTICLE broadcast. By
     * default it starts at the first TOC entry with the TOC open and a progress of 0. A stored
     * read state for the same issue replaces the digas id and progress and opens without the TOC.
     * Nothing is sent when there is no current issue or the TOC is missing or empty.
     */
    private void switchToReadMode() {

        // Clears the download manager's override mode with -1 before reading starts;
        // onIssueInformationAvailable does the same.
        LocalDownloadManager.getInstance(getActivity().getApplicationContext()).setOverrideMode(-1);


        AppLog.debug("HomeCoverFragment switchToReadMode");
        IssueStatusProvider issueStatusProvider = IssueStatusProvider.getInstance(getActivity());
        AppLog.debug("HomeCoverFragment switchToReadMode currentIssue = " + issueStatusProvider.getCurrentIssue());

        // Saves button and web-view state before leaving, so returning to this fragment can
        // restore them.
        saveStateToArguments();

        if (issueStatusProvider.getCurrentIssue() != null) {
            AppLog.debug("switchToReadMode getCurrentToc(): " + issueStatusProvider.getCurrentToc());
            if (issueStatusProvider.getCurrentToc() != null) {
                AppLog.debug("switchToReadMode getCurrentToc().toc: " + issueStatusProvider.getCurrentToc().getToc());
                if (issueStatusProvider.getCurrentToc().getToc() != null) {
                    AppLog.debug("switchToReadMode getCurrentToc().toc.size: " + issueStatusProvider.getCurrentToc().getToc().size());
                }
            }

            if (issueStatusProvider.getCurrentToc() != null && issueStatusProvider.getCurrentToc().getToc() != null && issueStatusProvider.getCurrentToc().getToc().size() > 0) {
                List<DigasEntry> entries = issueStatusProvider.getCurrentToc().getToc();
                String digasId = entries.get(0).getDigasId();
                String key = issueStatusProvider.getCurrentIssue().getKey();
                TaggedValue readState;
                float readProgress = 0.0f;
                RecentIssueStore recentIssueStore = RecentIssueStore.getInstance(getActivity().getApplicationContext());

                boolean showToc = true;


                readState = RocketDatabase.getReadState(getActivity(), key);
                // The stored state is used only if its key equals the current issue's key. A state
                // saved for another issue is ignored and the reader opens at the first entry with
                // the TOC.
                if (readState != null && readState.key != null && readState.key.equals(issueStatusProvider.getCurrentIssue().getKey())) {
                    digasId = readState.value;
                    key = readState.key;
                    readProgress = readState.scrollPosition;
                    // Tells the recent-issue store that a saved position was restored.
                    recentIssueStore.setRestored(true);
                    showToc = false;
                }


                Intent navigateIntent = new Intent("ACTION_NAVIGATE_TO_ARTICLE");
                navigateIntent.putExtra("EXTRA_READER_DIGAS_ID", digasId);
                navigateIntent.putExtra("EXTRA_READER_ISSUE_ID", key);
                navigateIntent.putExtra("EXTRA_READER_START_WITH_OPEN_TOC", showToc);
                navigateIntent.putExtra("EXTRA_READER_SCROLL_PROGRESS", readProgress);

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(navigateIntent);

            }
        }
    }

    /**
     * Menu items for deleting common data and showing the rating dialog are handled here. Any
     * other item id is sent as EXTRA_FRAGMENT_ID in an ACTION_EXCHANGE_FRAGMENT broadcast, so a
     * new menu entry needs a matching fragment id where that broadcast is received.
     */
    public void showMenu(Context c, View v) {
        PopupMenu popup = new PopupMenu(c, v);
        popup.inflate(R.menu.menu_home);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_delete_common) {
                    Intent intent = new Intent("ACTION_DELETE_AND_RELOAD_COMMON");
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
                    broadcastManager.sendBroadcast(intent);
                } else if (item.getItemId() == R.id.action_show_app_rating) {
                    AppRateManager.getInstance(getActivity()).showDialog(getActivity());
                } else {

                    Intent exchangeFragment = new Intent("ACTION_EXCHANGE_FRAGMENT");
                    exchangeFragment.putExtra("EXTRA_FRAGMENT_ID", item.getItemId());
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(exchangeFragment);
                }
                return true;
            }
        });
        popup.show();
    }


    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug("HomeCoverFragment onPause");
        // The player is released whenever the fragment pauses. The video starts again only through
        // onAnimatedCoverLoaded, the zoom close callback or a new surface texture.
        resetMediaPlayer();

    }

    /**
     * Only the scroll position is written, and only when a scroll view exists. The delayed restore
     * in inflateViewAndSetup reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.debug("HomeCoverFragment onSaveInstanceState ");
        if (scrollView != null) {
            AppLog.debug("HomeCoverFragment onSaveInstanceState ARGUMENT_SCROLL_POSITION: " + scrollView.getScrollY());
            outState.putInt(argScrollPosition, scrollView.getScrollY());
        }
    }

    @Override
    public void onIssueInformationAvailable(Article issueVo) {

        AppLog.debug("HomeCoverFragment onIssueInformationAvailable issueVo: " + issueVo);
        AppLog.debug("HomeCoverFragment onIssueInformationAvailable mInflated: " + viewInflated);
        LocalDownloadManager.getInstance(getActivity().getApplicationContext()).setOverrideMode(-1);

        if (viewInflated) {
            videoView.setAlpha(0f);
            showIssueInformation();
        }
    }

    @Override
    public void onShowUnverifiedPurchaseButton() {
        updateDownloadButton(IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue());
    }

    /**
     * Compares argIssueId with the current issue's key and reloads the images only when they
     * differ, when either is null, or when there are no arguments. For example, argument "A" and
     * current "B" store "B" and reload; "B" and "B" do not. The cover video task starts at most
     * once per inflation.
     */
    private void showIssueInformation() {
        Article article = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue();
        AppLog.debug("HomeCoverFragment showIssueInformation:" + article);

        if (article != null) {

            boolean refreshImages;

            if (getArguments() != null) {
                AppLog.debug("HomeCoverFragment showIssueInformation getArguments().getString(ARGUMENT_ISSUE_ID):" + getArguments().getString(HomeCoverFragment.argIssueId));
                AppLog.debug("HomeCoverFragment showIssueInformation issueVo.getIssueId():" + article.getKey());
                if (getArguments().getString(HomeCoverFragment.argIssueId) == null || article.getKey() == null || !getArguments().getString(HomeCoverFragment.argIssueId).equals(article.getKey())) {
                    getArguments().putString(HomeCoverFragment.argIssueId, article.getKey());
                    refreshImages = true;
                } else {
                    refreshImages = false;
                }
            } else {
                refreshImages = true;
            }

            AppLog.debug("HomeCoverFragment showIssueInformation refresh: " + refreshImages);
            if (refreshImages) {
                updateCoverImage(article);
                updateBackgroundImage(article);
            }

            AppLog.debug("HomeCoverFragment showIssueInformation mCoverVideoInit: " + coverVideoInitialized);
            // The video task starts at most once per inflation and only for an issue whose cover
            // video has a non-empty URL.
            if (!coverVideoInitialized) {

                coverVideoInitialized = true;
                AppLog.debug("HomeCoverFragment showIssueInformation issueVo.getCoverInfo(): " + article.getCoverVideo());

                if (article.getCoverVideo() != null && !TextUtils.isEmpty(article.getCoverVideo().getUrl())) {

                    IssueStatusProvider.getInstance(getActivity()).hasLocalToc(article.getKey());
                    // Starts the asynchronous cover video task for the issue. The player itself is
                    // set up later in initVideoPlayer, called from onAnimatedCoverLoaded.
                    LoadCoverVideoTask task = new LoadCoverVideoTask(getActivity(), true, true);
                    task.execute(article);

                }
            }
        }
    }


    @Override
    public void onNotifyDownloadStarted(String key) {
        // Hides the download button and progress indicator when a download starts. In
        // single-download mode or for a preview issue they stay, and onArticleDownloadComplete
        // updates them instead.
        if (downloadProgress != null && getActivity() != null && !LocalDownloadManager.getInstance(getActivity()).isSingleDownloadMode() && !IssueStatusProvider.getInstance(getActivity()).isCurrentPreview()) {
            downloadProgress.setButtonVisible(false);
            setViewVisibility(downloadButton, View.INVISIBLE);
            AppLog.debug("HomeCoverFragment DownloadButton GONE");
        }
    }

    @Override
    public void onIssueStateUpdatedInDatabase() {
        AppLog.debug("HomeCoverFragment onIssueDatabaseUpdate ");
        if (getActivity() != null) {
            // Refreshes the button from the database progress and saves state, but only when the
            // issue access is not 0. Without an activity, it only logs.
            if (downloadProgress != null && IssueStatusProvider.getInstance(getActivity()).getIssueAccess() != 0) {
                updateDownloadButton(IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue());
                saveStateToArguments();
            }
        } else {
            AppLog.debugMessage("HomeCoverFragment onIssueDatabaseUpdate could not be excecuted because Activity was not attached");
        }
    }

    @Override
    public void onArticleDownloadComplete(String issueId) {
        AppLog.debug("HomeCoverFragment onArticleDownloadComplete ");

        if (downloadProgress != null) {
            if (getActivity() != null) {
                // Applies only in single-download mode or for a preview issue, the opposite of
                // onNotifyDownloadStarted, so those cases update the button on each completed
                // article.
                if (LocalDownloadManager.getInstance(getActivity()).isSingleDownloadMode() || IssueStatusProvider.getInstance(getActivity()).isCurrentPreview()) {
                    updateDownloadButton(IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue());
                    saveStateToArguments();
                }
            }
        }
    }

    @Override
    public void onAnimatedCoverLoaded() {
        AppLog.debug("HomeCoverFragment onVideoCoverLoaded ");
        // Called when the animated cover is ready. The player is built for the provider's current
        // issue, which may differ from the issue the task was started for.
        Article article = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue();
        if (article != null) {
            initVideoPlayer(article);
        }
    }

    @Override
    public void onTocDownloadComplete() {
        AppLog.debug("HomeCoverFragment onTocDownloadComplete");
        IssueStatusProvider issueStatusProvider = IssueStatusProvider.getInstance(getActivity().getApplicationContext());

        Article article = issueStatusProvider.getCurrentIssue();

        if (article != null) {
            updateDownloadButton(article);
        }

        setViewVisibility(readButton, View.VISIBLE);
        setViewVisibility(reloadButton, View.VISIBLE);

        // Moves downloaded cover images into the issue folder. updateCoverImage and
        // updateBackgroundImage then find local files before trying remote URLs.
        FileHelper.moveCoverImagesToIssueFolder(getActivity().getApplicationContext());

        // Interaction is switched on before the click, because the read button's listener does
        // nothing while interactionEnabled is false. The flag is then cleared, so the click
        // happens once.
        if (startReadingOnToc) {
            if (readButton != null) {
                AppLog.debug("HomeCoverFragment onTocDownloadComplete with start reading");
                enableInteraction();
                readButton.callOnClick();
            }
        }
        startReadingOnToc = false;
        // A recent entry waiting in the store opens that article with the TOC open and checked, at
        // progress 0. It is then cleared, so it is used once. Without one, the web page loads if
        // the issue access is not 0.
        TaggedValue pair = RecentIssueStore.getInstance(getActivity()).getRecent();
        AppLog.debug("HomeCoverFragment waiting: " + pair);
        if (pair != null) {


            Intent navigateIntent = new Intent("ACTION_NAVIGATE_TO_ARTICLE");
            navigateIntent.putExtra("EXTRA_READER_DIGAS_ID", pair.value);
            navigateIntent.putExtra("EXTRA_READER_ISSUE_ID", pair.key);
            navigateIntent.putExtra("EXTRA_READER_START_WITH_OPEN_TOC", true);
            navigateIntent.putExtra("EXTRA_READER_SCROLL_PROGRESS", 0.0f);
            navigateIntent.putExtra("EXTRA_READER_TOC_IS_CHECKED", true);

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(navigateIntent);
            RecentIssueStore.getInstance(getActivity()).setRecent(null);

        } else {
            if (article != null && issueStatusProvider.getIssueAccess() != 0) {
                loadWebViewContent(article);
            }
        }
    }

    @Override
    public void onDownloadStateChanged() {
        AppLog.debug("HomeCoverFragment onTocDownloadStarted");

        // Any download state change hides the read and reload buttons. The TOC complete, failed
        // and new-TOC callbacks show them again.
        setViewVisibility(readButton, View.INVISIBLE);

        setViewVisibility(reloadButton, View.INVISIBLE);
    }

    @Override
    public void onDownloadTocFailed() {
        AppLog.debug("HomeCoverFragment onTocDownloadFailed");

        Article article = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue();
        // On failure, both buttons are refreshed and shown again, so updateReadButton can offer
        // its retry text if no TOC content exists. Then the pending read start and the waiting
        // recent article are dropped.
        if (article != null) {

            updateDownloadButton(article);

            updateReadButton();


            setViewVisibility(readButton, View.VISIBLE);
            setViewVisibility(reloadButton, View.VISIBLE);
        }

        startReadingOnToc = false;
        RecentIssueStore.getInstance(getActivity()).setRecent(null);

    }

    @Override
    public void onNewTocAvailable() {
        AppLog.debug("HomeCoverFragment onNewTocAvailable");
        // Refreshes the read button for a new TOC. The download button is updated only when it is
        // already visible, so a hidden one stays hidden.
        Article article = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue();
        if (article != null) {

            if (downloadButton.getVisibility() == View.VISIBLE) { //only set new button if we have a visible one
                updateDownloadButton(article);
            }

            updateReadButton();


            setViewVisibility(readButton, View.VISIBLE);
            setViewVisibility(reloadButton, View.VISIBLE);
        }
    }

    @Override
    public void onScrolled(int scrollX, int scrollY) {
        // The pseudo action bar gets the raw vertical scroll offset. setupWebView sets it to 0
        // when new views are created.
        if (actionBar != null) {
            actionBar.setScrollOffset(scrollY);
        }
    }


    /**
     * Uses the cover file in the issue folder if it exists. Otherwise it uses a remote URL sized
     * to the screen's smaller side. The progress animation runs until Glide reports success or
     * failure. A click on the cover zooms it only while interaction is enabled.
     */
    private void updateCoverImage(final Article article) {
        final String issueNumber = article.getIssueNumber();

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug("mCoverImage onClick");
                if (interactionEnabled) {
                    zoomCoverImage();
                }
            }
        });

        String coverUri = FileHelper.getCoverImagePath(getActivity().getApplicationContext(), article, "Cover");
        File coverFile = new File(coverUri);
        if (!coverFile.exists()) {
            coverUri = AppInfo.getInstance(getActivity().getApplicationContext()).getCoverUrl(article.getPublication(), article.getYear(), issueNumber, ScreenMetrics.getInstance(getActivity().getApplicationContext()).getSmallSide());
        }

        progressImage.setVisibility(View.VISIBLE);
        ((AnimationDrawable) progressImage.getDrawable()).start();

        AppLog.debug("updateImage from Uri: " + coverUri);
        // Both the placeholder and the error image are cover_placeholder. A failed load therefore
        // looks the same as a cover still loading, except that the progress animation is gone.
        Glide.with(this).load(coverUri).placeholder(R.drawable.cover_placeholder).error(R.drawable.cover_placeholder).fitCenter().into(new GlideDrawableImageViewTarget(coverImage) {
            @Override
            public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> animation) {
                progressImage.setVisibility(View.GONE);
                super.onResourceReady(drawable, animation);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                progressImage.setVisibility(View.GONE);
                super.onLoadFailed(e, errorDrawable);
            }
        });

    }


    /**
     * Same local-first rule as the cover, with the remote background requested at half the screen
     * width. For example, a width of 1080 asks for 540. A null issue gets the default background.
     */
    private void updateBackgroundImage(Article issue) {


        Context ctx = getActivity().getApplicationContext();
        if (issue != null) {

            String backgroundUri = FileHelper.getCoverImagePath(getActivity().getApplicationContext(), issue, "Background");
            File backgroundFile = new File(backgroundUri);
            if (!backgroundFile.exists()) {
                backgroundUri = AppInfo.getInstance(ctx).getBackgroundUrl(issue, (ScreenMetrics.getInstance(ctx).getScreenWidth() / 2));
            }

            AppLog.debug("updateBackgroundImage from Uri: " + backgroundUri);

            Glide.with(this).load(backgroundUri).placeholder(R.drawable.home_background).error(R.drawable.home_background).into(backgroundImage);
        } else {
            //default background
            backgroundImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.home_background));
        }
    }

    /**
     * Extracts the shown bitmap and opens it in a CoverOverlay on the window's decor view at the
     * cover's screen position and measured size. With a LayerDrawable, its current drawable is
     * taken as a TransitionDrawable whose layer 1 is the new image. Otherwise the drawable must be
     * a GlideBitmapDrawable or BitmapDrawable, or the casts throw.
     */
    private void zoomCoverImage() {
        int coverPosition[] = new int[2];
        coverImage.getLocationOnScreen(coverPosition);
        Drawable coverDrawable;
        if (coverImage.getDrawable() instanceof LayerDrawable) {
            Drawable transition = ((LayerDrawable) coverImage.getDrawable()).getCurrent();
            coverDrawable = ((TransitionDrawable) transition).getDrawable(1); // get the new Drawable of the transition
        } else {
            coverDrawable = coverImage.getDrawable();
        }
        Bitmap coverBitmap = coverDrawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) coverDrawable).getBitmap() : ((BitmapDrawable) coverDrawable).getBitmap();

        transitionOverlay = new CoverOverlay(getActivity(), coverPosition[0], coverPosition[1], coverImage.getMeasuredWidth(), coverImage.getMeasuredHeight(), coverBitmap);
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        transitionOverlay.setLayoutParams(overlayParams);

        // The overlay is added on the activity window's decor view, cast to FrameLayout, so it
        // covers the whole window and not just this fragment.
        FrameLayout rootView = (FrameLayout) getActivity().getWindow().getDecorView();
        rootView.addView(transitionOverlay);

        // The real cover is hidden while the overlay shows its bitmap.
        // onHomeCoverCloseAnimationComplete makes it visible again.
        coverImage.setVisibility(View.INVISIBLE);

        // The video is stopped and hidden while zoomed. The close callback starts it again when
        // the issue has a video URL.
        resetMediaPlayer();
        videoView.setAlpha(0f);

        AppLog.debug("mCoverImage.getLocationOnScreen: " + coverPosition[0] + " , " + coverPosition[1]);
    }

    @Override
    public void onHomeCoverCloseAnimationComplete() {
        // Removes the overlay from the decor view, shows the cover again and restarts the video
        // when the issue has a non-empty video URL. A call with no overlay open does nothing.
        if (transitionOverlay != null) {

            FrameLayout rootView = (FrameLayout) getActivity().getWindow().getDecorView();
            rootView.removeView(transitionOverlay);

            transitionOverlay = null;
            coverImage.setVisibility(View.VISIBLE);

            Article article = IssueStatusProvider.getInstance(getActivity()).getCurrentIssue();
            if (videoView != null) {
                if (article != null && article.getCoverVideo() != null && !TextUtils.isEmpty(article.getCoverVideo().getUrl())) {
                    initVideoPlayer(article);
                }
            }
        }
    }

    /**
     * Reads progress and size from the issues content provider. The unverified-purchase case shows
     * a verify button. With a local TOC, access 4, 1 or 0 and progress below 100, a purchase
     * button shows with the price. Other cases with a local TOC show a load or loaded button that
     * opens the issue dialog. No local TOC hides the button.
     */
    private void updateDownloadButton(final Article issue) {

        int progress = 0;
        int size = 0;

        if (issue != null && issue.getKey() != null && getActivity() != null) {
            Cursor c = getActivity().getApplicationContext().getContentResolver().query(IssuesTable.getContentUri(getActivity()), new String[]{"progress", "size"}, "issue_id = ?", new String[]{issue.getKey()}, null);
            if (c != null) {
                // If several rows match the issue id, the last row's values win. No row keeps
                // progress and size at 0.
                while (c.moveToNext()) {
                    progress = c.getInt(c.getColumnIndex("progress"));
                    size = c.getInt(c.getColumnIndex("size"));
                }
                AppLog.debug("HomeCoverFragment updateDownloadButton progress: " + progress);
                c.close();
            }
        }

        // The verify button shows when an unverified purchase exists for the issue, the access is
        // neither 3 nor 2, and progress is below 100. The progress indicator is hidden with GONE
        // in this case.
        if (getActivity() != null && issue != null && InAppPurchaseManager.getInstance(getActivity().getApplicationContext()).findUnverifiedIssue(issue.getKey()) != null && IssueStatusProvider.getInstance(getActivity()).getIssueAccess() != 3 && IssueStatusProvider.getInstance(getActivity()).getIssueAccess() != 2 && progress < 100) {
            downloadButton.setText(getString(R.string.home_verify_purchase));
            setViewVisibility(downloadButton, View.VISIBLE);

            downloadProgress.setVisibility(View.GONE);

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppPurchaseManager.getInstance(getActivity()).verifyPurchase(issue);
                }
            });

        } else if (downloadProgress != null && issue != null && issue.getKey() != null && getActivity() != null) {

            AppLog.debug("HomeCoverFragment updateDownloadButton: " + issue.getKey());
            downloadProgress.setProgress(progress);
            downloadProgress.setSize(size);
            downloadProgress.setIssueId(issue.getKey());
            int issueAccess = IssueStatusProvider.getInstance(getActivity()).getIssueAccess();
            AppLog.debug("HomeCoverFragment updateDownloadButton issueAccess: " + issueAccess);
            boolean currentTocExists = IssueStatusProvider.getInstance(getActivity()).hasToc();
            AppLog.debug("HomeCoverFragment updateDownloadButton currentTocExists: " + currentTocExists);

            if (!IssueStatusProvider.getInstance(getActivity()).hasLocalToc(issue.getKey())) {
                setViewVisibility(downloadButton, View.INVISIBLE);
                downloadProgress.setButtonVisible(false); //no indicator
                AppLog.debug("HomeCoverFragment updateDownloadButton INVISIBLE");
            } else {

                // The access is read from the provider three times. Any of 4, 1 or 0 with progress
                // below 100 offers a purchase, and the progress indicator stays hidden.
                if (progress < 100 && (IssueStatusProvider.getInstance(getActivity()).getIssueAccess() == 4 || IssueStatusProvider.getInstance(getActivity()).getIssueAccess() == 1 || IssueStatusProvider.getInstance(getActivity()).getIssueAccess() == 0)) {
                    downloadProgress.setButtonVisible(false);

                    String priceForIssue = InAppPurchaseManager.getInstance(getActivity()).getPriceForIssue(issue);
                    if (!TextUtils.isEmpty(priceForIssue)) {
                        String priceString = getString(R.string.home_issue_options_purchase_with_price);
                        if (ScreenMetrics.getInstance(getActivity().getApplicationContext()).getScreenLayoutSize() == 0) {
                            priceString = getString(R.string.home_issue_options_purchase_with_price_small);
                        }
                        // The string resource carries a #PRICE# placeholder. Layout size 0 uses
                        // the shorter resource. For example, a price of 1.99 replaces the
                        // placeholder with that text.
                        priceString = priceString.replace("#PRICE#", priceForIssue);

                        downloadButton.setText(priceString);

                    } else {
                        downloadButton.setText(getString(R.string.home_issue_options_purchase));
                    }


                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.debug("HomeCoverFragment onClick ");
                            if (interactionEnabled && downloadProgress != null) {

                                InAppPurchaseManager.getInstance(getActivity()).requestPurchase(issue);

                            }
                        }
                    });

                } else {
                    // Shows the progress indicator. Text is the loaded label only at exactly 100;
                    // any other progress gets the load label.
                    downloadProgress.setButtonVisible(true);
                    if (progress == 100) {
                        downloadButton.setText(getString(R.string.home_issue_options_loaded));
                    } else {
                        downloadButton.setText(getString(R.string.home_issue_options_load));
                    }

                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.debug("HomeCoverFragment onClick ");
                            if (interactionEnabled && downloadProgress != null) {
                                AppLog.debug("HomeCoverFragment mDownloadButton onClick " + String.valueOf(downloadProgress));
                                // Takes the issue id, progress and size stored in downloadProgress
                                // when clicked, not the values captured when the listener was set.
                                showIssueDialog(downloadProgress.getIssueId(), downloadProgress.getProgress(), downloadProgress.getSize());

                            }
                        }
                    });
                }


                AppLog.debug("HomeCoverFragment updateDownloadButton VISIBLE");
                setViewVisibility(downloadButton, View.VISIBLE);
            }
        } else if (downloadButton != null) {
            // Covers a missing issue or key, no activity, or no progress view; the button is only
            // hidden if it exists.
            setViewVisibility(downloadButton, View.INVISIBLE);
        }
    }

    /**
     * The label depends on whether the issue's TOC content.html exists. If it exists, the button
     * starts or continues reading and the enable broadcast is sent. If not, the button becomes a
     * retry for the TOC download and the disable broadcast is sent. With no current issue, the
     * buttons are left unchanged.
     */
    private void updateReadButton() {
        AppLog.debug("HomeCoverFragment updateReadButton ");

        if( readButton != null) {
            final Article issue = IssueStatusProvider.getInstance(getActivity()).getCurrentIssue();
            AppLog.debug("HomeCoverFragment updateReadButton issue: " + issue);
            if (issue != null) {
                String tocContentUri = FileHelper.getIssueContentUrl(getActivity().getApplicationContext(), issue.getKey(), Paths.TOC_DIR, true, "content.html");

                AppLog.debug("HomeCoverFragment updateReadButton tocLocalUrl: " + tocContentUri);
                File tocContent = new File(tocContentUri);
                if (tocContent.exists()) {
                    TaggedValue pair = RocketDatabase.getReadState(getActivity(), issue.getKey());
                    // A read-state value that is empty or "0" counts as not started; any other
                    // value switches the label to continue reading.
                    if (pair != null && !TextUtils.isEmpty(pair.value) && !pair.value.equals("0")) {
                        readButton.setText(getString(R.string.home_continue_reading));
                    } else {
                        readButton.setText(getString(R.string.home_start_reading));
                    }

                    readButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (interactionEnabled) {
                                AppLog.debug("HomeCoverFragment mReadButton onClick switchToReadMode");
                                switchToReadMode();
                            }
                        }
                    });
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_ENABLE_SPIEGEL_BUTTON"));
                } else {

                    readButton.setText(getString(R.string.home_toc_error));

                    readButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.debug("HomeCoverFragment mReadButton onClick retry");
                            if (interactionEnabled) {
                                // Retry reloads the cover image and starts a shared TOC download
                                // with the current full-access flag. It needs interaction to be
                                // enabled.
                                updateCoverImage(issue);

                                boolean fullAccess = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).hasFullAccess();
                                LocalDownloadManager.getInstance(getActivity()).startDownloadTocShared(issue.getKey(), fullAccess);
                            }
                        }
                    });
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_DISABLE_SPIEGEL_BUTTON"));
                }
                setViewVisibility(readButton, View.VISIBLE);
                setViewVisibility(reloadButton, View.VISIBLE);

            }
        } else {
            AppLog.debugMessage("updateReadButton could not be executed because it was not available (null)");
        }
    }

    /**
     * The dialog is requested by broadcast, with the issue id, download progress and size as
     * extras.
     */
    private void showIssueDialog(String issueId, int progress, int size) {
        Intent intent = new Intent("ACTION_SHOW_ISSUE_DIALOG");
        intent.putExtra("EXTRA_ISSUE_SELECTED", issueId);
        intent.putExtra("EXTRA_ISSUE_DOWNLOAD_PROGRESS", progress);
        intent.putExtra("EXTRA_ISSUE_DOWNLOAD_SIZE", size);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

    }


    private void disableInteraction() {
        interactionEnabled = false;
    }

    private void enableInteraction() {
        interactionEnabled = true;
    }



    /**
     * Inflates one of two header stubs, picked by whether the layout size is 2; both must contain
     * the ids looked up below. The archive and settings buttons save state and then ask for a
     * fragment swap. The account button saves state and sends ACTION_GOTO_ACCOUNT.
     */
    private void setupHeaderAndMenu(View inflatedView) {

        if (ScreenMetrics.getInstance(getActivity().getApplicationContext()).getScreenLayoutSize() == 2) {
            ViewStub stub = (ViewStub) inflatedView.findViewById(R.id.header_stub_default);
            stub.setVisibility(View.VISIBLE);
        } else {
            ViewStub stub = (ViewStub) inflatedView.findViewById(R.id.header_stub_small_devices);
            stub.setVisibility(View.VISIBLE);
        }
        menuButton = inflatedView.findViewById(R.id.menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(getActivity().getApplicationContext(), v);
            }
        });


        View archiveButton = inflatedView.findViewById(R.id.home_btn_archive);
        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                saveStateToArguments();
                Intent exchangeFragment = new Intent("ACTION_EXCHANGE_FRAGMENT");
                exchangeFragment.putExtra("EXTRA_FRAGMENT_ID", R.id.home_btn_archive);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(exchangeFragment);
            }
        });

        settingsButton = inflatedView.findViewById(R.id.home_btn_settings);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStateToArguments();

                Intent exchangeFragment = new Intent("ACTION_EXCHANGE_FRAGMENT");
                exchangeFragment.putExtra("EXTRA_FRAGMENT_ID", R.id.home_btn_settings);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(exchangeFragment);
            }
        });

        View usersettingsButton = inflatedView.findViewById(R.id.home_btn_useraccount);

        usersettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStateToArguments();
                Intent accountIntent = new Intent("ACTION_GOTO_ACCOUNT");
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(accountIntent);
            }
        });
        // The menu button is visible only when previewBuild is true, that is build type 2, and
        // otherwise GONE.
        setMenuButtonVisibility(previewBuild);


    }


    /**
     * Besides the web view, this sizes the native layout. The default stub is used for layout size
     * 2 or landscape, the small-device stub otherwise. The usable height is the screen height
     * minus 1.5 button heights, and the width minus two button heights. For example, 1920 by 1080
     * with 120 px buttons gives 1740 by 840. The cover's maximum size is these values minus text,
     * CSS, split button and child spacing.
     */
    private void setupWebView(final Context context, View v) {

        scrollView = (ScrollView) v.findViewById(R.id.scrollview);
        scrollView.setOnTouchListener(new SwipeTouchListener());


        final boolean isSmallDevices;
        ViewStub stub;
        if (ScreenMetrics.getInstance(getActivity().getApplicationContext()).getScreenLayoutSize() == 2 || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            stub = (ViewStub) v.findViewById(R.id.stub_default);
            isSmallDevices = false;
        } else {
            stub = (ViewStub) v.findViewById(R.id.stub_small_devices);
            isSmallDevices = true;
        }
        stub.inflate();

        int buttonsHeight;


        RelativeLayout scrollContainer = (RelativeLayout) v.findViewById(R.id.scrollcontainer);
        scrollContainer.setMinimumHeight(ScreenMetrics.getInstance(context).getScreenHeight());

        if (ScreenMetrics.getInstance(context).getScreenLayoutSize() == 0) {

            buttonsHeight = context.getResources().getDimensionPixelSize(R.dimen.spiegel_button_height_phone);
        } else {
            buttonsHeight = context.getResources().getDimensionPixelSize(R.dimen.spiegel_button_height);
        }

        ViewGroup splitButton = (ViewGroup) v.findViewById(R.id.splitbutton);
        int childrenTotalHeight = 0;
        if (isSmallDevices) {
            int childCount = splitButton.getChildCount();

            // For build type 1 the last child of the split button is left out of the height sum.
            if (AppInfo.getInstance(getActivity()).getBuildType() == 1) {
                childCount = childCount - 1;
            }
            for (int i = 0; i < childCount; ++i) {
                View child = splitButton.getChildAt(i);
                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                // Adds each child's layout-param height plus its vertical margins. Children
                // therefore need fixed heights; WRAP_CONTENT or MATCH_PARENT would add their
                // negative constants.
                final int childHeight = child.getLayoutParams().height + lp.topMargin + lp.bottomMargin;
                childrenTotalHeight = childrenTotalHeight + childHeight;
            }
        }

        int imageMaxHeight;
        int imageMaxWidth;

        int usableHeight = ScreenMetrics.getInstance(context).getScreenHeight() - buttonsHeight - buttonsHeight / 2;
        int usableWidth = ScreenMetrics.getInstance(context).getScreenWidth() - buttonsHeight * 2;


        // Space kept for the cover text is one save distance plus one small save distance; the CSS
        // space is two save distances.
        int spaceForCoverText = context.getResources().getDimensionPixelSize(R.dimen.home_cover_save_dist) + context.getResources().getDimensionPixelSize(R.dimen.home_cover_save_dist_small);
         int spaceForCoverCss =   2 * context.getResources().getDimensionPixelSize(R.dimen.home_cover_save_dist);

        // On larger layouts the split button sits beside the cover, so its width and spacing come
        // out of the width. On small devices the buttons sit below, so their total height comes
        // out of the height instead.
        if (!isSmallDevices) {
            imageMaxHeight = usableHeight - spaceForCoverText;
            imageMaxWidth = usableWidth - context.getResources().getDimensionPixelSize(R.dimen.home_split_button_width) - context.getResources().getDimensionPixelSize(R.dimen.home_split_button_dist_horizontal) - spaceForCoverCss;

        } else {
            imageMaxHeight = usableHeight - spaceForCoverText - childrenTotalHeight;
            imageMaxWidth = usableWidth - spaceForCoverCss;
        }

        final ImageView coverImageView = (ImageView) v.findViewById(R.id.cover_image);
        AppLog.debug("imageMaxHeight: " + imageMaxHeight);
        coverImageView.setMaxHeight(imageMaxHeight);
        coverImageView.setMaxWidth(imageMaxWidth);

        // On small devices the split button is as wide as the cover's maximum width and exactly as
        // tall as its children.
        if (isSmallDevices) {
            splitButton.getLayoutParams().width = imageMaxWidth;
            splitButton.setMinimumHeight(childrenTotalHeight);
            splitButton.getLayoutParams().height = childrenTotalHeight;
        }


        final LinearLayout nativeContent = (LinearLayout) v.findViewById(R.id.native_content);
        // The native block starts at the full usable height. animateLayout shrinks it later to
        // reveal the web view.
        nativeContent.getLayoutParams().height = usableHeight;

        RelativeLayout webviewContainer = (RelativeLayout) v.findViewById(R.id.webview_container);

        // With connection type 0 the web view container is hidden and no JSInterface, client or
        // WebView is created in this call.
        if (NetworkUtils.getConnectionType(context) == 0) {
            webviewContainer.setVisibility(View.GONE);
        } else {
            webviewContainer.setVisibility(View.VISIBLE);

            jsInterface = new JSInterface(context);
            jsInterface.setBridgeListener(this);

            // A final copy, so the anonymous client below can pass the children height to
            // scheduleLayoutAnimation.
            final int finalChildrenHeight = childrenTotalHeight;
            webViewClient = new UrlHandlingWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    AppLog.debug("HomeCoverFragment updateWebviewContent onPageFinished");
                    super.onPageFinished(view, url);
                    // The web view becomes visible only when a page finishes; then the layout
                    // animation is scheduled with the sizes computed above.
                    webView.setVisibility(View.VISIBLE);
                    scheduleLayoutAnimation(context, coverImageView, nativeContent, imageMaxHeight, imageMaxWidth, usableHeight, buttonsHeight, spaceForCoverText, isSmallDevices, finalChildrenHeight);
                }


                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    AppLog.debug("HomeCoverFragment updateWebViewContent onReceivedError: code: " + errorCode + " description: " + description);

                    // A load error hides the web view and sets webViewFailed, so
                    // scheduleLayoutAnimation skips the animation for that page.
                    webView.setVisibility(View.GONE);
                    webViewFailed = true;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    AppLog.debug("HomeCoverFragment updateWebViewContent onReceivedSslError");
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                    AppLog.debug("HomeCoverFragment updateWebViewContent onTooManyRedirects");
                    super.onTooManyRedirects(view, cancelMsg, continueMsg);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    AppLog.debug("HomeCoverFragment updateWebViewContent onPageStarted: " + url);
                    super.onPageStarted(view, url, favicon);
                }
            };


            // The chrome client only logs console messages, windows, alerts, prompts and progress,
            // and defers to the default behaviour.
            WebChromeClient webChromeClient = new WebChromeClient() {

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    AppLog.debug("HomeCoverFragment chromeClient onConsoleMessage: " + consoleMessage);
                    return super.onConsoleMessage(consoleMessage);
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    AppLog.debug("HomeCoverFragment chromeClient onCreateWindow ");
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    AppLog.debug("HomeCoverFragment chromeClient onJsAlert message:  " + message);
                    AppLog.debug("HomeCoverFragment chromeClient onJsAlert url:  " + url);
                    return super.onJsAlert(view, url, message, result);
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    AppLog.debug("HomeCoverFragment chromeClient onJsPrompt url:  " + url);
                    AppLog.debug("HomeCoverFragment chromeClient onJsPrompt message:  " + message);
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    AppLog.debug("HomeCoverFragment updateWebViewContent newProgress:  " + newProgress);
                    super.onProgressChanged(view, newProgress);
                }
            };


            // The WebView is built in code with the client, chrome client and JSInterface, and
            // added to the container with full width and wrapping height.
            webView = new NativeEventWebView(v.getContext(), webViewClient, webChromeClient, jsInterface);
            webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            webView.setDrawingCacheBackgroundColor(ContextCompat.getColor(getActivity(), R.color.reader_fragment_background));

            webviewContainer.addView(webView);

            // The bridge manager is bound to this WebView and registered as the interface's ready
            // listener.
            bridgeManager = new JSBridgeManager(getActivity().getApplicationContext(), webView);
            jsInterface.setBridgeReadyListener(bridgeManager);
            webViewFailed = false;
        }
    }

    /**
     * Does nothing after a load error. Otherwise it scrolls to the top and runs animateLayout 500
     * ms later, when the web view's measured height is read.
     */
    private void scheduleLayoutAnimation(final Context context, final ImageView coverImage, final LinearLayout nativeContent, final int imageMaxHeight, final int imageMaxWidth, final int usableHeight, final int buttonsHeight, final int spaceForCoverText, final boolean isSmallDevices, final int childrenHeight) {
        if (!webViewFailed) {

            scrollView.scrollTo(0, 0);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateLayout(context, coverImage, nativeContent, imageMaxHeight, imageMaxWidth, usableHeight, buttonsHeight, spaceForCoverText, isSmallDevices, childrenHeight);
                }
            }, 500);

        }
    }




    /**
     * Builds the home page URL from a string resource. Placeholders are replaced with the user's
     * customer type, publication, year, issue number and session id. When the recent-issue store
     * reports the same module, no placeholder is replaced: version 3 uses the subscriber URL and
     * any other version keeps the raw template. For example, #ISSUE# with issue number 12 becomes
     * 12. A page is loaded only if the fragment is attached.
     */
    public void loadWebViewContent(Article article) {

        if (this.isAdded()) {


            if (article != null && article.getPublication() != null) {

                // The stored user's url field serves as the session id and its version as the
                // customer type; an unset url becomes an empty session id.
                FileInfo user = AccountStore.getInstance(getActivity()).getUser();
                String url = getString(R.string.url_home_webview);

                AppLog.debug("updateWebviewContent customerType: " + user.version);
                AppLog.debug("updateWebviewContent sid: " + (user.url != null ? "<set>" : null));

                String sid = "";
                if (user.url != null) {

                    sid = user.url;
                }

                if (RecentIssueStore.getInstance(getActivity()).isSameModule()) {
                    if (user.version == 3) {
                        url = getString(R.string.url_home_webview_subscriber);
                    }
                } else {
                    url = url.replace("#CUSTOMERTYPE#", user.version + "").replace("#PERIODICAL#", article.getPublication()).replace("#VOLUME#", article.getYear()).replace("#ISSUE#", article.getIssueNumber()).replace("#SID#", sid);
                }

                // the session id is masked in log output
                String loggedUrl = TextUtils.isEmpty(sid) ? url : url.replace(sid, "<sid>");
                AppLog.debug("updateWebviewContent url: " + loggedUrl);
                AppLog.debug("updateWebviewContent mWebView: " + webView);

                if (webView != null) {
                    String currentUrl = webView.getUrl();
                    AppLog.debug("updateWebviewContent mWebView.getUrl(): " + (currentUrl == null || TextUtils.isEmpty(sid) ? currentUrl : currentUrl.replace(sid, "<sid>")));
                }

                // Loads only when the URL differs from the current one, so repeated callbacks do
                // not reload the same page. webViewFailed is cleared for the new attempt.
                if (webView != null && (webView.getUrl() == null || !url.equals(webView.getUrl()))) {
                    webViewFailed = false;
                    AppLog.debug("updateWebviewContent load url: " + loggedUrl);
                    webView.loadUrl(url);

                }
            }
        }else{
            AppLog.debugMessage("updateWebViewContent could not be executed because the fragment was noch attached to the activity");
        }
    }

    /**
     * Stops loading, clears the cache including disk files, blanks the page and hides the view.
     * The WebView object stays in the field for later loads.
     */
    private void resetWebView() {
        if (webView != null) {
            AppLog.debug("updateWebviewContent resetWebview");
            webView.stopLoading();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoginSuccess() {
        // do nothing
    }

    @Override
    public void onLogoutSuccess() {
        // do nothing
    }

    @Override
    public void onPopBackstackToHome() {
        AppLog.debug("HomeCoverFragment onPopBackstackToHome");
        // Returning from the back stack makes the split button opaque again and reloads the page
        // for the current issue; the unchanged URL check skips a needless reload.
        Article article = IssueStatusProvider.getInstance(getActivity()).getCurrentIssue();
        if (splitButton != null) {
            splitButton.setAlpha(1f);
        }
        loadWebViewContent(article);
    }

    @Override
    public void onNavigate(LinkTarget linkTarget) {
        // do nothing
    }

    @Override
    public void onNavigateToArticle(String issueId, String digasId) {
        AppLog.debug("HomeCoverFragment on NavigateToArticle");
        // Saves button and web-view state before the reader takes over, so this fragment can
        // restore them when the user comes back.
        saveStateToArguments();
    }

    /**
     * Sets up the cover video controls and the surface listener. It needs a non-empty video URL
     * and a hardware-accelerated window; otherwise the video and controls are hidden. The controls
     * start transparent and the player is created in onSurfaceTextureAvailable. If the texture
     * already exists, that method is called directly, since the listener is attached after the
     * texture became available.
     */
    public void initVideoPlayer(Article article) {

        final ArticleState articleState = article.getCoverVideo();

        // TextureView only renders in a hardware-accelerated window, so without acceleration or a
        // video URL the video controls are hidden instead.
        if (articleState != null && !TextUtils.isEmpty(articleState.getUrl()) && hasHardwareAcceleration(getActivity())) {

            String videoUrl = FileHelper.getCoverImagePath(getActivity(), article, "Video");
            // A local video file is preferred. The URL is used as a remote source only on
            // connection type 1; otherwise the path ends up null or empty and no player is
            // created.
            if (TextUtils.isEmpty(videoUrl)) {
                if (NetworkUtils.getConnectionType(getActivity()) == 1) {
                    videoUrl = articleState.getUrl();
                }
            } else {
                File videoFile = new File(videoUrl);
                if (!videoFile.exists()) {
                    if (NetworkUtils.getConnectionType(getActivity()) == 1) {
                        videoUrl = articleState.getUrl();
                    } else {
                        videoUrl = null;
                    }
                    AppLog.debug("VIDEOCOVER -> initVideoPlayer: videoPath = " + videoUrl + " fileExists: " + videoFile.exists());
                }
            }


            AppLog.debug("VIDEOCOVER -> initVideoPlayer: videoPath = " + videoUrl);

            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (interactionEnabled) {
                        restartVideo();
                    }
                }
            });

            soundToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (interactionEnabled) {
                        toggleVideoSound();
                    }
                }
            });

            // A touch shows the controls; returning false lets the touch still reach the video
            // view's click listener.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (interactionEnabled) {
                        showVideoControls();
                    }
                    return false;
                }
            });




            zoomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (interactionEnabled) {
                        zoomCoverImage();
                    }
                }
            });

            if (!TextUtils.isEmpty(videoUrl)) {

                soundToggleButton.setAlpha(0f);
                restartButton.setAlpha(0f);
                zoomButton.setAlpha(0f);

                videoView.setSurfaceTextureListener(this);
                if (videoView.isAvailable()) {
                    onSurfaceTextureAvailable(videoView.getSurfaceTexture(), videoView.getWidth(), videoView.getHeight());
                }
            }
        } else {
            hideVideoPlay();
        }
    }

    /**
     * Resolves the video path the same way as initVideoPlayer, then creates a MediaPlayer on this
     * surface and prepares it asynchronously. The video is transparent until onPrepared fades it
     * in. Any error from setting the source or preparing goes through onVideoError.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AppLog.debug("HomeCoverFragment Video onSurfaceTextureAvailable");
        Surface surfaceForCurrentIssue = new Surface(surface);
        Article article = IssueStatusProvider.getInstance(getActivity()).getCurrentIssue();
        if (article != null && hasHardwareAcceleration(getActivity())) {

            try {


                final ArticleState articleState = article.getCoverVideo();
                String videoUrl = FileHelper.getCoverImagePath(getActivity(), article, "Video");
                if (TextUtils.isEmpty(videoUrl)) {
                    if (NetworkUtils.getConnectionType(getActivity()) == 1) {
                        videoUrl = articleState.getUrl();
                    }
                } else {
                    File videoFile = new File(videoUrl);
                    if (!videoFile.exists()) {
                        if (NetworkUtils.getConnectionType(getActivity()) == 1) {
                            videoUrl = articleState.getUrl();
                        } else {
                            videoUrl = null;
                        }
                        AppLog.debug("VIDEOCOVER -> initVideoPlayer: videoPath = " + videoUrl + " fileExists: " + videoFile.exists());
                    }
                }


                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(videoUrl);
                    mediaPlayer.setSurface(surfaceForCurrentIssue);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            AppLog.debug("mMediaPlayer Video onPrepared");
                            if (articleState != null && !TextUtils.isEmpty(articleState.getUrl())) {

                                AppLog.debug("VIDEOCOVER -> onLoadCoverVideoComplete: MediaPlayer prepared");

                                // For videos with sound the toggle is offered and follows
                                // videoMuted. Otherwise playback is forced silent, videoMuted is
                                // set and the toggle stays hidden.
                                if (articleState.isAudio()) {
                                    soundToggleButton.setVisibility(View.VISIBLE);
                                    setVideoSound(false);
                                } else {
                                    setVideoSound(true);
                                    videoMuted = true;
                                    soundToggleButton.setVisibility(View.GONE);
                                }

                                // Looping videos repeat, so a restart button would have no use.
                                if (articleState.isLoop()) {
                                    AppLog.debug("VIDEOCOVER -> onLoadCoverVideoComplete: loop");
                                    mp.setLooping(true);
                                    restartButton.setVisibility(View.GONE);
                                } else {
                                    restartButton.setVisibility(View.VISIBLE);
                                }

                                // If neither restart nor sound control is shown, the zoom button
                                // is hidden and a tap on the video zooms. Otherwise the zoom
                                // button takes over and the cover's click listener is removed.
                                if (restartButton.getVisibility() == View.GONE && soundToggleButton.getVisibility() == View.GONE) {
                                    zoomButton.setVisibility(View.GONE);
                                    videoView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (interactionEnabled) {
                                                zoomCoverImage();
                                            }
                                        }
                                    });
                                } else {
                                    zoomButton.setVisibility(View.VISIBLE);
                                    coverImage.setOnClickListener(null);
                                }

                                mp.start();

                                // Fades the video in from transparent over 500 ms, since it was
                                // set to alpha 0 before prepareAsync.
                                ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(videoView, "alpha", 0.0f, 1.0f);
                                fadeInAnim.setDuration(500);
                                fadeInAnim.start();

                                showVideoControls();

                                AppLog.debug("VIDEOCOVER -> onLoadCoverVideoComplete: set Visible");

                            } else {
                                // An issue without a video URL when preparation finishes releases
                                // the player and keeps the video hidden.
                                resetMediaPlayer();
                                videoView.setAlpha(0f);
                                videoView.requestLayout();
                            }
                        }
                    });
                    videoView.setAlpha(0f);

                    mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException e) {
                    AppLog.debugNote("mMediaPlayer Video onSurfaceTextureAvailable e: " + e);
                    e.printStackTrace();
                    onVideoError();
                } catch (SecurityException e) {
                    AppLog.debugNote("mMediaPlayer Video onSurfaceTextureAvailable e: " + e);
                    e.printStackTrace();
                    onVideoError();
                } catch (IllegalStateException e) {
                    AppLog.debugNote("mMediaPlayer Video onSurfaceTextureAvailable e: " + e);
                    e.printStackTrace();
                    onVideoError();
                } catch (IOException e) {
                    AppLog.debugNote("mMediaPlayer Video onSurfaceTextureAvailable e: " + e);
                    e.printStackTrace();
                    onVideoError();
                }


            } catch (IllegalArgumentException e) {
                AppLog.debugNote("mMediaPlayer Video onSurfaceTextureAvailable e: " + e);
                e.printStackTrace();
                onVideoError();
            } catch (SecurityException e) {
                AppLog.debugNote("mMediaPlayer Video onSurfaceTextureAvailable e: " + e);
                e.printStackTrace();
                onVideoError();
            } catch (IllegalStateException e) {
                AppLog.debugNote("mMediaPlayer Video onSurfaceTextureAvailable e: " + e);
                e.printStackTrace();
                onVideoError();
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the surface texture itself after
        // destruction.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Checks the window's hardware-acceleration flag first, then the activity's manifest flag.
     * Returns false if neither is set or the activity info cannot be found.
     */
    public static boolean hasHardwareAcceleration(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
                return true;
            }
        }
        try {
            // Manifest has android:hardwareAccelerated="true" on application or activity level.
            if ((activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.debugNote("hasHardwareAcceleration getActivityInfo(self) should not fail");
        }
        return false;
    }

    /**
     * Releases the player and hides the video; the cover image underneath stays visible.
     */
    private void onVideoError() {
        AppLog.debug("VIDEOCOVER onError");

        resetMediaPlayer();
        videoView.setAlpha(0f);
        videoView.requestLayout();
    }

    /**
     * Makes the video fully visible, then seeks to 0 and plays again if a player exists,
     * restarting the 4000 ms hide timer for the controls.
     */
    public void restartVideo() {
        AppLog.debug("VIDEOCOVER -> restartVideo");
        if (videoView != null) {

            videoView.setAlpha(1.0f);
        }
        AppLog.debug("VIDEOCOVER -> restartVideo mMediaPlayer: " + mediaPlayer);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();

            cancelHideControls();
            scheduleHideControls();
        }
    }

    /**
     * With force true the volume is 0 whatever videoMuted says; with force false, videoMuted
     * decides between 0 and full volume. The icon follows the volume, and each call restarts the
     * hide timer.
     */
    private void setVideoSound(boolean force) {
        AppLog.debug("VIDEOCOVER -> setVideoSound: noSound=" + force);
        if (mediaPlayer != null) {

            if (force) {
                mediaPlayer.setVolume(0, 0);
                soundToggleButton.setImageResource(R.drawable.ic_sound_off);
            } else if (videoMuted) {
                mediaPlayer.setVolume(0, 0);
                soundToggleButton.setImageResource(R.drawable.ic_sound_off);
            } else {
                mediaPlayer.setVolume(1, 1);
                soundToggleButton.setImageResource(R.drawable.ic_sound_on);
            }


            cancelHideControls();
            scheduleHideControls();
        }
    }

    /**
     * Flips videoMuted and applies it. setVideoSound(true) mutes outright, and
     * setVideoSound(false) reads the new unmuted state.
     */
    private void toggleVideoSound() {
        AppLog.debug("VIDEOCOVER -> toggleVideoSound");
        if (mediaPlayer != null) {
            if (videoMuted) {
                videoMuted = false;
                setVideoSound(false);
            } else {
                videoMuted = true;
                setVideoSound(true);
            }
        }
    }

    /**
     * Fades in only the controls that are currently VISIBLE over 500 ms, then schedules them to
     * fade out again after 4000 ms.
     */
    private void showVideoControls() {
        AppLog.debug("VIDEOCOVER -> showVideoControls");


        cancelHideControls();


        if (restartButton.getVisibility() == View.VISIBLE) {
            ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(restartButton, "alpha", 0.0f, 1.0f);
            fadeInAnim.setDuration(500);
            fadeInAnim.start();
        }

        if (soundToggleButton.getVisibility() == View.VISIBLE) {
            ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(soundToggleButton, "alpha", 0.0f, 1.0f);
            fadeInAnim.setDuration(500);
            fadeInAnim.start();
        }

        if (zoomButton.getVisibility() == View.VISIBLE) {
            ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(zoomButton, "alpha", 0.0f, 1.0f);
            fadeInAnim.setDuration(500);
            fadeInAnim.start();
        }

        scheduleHideControls();
    }

    private void cancelHideControls() {
        AppLog.debug("VIDEOCOVER -> cancelHideVideoControlsDelayed");
        if (hideHandler != null && hideRunnable != null) {
            hideHandler.removeCallbacks(hideRunnable);
        }
    }

    /**
     * Each call makes a new Handler and Runnable and keeps only the latest, so cancelHideControls
     * removes only the most recent one.
     */
    private void scheduleHideControls() {
        AppLog.debug("VIDEOCOVER -> hideVideoControlsDelayed");
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideVideoControls(500);
            }
        };
        hideHandler = new Handler();
        hideHandler.postDelayed(hideRunnable, 4000);
    }

    /**
     * Fades all three controls to 0 whatever their visibility. resetMediaPlayer passes 0 so they
     * vanish at once.
     */
    private void hideVideoControls(int durationMillis) {
        AppLog.debug("VIDEOCOVER -> hideVideoControls");
        ObjectAnimator fadeOutRestartAnim = ObjectAnimator.ofFloat(restartButton, "alpha", 1.0f, 0.0f);
        fadeOutRestartAnim.setDuration(durationMillis);
        fadeOutRestartAnim.start();

        ObjectAnimator fadeOutSoundAnim = ObjectAnimator.ofFloat(soundToggleButton, "alpha", 1.0f, 0.0f);
        fadeOutSoundAnim.setDuration(durationMillis);
        fadeOutSoundAnim.start();

        ObjectAnimator fadeOutZoomAnim = ObjectAnimator.ofFloat(zoomButton, "alpha", 1.0f, 0.0f);
        fadeOutZoomAnim.setDuration(durationMillis);
        fadeOutZoomAnim.start();
    }

    /**
     * Hides the controls immediately if the video view exists. A playing player is stopped first,
     * then released. An IllegalStateException from a player in the wrong state is only logged, and
     * the field is set to null in every case.
     */
    public void resetMediaPlayer() {
        AppLog.debug("VIDEOCOVER -> resetMediaPlayer");
        if (videoView != null) {
            hideVideoControls(0);
        }
        if (mediaPlayer != null) {


            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                AppLog.debugNote("VIDEOCOVER -> resetMediaPlayer: IllegalStateException");
            }

            mediaPlayer = null;
        }
    }

    /**
     * Hides the video, removes its zoom-on-tap listener and sets every control to GONE; it does
     * nothing without a video view.
     */
    private void hideVideoPlay() {
        AppLog.debug("VIDEOCOVER -> hideVideoPlay");
        if (videoView != null) {
            videoView.setAlpha(0f);

            videoView.setOnClickListener(null);

            restartButton.setVisibility(View.GONE);
            soundToggleButton.setVisibility(View.GONE);
            zoomButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean consumeBackPress() {
        boolean back = false;

        if (transitionOverlay != null) {
            transitionOverlay.close();
            back = true;
        }
        return back;
    }


    /**
     * Shrinks the cover's maximum height by the minimum web-view height, 300 for example, taking
     * 1500 to 1200. It also shrinks the native block to the larger of the cover's measured height,
     * capped at that goal, plus the text space, and the native height minus the web view's height.
     * With a cover of 1100, a text space of 100, a native height of 1740 and a web view of 2000,
     * the goal is max(1200, -260) = 1200. Both animate together over 500 ms.
     */
    private void animateLayout(Context context, final ImageView imageView, final View nativeContent, final int currentImageHeight, final int currentImageWidth, final int currentNativeContentHeight, final int buttonsHeight, final int spaceForCoverText, boolean isSmallDevices, final int childrenHeight) {


        int webViewHeight = webView.getMeasuredHeight(); //this is the full height of the content inside

        int targetWebViewHeight;

        if (ScreenMetrics.getInstance(context).getScreenLayoutSize() == 2) {
            targetWebViewHeight = context.getResources().getDimensionPixelSize(R.dimen.home_webview_minheight_default);
        } else {
            targetWebViewHeight = context.getResources().getDimensionPixelSize(R.dimen.home_webview_minheight_compact);
        }

        //SQUEEZE IN THE LARGE COVER IF SPACE IS LEFT
        final int goalImageHeight = currentImageHeight - targetWebViewHeight;
        ValueAnimator maxHeightAnimator = ValueAnimator.ofInt(currentImageHeight, goalImageHeight);
        maxHeightAnimator.addUpdateListener(new MaxHeightUpdater(imageView));


        int naturalCoverHeight = imageView.getMeasuredHeight();
        int minimalWebViewHeight = Math.max(webViewHeight, targetWebViewHeight);

        naturalCoverHeight = Math.min(goalImageHeight, naturalCoverHeight);
        int goalNativeHeight;
        if (!isSmallDevices) {
            goalNativeHeight = Math.max(naturalCoverHeight + spaceForCoverText, currentNativeContentHeight - minimalWebViewHeight);
        } else {
            // On small devices the native goal also keeps room for the split button's children and
            // two vertical gaps below the cover.
            goalNativeHeight = Math.max(naturalCoverHeight + context.getResources().getDimensionPixelSize(R.dimen.home_split_button_dist_vertical) * 2 + childrenHeight + spaceForCoverText, currentNativeContentHeight - minimalWebViewHeight);
        }

        //SQUEEZE MID AND BOTTOM CONTENT TO GIVE MORE SPACE TO THE COVER
        ValueAnimator nativeAnimator = ValueAnimator.ofInt(currentNativeContentHeight, goalNativeHeight);
        nativeAnimator.addUpdateListener(new LayoutParamsUpdater(nativeContent, (RelativeLayout.LayoutParams) nativeContent.getLayoutParams()));


        Article article = null;

        if (getActivity() != null) {
            article = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue();
        }

        // Without a current issue or a video URL the TextureView is made transparent, so only the
        // cover shows.
        if (article == null || (article.getCoverVideo() == null || TextUtils.isEmpty(article.getCoverVideo().getUrl()))) { //when no video - set it to transparent
            if (videoView != null) {
                videoView.setAlpha(0f);
            }
        }


        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(maxHeightAnimator, nativeAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    /**
     * Acts only when the visibility really changes, and ignores a null view. It sets the starting
     * alpha and the new visibility, then animates alpha toward 1 for VISIBLE or 0 otherwise over
     * 300 ms.
     */
    private void setViewVisibility(final View view, final int visibility) {
        AppLog.debug("setViewVisibility() called with: " + "view = [" + view + "], visibility = [" + visibility + "]");
        if (view != null && view.getVisibility() != visibility) {
            float initialAlpha = 0.0f;
            float alpha = 1.0f;
            if (visibility != View.VISIBLE) {
                initialAlpha = 1.0f;
                alpha = 0.0f;
            }
            view.setAlpha(initialAlpha);
            view.setVisibility(visibility);
            view.animate().alpha(alpha).setDuration(300);
        }
    }

    /**
     * Stores the split button alpha cast to int, so 1.0 is 1 and 0.5 is 0, and the download
     * button's visibility constant. argShowWebView is set to true when the web view is visible and
     * is never set back to false here. Nothing is saved without a split button or arguments.
     */
    private void saveStateToArguments() {
        if (splitButton != null) {
            Bundle args = getArguments();
            if (args != null) {
                AppLog.debug("HomeCoverFragment onSaveInstanceState mSplitButton.getAlpha(): " + (int) splitButton.getAlpha());
                AppLog.debug("HomeCoverFragment onSaveInstanceState mDownloadButton.getVisibility(): " + downloadButton.getVisibility());

                args.putInt(HomeCoverFragment.argButtonAlpha, (int) splitButton.getAlpha());
                args.putInt(argDownloadButtonVisible, downloadButton.getVisibility());
                if (webView != null && webView.getVisibility() == View.VISIBLE) {
                    args.putBoolean(argShowWebView, true);
                }


            }
        }
    }

    /**
     * Animator listener that applies each animated int as the image view's maximum height, which
     * the ImageView uses at its next layout.
     */
    private class MaxHeightUpdater implements ValueAnimator.AnimatorUpdateListener {

        private ImageView imageView;

        public MaxHeightUpdater(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Integer value = (Integer) animation.getAnimatedValue();
            imageView.setMaxHeight(value.intValue());
        }
    }

    /**
     * Animator listener that writes each animated int into the shared layout params' height and
     * sets them on the view again, so the new height is applied at the next layout.
     */
    private class LayoutParamsUpdater implements ValueAnimator.AnimatorUpdateListener {

        private View view;
        private RelativeLayout.LayoutParams layoutParams;

        public LayoutParamsUpdater(View view, RelativeLayout.LayoutParams layoutParams) {
            this.view = view;
            this.layoutParams = layoutParams;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Integer value = (Integer) animation.getAnimatedValue();
            layoutParams.height = value.intValue();
            view.setLayoutParams(layoutParams);
        }

    }
}
