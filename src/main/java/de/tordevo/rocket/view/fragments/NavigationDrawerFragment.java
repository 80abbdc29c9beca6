/*
 * Shows an issue's table of contents as a local web page inside a navigation drawer and turns the
 * page's bridge callbacks into app-wide local broadcasts for going home or opening an article.
 * onCreateView builds the web view through setupWebView and loads the TOC if an issue id is known.
 * The host activity must then call setup with its DrawerLayout before toggleDrawer, the home link
 * or any lock-mode callback runs, because those use drawerLayout directly. The favourites filter
 * state is shared by the drawer listener, the favourites button and the page, and it is switched
 * off again whenever the drawer closes, the TOC changes or the web view is reset.
 */
package de.tordevo.rocket.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data.ScreenMetrics;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.LinkTarget;
import de.tordevo.rocket.model.data2.Paths;
import de.tordevo.rocket.model.data2.TaggedValue;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.jsbridge.JSBridgeManager;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.view.views.shared.CustomTypefaceButton;
import de.tordevo.rocket.view.views.web.NativeEventWebView;
import de.tordevo.rocket.view.views.web.listener.ValueListener;
import de.tordevo.rocket.view.views.web.client.PopupWindowChromeClient;
import de.tordevo.rocket.view.views.web.client.UrlHandlingWebViewClient;

