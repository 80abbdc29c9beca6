/*
 * Gives fragments one shared link to the app's local broadcasts. On attach, the host activity must
 * implement OnFragmentInteractionListener, and one receiver is registered with
 * LocalBroadcastManager for a fixed list of action strings. On detach, that receiver is removed
 * again. The inner receiver matches each intent's action against a chain of string checks, reads
 * the extras that action carries (with defaults when absent), and calls one hook method on the
 * enclosing fragment. Hooks here either only log or have empty bodies, so subclasses override the
 * ones they react to. Two public flags, memoryTrimmed and resetPending, are written here for
 * subclasses to read.
 */
package de.tordevo.rocket.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.bumptech.glide.Glide;

import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;

/**
 * Base class for fragments that react to local broadcast actions.
 *
 */
public class BaseFragment extends Fragment {

    /**
     * The interface that the activity containing a fragment of this class has to implement.
     * It serves as a contract between fragments and their containing activity.
     */
    public interface OnFragmentInteractionListener {
    }

    // listener of parent activity
    public OnFragmentInteractionListener listener;

    /**
     * Set true by onTrimMemory when the level is TRIM_MEMORY_UI_HIDDEN and set back to false in
     * onResume. It is only true between a UI-hidden trim and the next resume; nothing in this
     * class reads it.
     */
    public boolean memoryTrimmed = false;

    /**
     * Set by markPendingReset and never cleared or read in this class, so a subclass that acts on
     * it owns resetting it.
     */
    public boolean resetPending = false;

    /**
     * The same instance is registered in onAttach and unregistered in onDetach; assigning a
     * different receiver between those calls would leave the first one registered with the
     * manager.
     */
    public ActionReceiver receiver;

