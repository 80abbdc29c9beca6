/*
 * Hosts one content frame and two drawers, and acts as the hub for app-wide local broadcasts: a
 * nested receiver maps dozens of action strings to navigation, dialogs, downloads, file deletion
 * and purchase steps. On a fresh start it turns an incoming link into a page view, then stores or
 * opens it. It also broadcasts ACTION_ISSUE_SELECTED for either the remembered recent issue or the
 * current issue, and the receiver turns that into showHomeFragment. Issue state is shared through
 * the IssueStatusProvider, RecentIssueStore and LocalDownloadManager singletons, so the order in
 * which handlers set the current issue, TOC, access and recent entry matters. Billing callbacks
 * are forwarded to InAppPurchaseManager, and the page button, download progress overlay and
 * loading spinner are added straight onto the window's decor view above all fragments.
 */
package de.tordevo.rocket.activities;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.localytics.android.Localytics;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.AppRateManager;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data.ScreenMetrics;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.download.CheckIssueVersionTask;
import de.tordevo.rocket.model.backend.api.RequestManager;
import de.tordevo.rocket.model.request.BaseUrlRequest;
import de.tordevo.rocket.model.backend.request.md5.CommonMd5Loader;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.FragmentNavigator;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.billing.iab.BillingHelper;
import de.tordevo.rocket.model.util.billing.iab.IabResult;
import de.tordevo.rocket.model.util.error.PurchaseCollection;
import de.tordevo.rocket.model.util.error.PurchaseEntry;
import de.tordevo.rocket.model.util.network.NetworkUtils;
import de.tordevo.rocket.model.util.response.DeepLinkParser;
import de.tordevo.rocket.model.util.response.ReaderLinkConverter;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.ArticleMeta;
import de.tordevo.rocket.model.data2.PageView;
import de.tordevo.rocket.model.data2.TaggedValue;
import de.tordevo.rocket.model.data2.TocResponse;
import de.tordevo.rocket.push.PushSubscriptions;
import de.tordevo.rocket.view.fragments.BaseFragment;
import de.tordevo.rocket.view.fragments.HomeCoverFragment;
import de.tordevo.rocket.view.fragments.HtmlTestFragment;
import de.tordevo.rocket.view.fragments.IssueArchiveDrawerFragment;
import de.tordevo.rocket.view.fragments.IssueArchiveFragment;
import de.tordevo.rocket.view.fragments.NavigationDrawerFragment;
import de.tordevo.rocket.view.fragments.ReaderFragment;
import de.tordevo.rocket.view.fragments.SettingsFragment;
import de.tordevo.rocket.view.fragments.UserAccountFragment;
import de.tordevo.rocket.view.views.shared.LoadingOverlayView;
import de.tordevo.rocket.view.views.shared.SpiegelPageButton;
import de.tordevo.rocket.view.views.shared.dialog.CustomAlertDialog;
import de.tordevo.rocket.view.views.shared.dialog.CustomDialog;
import de.tordevo.rocket.view.views.shared.dialog.ShopSelectionDialog;
import de.tordevo.rocket.view.views.shared.progress.DownloadProgressOverlay;

/**
 * Its ActionMode.Callback methods only log and return false. Text-selection action modes are
 * handled through onActionModeStarted and onActionModeFinished, which move the overlays and hook
 * the share item.
 */