public class NavigationDrawerFragment extends BaseFragment implements JSInterface.BridgeListener,
		ValueListener {

	public static String TAG = "NavigationDrawer";
	private NativeEventWebView tocWebView;
	private UrlHandlingWebViewClient tocWebViewClient;
	private WebChromeClient tocChromeClient;
	/**
	 * Id of the reader's current page, stored by onReaderPageSelected and scrolled to in the TOC
	 * each time the drawer opens; it is kept after scrolling, so every later open scrolls to it
	 * again.
	 */
	private String pendingScrollId;
	private JSBridgeManager jsBridgeManager;
	private JSInterface jsInterface;
	private DrawerLayout drawerLayout;
	private View drawerView;
	/**
	 * Key of the issue whose TOC is shown; it comes from saved state, then from the recent-issue
	 * store in onCreateView, and later from onIssueInformationAvailable.
	 */
	private String issueId;
	private View favouritesButton;
    private View homeButton;
    /**
     * Decides at view creation whether the home and favourites buttons start hidden, and is saved
     * so recreation keeps it.
     */
    private boolean inReadMode = false;
	/**
	 * Whether the TOC page is filtered to favourites; every change is pushed to the page with
	 * favouritesfilter and mirrored in the button icon.
	 */
	private boolean favouritesActive = false;
    /**
     * Handler and runnable of the last scheduled unlock, kept so that a new schedule can cancel
     * the one still pending.
     */
    private Handler handler;
    private Runnable hideTocRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored here because onCreateView reads both values.
		if (savedInstanceState != null) {
			inReadMode = savedInstanceState.getBoolean("inReadMode");
			issueId = savedInstanceState.getString("issueId");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLog.debug("NavigationDrawerFragment onCreateView");
		View rootView = inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);

		LinearLayout tocContainer = (LinearLayout) rootView
				.findViewById(R.id.webview_container);
		setupWebView(tocContainer);

        // Show toc when issue is already loaded
        TaggedValue recentIssue = RecentIssueStore.getInstance(getActivity().getApplicationContext())
                .loadRecent();
        // A stored recent issue replaces any restored issueId; when none is stored, the restored
        // id stays.
        if(recentIssue != null) {
            issueId = recentIssue.key;
        }
		if (!TextUtils.isEmpty(issueId)) {
            // No forced reload here, so loadLocalToc decides whether a page is shown.
            updateToc(issueId, false);
		}

		favouritesButton = rootView.findViewById(R.id.toc_favourites);
		// Needs jsBridgeManager, so setupWebView above must already have run; the favourites list
		// starts disabled until onEnableFavouritesList is called.
		onDisableFavouritesList();
		if(!inReadMode) {
			// Hidden outside read mode, though onPageFinished makes it visible again after each
			// finished page load.
			favouritesButton.setVisibility(View.GONE);
		}

        homeButton = rootView.findViewById(R.id.toc_home);
        if(!inReadMode) {
            hideHomeButton();
        }
        // Clears the recent issue so the next onCreateView does not reload its TOC, asks the app
        // to show home, then locks the drawer closed; scheduleHideToc unlocks it again after 500
        // ms.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecentIssueStore.getInstance(getActivity().getApplicationContext()).clearRecent();
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_SHOW_HOME"));
                onReaderDisableNavDrawer();
                scheduleHideToc();
            }
        });

		return rootView;
	}

	public boolean isDrawerOpen() {
		// Stays false until setup has supplied the drawer layout.
		return (drawerLayout != null && drawerLayout.isDrawerOpen(drawerView));
	}

	public void setup(int fragmentId, DrawerLayout drawerLayout) {
		AppLog.debug("getActivity " + getActivity());
		AppLog.debug("NavigationDrawerFragment: setup");
		// The view found by fragmentId is the drawer child that isDrawerOpen and the width update
		// work on.
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Each slide of this drawer asks the reader to hide its info without animation, so
				// it fires many times during one drag.
				if (drawerView != null && drawerView.getId() == R.id.navigation_drawer) {
					Intent intent = new Intent("ACTION_READER_HIDE_INFO");
					intent.putExtra("EXTRA_ANIMATED", false);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (drawerView != null && drawerView.getId() == R.id.navigation_drawer
						&& jsBridgeManager != null) {
					// Scrolls the TOC to the reader's page only once the drawer is fully open.
					if (!TextUtils.isEmpty(pendingScrollId)) {
						jsBridgeManager.scrollToID(pendingScrollId);
					}
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (drawerView != null && drawerView.getId() == R.id.navigation_drawer) {
					AppLog.debug("NavigationDrawerFragment: onDrawerClosed");
					// Toc is closed, reset favourites view state
					favouritesActive = false;
					if (jsBridgeManager != null) {
						jsBridgeManager.favouritesfilter(favouritesActive);
						updateFavouritesIcon();
					}
				}
			}
		};

		this.drawerLayout.setDrawerListener(drawerListener);
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Runs posted to the drawer view so the width is set after layout and after resources are
        // reachable.
        updateDrawerWidth();
	}

    private void updateDrawerWidth() {

        // Make the drawers width depend on the available screen space
        drawerView.post(new Runnable() {
            @Override
            public void run() {
                // The width is the smaller of a fixed maximum and the screen width minus a margin;
                // for example, a 400 px maximum, a 1080 px screen and a 56 px margin give min(400,
                // 1024) = 400, while a 360 px screen gives min(400, 304) = 304.
                final float maxWidth = getResources().getDimensionPixelSize(
                        R.dimen.toc_max_width);
                final float minWidth = ScreenMetrics.getInstance(getActivity()).getScreenWidth()
                        - getResources().getDimensionPixelSize(
                        R.dimen.toc_min_width_distance);
                float drawerWidth = Math.min(maxWidth, minWidth);
                DrawerLayout.LayoutParams params =
                        (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
                params.width = (int) drawerWidth;
                drawerView.setLayoutParams(params);
            }
        });
    }

	public void toggleDrawer() {
		if (isDrawerOpen()) {
			drawerLayout.closeDrawers();
		} else {
			// Opens the left drawer; closeDrawers above closes every open drawer.
			drawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Screen width changes with rotation, so the drawer width is computed again.
        updateDrawerWidth();
	}

	private void setupWebView(LinearLayout tocContainer) {
		Activity activity = getActivity();

		// The interface is created first because the web view constructor takes it.
		jsInterface = new JSInterface(activity);
		jsInterface.setBridgeListener(this);

		// TOC web view client
		tocWebViewClient = new UrlHandlingWebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				AppLog.debug("NavigationDrawerFragment mWebView onPageFinished: url = " + url);
                // Runs after every finished load, including the about:blank page from
                // onResetWebView; jsBridgeManager is assigned later in this method, but loads only
                // start after setup has finished.
                favouritesButton.setVisibility(View.VISIBLE);
				jsBridgeManager.favouritesupdate(issueId);
				onLoadFontSize();
			}
		};
		tocChromeClient = new PopupWindowChromeClient() {};

		tocWebView = new NativeEventWebView(activity, tocWebViewClient, tocChromeClient,
				jsInterface);
		tocWebView.getSettings().setSupportMultipleWindows(true);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		tocWebView.setLayoutParams(layoutParams);
		tocContainer.addView(tocWebView);

		jsBridgeManager = new JSBridgeManager(activity, tocWebView);
		tocWebView.setWebViewClient(tocWebViewClient);

		tocWebView.setListener(this);

		jsInterface.setBridgeListener(this);
		// Bridge-ready notifications from the page go to jsBridgeManager.
		jsInterface.setBridgeReadyListener(jsBridgeManager);
	}

	private void showToc() {
		AppLog.debug("NavigationDrawerFragment showToc : ");
		if (tocWebView != null) {
			// Points at content.html in the TOC directory of the current issueId, so issueId must
			// be set before this is called.
			String tocLocalUrl = FileHelper.getIssueContentUrl(getActivity().getApplicationContext(), issueId,
					Paths.TOC_DIR, false, "content.html");
			AppLog.debug("NavigationDrawerFragment tocLocalUrl = " + tocLocalUrl);
			tocWebView.loadUrl(tocLocalUrl);
		}
	}

	@Override
	public void onNavigate(LinkTarget link) {
		AppLog.debug("NavigationDrawerFragment NavigationDrawerFragment onNavigate. type="
				+ link.getType() + ", target=" + link.getTarget());
		// The page/home link leaves the reader, clears the recent issue and closes the drawer
		// instead of opening an article.
		if ("page".equals(link.getType()) && "home".equals(link.getTarget())) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(
					new Intent("ACTION_SHOW_HOME"));
            RecentIssueStore.getInstance(getActivity().getApplicationContext()).clearRecent();
            drawerLayout.closeDrawers();
			return;
		}
        Intent intent = new Intent("ACTION_NAVIGATE_TO_ARTICLE");
		// The issue id extra is added only when a current issue exists; the link target is always
		// sent.
		if(IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue() != null) {
			intent.putExtra("EXTRA_READER_ISSUE_ID", IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue().getKey());
		}
        intent.putExtra("EXTRA_READER_DIGAS_ID", link.getTarget());
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
	}

	@Override
	public void onDeleteAllFiles() {
		// Deleting all files blanks the TOC view.
		onResetWebView();
	}

	@Override
	public void onTocDownloadComplete() {
		AppLog.debug("NavigationDrawerFragment onTocDownloadComplete");
		// Forces the local TOC to load and shows the page whatever the result.
		IssueStatusProvider.getInstance(getActivity().getApplicationContext()).loadLocalToc(issueId, true);
		// show toc
		showToc();
	}

	@Override
	public void onIssueInformationAvailable(Article article) {
		AppLog.debug("NavigationDrawerFragment issueId: " + article.getIssueNumber());
		issueId = article.getKey();
        // New issue information, so the TOC is reloaded by force.
        updateToc(issueId, true);
	}

	@Override
	public void onReaderPageSelected(String digasId) {
		// Only stored; the scroll happens the next time the drawer opens.
		pendingScrollId = digasId;
	}

	@Override
	public void onJsChangeFontsize() {
		onLoadFontSize();
	}

	@Override
	public void onJsPreventNativeEvents(String message) {
	}

    private void updateToc(String issueId, boolean forceReload) {
        // Reset the favourites filter
        favouritesActive = false;
        updateFavouritesIcon();
        // The returned flag decides whether the page is loaded here; when it is false, nothing is
        // loaded by this method.
        boolean showToc = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).loadLocalToc(
                issueId, forceReload);
        AppLog.debug("NavigationDrawerFragment updateToc issueId: " + issueId);
        if(showToc) {
            showToc();
        }

    }

	private void onResetWebView() {
		AppLog.debug("ArticlePageView resetWebView");
		if (tocWebView != null) {
			// Cache is cleared and the page blanked so the previous issue's TOC no longer shows;
			// the filter state is reset to match.
			tocWebView.clearCache(true);
			tocWebView.loadUrl("about:blank");
			favouritesActive = false;
			updateFavouritesIcon();
		}
	}

	/**
	 * Only two view types get an icon; any other type keeps its drawable, and nothing happens
	 * before onCreateView has found the button.
	 */
	private void updateFavouritesIcon() {
		if (favouritesButton != null) {
			if (favouritesActive) {
				if (favouritesButton instanceof CustomTypefaceButton) {
					((CustomTypefaceButton) favouritesButton).setCompoundDrawablesWithIntrinsicBounds(
							ContextCompat.getDrawable(getActivity(),
									R.drawable.ic_favourite_active), null, null, null);
				} else if (favouritesButton instanceof ImageButton) {
					((ImageButton) favouritesButton).setImageDrawable(ContextCompat.getDrawable(getActivity(),
							R.drawable.ic_favourite_active));

				}
			} else {
				if (favouritesButton instanceof CustomTypefaceButton) {
					((CustomTypefaceButton) favouritesButton).setCompoundDrawablesWithIntrinsicBounds(
							ContextCompat.getDrawable(getActivity(), R.drawable.ic_favourite), null,
							null, null);
				} else if (favouritesButton instanceof ImageButton) {
					((ImageButton) favouritesButton).setImageDrawable(ContextCompat.getDrawable(getActivity(),
							R.drawable.ic_favourite));
				}
			}
		}
	}

	private void onLoadFontSize() {
		// Reads the font size preference, falling back to "medium", and passes it to the page
		// through the bridge.
		if (tocWebView != null && jsInterface != null && getActivity() != null) {
			String fontSize = PreferenceHelper
					.getBasicsString(getActivity().getApplicationContext(),
							R.string.pref_basic_reader_settings_fontsize,
							"medium");
			jsBridgeManager.fontsize(fontSize);
		}
	}

    @Override
    public void onReaderDisableNavDrawer() {
        // The fragment's root view is the drawer whose lock mode is changed; without a view
        // nothing happens.
        if(getView() != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, getView());
        }
    }

    @Override
    public void onReaderEnableNavDrawer() {
        if(getView() != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, getView());
        }
    }

    @Override
    public void onEnterHomeScreen() {
        inReadMode = false;
        hideHomeButton();
    }

    @Override
    public void onEnterReadmode() {
        inReadMode = true;
        showHomeButton();
    }

	private void showHomeButton() {
        homeButton.setVisibility(View.VISIBLE);
    }
    private void hideHomeButton() {
        homeButton.setVisibility(View.GONE);
    }

    /**
     * Turns the filter off in the page, removes the click handler and dims the button to 40%
     * alpha.
     */
    @Override
    public void onDisableFavouritesList() {
        favouritesActive = false;
        updateFavouritesIcon();
        jsBridgeManager.favouritesfilter(favouritesActive);
        favouritesButton.setOnClickListener(null);
        favouritesButton.setAlpha(0.4f);
    }

    @Override
    public void onEnableFavouritesList() {
        favouritesButton.setAlpha(1.0f);
        favouritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(issueId)) {
                    favouritesActive = !favouritesActive;
                    jsBridgeManager.favouritesfilter(favouritesActive);
                    updateFavouritesIcon();
                }
            }
        });
    }

    @Override
    public void onValueChanged(float progress, int distance) {

        // Keep the drawer locked open for a moment, then unlock it again
        if(getView() != null && drawerLayout
                .isDrawerOpen(getView())) {
            // The drawer stays locked open and is unlocked 500 ms after the last value change,
            // because each call moves the unlock later.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, getView());
            scheduleHideToc();
        }
    }

    /**
     * Unlocks the drawer again after a short delay.
     */
    private void scheduleHideToc() {
        // Cancelling first leaves at most one unlock pending.
        cancelHideToc();
        hideTocRunnable = new Runnable() {
            @Override
            public void run() {
                if(getView() != null) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, getView());
                }
            }
        };
        // A new Handler is bound to the calling thread's looper, so this must be called on a
        // thread that has one, such as the main thread.
        handler = new Handler();
        handler.postDelayed(hideTocRunnable, 500);
    }

    private void cancelHideToc() {
        if(handler != null && hideTocRunnable != null) {
            handler.removeCallbacks(hideTocRunnable);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate.
        outState.putBoolean("inReadMode", inReadMode);
        outState.putString("issueId", issueId);
        super.onSaveInstanceState(outState);
    }

}