    /**
     * Building the receiver in the constructor gives each fragment instance a single receiver that
     * is reused across every attach and detach cycle.
     */
    public BaseFragment() {
        receiver = new ActionReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Registration happens here and removal in onDetach, so hooks fire for the whole attached
     * span, also while the fragment is stopped or has no view.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast fails fast: an activity that does not implement the listener makes onAttach
        // throw a ClassCastException naming the activity, and the receiver below is then never
        // registered.
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

        // Only actions added to this filter reach onReceive. A branch in the receiver whose action
        // is missing here would never run, and an action listed here without a matching branch is
        // received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_LOGIN_SUCCESS");
        filter.addAction("ACTION_LOGIN_FAILED");
        filter.addAction("ACTION_LOGOUT_SUCCESS");
        filter.addAction("ACTION_LOGIN_NO_CONNECTION");
        filter.addAction("ACTION_ACCESS_CHANGED");
        filter.addAction("ACTION_ACCESS_CHECKED");
        filter.addAction("ACTION_REGISTER_FAILED");
        filter.addAction("ACTION_REGISTER_SUCCESS");
        filter.addAction("ACTION_RECOVER_PASSWORD_FAILED");
        filter.addAction("ACTION_RECOVER_PASSWORD_SUCCESS");
        filter.addAction("ACTION_NOTIFY_PUBLICATION_LIST_AVAILABLE");
        filter.addAction("ACTION_NEW_TOC_AVAILABLE");
        filter.addAction("ACTION_DOWNLOAD_TOC_COMPLETE");
        filter.addAction("ACTION_DOWNLOAD_ARTICLE_COMPLETE");
        filter.addAction("ACTION_DOWNLOAD_ISSUE_COMPLETE");
        filter.addAction("ACTION_ARTICLE_DOWNLOADS_CANCELED");
        filter.addAction("ACTION_NOTIFY_DOWNLOAD_STARTED");
        filter.addAction("ACTION_NOTIFY_ISSUE_DELETED");
        filter.addAction("ACTION_NOTIFY_ANIMATED_COVER_LOADED");
        filter.addAction("ACTION_NOTIFY_ENTER_READMODE");
        filter.addAction("ACTION_NOTIFY_ENTER_HOME_SCREEN");
        filter.addAction("ACTION_ARTICLE_DOWNLOADS_CANCELED");
        filter.addAction("ACTION_NOTIFY_ISSUE_STATE_UPDATED_IN_DATABASE");
        filter.addAction("ACTION_NAVIGATE_TO_ARTICLE");
        filter.addAction("ACTION_ISSUE_LIST_AVAILABLE");
        filter.addAction("ACTION_ISSUE_INFORMATION_AVAILABLE");
        filter.addAction("ACTION_READER_UPDATE_SCROLL_PROGRESS");
        filter.addAction("ACTION_ASK_TO_RELOAD_ARTICLE");
        filter.addAction("ACTION_READER_PAGE_SELECTED");
        filter.addAction("ACTION_READER_TOGGLE_FAB_BUTTON");
        filter.addAction("ACTION_DELETE_ALL_FILES");
        filter.addAction("ACTION_READER_DISABLE_NAV_DRAWER");
        filter.addAction("ACTION_READER_ENABLE_NAV_DRAWER");
        filter.addAction("ACTION_ENABLE_ISSUE_ARCHIVE_DRAWER");
        filter.addAction("ACTION_DISABLE_ISSUE_ARCHIVE_DRAWER");
        filter.addAction("ACTION_TOGGLE_ISSUE_ARCHIVE_DRAWER");
        filter.addAction("ACTION_ISSUE_ARCHIVE_FILTER_UPDATE");
        filter.addAction("ACTION_DISABLE_FAVOURITES_LIST");
        filter.addAction("ACTION_ENABLE_FAVOURITES_LIST");
        filter.addAction("ACTION_ON_HOME_COVER_CLOSE_ANIMATION_COMPLETE");
        filter.addAction("ACTION_DOWNLOAD_TOC_FAILED");
        filter.addAction("ACTION_POP_BACKSTACK_TO_HOME");
        filter.addAction("ACTION_SHOW_LOADING_OVERLAY");
        filter.addAction("ACTION_HIDE_LOADING_OVERLAY");
        filter.addAction("ACTION_REINFLATE_FRAGMENT");
        filter.addAction("ACTION_JS_BRIDGE_INIT");
        filter.addAction("ACTION_JS_PREVENT_NATIVE_EVENTS");
        filter.addAction("ACTION_JS_OPEN_MULTIMEDIA");
        filter.addAction("ACTION_JS_ENTER_FULLSCREEN");
        filter.addAction("ACTION_JS_LEAVE_FULLSCREEN");
        filter.addAction("ACTION_JS_CHANGE_FONTSIZE");
        filter.addAction("ACTION_JS_CLOSE_OVERLAY");
        filter.addAction("ACTION_PURCHASE_INVENTURY_UPDATED");
        filter.addAction("ACTION_SHOW_UNVERIFIED_PURCHASE_BUTTON");

        // getInstance returns one process-wide manager, so the call in onDetach reaches the same
        // manager that holds this registration.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Because of this reset, memoryTrimmed is only true while the fragment has been trimmed and
     * not yet resumed again.
     */
    @Override
    public void onResume() {
        super.onResume();

        // reset flag
        memoryTrimmed = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removes the registration made in onAttach using the same receiver instance, so no
        // broadcast calls this fragment's hooks after detach.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);

        // listener stays null from detach until the next onAttach, so subclasses can only use it
        // while attached.
        listener = null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only TRIM_MEMORY_UI_HIDDEN sets the flag; other levels leave it as it was, but every
        // level is still forwarded to Glide below.
        if (TRIM_MEMORY_UI_HIDDEN == level) {
            memoryTrimmed = true;
        }
        // Passing the same level to Glide lets its memory use for requests tied to the host
        // activity shrink in step with the system's request.
        Glide.with(getActivity()).onTrimMemory(level);
    }

    /**
     * The hooks from here to onIssueInformationAvailable only write a debug log, so an override
     * does not need to call super.
     */
    public void onLoginSuccess() {
        AppLog.debug("BaseFragment onLoginSuccess");
    }

    /**
     * reason is the EXTRA_ERROR_MESSAGE string from the broadcast and is null when the sender did
     * not add that extra.
     */
    public void onLoginFailed(String reason) {
        AppLog.debug("BaseFragment onLoginFailed");
    }

    public void onLoginNoConnection() {
        AppLog.debug("BaseFragment onLoginNoConnection");
    }

    public void onLogoutSuccess() {
        AppLog.debug("BaseFragment onLogoutSuccess");
    }

    public void onRegisterFailed(String reason) {
        AppLog.debug("BaseFragment onRegisterFailed");
    }

    public void onRegisterSuccess() {
        AppLog.debug("BaseFragment onRegisterSuccess");
    }

    public void onRecoverPasswordFailed() {
        AppLog.debug("BaseFragment onRecoverPasswordFailed");
    }

    public void onRecoverPasswordSuccess() {
        AppLog.debug("BaseFragment onRecoverPasswordSuccess");
    }

    public void onTocDownloadComplete() {
        AppLog.debug("BaseFragment onTocDownloadComplete");
    }

    public void onNewTocAvailable() {
        AppLog.debug("BaseFragment onNewTocAvailable");
    }

    /**
     * issueId comes from EXTRA_READER_ISSUE_ID and is null if the broadcast carries no such extra.
     */
    public void onArticleDownloadComplete(String issueId) {
        AppLog.debug("BaseFragment onArticleDownloadComplete");
    }

    public void onIssueDownloadComplete() {
        AppLog.debug("BaseFragment onIssueDownloadComplete");
    }

    /**
     * The receiver reads digasId first but passes issueId as the first argument, so overrides must
     * keep this parameter order.
     */
    public void onNavigateToArticle(String issueId, String digasId) {
        AppLog.debug("BaseFragment onNavigateToArticle");
    }

    /**
     * payload is handed on still as the serialized string. requestCase is 0 when the extra is
     * missing, so an omitted case cannot be told apart from an explicit 0.
     */
    public void onIssueListAvailable(String payload, String requestVolume, int requestCase) {
        AppLog.debug("BaseFragment onIssueListAvailable");
    }

    /**
     * Only called with a deserialized Article whose getIssueNumber is not null; broadcasts failing
     * that check never reach this hook.
     */
    public void onIssueInformationAvailable(Article issue) {
        AppLog.debug("BaseFragment onIssueInformationAvailable");
    }

    /**
     * Only raises the flag; deciding when to reset and clearing resetPending afterwards is left to
     * subclasses.
     */
    public void markPendingReset() {
        resetPending = true;
    }

    /**
     * Listener for incoming broadcast actions (broadcast is sent via local-manager)
     */
    private class ActionReceiver extends BroadcastReceiver {

        /**
         * Each intent triggers at most one hook: the first branch whose string equals the action
         * wins, and an action with no branch does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("ACTION_LOGIN_SUCCESS")) {
                BaseFragment.this.onLoginSuccess();
            } else if (intent.getAction().equals("ACTION_LOGIN_FAILED")) {
                // The login and register failure branches both read the EXTRA_ERROR_MESSAGE key,
                // so both hooks get null if the sender left it out.
                String errorMessage = intent.getStringExtra("EXTRA_ERROR_MESSAGE");
                BaseFragment.this.onLoginFailed(errorMessage);
            } else if (intent.getAction().equals("ACTION_LOGIN_NO_CONNECTION")) {
                BaseFragment.this.onLoginNoConnection();
            } else if (intent.getAction().equals("ACTION_LOGOUT_SUCCESS")) {
                BaseFragment.this.onLogoutSuccess();
            } else if (intent.getAction().equals("ACTION_REGISTER_FAILED")) {
                String errorMessage = intent.getStringExtra("EXTRA_ERROR_MESSAGE");
                BaseFragment.this.onRegisterFailed(errorMessage);
            } else if (intent.getAction().equals("ACTION_REGISTER_SUCCESS")) {
                BaseFragment.this.onRegisterSuccess();
            } else if (intent.getAction().equals("ACTION_RECOVER_PASSWORD_FAILED")) {
                BaseFragment.this.onRecoverPasswordFailed();
            } else if (intent.getAction().equals("ACTION_RECOVER_PASSWORD_SUCCESS")) {
                BaseFragment.this.onRecoverPasswordSuccess();
            } else if (intent.getAction().equals("ACTION_DOWNLOAD_TOC_COMPLETE")) {
                BaseFragment.this.onTocDownloadComplete();
            } else if (intent.getAction().equals("ACTION_NEW_TOC_AVAILABLE")) {
                BaseFragment.this.onNewTocAvailable();
            } else if (intent.getAction().equals("ACTION_DOWNLOAD_ARTICLE_COMPLETE")) {
                // Absent EXTRA_READER_ISSUE_ID gives null, which is passed to the hook unchanged.
                String issueId = intent.getStringExtra("EXTRA_READER_ISSUE_ID");
                BaseFragment.this.onArticleDownloadComplete(issueId);
            } else if (intent.getAction().equals("ACTION_DOWNLOAD_ISSUE_COMPLETE")) {
                BaseFragment.this.onIssueDownloadComplete();
            } else if (intent.getAction().equals("ACTION_NAVIGATE_TO_ARTICLE")) {
                // Both ids come from reader extras and either may be null. They are passed in the
                // hook's order, issueId first.
                String digasId = intent.getStringExtra("EXTRA_READER_DIGAS_ID");
                final String issueId = intent.getStringExtra("EXTRA_READER_ISSUE_ID");
                BaseFragment.this.onNavigateToArticle(issueId, digasId);
            } else if (intent.getAction().equals("ACTION_ISSUE_LIST_AVAILABLE")) {
                String serialized = intent.getStringExtra("EXTRA_ISSUE_LIST_PAYLOAD");
                String requestVolume = intent.getStringExtra("EXTRA_ISSUE_LIST_REQUEST_VOLUME");
                // Without an EXTRA_ISSUE_LIST_REQUEST_CASE extra, requestCase is 0.
                int requestCase = intent.getIntExtra("EXTRA_ISSUE_LIST_REQUEST_CASE", 0);
                BaseFragment.this.onIssueListAvailable(serialized, requestVolume, requestCase);
            } else if (intent.getAction().equals("ACTION_READER_UPDATE_SCROLL_PROGRESS")) {
                // Missing extras give 0f progress and 0 pixels, so the hook cannot tell a missing
                // value from a real zero.
                float scroll = intent.getFloatExtra("EXTRA_READER_SCROLL_PROGRESS", 0);
                int pixel = intent.getIntExtra("EXTRA_READER_SCROLL_DISTANCE", 0);
                String digasId = intent.getStringExtra("EXTRA_READER_DIGAS_ID");
                BaseFragment.this.onReaderScrollProgress(scroll, pixel, digasId);
            } else if (intent.getAction().equals("ACTION_ASK_TO_RELOAD_ARTICLE")) {
                BaseFragment.this.onAskToReloadArticle();
            } else if (intent.getAction().equals("ACTION_READER_PAGE_SELECTED")) {
                String digasId = intent.getStringExtra("EXTRA_READER_DIGAS_ID");
                BaseFragment.this.onReaderPageSelected(digasId);
            } else if (intent.getAction().equals("ACTION_READER_TOGGLE_FAB_BUTTON")) {
                BaseFragment.this.onReaderToggleFabButton();
            } else if (intent.getAction().equals("ACTION_ARTICLE_DOWNLOADS_CANCELED")) {
                String issueId = intent.getStringExtra("EXTRA_READER_ISSUE_ID");
                // cancelledByError defaults to false, so a broadcast without this extra is handled
                // as a cancel not caused by an error.
                boolean cancelledByError = intent.getBooleanExtra("EXTRA_ISSUE_DOWNLOAD_CANCELLED_BY_ERROR", false);
                BaseFragment.this.onArticleDownloadsCanceled(issueId, cancelledByError);
            } else if (intent.getAction().equals("ACTION_ISSUE_INFORMATION_AVAILABLE")) {
                // The issue travels as a byte array, and DataUtils.deserialize turns it back into
                // an object that is cast to Article. A non-null result of another type makes this
                // cast throw a ClassCastException.
                byte[] serialized = intent.getByteArrayExtra("EXTRA_ISSUE_INFORMATION_SERIALIZED");
                Article issue = (Article) DataUtils.deserialize(serialized);
                // A null issue or one without an issue number is dropped silently, so the hook can
                // rely on both being set.
                if (issue != null && issue.getIssueNumber() != null) {
                    BaseFragment.this.onIssueInformationAvailable(issue);
                }
            } else if (intent.getAction().equals("ACTION_DELETE_ALL_FILES")) {
                BaseFragment.this.onDeleteAllFiles();
            } else if (intent.getAction().equals("ACTION_NOTIFY_DOWNLOAD_STARTED")) {
                final String issueId = intent.getStringExtra("EXTRA_READER_ISSUE_ID");
                // -1 is the value used when the sender gives no mode. It matches no case below, so
                // nothing is called; the same holds for 4 and any other value not listed.
                final int downloadMode = intent.getIntExtra("EXTRA_READER_DOWNLOAD_MODE", -1);
                // modes 0, 1 and 5 report a started download, 2 and 3 a changed download state
                switch (downloadMode) {
                    case 0:
                    case 1:
                        BaseFragment.this.onNotifyDownloadStarted(issueId);
                        break;
                    case 2:
                    case 3:
                        BaseFragment.this.onDownloadStateChanged();
                        break;
                    case 5:
                        BaseFragment.this.onNotifyDownloadStarted(issueId);
                        break;
                }
            } else if (intent.getAction().equals("ACTION_NOTIFY_ISSUE_STATE_UPDATED_IN_DATABASE")) {
                BaseFragment.this.onIssueStateUpdatedInDatabase();
            } else if (intent.getAction().equals("ACTION_NOTIFY_ISSUE_DELETED")) {
                // The id is read from an extra keyed "ACTION_ISSUE_SELECTED", not
                // EXTRA_READER_ISSUE_ID as in the other branches, so a sender must use this key
                // for the id to arrive.
                String issueId = intent.getStringExtra("ACTION_ISSUE_SELECTED");
                BaseFragment.this.onNotifyIssueDeleted(issueId);
            } else if (intent.getAction().equals("ACTION_NOTIFY_ANIMATED_COVER_LOADED")) {
                BaseFragment.this.onAnimatedCoverLoaded();
            } else if (intent.getAction().equals("ACTION_READER_DISABLE_NAV_DRAWER")) {
                BaseFragment.this.onReaderDisableNavDrawer();
            } else if (intent.getAction().equals("ACTION_READER_ENABLE_NAV_DRAWER")) {
                BaseFragment.this.onReaderEnableNavDrawer();
            } else if (intent.getAction().equals("ACTION_ENABLE_ISSUE_ARCHIVE_DRAWER")) {
                BaseFragment.this.onEnableIssueArchiveDrawer();
            } else if (intent.getAction().equals("ACTION_DISABLE_ISSUE_ARCHIVE_DRAWER")) {
                BaseFragment.this.onDisableIssueArchiveDrawer();
            } else if (intent.getAction().equals("ACTION_TOGGLE_ISSUE_ARCHIVE_DRAWER")) {
                BaseFragment.this.onToggleIssueArchiveDrawer();
            } else if (intent.getAction().equals("ACTION_ISSUE_ARCHIVE_FILTER_UPDATE")) {
                BaseFragment.this.onIssueArchiveFilterUpdate();
            } else if (intent.getAction().equals("ACTION_NOTIFY_ENTER_HOME_SCREEN")) {
                BaseFragment.this.onEnterHomeScreen();
            } else if (intent.getAction().equals("ACTION_NOTIFY_ENTER_READMODE")) {
                BaseFragment.this.onEnterReadmode();
            } else if (intent.getAction().equals("ACTION_DISABLE_FAVOURITES_LIST")) {
                BaseFragment.this.onDisableFavouritesList();
            } else if (intent.getAction().equals("ACTION_ENABLE_FAVOURITES_LIST")) {
                BaseFragment.this.onEnableFavouritesList();
            } else if (intent.getAction().equals("ACTION_NOTIFY_PUBLICATION_LIST_AVAILABLE")) {
                BaseFragment.this.onPublicationListAvailable();
            } else if (intent.getAction().equals("ACTION_ACCESS_CHANGED")) {
                BaseFragment.this.onAccessChanged();
            } else if (intent.getAction().equals("ACTION_ACCESS_CHECKED")) {
                BaseFragment.this.onAccessChecked();
            } else if (intent.getAction().equals("ACTION_ON_HOME_COVER_CLOSE_ANIMATION_COMPLETE")) {
                BaseFragment.this.onHomeCoverCloseAnimationComplete();
            } else if (intent.getAction().equals("ACTION_POP_BACKSTACK_TO_HOME")) {
                BaseFragment.this.onPopBackstackToHome();
            } else if (intent.getAction().equals("ACTION_DOWNLOAD_TOC_FAILED")) {
                BaseFragment.this.onDownloadTocFailed();
            } else if (intent.getAction().equals("ACTION_SHOW_LOADING_OVERLAY")) {
                BaseFragment.this.onShowLoadingOverlay();
            } else if (intent.getAction().equals("ACTION_HIDE_LOADING_OVERLAY")) {
                BaseFragment.this.onHideLoadingOverlay();
            } else if (intent.getAction().equals("ACTION_REINFLATE_FRAGMENT")) {
                BaseFragment.this.onReinflateFragment();
            } else if (intent.getAction().equals("ACTION_PURCHASE_INVENTURY_UPDATED")) {
                BaseFragment.this.onPurchaseInventoryUpdated();
            } else if (intent.getAction().equals("ACTION_SHOW_UNVERIFIED_PURCHASE_BUTTON")) {
                BaseFragment.this.onShowUnverifiedPurchaseButton();
            } else if (intent.getAction().equals("ACTION_JS_BRIDGE_INIT")) {
                BaseFragment.this.onJsBridgeInit();
            } else if (intent.getAction().equals("ACTION_JS_PREVENT_NATIVE_EVENTS")) {
                String message = intent.getStringExtra("EXTRA_JS_PREVENT_NATIVE_EVENTS");
                BaseFragment.this.onJsPreventNativeEvents(message);
            } else if (intent.getAction().equals("ACTION_JS_OPEN_MULTIMEDIA")) {
                String message = intent.getStringExtra("EXTRA_JS_OPEN_MULTIMEDIA");
                BaseFragment.this.onJsOpenMultimedia(message);
            } else if (intent.getAction().equals("ACTION_JS_ENTER_FULLSCREEN")) {
                BaseFragment.this.onJsEnterFullscreen();
            } else if (intent.getAction().equals("ACTION_JS_LEAVE_FULLSCREEN")) {
                BaseFragment.this.onJsLeaveFullscreen();
            } else if (intent.getAction().equals("ACTION_JS_CHANGE_FONTSIZE")) {
                BaseFragment.this.onJsChangeFontsize();
            } else if (intent.getAction().equals("ACTION_JS_CLOSE_OVERLAY")) {
                BaseFragment.this.onJsCloseOverlay();
            }
        }
    }

    /**
     * The hooks from here to the end have empty bodies. Any hook a subclass leaves alone makes its
     * matching broadcast a no-op for that fragment.
     */
    public void onEnableIssueArchiveDrawer() {
    }

    public void onDisableIssueArchiveDrawer() {
    }

    public void onToggleIssueArchiveDrawer() {
    }

    public void onPublicationListAvailable() {
    }

    public void onIssueArchiveFilterUpdate() {
    }

    public void onAccessChanged() {
    }

    public void onAccessChecked() {
    }

    public void onHomeCoverCloseAnimationComplete() {
    }

    public void onPopBackstackToHome() {
    }

    public void onDownloadTocFailed() {
    }

    public void onJsCloseOverlay() {
    }

    public void onShowLoadingOverlay() {
    }

    public void onHideLoadingOverlay() {
    }

    public void onReinflateFragment() {
    }

    public void onPurchaseInventoryUpdated() {
    }

    public void onShowUnverifiedPurchaseButton() {
    }

    public void onReaderScrollProgress(float scroll, int pixel, String digasId) {
    }

    /**
     * issueId and cancelledByError come straight from the ACTION_ARTICLE_DOWNLOADS_CANCELED
     * extras, with null and false when absent.
     */
    public void onArticleDownloadsCanceled(String issueId, boolean cancelledByError) {
    }

    public void onReaderPageSelected(String digasId) {
    }

    /**
     * message is the raw EXTRA_JS_PREVENT_NATIVE_EVENTS string, passed on without any parsing and
     * null if absent.
     */
    public void onJsPreventNativeEvents(final String message) {
    }

    /**
     * message is the raw EXTRA_JS_OPEN_MULTIMEDIA string, likewise unparsed and possibly null.
     */
    public void onJsOpenMultimedia(final String message) {
    }

    /**
     * The receiver calls this from two separate switch cases, so an override sees the same call
     * whether the mode was 0, 1 or 5.
     */
    public void onNotifyDownloadStarted(String issueId) {
    }

    /**
     * issueId is whatever the sender stored under the "ACTION_ISSUE_SELECTED" key, or null.
     */
    public void onNotifyIssueDeleted(String issueId) {
    }

    public void onAskToReloadArticle() {
    }

    public void onReaderToggleFabButton() {
    }

    public void onDeleteAllFiles() {
    }

    public void onJsBridgeInit() {
    }

    public void onJsEnterFullscreen() {
    }

    public void onJsLeaveFullscreen() {
    }

    public void onJsChangeFontsize() {
    }

    /**
     * Unlike onNotifyDownloadStarted, this hook gets no issue id, so an override cannot tell from
     * the call alone which download changed.
     */
    public void onDownloadStateChanged() {
    }

    public void onIssueStateUpdatedInDatabase() {
    }

    public void onAnimatedCoverLoaded() {
    }

    /**
     * Fired by ACTION_READER_ENABLE_NAV_DRAWER, which HtmlSpecialFragment posts when it detaches,
     * and which any other sender in the process can post too.
     */
    public void onReaderEnableNavDrawer() {
    };

    /**
     * Fired by ACTION_READER_DISABLE_NAV_DRAWER, which HtmlSpecialFragment posts when it attaches.
     */
    public void onReaderDisableNavDrawer() {
    };

    /**
     * Enter-home-screen and enter-read-mode come as separate broadcasts, so a fragment that tracks
     * the current mode must override both.
     */
    public void onEnterHomeScreen() {
    };

    public void onEnterReadmode() {
    };

    public void onDisableFavouritesList() {
    };

    public void onEnableFavouritesList() {
    };
}