public class MainActivity extends FragmentActivity implements ActionMode.Callback, BillingHelper.OnIabSetupFinishedListener, BillingHelper.OnIabPurchaseFinishedListener,
		BillingHelper.OnIabInventoryListener, BaseFragment.OnFragmentInteractionListener {
	
	/**
	 * Set up in onCreate against mDrawerLayout. The page button toggles it, and onBackPressed
	 * closes the drawers while it is open.
	 */
	private NavigationDrawerFragment mNavigationDrawer;
	/**
	 * Attached to the same drawer layout; exchangeFragment fills its filters and toggles it
	 * whenever the archive screen is shown.
	 */
	private IssueArchiveDrawerFragment mIssueArchiveDrawer;
	/**
	 * Swaps fragments into R.id.content_frame, and decides in onBackPressed whether its own back
	 * stack consumes the back press.
	 */
	private FragmentNavigator mFragmentNavigator;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts keep being handled while
	 * the activity is paused.
	 */
	private BroadcastReceiver mActionReceiver;
	private DrawerLayout mDrawerLayout;
	/**
	 * Floating button added to the decor view; its visibility survives recreation through
	 * STATE_SPIEGEL_BUTTON in onSaveInstanceState.
	 */
	private SpiegelPageButton mSpiegelButton;
	/**
	 * Spinner placed at absolute coordinates on the decor view, so updateOverlayPosition must run
	 * again after every configuration change.
	 */
	private LoadingOverlayView mLoadingOverlay;
	/**
	 * Placed to the right of the page button, shifted by the button height plus the button
	 * distance dimension.
	 */
	private DownloadProgressOverlay mDownloadProgress;
	/**
	 * Last index from ACTION_READER_PAGE_SELECTED; the share listener uses it to pick the
	 * article's digas id from the current TOC.
	 */
	private int mCurrentArticleIndex = 0;
	/**
	 * Limits the mobile download dialog to once per activity instance, on top of the stored "don't
	 * show" preference.
	 */
	private boolean mobileDownloadWarningShown = false;
	/**
	 * Counts ACTION_BASE_NO_CONNECTION broadcasts since the last resume or successful base URL; a
	 * failed base URL shows the no-connection dialog only when the count is exactly 1.
	 */
	private int mNoConnectionCount = 0;
	/**
	 * Optional hook asked first in onBackPressed; fragments install and remove it through
	 * setBackPressHandler and clearBackPressHandler.
	 */
	private MainActivityListener backPressHandler;
	/**
	 * Mode last passed to onActionModeStarted; finishActionMode ends it when
	 * ACTION_CLOSE_ACTION_MODE arrives.
	 */
	private ActionMode actionMode;
	/**
	 * Installed on every item of a started action mode; it returns false, so each item's normal
	 * handling still runs after the share tracking.
	 */
	private MenuItem.OnMenuItemClickListener shareItemListener;

	/**
	 * Static, so it outlives activity instances within one process: only the first onCreate of the
	 * process runs the start-up link and issue handling when state was restored; later recreations
	 * with saved state skip it.
	 */
	private static boolean mFirstRun = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		AppLog.debug("MainActivity onCreate");
		
		// Fullscreen hides the status bar, so the decor-view overlays below are positioned from
		// the very top of the screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_main);
		
		// Runs first so the push topic subscription follows the stored choice, or the first-launch
		// default, before any start-up work.
		initFirstLaunchSettings();
		
		// Registered before the start-up block below, so the ACTION_ISSUE_SELECTED broadcasts sent
		// there reach this activity's receiver.
		registerActionReceiver();
		
		// Defaults to visible on a fresh start; after recreation, the saved flag keeps a hidden
		// button hidden.
		boolean showSpiegelButton = true;
		if (savedInstanceState != null) {
			showSpiegelButton = savedInstanceState.getBoolean(STATE_SPIEGEL_BUTTON);
		}
		mFragmentNavigator = new FragmentNavigator(getApplicationContext(), getFragmentManager());

		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Both drawers are found through their container ids in the inflated layout and are wired
		// to the same DrawerLayout just below.
		mNavigationDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mIssueArchiveDrawer = (IssueArchiveDrawerFragment) getFragmentManager().findFragmentById(R.id.issue_archive_drawer);
		
		mIssueArchiveDrawer.attachDrawer(R.id.issue_archive_drawer, mDrawerLayout);
		mNavigationDrawer.setup(R.id.navigation_drawer, mDrawerLayout);
		
		// Overlays go directly onto the decor view, so they float above the drawer layout and
		// every fragment in the content frame.
		FrameLayout decorView = (FrameLayout)getWindow().getDecorView();
		
		RelativeLayout.LayoutParams spiegelButtonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		mSpiegelButton = new SpiegelPageButton(getApplicationContext());
		mSpiegelButton.setLayoutParams(spiegelButtonParams);
		
		if (showSpiegelButton) {
			mSpiegelButton.setVisibility(View.VISIBLE);
		} else {
			mSpiegelButton.setVisibility(View.GONE);
		}
		mSpiegelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button toggles the navigation drawer only on the home cover or the reader;
				// on any other screen a click does nothing.
				Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
				if(currentFragment != null && (currentFragment instanceof HomeCoverFragment || currentFragment instanceof ReaderFragment)) {
					mNavigationDrawer.toggleDrawer();
				}
			}
		});
		decorView.addView(mSpiegelButton);
		
		// Tablet values: spacing is the button height plus the button distance, so the progress
		// overlay starts just right of the button.
		int height = getResources().getDimensionPixelSize(R.dimen.spiegel_button_height);
		int spacing = getResources().getDimensionPixelSize(R.dimen.spiegel_button_height) 
				+ getResources().getDimensionPixelSize(R.dimen.spiegel_button_distance);
		int screenLayoutSize = ScreenMetrics.getInstance(getApplicationContext()).getScreenLayoutSize();
		// A screen layout size of 0 switches both the height and the spacing to the phone button
		// height.
		if(screenLayoutSize == 0) {
			height = getResources().getDimensionPixelSize(R.dimen.spiegel_button_height_phone);
			spacing = getResources().getDimensionPixelSize(R.dimen.spiegel_button_height_phone) 
					+ getResources().getDimensionPixelSize(R.dimen.spiegel_button_distance);
		}
		
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				height);
		
		mDownloadProgress = new DownloadProgressOverlay(getApplicationContext());
		mDownloadProgress.setLayoutParams(progressParams);
		mDownloadProgress.setX(spacing);
		decorView.addView(mDownloadProgress);
		
		// Raises the button above the progress overlay, which was added to the decor view after
		// it.
		mSpiegelButton.bringToFront();
		
		mLoadingOverlay = new LoadingOverlayView(getApplicationContext());
		// Positioned before it is added, so the spinner is centred from its first appearance.
		updateOverlayPosition();
		decorView.addView(mLoadingOverlay);
    
        invalidateOptionsMenu();

		// keep media scanners out of the app's files folder
		try {
			// Failure to write the file is only logged and does not stop start-up.
			FileHelper.createNoMediaFile(FileHelper.getFilesDirPath(this));
		} catch (Exception e) {
			AppLog.debugNote("MainActivity onCreate Error creating nomedia file in folder e: " + e.toString()) ;
		}
		
		AppLog.debugTagged("MainActivity", getIntent().toString());
		
		if(savedInstanceState != null)
			AppLog.debugTagged("MainActivity", savedInstanceState.toString());
		
		AppLog.debugTagged("MainActivity", "mFirstRun = " + mFirstRun);
		
			// True on a fresh start, or on the first onCreate of the process even when state was
			// restored, because mFirstRun is static.
			if (savedInstanceState == null || mFirstRun) {
				
				// Cleared at once, so a rotation later in the same process does not repeat link
				// handling or the issue broadcast.
				mFirstRun = false;
				
				AppLog.debug("MainActivity onCreate savedInstanceState is null or mFirstRun = true");
				
				String deeplinkAfterCrash = null;

				PageView deeplink = null;
				if(getIntent() != null)
				{
					AppLog.debug("MainActivity intent: action=" + getIntent().getAction()+", " + getIntent().getDataString()+", " + getIntent().getExtras());

				}
				// An intent without an action skips link parsing, the base URL refresh and the
				// issue broadcast entirely.
				if (getIntent() != null && getIntent().getAction()!= null) {
					
					String dataString  = getIntent().getDataString();

					// Converts the intent data to reader-link form. Only a result containing the
					// deep link protocol string is parsed, with periodical label 0 as the default
					// periodical.
					deeplinkAfterCrash = ReaderLinkConverter.toReaderLink(dataString);
					
					if(deeplinkAfterCrash != null && deeplinkAfterCrash.contains(getString(R.string.deep_link_protokol))) {
						AppLog.debug("Mainactivity found link in intent: " + deeplinkAfterCrash);					
						String defaultPeriodicalLabel = AppInfo.getInstance(this).getPeriodicalLabel(0);
						deeplink = DeepLinkParser.parseDeepLink(this, deeplinkAfterCrash, defaultPeriodicalLabel);
					}
					
					// Hidden unconditionally here, whether or not a link was found.
					hideLoadingOverlay();
					
					AppLog.debug("Mainactivity found deeplink: " + deeplink);					

					if (deeplink != null) {
						
						// ACTION_OPEN_URL links are handled at once. ACTION_OPEN_ISSUE links are only
						// stored as the recent issue, and openRecentIssueIfMatch opens them once access
						// for that issue is known.
						if(deeplink.getAction() == PageView.ACTION_OPEN_URL){
							handleDeeplink(deeplink);
						}
						else if(deeplink.getAction() == PageView.ACTION_OPEN_ISSUE){
							RecentIssueStore.getInstance(this).saveRecent(deeplink.getIssueId(), deeplink.getDigasId(),0.0f);
							IssueStatusProvider appProvider = IssueStatusProvider.getInstance(getApplicationContext());
							// The pending flag set here is cleared again in onPause.
							appProvider.setPending(true);
							AppLog.debug("Mainactivity appProvider.updateRecent deeplink.getIssueId(): " + deeplink.getIssueId() + " deeplink.getDigasId(): " + deeplink.getDigasId());

						}
					}

					// Only MAIN and VIEW intents trigger the base URL refresh, the issue
					// broadcast, the rating dialog and the checksum request; other actions stop
					// after link handling.
					if (getIntent().getAction().equals(Intent.ACTION_MAIN) || getIntent().getAction().equals(Intent.ACTION_VIEW)) {
	
						trackFcmPushOpened(getIntent().getExtras());
						
						AppLog.debug("MainActivity onCreate MAIN or VIEW");
						// The refresh-issue mode makes the later ACTION_BASE_URL_SUCCESS or
						// ACTION_BASE_URL_FAILED handler call loadStartupData, which checks the
						// session and loads offers and the current note.
						Backend.getBaseUrlAuto(getApplicationContext(), false, null, BaseUrlRequest.MODE_REFRESH_ISSUE);
						
						RecentIssueStore appStore = RecentIssueStore.getInstance(getApplicationContext());
						TaggedValue recent = appStore.loadRecent();
						
						// Shown once only, because showTrackingInfoDialog stores the flag before
						// showing the dialog.
						if (!PreferenceHelper.getBasicsBoolean(getApplicationContext(), R.string.pref_basic_has_seen_tracking_info, false))
							showTrackingInfoDialog();
						
						AppLog.debug("Mainactivity found recent: " + recent);					

						// A stored recent entry wins over the current issue. With recent key "x",
						// the broadcast leads to showHomeFragment("x", true, false, true), whose
						// ignoreCurrent branch stamps the time and loads that issue's information.
						if (recent!=null && recent.key != null) {
							
							AppLog.debug("Mainactivity found recent data: " + recent.key + ", " + recent.value + ", " + recent.scrollPosition);					
						
							Intent newIntent = new Intent("ACTION_ISSUE_SELECTED");
							newIntent.putExtra("EXTRA_ISSUE_SELECTED", recent.key);
							newIntent.putExtra("EXTRA_ISSUE_IGNORE_CURRENT", true);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(newIntent);
						} else {

							AppLog.debug("Mainactivity action.MAIN currentIssue = " + IssueStatusProvider.getInstance(getApplicationContext()).getCurrentIssue());
							
							String currentIssueId = null;
							
							// Without a current issue in memory, the database's current issue id
							// is used. This broadcast carries no ignore flag, so showHomeFragment
							// may request the current issue if ten minutes have passed.
							if(IssueStatusProvider.getInstance(getApplicationContext()).getCurrentIssue() == null)
								currentIssueId = RocketDatabase.getCurrentIssueId(this);
							else
								currentIssueId = IssueStatusProvider.getInstance(getApplicationContext()).getCurrentIssue().getKey();
							
							Intent newIntent = new Intent("ACTION_ISSUE_SELECTED");
							newIntent.putExtra("EXTRA_ISSUE_SELECTED", currentIssueId);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(newIntent);
							
						}
						AppRateManager.getInstance(this).maybeShowDialog(this);
						
						// The checksum request is queued only when the content package is already
						// on disk and the loader produced a request.
						if (FileHelper.isContentDownloaded(this)) {
							CommonMd5Loader commonMd5Loader = new CommonMd5Loader(this);
						
							if (commonMd5Loader.getRequest()!=null)
								RequestManager.getInstance(this).addToRequestQueue(commonMd5Loader.getRequest());
						}
					}
					
				}
			}

		// Billing setup runs for every market except the two strings checked here. It passes the
		// recent issue id, or null when nothing is stored, and this activity as the setup
		// listener, which forwards the result in onIabSetupFinished.
		if(!AppInfo.getInstance(getApplicationContext()).getMarket().equals("amazon") && !AppInfo.getInstance(getApplicationContext()).getMarket().equals("blackberry")) {
			TaggedValue tmp = RecentIssueStore.getInstance(getApplicationContext()).loadRecent();
			String recentIssueId = null;
			
			if (tmp!=null) recentIssueId = tmp.key;
			
			InAppPurchaseManager.getInstance(getApplicationContext()).startSetup(recentIssueId, this);
		}
		
		// One of the two excluded markets registers a purchasing listener instead; the other gets
		// no purchase setup here.
		if(AppInfo.getInstance(getApplicationContext()).getMarket().equals("amazon")) {
			InAppPurchaseManager.getInstance(getApplicationContext()).registerPurchasingListener();
		}
			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		BillingHelper iabHelper = InAppPurchaseManager.getInstance(getApplicationContext()).getIabHelper();
		// A missing helper, or one that does not recognise the request code, leaves the result to
		// the normal activity handling.
		if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume starts a fresh no-connection count, so the dialog can appear once more after
		// returning to the app.
		mNoConnectionCount = 0;
		
		AppLog.debug("MainActivity on Resume getIntent(): "+getIntent());
		
		LocalyticsManager.getInstance(this).resumeSession(this, this);

		// Session check with argument 0; onIssueInformationAvailable makes the same call with 1.
		Backend.checkSession(getApplicationContext(), 0);

		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_APPLICATOIN_RESUMED"));
		
		// One-shot flag: the dialog is shown once and the flag is cleared, and its copy is
		// formatted with the user's filePath.
		if(PreferenceHelper.getBasicsBoolean(this, R.string.pref_basic_show_update_300, false)) {
			AccountStore accountStore = AccountStore.getInstance(this);
			
			CustomDialog.show(this, CustomDialog.createArguments(
	                getString(R.string.dialog_update_headline),
	                getString(R.string.dialog_update_copy, accountStore.getUser().filePath)
	                ));
			
			PreferenceHelper.putBasicsBoolean(MainActivity.this, R.string.pref_basic_show_update_300, false);
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The spinner sits at absolute coordinates, so it must be re-centred after a rotation or
		// any other configuration change.
		updateOverlayPosition();
	}
	
	@Override
	protected void onPause() {
		
		// The Localytics session is paused before super.onPause, the reverse of the resume order.
		LocalyticsManager.getInstance(getApplicationContext()).pauseSession(getApplicationContext(), this);
		
		super.onPause();
		
		IssueStatusProvider appProvider = IssueStatusProvider.getInstance(getApplicationContext());
		// Clears the pending flag set by link handling, so it does not carry over past a pause.
		appProvider.setPending(false);
		
		AppLog.debug("MainActivity onPause");
		
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_APPLICATION_PAUSED"));
		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Matches the registration in onCreate; the receiver stays active until the activity is
		// destroyed.
		unregisterActionReceiver();
		
		AppLog.debug("MainActivity onDestroy");
		// The purchase manager singleton is disposed together with the activity that started its
		// setup.
		InAppPurchaseManager.getInstance(getApplicationContext()).dispose();		
	}
	
	@Override
	protected void onNewIntent (Intent intent){
		
		Log.d("MainActivity", "onNewIntent");
		
		// super.onNewIntent does not replace getIntent(), so the rest of this method works only
		// with the passed intent, while onResume still logs the original one.
		super.onNewIntent(intent);
		
		AppLog.debug("onNewIntent: getAction = " + intent.getAction() + ", data String = " + intent.getDataString());
		
		trackFcmPushOpened(intent.getExtras());
		
		Localytics.onNewIntent(this, intent);		
		
		PageView deepLink = null;
		// Same conversion as in onCreate, but here every parsed link goes to handleDeeplink, so
		// issue links are broadcast at once instead of only being stored.
		String dataString = ReaderLinkConverter.toReaderLink(intent.getDataString());
		if(dataString != null && dataString.contains(getString(R.string.deep_link_protokol))) {
			
			AppLog.debug("onNewIntent: found link in intent: " + dataString);
			
			if(!TextUtils.isEmpty(dataString)) {
				String defaultPeriodicalLabel = AppInfo.getInstance(getApplicationContext()).getPeriodicalLabel(0);
				deepLink = DeepLinkParser.parseDeepLink(getApplicationContext(), dataString, defaultPeriodicalLabel);
			}
		}
		
		if (deepLink != null) {
			handleDeeplink(deepLink);
		}
		
		// A cancel action arriving as an activity intent is sent on as a local broadcast with the
		// same name.
		if("ACTION_CANCEL_ARTICLE_DOWNLOADS".equals(intent.getAction())) {
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_CANCEL_ARTICLE_DOWNLOADS"));
		}
	}
	
	@Override
	public void onBackPressed() {
	
		// A handler that returns true ends back handling; false falls through to the drawer and
		// navigator checks.
		if (backPressHandler != null) {
			if (backPressHandler.consumeBackPress())
				return;
		} 
		
		// An open navigation drawer is closed first; closeDrawers closes the archive drawer as
		// well.
		if (mNavigationDrawer.isDrawerOpen()) {
			mDrawerLayout.closeDrawers();
		} else {

			// Hides the page position indicator before going back, since the reader position no
			// longer applies.
			mSpiegelButton.hidePosition();
			// When the navigator has nothing left to pop, the current issue is cleared and the
			// activity finishes.
			if(!mFragmentNavigator.handleBackPress()) {
			
				IssueStatusProvider.getInstance(getApplicationContext()).setCurrentIssue(null);
				
				super.onBackPressed();

				finish();
			}
		}
	}
	
	/**
	 * Maps a button id to a fresh fragment shown without reinflation. Any other id, such as the -1
	 * default from ACTION_EXCHANGE_FRAGMENT, only hides the loading overlay.
	 */
	private void exchangeFragment(int id) {
		hideLoadingOverlay();
		if (id == R.id.home_btn_settings) {
			mFragmentNavigator.showFragment(R.id.content_frame, new SettingsFragment(), false);
		} else if (id == R.id.home_btn_archive) {
			mFragmentNavigator.showFragment(R.id.content_frame, new IssueArchiveFragment(), false);
			// The archive screen also opens its drawer, whose year spinner is filled here.
			mIssueArchiveDrawer.onPublicationListAvailableForFilters();
			mIssueArchiveDrawer.onToggleIssueArchiveDrawer();
		} else if (id == R.id.home_btn_useraccount) {
			mFragmentNavigator.showFragment(R.id.content_frame, new UserAccountFragment(), false);
		} else if (id == R.id.action_html_test) {
			mFragmentNavigator.showFragment(R.id.content_frame, new HtmlTestFragment(), false);
		}
	}
	
	/**
	 * All actions are local broadcasts inside the process. An action handled in onReceive is
	 * delivered only if it is also added to this filter.
	 */
	private void registerActionReceiver() {
		mActionReceiver = new ActionReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_SHOW_CURRENT_NOTE");
		filter.addAction("ACTION_LOGIN_SUCCESS");
		filter.addAction("ACTION_BASE_URL_SUCCESS");
		filter.addAction("ACTION_BASE_URL_FAILED");
		filter.addAction("ACTION_BASE_NO_CONNECTION");
		filter.addAction("ACTION_DOWNLOAD_COMMON_PACKAGE_COMPLETE");
		filter.addAction("ACTION_DOWNLOAD_COMMON_PACKAGE_FAILED");
		filter.addAction("ACTION_GOTO_ACCOUNT");
		filter.addAction("ACTION_GOTO_WEBSHOP");
		filter.addAction("ACTION_ISSUE_INFORMATION_AVAILABLE");
		filter.addAction("ACTION_NAVIGATE_TO_ARTICLE");
		filter.addAction("ACTION_INTERNET_REQUIRED_ERROR");
		filter.addAction("ACTION_START_NEW_DOWNLOAD_QUEUE_FOR_SELECTED_ISSUE");
		filter.addAction("ACTION_DELETE_ALL_FILES_FOR_SELECTED_ISSUE");
		filter.addAction("ACTION_DELETE_ALL_ISSUES");
		filter.addAction("ACTION_DELETE_ALL_FILES");
		filter.addAction("ACTION_DELETE_AND_RELOAD_COMMON");
		filter.addAction("ACTION_INIT_DATABASE");
		filter.addAction("ACTION_CLICK_DOWNLOAD");
		filter.addAction("ACTION_CANCEL_DOWNLOAD");
		filter.addAction("ACTION_DOWNLOAD_TOC_FAILED");
		filter.addAction("ACTION_UNPACK_TOC_FAILED");
		filter.addAction("ACTION_DOWNLOAD_ARTICLE_FAILED");
		filter.addAction("ACTION_UNPACK_ARTICLE_FAILED");
		filter.addAction("ACTION_ISSUE_SELECTED");
		filter.addAction("ACTION_READER_HIDE_ACTIONBAR");
		filter.addAction("ACTION_READER_SHOW_ACTIONBAR");
		filter.addAction("ACTION_READER_HIDE_SPIEGEL_BUTTON");
		filter.addAction("ACTION_READER_SHOW_SPIEGEL_BUTTON");
		filter.addAction("ACTION_READER_PAGE_SELECTED");
		filter.addAction("ACTION_READER_HIDE_INFO");
		filter.addAction("ACTION_SHOW_HOME");
		filter.addAction("ACTION_CLOSE_ACTION_MODE");
		filter.addAction("ACTION_EXCHANGE_FRAGMENT");
		filter.addAction("ACTION_DOWNLOAD_ARTICLE_COMPLETE");
		filter.addAction("ACTION_ARTICLE_DOWNLOADS_CANCELED");
		filter.addAction("ACTION_READER_HIDE_DOWNLOAD_PROGRESS_BUTTON");
		filter.addAction("ACTION_SHOW_ISSUE_DIALOG");
		filter.addAction("ACTION_SHOW_ISSUE_ARCHIVE_DIALOG");
		filter.addAction("ACTION_SHOW_SWITCH_SHOP_DIALOG");
		filter.addAction("ACTION_SHOW_LOGIN_FOR_WEBSHOP_DIALOG");
		filter.addAction("ACTION_SHOW_LOADING_OVERLAY");
		filter.addAction("ACTION_HIDE_LOADING_OVERLAY");
		filter.addAction("ACTION_CATCHED_DEEPLINK");
		filter.addAction("ACTION_OPEN_EXTERNAL_WEBLINK");
		filter.addAction("ACTION_DISABLE_SPIEGEL_BUTTON");
		filter.addAction("ACTION_ENABLE_SPIEGEL_BUTTON");
		filter.addAction("ACTION_SHOW_RESTORE_PURCHASE_DIALOG");
		filter.addAction("ACTION_SHOW_PURCHASE_FAILED_DIALOG");
		filter.addAction("ACTION_SHOW_REGISTER_AFTER_PURCHASE_DIALOG");
		filter.addAction("ACTION_REMEMBER_HIDE_DOWNLOAD_DIALOG");
		filter.addAction("ACTION_JS_PLAYBACK_ERROR");
		filter.addAction("ACTION_OPEN_TOC");
		filter.addAction("ACTION_ACCESS_CHECKED");
		filter.addAction("ACTION_VERIFY_PURCHASE");
		filter.addAction("ACTION_SHOW_ISSUE_ALREADY_BOUGHT_DIALOG");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mActionReceiver, filter);
	}
	
	private void unregisterActionReceiver() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mActionReceiver);
	}
	
	/**
	 * Besides dispatching broadcasts, it receives the version-check result. The four fields keep
	 * the target of ACTION_NAVIGATE_TO_ARTICLE until onResult runs, so a second navigate broadcast
	 * before the check returns replaces them.
	 */
	private class ActionReceiver extends BroadcastReceiver implements CheckIssueVersionTask.Callback {
		
		private String issueId;
		private String digasId;
		private boolean startWithOpenToc;
		private float scrollProgress;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			AppLog.debug(MainActivity.class.getSimpleName() + " " + intent.getAction());
					
			// Dispatch compares exact action strings; an action matches at most one branch of the
			// chain.
			if("ACTION_OPEN_TOC".equals(intent.getAction())) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			} else if("ACTION_CLICK_DOWNLOAD".equals(intent.getAction())) {
				// Issue and target keys come from development preferences with fixed defaults; the
				// issue's TOC is downloaded with the current full-access flag.
				String issueId = PreferenceHelper.getDefaultString(context, R.string.pref_development_download_issue_key, "sp_2015_15");
				String targetKey = PreferenceHelper.getDefaultString(context, R.string.pref_development_download_target_key, "toc");
				
				boolean hasFullAccess = IssueStatusProvider.getInstance(getApplicationContext()).hasFullAccess();
				LocalDownloadManager.getInstance(getApplicationContext()).startDownloadTocShared(issueId, hasFullAccess);
			} else if("ACTION_CANCEL_DOWNLOAD".equals(intent.getAction())) {
				LocalDownloadManager.getInstance(getApplicationContext()).cancelArticleDownloads();
			} else if("ACTION_DELETE_ALL_FILES".equals(intent.getAction())) {
				FileHelper.deleteAllIssues(getApplicationContext(), false, null);
			} else if("ACTION_DELETE_AND_RELOAD_COMMON".equals(intent.getAction())) {
				FileHelper.deleteCommonPackage(getApplicationContext(), true);
			} else if("ACTION_DELETE_ALL_FILES_FOR_SELECTED_ISSUE".equals(intent.getAction())) {
				// Clearing the recent entry before deleting keeps openRecentIssueIfMatch from
				// opening an article of the removed issue. An empty id leaves everything
				// untouched, and reload comes from EXTRA_RELOAD_TOC, which showIssueDownloadDialog
				// sets true.
				String issueId = intent.getStringExtra("EXTRA_ISSUE_SELECTED");
				boolean reload = intent.getBooleanExtra("EXTRA_RELOAD_TOC", false);
				if (!TextUtils.isEmpty(issueId)) {
					RecentIssueStore appStore = RecentIssueStore.getInstance(getApplicationContext());
					appStore.clearRecent();
					FileHelper.deleteIssue(getApplicationContext(), issueId, reload);
				}
			} else if("ACTION_DELETE_ALL_ISSUES".equals(intent.getAction())) {
				boolean silent = intent.getBooleanExtra("EXTRA_SILENT", false);
				boolean reloadCurrent = intent.getBooleanExtra("EXTRA_RELOAD_CURRENT", false);
				FileHelper.removeAllIssueData(MainActivity.this, silent, reloadCurrent);
			} else if("ACTION_INIT_DATABASE".equals(intent.getAction())) {
				RocketDatabase.clearAllTables(MainActivity.this);
			} else if("ACTION_NAVIGATE_TO_ARTICLE".equals(intent.getAction())) {
				
				// Drawers are closed before navigating, so the reader is not covered by an open
				// drawer.
				mDrawerLayout.closeDrawers();
				
				digasId = intent.getStringExtra("EXTRA_READER_DIGAS_ID");
				issueId = intent.getStringExtra("EXTRA_READER_ISSUE_ID");
				startWithOpenToc = intent.getBooleanExtra("EXTRA_READER_START_WITH_OPEN_TOC", false);
				scrollProgress = intent.getFloatExtra("EXTRA_READER_SCROLL_PROGRESS", 0f);
				
	
				AppLog.debug("ACTION_NAVIGATE_TO_ARTICLE: issueId:" + issueId );
				
				Article issueVo = null;
				// The issue is looked up only when an id is given; otherwise a null issue goes to
				// the version task.
				if(null != issueId) {
					issueVo = RocketDatabase.getIssue(context, issueId);
				}
				
				AppLog.debug("ACTION_NAVIGATE_TO_ARTICLE: issueVo:" + issueVo);
				
				boolean tocIsChecked = intent.getBooleanExtra("EXTRA_READER_TOC_IS_CHECKED", false);
				
				// A sender that already checked the TOC skips the version task, and
				// onResult(false) opens the reader directly.
				if(tocIsChecked) {
					
					onResult(false);
					
				}
				else {
					final Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
					// The version check runs only when the home cover is shown; on other screens
					// the navigation request is dropped.
					if (currentFragment != null && currentFragment instanceof HomeCoverFragment){
						
						CheckIssueVersionTask versionCheckTask = new CheckIssueVersionTask(context, this);
						versionCheckTask.execute(issueVo);
					}
				}
			} else if ("ACTION_BASE_URL_SUCCESS".equals(intent.getAction())) {
				// Success resets the no-connection count. A missing content package is downloaded
				// with false, unlike ACTION_GOTO_ACCOUNT, which passes true.
				mNoConnectionCount=0;
				if(!FileHelper.isContentDownloaded(getApplicationContext())) {
					LocalDownloadManager.getInstance(getApplicationContext()).downloadCommonPackage(false);
                }
				
				if (intent.getIntExtra("EXTRA_BASE_URL_ACTION", -1) == BaseUrlRequest.MODE_REFRESH_ISSUE)
					loadStartupData();

			} else if ("ACTION_BASE_URL_FAILED".equals(intent.getAction())) {
				// Example: after a resume the count is 0; one ACTION_BASE_NO_CONNECTION makes it
				// 1, so a following failure shows the dialog; after two such broadcasts it is 2
				// and no dialog appears.
				if (mNoConnectionCount == 1)
					showNoConnectionDialog();
				
				// Start-up data is still loaded after a failure in refresh-issue mode, so the
				// session, offers and note requests are made either way.
				if (intent.getIntExtra("EXTRA_BASE_URL_ACTION", -1) == BaseUrlRequest.MODE_REFRESH_ISSUE)
					loadStartupData();
				
			} else if ("ACTION_BASE_NO_CONNECTION".equals(intent.getAction())) {
				mNoConnectionCount++;
			} else if ("ACTION_GOTO_WEBSHOP".equals(intent.getAction())) {
				Intent webshopIntent = new Intent(MainActivity.this, SpiegelWebshopActivity.class);
				startActivity(webshopIntent);
			} else if ("ACTION_GOTO_ACCOUNT".equals(intent.getAction())) {
				// Without downloaded content, the form activity is not opened yet; the common
				// package is downloaded with true, and the COMPLETE handler opens the form when
				// its redirect extra is set.
				if (FileHelper.isContentDownloaded(getApplicationContext())) {
					Intent accountIntent = new Intent(MainActivity.this, FormularActivity.class);
					startActivity(accountIntent);
					overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.dont_animate);
				} else {
					AppLog.debug("startDownloadCommonPackage");
					LocalDownloadManager.getInstance(getApplicationContext()).downloadCommonPackage(true);
				}
			} else if ("ACTION_DOWNLOAD_COMMON_PACKAGE_COMPLETE".equals(intent.getAction())) {
				if(intent.getBooleanExtra("EXTRA_REDIRECT_AFTER_DOWNLOAD", false)){
					Intent accountIntent = new Intent(MainActivity.this, FormularActivity.class);
					startActivity(accountIntent);
				}
			} else if ("ACTION_DOWNLOAD_COMMON_PACKAGE_FAILED".equals(intent.getAction())) {
				showGenericAlertDialog();
			} else if ("ACTION_DOWNLOAD_TOC_FAILED".equals(intent.getAction())) {
				showTocLoadError();
				hideLoadingOverlay();
			} else if ("ACTION_UNPACK_TOC_FAILED".equals(intent.getAction())) {
				showTocUntarError();
			} else if ("ACTION_DOWNLOAD_ARTICLE_FAILED".equals(intent.getAction())) {
				showArticleLoadError();
			} else if ("ACTION_UNPACK_ARTICLE_FAILED".equals(intent.getAction())) {
				showArticleLoadError();
			} else if ("ACTION_INTERNET_REQUIRED_ERROR".equals(intent.getAction())) {
				showInternetRequiredError();
			} else if ("ACTION_SHOW_LOGIN_FOR_WEBSHOP_DIALOG".equals(intent.getAction())) {
				showLoginForWebshopDialog();
			} else if("ACTION_ISSUE_SELECTED".equals(intent.getAction())) {
				// Both flags default to false; the archive dialog's main button sends
				// EXTRA_ISSUE_IGNORE_CURRENT as true.
				String issueId = intent.getStringExtra("EXTRA_ISSUE_SELECTED");
				boolean isCurrent = intent.getBooleanExtra("EXTRA_ISSUE_SELECTED_CURRENT", false);
				boolean ignoreCurrent = intent.getBooleanExtra("EXTRA_ISSUE_IGNORE_CURRENT", false);
				showHomeFragment(issueId, true, isCurrent, ignoreCurrent, "ACTION_ISSUE_SELECTED");

			} else if("ACTION_READER_HIDE_SPIEGEL_BUTTON".equals(intent.getAction())) {
				mSpiegelButton.setVisibility(View.GONE);
			} else if("ACTION_READER_SHOW_SPIEGEL_BUTTON".equals(intent.getAction())) {
				mSpiegelButton.setVisibility(View.VISIBLE);
			} else if("ACTION_SHOW_HOME".equals(intent.getAction())) {
				boolean ignoreCurrent = intent.getBooleanExtra("EXTRA_ISSUE_IGNORE_CURRENT", false);
				mDrawerLayout.closeDrawers();
				showHomeFragment(null, true, false, ignoreCurrent, "ACTION_SHOW_HOME");
			} else if("ACTION_EXCHANGE_FRAGMENT".equals(intent.getAction())) {
				int fragmentId = intent.getIntExtra("EXTRA_FRAGMENT_ID", -1);
				exchangeFragment(fragmentId);
			} else if ("ACTION_READER_PAGE_SELECTED".equals(intent.getAction())) {
				// Defaults to index 1 when the extra is missing; the button shows the index out of
				// the TOC size only when a TOC is loaded.
				int index = intent.getIntExtra("EXTRA_READER_ARTICLE_INDEX", 1);
				mCurrentArticleIndex = index;
				
				if (IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc() != null 
						&& IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc().getToc() != null) {
					mSpiegelButton.showPosition(index, IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc().getToc().size());
				}
			} else if ("ACTION_READER_HIDE_INFO".equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				boolean animated = true;
				if (extras != null) {
					animated = extras.getBoolean("EXTRA_ANIMATED", true);
				}

				mSpiegelButton.hidePosition();
			} else if("ACTION_DOWNLOAD_ARTICLE_COMPLETE".equals(intent.getAction())) {
				String issueId = intent.getStringExtra("EXTRA_READER_ISSUE_ID");
				onArticleDownloadComplete(issueId);
			} else if("ACTION_ARTICLE_DOWNLOADS_CANCELED".equals(intent.getAction())) {
				// A cancel hides the overlay and records partial progress through
				// handleDownloadEvent(false, ...). The manager is reset only afterwards, so the
				// start time and ownership flags are still readable there.
				boolean cancelledByError = intent.getBooleanExtra("EXTRA_ISSUE_DOWNLOAD_CANCELLED_BY_ERROR", false);
				String issueId = intent.getStringExtra("EXTRA_READER_ISSUE_ID");
				AppLog.debug("ACTION_ARTICLE_DOWNLOADS_CANCELED issueId: " + issueId);
				if (mDownloadProgress != null) {
					mDownloadProgress.hide();
				}
				
				int downloadProgress = intent.getIntExtra("EXTRA_ISSUE_DOWNLOAD_PROGRESS", 0);
				
				handleDownloadEvent(false, cancelledByError, downloadProgress, issueId);
				
				LocalDownloadManager.getInstance(getApplicationContext()).resetState();
			} else if("ACTION_ISSUE_INFORMATION_AVAILABLE".equals(intent.getAction())) {
				// The raw bytes go to onIssueInformationAvailable, which ignores payloads of two
				// bytes or fewer.
				byte[] issueSerialized = intent.getByteArrayExtra("EXTRA_ISSUE_INFORMATION_SERIALIZED");
				onIssueInformationAvailable(issueSerialized);
			} else if ("ACTION_READER_HIDE_DOWNLOAD_PROGRESS_BUTTON".equals(intent.getAction())) {
				mDownloadProgress.hide();
			} else if("ACTION_SHOW_SWITCH_SHOP_DIALOG".equals(intent.getAction())) {
				showSwitchShopDialog();
			} else if("ACTION_SHOW_ISSUE_DIALOG".equals(intent.getAction())) {
				// Progress and size default to 0 and select which dialog variant appears.
				int downloadProgress = intent.getIntExtra("EXTRA_ISSUE_DOWNLOAD_PROGRESS", 0);
				int downloadSize = intent.getIntExtra("EXTRA_ISSUE_DOWNLOAD_SIZE", 0);
				String selectedIssueId = intent.getStringExtra("EXTRA_ISSUE_SELECTED");

				showIssueDownloadDialog(selectedIssueId, downloadProgress, downloadSize);
			} else if("ACTION_SHOW_ISSUE_ARCHIVE_DIALOG".equals(intent.getAction())) {
				int downloadProgress = intent.getIntExtra("EXTRA_ISSUE_DOWNLOAD_PROGRESS", 0);
				int downloadSize = intent.getIntExtra("EXTRA_ISSUE_DOWNLOAD_SIZE", 0);
				String selectedIssueId = intent.getStringExtra("EXTRA_ISSUE_SELECTED");
				showIssueArchiveDialog(selectedIssueId, downloadProgress, downloadSize);
			} else if("ACTION_START_NEW_DOWNLOAD_QUEUE_FOR_SELECTED_ISSUE".equals(intent.getAction())) {
				String issueId = intent.getStringExtra("EXTRA_ISSUE_SELECTED");
				startNewDownloadQueue(issueId);
			} else if("ACTION_SHOW_LOADING_OVERLAY".equals(intent.getAction())) {
				showLoadingOverlay();
			} else if("ACTION_HIDE_LOADING_OVERLAY".equals(intent.getAction())) {
				hideLoadingOverlay();
			} else if("ACTION_CATCHED_DEEPLINK".equals(intent.getAction())) {
				// An empty URL is ignored; a parse result of null is passed on, and handleDeeplink
				// ignores it.
				String deeplink = intent.getStringExtra("EXTRA_DEEPLINK_URL");
				if(!TextUtils.isEmpty(deeplink)) {

					String defaultPeriodicalLabel = AppInfo.getInstance(getApplicationContext()).getPeriodicalLabel(0);
					PageView tmpPageView = DeepLinkParser.parseDeepLink(getApplicationContext(), deeplink, defaultPeriodicalLabel);
					
					handleDeeplink(tmpPageView);
				}
			} else if("ACTION_DISABLE_SPIEGEL_BUTTON".equals(intent.getAction())) {
				disableSpiegelButton();
			} else if("ACTION_ENABLE_SPIEGEL_BUTTON".equals(intent.getAction())) {
				enableSpiegelButton();
			} else if("ACTION_SHOW_RESTORE_PURCHASE_DIALOG".equals(intent.getAction())) {
				String title = intent.getStringExtra("EXTRA_INFO_DIALOG_HEADLINE");
				String message = intent.getStringExtra("EXTRA_INFO_DIALOG_MESSAGE");
				showInfoDialog(title, message);
			} else if("ACTION_SHOW_PURCHASE_FAILED_DIALOG".equals(intent.getAction())) {
				String title = intent.getStringExtra("EXTRA_INFO_DIALOG_HEADLINE");
				String message = intent.getStringExtra("EXTRA_INFO_DIALOG_MESSAGE");
				showInfoDialog(title, message);
			} else if("ACTION_SHOW_REGISTER_AFTER_PURCHASE_DIALOG".equals(intent.getAction())) {
				showRegisterAfterPurchaseDialog();
			} else if("ACTION_CLOSE_ACTION_MODE".equals(intent.getAction())) {
				finishActionMode();
			} else if("ACTION_JS_PLAYBACK_ERROR".equals(intent.getAction())) {
				String title = intent.getStringExtra("EXTRA_INFO_DIALOG_HEADLINE");
				String message = intent.getStringExtra("EXTRA_INFO_DIALOG_MESSAGE");
				showInfoDialog(title, message);
			} else if("ACTION_OPEN_EXTERNAL_WEBLINK".equals(intent.getAction())) {
				String url = intent.getStringExtra("EXTRA_EXTERNAL_WEBLINK");
				if (!TextUtils.isEmpty(url)) {
				    // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK
				    // because that context is not an activity.
				    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));                         
				    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    getApplicationContext().startActivity(viewIntent);
				}
			} else if("ACTION_SHOW_CURRENT_NOTE".equals(intent.getAction())) {
				showCurrentNote();
			} else if("ACTION_REMEMBER_HIDE_DOWNLOAD_DIALOG".equals(intent.getAction())) {
				// Stores the choice from the mobile download dialog's main button, which sends
				// this action, so onArticleDownloadComplete stops showing the warning.
				PreferenceHelper.putBasicsBoolean(getApplicationContext(), R.string.pref_basic_dont_show_download_warning, true);					
			} else if("ACTION_ACCESS_CHECKED".equals(intent.getAction())) {
				// After the access check, the recent entry is opened if it belongs to the current
				// issue; otherwise openRecentIssueIfMatch clears it.
				Article issueInformation= IssueStatusProvider.getInstance(getApplicationContext()).getCurrentIssue();
				AppLog.debug("on ACTION_ACCESS_CHECKED");
				if (issueInformation != null){
					openRecentIssueIfMatch(issueInformation);
					
				}
			} else if("ACTION_VERIFY_PURCHASE".equals(intent.getAction())) {
				String issueId = intent.getStringExtra("EXTRA_ISSUE_SELECTED");
				
				// An unknown id yields no issue, and verification is skipped.
				Article issue = RocketDatabase.getIssue(getApplicationContext(), issueId);
				
				if (issue != null)
					InAppPurchaseManager.getInstance(getApplicationContext()).verifyPurchase(issue);
			}  else if("ACTION_SHOW_ISSUE_ALREADY_BOUGHT_DIALOG".equals(intent.getAction())) {
				String issueId = intent.getStringExtra("EXTRA_ISSUE_SELECTED");
				showIssueAlreadyBoughtDialog(issueId);
			}
		}

		/**
		 * Reached directly with false or from CheckIssueVersionTask. Nothing happens while the
		 * reader is shown, when the content frame is empty, or when no issue id was received.
		 */
		@Override
		public void onResult(boolean hasChanged) {

			Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
			
			AppLog.debug("ACTION_NAVIGATE_TO_ARTICLE currentFragment: " + currentFragment);

			if (currentFragment != null && !(currentFragment instanceof ReaderFragment) ) {
				if(issueId != null) {
					// A TOC that needs refreshing stores the target as the recent issue instead of
					// opening it; scrollPosition holds the scroll progress.
					if(hasChanged){
						
						AppLog.debug("afterCheck needsRefresh");
						
						// The key holds the issue id, the value holds the digas id, and
						// scrollPosition holds the progress.
						TaggedValue recentIssue = new TaggedValue();

						recentIssue.key=issueId;
						recentIssue.value=digasId;
						recentIssue.scrollPosition=scrollProgress;

						RecentIssueStore.getInstance(getApplicationContext()).setRecent(recentIssue);					}
					else
						showReaderFragment(issueId, digasId, scrollProgress, startWithOpenToc);
				}
			}
		}
	}
	
	
	/**
	 * Example: on the first launch has_launched_before is false, so both flags are stored as true
	 * and push is allowed; later launches use the stored allow flag.
	 */
	private void initFirstLaunchSettings() {
		boolean firstLaunch = !PreferenceHelper.getDefaultBoolean(this, R.string.has_launched_before, false);
		boolean allowFcm = PreferenceHelper.getDefaultBoolean(this, R.string.pref_default_allow_fcm, false);
		if(firstLaunch)
		{
			allowFcm = true;
			PreferenceHelper.putDefaultBoolean(this, R.string.has_launched_before, true);
			PreferenceHelper.putDefaultBoolean(this, R.string.pref_default_allow_fcm, true);
		}
		PushSubscriptions.setTopicSubscription(this, allowFcm);
	}
	
	private void trackFcmPushOpened(Bundle bundle)
	{
		// Only bundles carrying the event title key count as a push open; other extras are
		// ignored.
		if(bundle != null && bundle.containsKey("localytics_event_title")) {
			String evtTitle = bundle.getString("localytics_event_title");
			Log.d("FCM_PUSH_TAG", "logging event with title: " + evtTitle);
			LocalyticsManager.getInstance(this).trackFcmPushOpened(evtTitle);
		}
	}	
	
	private void showNoConnectionDialog() {		
		CustomAlertDialog.showDialog(this, CustomAlertDialog.createArguments(
                getString(R.string.alert_no_connection_headline),
                getString(R.string.alert_no_connection_copy)
                ));
	}
	
	/**
	 * Called after every base URL result in refresh-issue mode, success or failure.
	 */
	private void loadStartupData() {
		Backend.checkSession(getApplicationContext(), 0);
		Backend.loadOffers(getApplicationContext());
		Backend.loadCurrentNote(getApplicationContext());		
	}
	
	/**
	 * Always shows a new cover fragment, even for a null or empty id, but updates issue state only
	 * for a non-empty id. calledBy is used only for logging.
	 */
	private void showHomeFragment(String issueId, boolean reinflate, boolean isCurrent, boolean ignoreCurrent, String calledBy) {
		AppLog.debug("MainActivity showHomeFragment: " + issueId + " calledBy: " + calledBy + " ignoreCurrent: " + ignoreCurrent);

		mFragmentNavigator.showFragment(R.id.content_frame, HomeCoverFragment.newInstance(issueId), reinflate);

		if (!TextUtils.isEmpty(issueId)) {
			
			Article currentIssueVO = IssueStatusProvider.getInstance(getApplicationContext()).getCurrentIssue();
			
			Article affectedIssueVO = RocketDatabase.getIssue(getApplicationContext(), issueId);
			
			AppLog.debug("MainActivity showHomeFragment getIssueInformationFromDatabase: " + affectedIssueVO);

			// The previous current issue is read before the new one is set, so the comparison
			// below sees the old key.
			IssueStatusProvider.getInstance(getApplicationContext()).setCurrentIssue(affectedIssueVO);

			// Access is reset to 0 when switching to a different issue or when none was known;
			// reselecting the same issue keeps its access.
			if (currentIssueVO == null || currentIssueVO.getKey() == null || !currentIssueVO.getKey().equals(issueId)) {
				IssueStatusProvider.getInstance(getApplicationContext()).setIssueAccess(0);
			}
			
			// The last stamp is read before any branch below stamps a new time.
			long lastTimeStamp = IssueStatusProvider.getInstance(getApplicationContext()).getUpdateTime();
			long currentTimeStamp = System.currentTimeMillis();
			
			// The last-opened time is written for every non-empty selection, whatever branch
			// follows.
			RocketDatabase.updateLastOpened(this, issueId, currentTimeStamp);
			
			if(ignoreCurrent) {
				
				AppLog.debug("MainActivity showHomeFragment ignoreCurrent for now");
				
				// Stamping the time here means a following non-current selection within ten
				// minutes skips the current-issue request.
				IssueStatusProvider.getInstance(getApplicationContext()).setUpdateTime(currentTimeStamp);
				Backend.loadIssueInformation(getApplicationContext(), issueId);
			} else if(isCurrent) {
				
				AppLog.debug("MainActivity showHomeFragment isCurrent = true ");
				
				// Current-issue selections update state from the database record without any backend
				// request.
				IssueStatusProvider.setCurrentData(getApplicationContext(), affectedIssueVO);
			} else {
				// Example: a last stamp ten minutes and one second ago gives diff 601000, so the
				// current issue is requested; five minutes ago gives 300000, so only this issue's
				// information is loaded.
				long diff = currentTimeStamp - lastTimeStamp;
				// refresh the current issue at most every ten minutes
				if(diff > 600000L) {

					AppLog.debug("MainActivity showHomeFragment request current time left:  " + diff);
					
					IssueStatusProvider.getInstance(getApplicationContext()).setUpdateTime(currentTimeStamp);
					Backend.loadCurrentIssue(getApplicationContext());
				} else {
					
					AppLog.debug("MainActivity showHomeFragment load issueInfo ");
					
					Backend.loadIssueInformation(getApplicationContext(), issueId);
				}
			} 
		}
	}
	
	/**
	 * A null digas id falls back to the first TOC entry. If that is also missing, nothing is shown
	 * and no read-mode broadcast is sent.
	 */
	private void showReaderFragment(String issueId, String digasId, float initialScrollPercentage, boolean startWithOpenToc) {
		
		AppLog.debug("showReaderFragment issueId: " + issueId + " digasId: " + digasId + " initialScrollPercentage: " + initialScrollPercentage);
		
		if(digasId == null) {
			if(IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc() != null 
					&& IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc().getToc() != null
					&& IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc().getToc().size() > 0
					&& IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc().getToc().get(0) != null) {
				digasId = IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc().getToc().get(0).getDigasId();
			}
		}
		
		if (digasId != null) {
			mFragmentNavigator.showFragment(R.id.content_frame, ReaderFragment.newInstance(digasId, initialScrollPercentage, startWithOpenToc), false);
			// The read-mode broadcast is sent only after the reader fragment has been handed to
			// the navigator.
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_NOTIFY_ENTER_READMODE"));
		}
	}
	
	/**
	 * Forwards the click only while the reader is in the content frame; on other screens it is
	 * ignored.
	 */
	public void onFABClick(View v) {
		Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
		if (currentFragment != null && currentFragment instanceof ReaderFragment) {
			((ReaderFragment)currentFragment).onFABClick(v);
		}
	}
	
	/**
	 * Runs only with a loaded TOC that is not a preview. The mobile warning and progress update
	 * apply on the reader or home cover, while handleDownloadEvent runs on any screen.
	 */
	public void onArticleDownloadComplete(String issueId) {
		
		AppLog.debug("MainActivity onArticleDownloadComplete");
		
		AppLog.debug("MainActivity toc: " + IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc());
		AppLog.debug("MainActivity preview: " + IssueStatusProvider.getInstance(getApplicationContext()).isCurrentPreview());
		
		if(IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc() != null && !IssueStatusProvider.getInstance(getApplicationContext()).isCurrentPreview()) {
			int progress = LocalDownloadManager.getInstance(getApplicationContext()).getDownloadProgress();
			
			AppLog.debug("MainActivity onArticleDownloadComplete progress: " + progress);

			Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
			if(currentFragment != null && (currentFragment instanceof ReaderFragment || currentFragment instanceof HomeCoverFragment)) {
				
				boolean dontShowDownloadWarning = PreferenceHelper.getBasicsBoolean(getApplicationContext(), R.string.pref_basic_dont_show_download_warning, false);

				boolean connectedMobile = false;
				
				// Connection type 2 is treated as a mobile connection here.
				if (NetworkUtils.getConnectionType(getApplicationContext()) == 2)
					connectedMobile = true;
				
				// The warning needs a mobile connection, no stored suppression and an override
				// mode other than 1; showMobileDownloadDialog then adds its own checks.
				if (connectedMobile && !dontShowDownloadWarning)
					if (LocalDownloadManager.getInstance(getApplicationContext()).getOverrideMode() != 1)
						showMobileDownloadDialog();
				
				AppLog.debug("MainActivity onArticleDownloadComplete mDownloadProgress: " + mDownloadProgress);
				AppLog.debug("MainActivity onArticleDownloadComplete singleMode: " + LocalDownloadManager.getInstance(getApplicationContext()).isSingleDownloadMode());

				// In single download mode the progress overlay is not updated.
				if(mDownloadProgress != null && !LocalDownloadManager.getInstance(getApplicationContext()).isSingleDownloadMode()) {
					mDownloadProgress.updateProgress(progress);
				}
			} 
			handleDownloadEvent(true, false, progress, issueId);
		}
	}
	
	/**
	 * Writes the issue's progress row on every event. Only final events, completed at 100 or
	 * cancelled, add tracking and feedback.
	 */
	private void handleDownloadEvent(boolean completed, boolean cancelledByError, int progress, String issueId) {
		
		AppLog.debug("handleDownloadEvent issueId: "+issueId + " success: "+completed + " canceledByError: "+cancelledByError + " progress: "+progress);
		
		if(issueId != null) {
			String volume = "";
			String issueNumber = "";
			String periodical = "";
			
			// Size in megabytes, stored in the row's size column.
			int size = FileHelper.getIssueSizeMb(getApplicationContext(), issueId);
			
			ContentValues values = new ContentValues();
			values.put("issue_id", issueId);
			
			// Example: "sp_2015_15" gives periodical sp, volume 2015 and issue 15. Other id shapes
			// write only issue_id and leave empty strings for the feedback call.
			String[] parts = issueId.split("_");
			
			if(parts.length == 3) {
				periodical = parts[0];
				volume = parts[1];
				issueNumber = parts[2];
				
				values.put("periodical", periodical);
				values.put("volume", volume);
				values.put("issue", issueNumber);
				
				values.put("progress", progress);
				values.put("issue_id", issueId);
				values.put("size", size);
			}
			
			// a completed event below 100 percent leaves the download running
			boolean downloadRunning = completed && progress != 100;
			
			// Row matched by issue_id, and downloadRunning is passed on to the database helper.
			RocketDatabase.insertOrUpdate(getApplicationContext(), IssuesTable.getContentUri(getBaseContext()), values, "issue_id = ?",new String[] {issueId} ,downloadRunning);
			
			if(!downloadRunning){

				IssueStatusProvider issueStatusProvider = IssueStatusProvider.getInstance(getApplicationContext());

				LocalDownloadManager downloadManager = LocalDownloadManager.getInstance(getApplicationContext());
				
				// Duration stays 0 when the manager has no start time.
				long downloadTime = 0;
				if (downloadManager.getStartTime() > 0)
					downloadTime = (System.currentTimeMillis() - downloadManager.getStartTime());
				
				String result = "";
				
				String feedback = "";
				
				// Completed maps to success and acknowledge; cancelled by error maps to failed and
				// failed_epub; any other cancel maps to aborted and aborted_epub.
				if(completed) {
					result = "success";
					feedback = "acknowledge";
				}
				else {
					result = (cancelledByError) ? "failed" : "aborted";
					feedback = (cancelledByError) ? "failed_epub" : "aborted_epub";
				}

				// Tracking needs issue ownership; feedback also requires that the current issue is
				// not a preview and that access is not 5.
				if(downloadManager.isOwnsIssue()) {
					LocalyticsManager.getInstance(getApplicationContext()).trackMagDownload(issueId, result, downloadTime, downloadManager.hasExistingArticles(), 
							downloadManager.isOwnsIssue(), progress, downloadManager.isRedirect());

					if(!issueStatusProvider.isCurrentPreview() && issueStatusProvider.getIssueAccess() != 5)
						Backend.sendFeedback(getApplicationContext(), feedback, periodical, volume, issueNumber, downloadTime, downloadManager.hasExistingArticles());
				}
			}
		}
	}
	
	public void onIssueInformationAvailable(byte[] issueSerialized) {
		
		AppLog.debug("Mainactivity onIssueInformationAvailable");
		
		// Payloads of two bytes or fewer count as empty and are ignored.
		if (issueSerialized.length <= 2) {
			return;
		}
		
		Article issueInformation = (Article) DataUtils.deserialize(issueSerialized);
		
		if (issueInformation != null) {
			AppLog.debug("ACTION_ISSUE_INFORMATION_AVAILABLE: " + issueInformation.getKey());
			
			RecentIssueStore recentIssueStore = RecentIssueStore.getInstance(this);
			// With no recent entry, the issue becomes the recent one with an empty digas id, which
			// openRecentIssueIfMatch later clears without opening anything.
			if (recentIssueStore.loadRecent() == null) {
				recentIssueStore.saveRecent(issueInformation.getKey(), "", 0.0f);
			}
			
			IssueStatusProvider.getInstance(getApplicationContext()).setCurrentIssue(issueInformation);
			// Session check with argument 1, against 0 from onResume and loadStartupData.
			Backend.checkSession(getApplicationContext(), 1);
			
			// When access is still 0, as showHomeFragment sets it for a newly selected issue,
			// opening is left to the ACTION_ACCESS_CHECKED handler.
			if (IssueStatusProvider.getInstance(getApplicationContext()).getIssueAccess() != 0) {
				openRecentIssueIfMatch(issueInformation);
			}
		}
	}
	
	/**
	 * The recent entry is cleared in every case. It is opened first only when its key matches the
	 * issue and its value is neither empty nor the text "null".
	 */
	private void openRecentIssueIfMatch(Article issueInformation) {
		RecentIssueStore recentIssueStore = RecentIssueStore.getInstance(this);
		TaggedValue recent = recentIssueStore.loadRecent();
		
		if (recent != null && recent.key != null && recent.key.equals(issueInformation.getKey())) {
			AppLog.debug("open recent: " + recent.key + ", " + recent.value + ", " + recent.scrollPosition);
			
			if (!TextUtils.isEmpty(recent.value) && !"null".equals(recent.value)) {
				recentIssueStore.openRecentArticle();
				recentIssueStore.clearRecent();
			} else {
				AppLog.debugNote("open recent: recent does not contain digas ID - issue will not be opened");
				recentIssueStore.clearRecent();
			}
		} else {
			recentIssueStore.clearRecent();
		}
	}
	
	/**
	 * Uses the in-memory TOC when the current issue matches the id, otherwise loads it from disk.
	 * With a TOC, the queue restarts from the first article; without one, the TOC is downloaded.
	 */
	private void startNewDownloadQueue(String issueId) {
		
		AppLog.debug("downloadDBG Mainactivity startNewDownloadQueue");
		
		TocResponse toc;
		
		if(IssueStatusProvider.getInstance(getApplicationContext()).getCurrentIssue() != null && IssueStatusProvider.getInstance(getApplicationContext()).getCurrentIssue().getKey().equals(issueId) && IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc() != null) {
			toc = IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc();
		} else {
			toc = FileHelper.loadToc(getApplicationContext(), issueId);
		}
		
		AppLog.debug("downloadDBG toc: " + toc);
		
		boolean hasFullAccess = IssueStatusProvider.getInstance(getApplicationContext()).hasFullAccess();
		
		if(toc != null) {
			
			AppLog.debug("downloadDBG LocalDownloadManager.getInstance(this).getDownloadProgress(): " + LocalDownloadManager.getInstance(this).getDownloadProgress());

			// The loaded TOC becomes the current one, so later progress and reader lookups use it.
			IssueStatusProvider.getInstance(getApplicationContext()).setCurrentToc(toc);
			String firstDigasId = toc.getToc().get(0).getDigasId();
			
			// Reset before starting, so the new queue's progress does not include the previous
			// state.
			LocalDownloadManager.getInstance(getApplicationContext()).resetState();
			
			LocalDownloadManager.getInstance(getApplicationContext()).startNewDownloadFromDigasId(issueId, firstDigasId, true, hasFullAccess, true);

			// The overlay shows the manager's progress right after the queue starts.
			mDownloadProgress.updateProgress(LocalDownloadManager.getInstance(this).getDownloadProgress());
		} else {
			
			LocalDownloadManager.getInstance(getApplicationContext()).startDownloadTocIssue(issueId, hasFullAccess);
		}
	}

	/**
	 * Chooses the dialog by progress: 0 offers a download, 1 to 99 offers continuing or deleting,
	 * and 100 or more offers deleting only. Example: "sp_2015_15" with 40 and 120 fills #VOLUME#
	 * with 2015, #ISSUE# with 15, #PROGRESS# with 40 and #SIZE# with 120.
	 */
	private void showIssueDownloadDialog(String selectedIssueId, int downloadProgress, int downloadSize) {
		
		String finalIssue = "";
		String finalVolume = "";
		
		if(!TextUtils.isEmpty(selectedIssueId)) {
			String[] parts = selectedIssueId.split("_");
			if(parts.length == 3) {
				finalVolume = parts[1];
				finalIssue = parts[2];
			}
		}
		
		String headline = getResources().getString(R.string.dialog_issue_headline);
		String copy = null;
		String buttonSecondary = null;
		String buttonCancel = getResources().getString(R.string.dialog_issue_cancel);
		
		String mainAction = "";
		String secondaryAction = null;
		
		String buttonMain = null;
		
		if(downloadProgress == 0) {

			copy = getResources().getString(R.string.dialog_issue_cloud_copy);
			buttonMain = getResources().getString(R.string.dialog_issue_cloud_btn_main);
			mainAction = "ACTION_START_NEW_DOWNLOAD_QUEUE_FOR_SELECTED_ISSUE";
			
		} else if(downloadProgress < 100) {

			copy = getResources().getString(R.string.dialog_issue_more_copy);
			buttonMain = getResources().getString(R.string.dialog_issue_more_btn_main);
			buttonSecondary = getResources().getString(R.string.dialog_issue_more_btn_secondary);
			mainAction = "ACTION_START_NEW_DOWNLOAD_QUEUE_FOR_SELECTED_ISSUE";
			secondaryAction = "ACTION_DELETE_ALL_FILES_FOR_SELECTED_ISSUE";
			

		} else {
			
			copy = getResources().getString(R.string.dialog_issue_complete_copy);
			buttonMain = getResources().getString(R.string.dialog_issue_complete_btn_main);
			mainAction = "ACTION_DELETE_ALL_FILES_FOR_SELECTED_ISSUE";
			
		}
				
		
		// Action names match ones this activity's receiver handles, and the extras carry the issue
		// id and a reload flag that the delete handler reads.
		CustomDialog.show(this, CustomDialog.createArguments(
				headline
					.replace("#ISSUE#", finalIssue)
					.replace("#VOLUME#", finalVolume),
				copy
					.replace("#PROGRESS#", "" + downloadProgress)
					.replace("#SIZE#", "" + downloadSize),
				
                false, 
                buttonMain, 
                buttonSecondary, 
                buttonCancel, 
                
                mainAction, 
                secondaryAction, 
                
                "EXTRA_ISSUE_SELECTED", selectedIssueId,
                "EXTRA_RELOAD_TOC", true

                ));
	}
	
	/**
	 * The main button always selects the issue with the ignore-current flag. Deleting is offered
	 * once any progress exists, including a complete download.
	 */
	private void showIssueArchiveDialog(String selectedIssueId, int downloadProgress, int downloadSize) {
		
		String finalIssue = "";
		String finalVolume = "";
		
		if(!TextUtils.isEmpty(selectedIssueId)) {
			String[] parts = selectedIssueId.split("_");
			if(parts.length == 3) {
				finalVolume = parts[1];
				finalIssue = parts[2];
			}
		}
		
		String headline = getResources().getString(R.string.dialog_issue_headline);
		String copy = null;
		String buttonSecondary = null;
		String buttonCancel = getResources().getString(R.string.dialog_issue_cancel);
		
		String mainAction = "";
		String secondaryAction = null;
		
		String buttonMain = null;
		
		if(downloadProgress == 0) {

			copy = getResources().getString(R.string.dialog_issue_archive_copy);
			buttonMain = getResources().getString(R.string.dialog_issue_archive_btn_main);
			mainAction = "ACTION_ISSUE_SELECTED";
			
		} else if(downloadProgress < 100) {

			copy = getResources().getString(R.string.dialog_issue_archive_more_copy);
			buttonMain = getResources().getString(R.string.dialog_issue_archive_btn_main);
			buttonSecondary = getResources().getString(R.string.dialog_issue_more_btn_secondary);
			mainAction = "ACTION_ISSUE_SELECTED";
			secondaryAction = "ACTION_DELETE_ALL_FILES_FOR_SELECTED_ISSUE";
			

		} else {
			
			copy = getResources().getString(R.string.dialog_issue_archive_complete_copy);
			buttonMain = getResources().getString(R.string.dialog_issue_archive_btn_main);
			buttonSecondary = getResources().getString(R.string.dialog_issue_more_btn_secondary);
			mainAction = "ACTION_ISSUE_SELECTED";
			secondaryAction = "ACTION_DELETE_ALL_FILES_FOR_SELECTED_ISSUE";
			
		}
				
		
		CustomDialog.show(this, CustomDialog.createArguments(
				headline
					.replace("#ISSUE#", finalIssue)
					.replace("#VOLUME#", finalVolume),
				copy
					.replace("#PROGRESS#", "" + downloadProgress)
					.replace("#SIZE#", "" + downloadSize),
				
                false, 
                buttonMain, 
                buttonSecondary, 
                buttonCancel, 
                
                mainAction, 
                secondaryAction, 
                
                "EXTRA_ISSUE_SELECTED", selectedIssueId,
                "EXTRA_ISSUE_IGNORE_CURRENT", true

                ));
	}
	
	private void showInfoDialog(String headline, String message) {
		// Headline and message are shown as given, with no placeholder replacement.
		CustomDialog.show(this, CustomDialog.createArguments(
				headline,
				message
				));
	}

	private void showArticleLoadError() {
		final Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
		// The error appears only on the home cover, so failures while reading produce no dialog
		// here.
		if (currentFragment != null && currentFragment instanceof HomeCoverFragment) {
			CustomDialog.show(this, CustomDialog.createArguments(
	                getString(R.string.alert_dialog_error_article_failed_headline),
	                getString(R.string.alert_dialog_error_article_failed_loading)
	                ));
		}
	}
	
	private void showTocLoadError() {

		CustomDialog.show(this, CustomDialog.createArguments(
                getString(R.string.alert_dialog_error_toc_failed_headline),
                getString(R.string.alert_dialog_error_toc_failed_loading)
                ));
	}
	
	private void showTocUntarError() {
		CustomDialog.show(this, CustomDialog.createArguments(
                getString(R.string.alert_dialog_error_toc_failed_headline),
                getString(R.string.alert_dialog_error_toc_failed_untar)
                ));
	}
	
	private void showInternetRequiredError() {
		CustomDialog.show(this, CustomDialog.createArguments(
                getString(R.string.alert_dialog_error_internet_required_headline),
                getString(R.string.alert_dialog_error_internet_required_message)
                ));
	}
	
	private void showLoginForWebshopDialog() {
		// The main button sends ACTION_GOTO_ACCOUNT, which opens the form or first downloads the
		// common package.
		CustomDialog.show(this, CustomDialog.createArguments(
                getString(R.string.alert_login_for_webshop_headline),
                getString(R.string.alert_login_for_webshop_copy),
                false, 
                getString(R.string.alert_login_for_webshop_button_main), 
                null, 
                getString(R.string.alert_login_for_webshop_button_cancel),
                
                "ACTION_GOTO_ACCOUNT",
                null,
                
                null,
                null,
                null,
                false
                
                ));
	}
	
	private void showGenericAlertDialog() {
		CustomAlertDialog.showDialog(this, CustomAlertDialog.createArguments(
                getString(R.string.alert_dialog_headline),
                getString(R.string.alert_dialog_copy)
                ));
	}
	
	private void showCurrentNote() {
		// Nothing is shown when no note is stored or the note is disabled.
		ArticleMeta currentNote = RecentIssueStore.getInstance(getApplicationContext()).getCurrentNote();
		if (currentNote != null && currentNote.getEnabled()) {
			String title = currentNote.getTitle();
			String copy = currentNote.getText();
			
			String linkText = currentNote.getLinkText();
			// With link text set, it becomes the button label and the link URL is sent as the
			// URL to open. Without it, only the text is shown.
			if (!TextUtils.isEmpty(linkText))  {
				
				String linkUrl = currentNote.getLinkUrl();
				CustomDialog.show(this, CustomDialog.createArguments(title, copy, true, linkText, null, null, "ACTION_OPEN_EXTERNAL_WEBLINK" , null, "EXTRA_EXTERNAL_WEBLINK", linkUrl, null, false));
				
			} else {
				CustomDialog.show(this, CustomDialog.createArguments(title, copy));
			}
		}
	}
	
	private void showMobileDownloadDialog() {
		// Mode defaults to "single"; the warning appears only in that mode and at most once per
		// activity instance.
		String downloadMode = PreferenceHelper.getBasicsString(this, R.string.pref_basic_reader_settings_nowlan_downloadmode, "single");
		if(downloadMode.equals("single") && !mobileDownloadWarningShown) {
			CustomDialog.show(this, CustomDialog.createArguments(
                getResources().getString(R.string.dialog_mobile_download_headline),
                getResources().getString(R.string.dialog_mobile_download_copy),
                true, 
                getResources().getString(R.string.dialog_mobile_download_btn),
                null,
                null,
                
                "ACTION_REMEMBER_HIDE_DOWNLOAD_DIALOG",
                null,
                
                null,
                null,
                null,
                false
                
                ));
			mobileDownloadWarningShown = true;
		}
	}
	
	private void showTrackingInfoDialog() {
		
			// The flag is stored before the dialog appears, so it is not shown again whichever
			// button is pressed.
			PreferenceHelper.putBasicsBoolean(getApplicationContext(), R.string.pref_basic_has_seen_tracking_info, true);
			
			CustomDialog.show(this, CustomDialog.createArguments(
	                getResources().getString(R.string.dialog_tracking_info_headline),
	                getResources().getString(R.string.dialog_tracking_info_desc),
	                false, 
	                getResources().getString(R.string.dialog_tracking_info_btn),
	                null,
	                getResources().getString(R.string.dialog_tracking_close_btn),
	                
	                "ACTION_OPEN_EXTERNAL_WEBLINK",
	                null,
	                
	                "EXTRA_EXTERNAL_WEBLINK",
	                getResources().getString(R.string.url_datenschutz),
	                null,
	                false
	                
	                ));
	}
	
	private void showIssueAlreadyBoughtDialog(String issueId) {
		
		// The confirm button sends ACTION_VERIFY_PURCHASE with the issue id, which looks up the
		// issue and verifies its purchase.
		CustomDialog.showDialog(this, CustomDialog.createArguments(
                getString(R.string.alert_unverfied_purchase_headline),
                getString(R.string.alert_unverfied_purchase_copy),
                
                false,
                getString(R.string.alert_unverfied_purchase_btn_confirm),
                null,
                null,
                
                "ACTION_VERIFY_PURCHASE",
                null,
                
                "EXTRA_ISSUE_SELECTED",
                issueId,
                null,
                false
                ), null);
	}
	
	/**
	 * A URL takes precedence over an issue id; a null link or one with neither value does nothing.
	 */
	private void handleDeeplink(PageView deepLink) {
		AppLog.debug("MainActivity handleDeeplink: "+deepLink);

		if (deepLink != null) {
			
			if (!TextUtils.isEmpty(deepLink.getUrl())) {
				
				// External links open in an external viewer; all others open inside the webshop
				// activity.
				if (deepLink.isExternal()) {
					
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					 myIntent.setData(Uri.parse(deepLink.getUrl()));
					 startActivity(myIntent);
				} else {
					Intent webshopIntent = new Intent(MainActivity.this, SpiegelWebshopActivity.class);
					webshopIntent.setAction("INTENT_ACTION_OPEN_URL");
					webshopIntent.putExtra("INTENT_EXTRA_URL", deepLink.getUrl());
					startActivity(webshopIntent);
				}
				
			} else if (!TextUtils.isEmpty(deepLink.getIssueId())) {
				
				// The current TOC is cleared before the linked issue is selected.
				IssueStatusProvider.getInstance(getApplicationContext()).setCurrentToc(null);
				// As for a link at start: the linked issue is not replaced by the current one.
				IssueStatusProvider.getInstance(getApplicationContext()).setPending(true);
				
				Intent newIntent = new Intent("ACTION_ISSUE_SELECTED");
				newIntent.putExtra("EXTRA_ISSUE_SELECTED", deepLink.getIssueId());
				newIntent.putExtra("EXTRA_ISSUE_IGNORE_CURRENT", true);
				
				// With a digas id, the article is also stored as recent, so it opens once access
				// for the issue is known.
				if (!TextUtils.isEmpty(deepLink.getDigasId())) {
					newIntent.putExtra("EXTRA_READER_DIGAS_ID", deepLink.getDigasId());
					RecentIssueStore.getInstance(this).saveRecent(deepLink.getIssueId(), deepLink.getDigasId(),0.0f);

				}
				
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(newIntent);
				
			}
		}
	}
	
	private static final String STATE_SPIEGEL_BUTTON = "STATE_SPIEGEL_BUTTON";
	@Override
	public void onSaveInstanceState(Bundle outState) {
		boolean spiegelButtonVisible = true;
		// A null button counts as visible; GONE or INVISIBLE count as hidden.
		if (mSpiegelButton != null && mSpiegelButton.getVisibility() != View.VISIBLE) {
			spiegelButtonVisible = false;
		}
		
		outState.putBoolean(STATE_SPIEGEL_BUTTON, spiegelButtonVisible);
        super.onSaveInstanceState(outState);
    }
	
	private void updateOverlayPosition() {

		// Centres the overlay using the same width dimension for both axes. Example: a 1080 by
		// 1920 screen and a 200 pixel overlay give x 440 and y 860.
		mLoadingOverlay.setX(ScreenMetrics.getInstance(getApplicationContext()).getScreenWidth() / 2 - getResources().getDimensionPixelSize(R.dimen.spinner_overlay_width) / 2);
		mLoadingOverlay.setY(ScreenMetrics.getInstance(getApplicationContext()).getScreenHeight() / 2 - getResources().getDimensionPixelSize(R.dimen.spinner_overlay_width) / 2);
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		AppLog.debug("onCreateActionMode");
		// Returning false would cancel any mode started with this callback.
		return false;
	}
	
	private void finishActionMode() {
		if(actionMode != null) {
			actionMode.finish();
		}
	}
	
	@Override
	public void onActionModeStarted(ActionMode mode) {
		this.actionMode = mode;

		
		// Share is detected by the item's resource name; if the id has no resource name, the
		// item's title is checked for either share word in lower case.
		shareItemListener = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				boolean tappedItemIsShare = false;
				
				try{
					String menuName = MainActivity.this.getResources().getResourceName(item.getItemId());
					if(menuName.contains("select_action_menu_share"))
						tappedItemIsShare = true;
				}
				catch(Resources.NotFoundException e){

					if(item.getTitle() != null) {
						String title = String.valueOf(item.getTitle()).toLowerCase();
						if(title.contains("teilen") || title.contains("share")) {
							tappedItemIsShare = true;
						}
					}
				}
				
				if(tappedItemIsShare) {
					AppLog.debug("onActionModeStarted share clicked");
					
					Article currentIssue = IssueStatusProvider.getInstance(getApplicationContext()).getCurrentIssue();
					
					if(currentIssue != null) {
						TocResponse toc = IssueStatusProvider.getInstance(getApplicationContext()).getCurrentToc();
						String articleId = "unknown";
						
						// Falls back to "unknown" when no TOC is loaded or the stored index is not
						// below the TOC size.
						if(toc != null && toc.getToc() != null && mCurrentArticleIndex < toc.getToc().size()) {
							articleId = toc.getToc().get(mCurrentArticleIndex).getDigasId();
						}
						
						LocalyticsManager.getInstance(getApplicationContext()).trackArticleShared(currentIssue.getKey(), 
								articleId, null, "system");
					}
				}
				
				return false;
			}
		};
		
		// Every item gets the same listener, which itself decides whether the tapped item is the
		// share item.
		for(int i = 0; i < mode.getMenu().size(); i++) {
			mode.getMenu().getItem(i).setOnMenuItemClickListener(shareItemListener);
		}
		
		// Reads the theme's action bar height, falling back to 0, and recycles the typed array
		// right after.
		TypedArray styledAttrs = getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
		int actionBarSize = (int) styledAttrs.getDimension(0, 0);
		styledAttrs.recycle();
		
		// On API 22 and below, both overlays move down by the action bar height while the mode is
		// shown.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			mSpiegelButton.setY(actionBarSize);
			if(mDownloadProgress != null) {
				mDownloadProgress.setY(actionBarSize);
			}
		}
		
        super.onActionModeStarted(mode);
    }
	
	@Override
	public void onActionModeFinished(ActionMode mode) {
		
		// Resets on all versions, matching the shift applied in onActionModeStarted.
		mSpiegelButton.setY(0);
		if(mDownloadProgress != null) {
			mDownloadProgress.setY(0);
		}
		super.onActionModeFinished(mode);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		AppLog.debug("onPrepareActionMode");
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		AppLog.debug("onActionItemClicked");
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		AppLog.debug("onDestroyActionMode");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AppLog.debug("onContextItemSelected");
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}
	
	private void showLoadingOverlay() {
		mLoadingOverlay.tintProgressBar();
		mLoadingOverlay.setVisibility(View.VISIBLE);
	}
	
	private void hideLoadingOverlay() {
		mLoadingOverlay.setVisibility(View.GONE);
	}
	
	/**
	 * Implemented by fragments that want the first say on back presses.
	 */
	public interface MainActivityListener {
		public boolean consumeBackPress();
	}
	
	public void setBackPressHandler(MainActivityListener callback) {
		backPressHandler = callback;
	}
	
	public void clearBackPressHandler() {
		backPressHandler = null;
	}
	
	/**
	 * Enabling the button also re-enables the navigation drawer; a null button skips both.
	 */
	private void enableSpiegelButton() {
		if(mSpiegelButton != null) {
			mSpiegelButton.setEnabled(true);
			if(mNavigationDrawer != null) {
				mNavigationDrawer.onReaderEnableNavDrawer();
			}
		}
	}
	
	private void disableSpiegelButton() {
		if(mSpiegelButton != null) {
			mSpiegelButton.setEnabled(false);
			if(mNavigationDrawer != null) {
				mNavigationDrawer.onReaderDisableNavDrawer();
			}
		}
	}
	
	//IabHandler
	@Override
	public void onIabSetupFinished(IabResult result) {
		
		AppLog.debug("MainActivity onIabSetupFinished result: " + result);		
		// The setup result is handed to the manager that started the setup in onCreate.
		InAppPurchaseManager.getInstance(getApplicationContext()).onIabSetupFinished(result);
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, PurchaseEntry info) {

		AppLog.debug("MainActivity onIabPurchaseFinished");
		AppLog.debug("MainActivity onIabPurchaseFinished result: " + result.getMessage());
		AppLog.debug("MainActivity onIabPurchaseFinished info: " + info);
		
		InAppPurchaseManager.getInstance(getApplicationContext()).onIabPurchaseFinished(result, info);
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, PurchaseCollection inv) {
		
		AppLog.debug("onQueryInventoryFinished inv: " + inv);
		
		// A null inventory is ignored, so a previously set inventory stays in place.
		if (inv != null) {	
			InAppPurchaseManager.getInstance(getApplicationContext()).setInventory(inv);
		}
	}
	
	private void showSwitchShopDialog() {
		// Dialog built with default arguments; what happens on selection is decided by the dialog.
		ShopSelectionDialog.showDialog(this, ShopSelectionDialog.createArguments());
	}
	
	private void showRegisterAfterPurchaseDialog() {
		// The confirm button sends ACTION_GOTO_ACCOUNT, the same path as the webshop login dialog.
		CustomDialog.show(this, CustomDialog.createArguments(
                getString(R.string.alert_after_purchase_headline),
                getString(R.string.alert_after_purchase_copy),
                false, 
                getString(R.string.alert_after_purchase_btn_confirm), 
                null, 
                getString(R.string.alert_after_purchase_btn_cancel),
                
                "ACTION_GOTO_ACCOUNT",
                null,
                
                null,
                null,
                null,
                false
                
                ));
	}
	
}
