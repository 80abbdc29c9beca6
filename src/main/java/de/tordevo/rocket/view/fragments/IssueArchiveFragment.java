/*
 * Shows a grid of archived issues for the current selection and keeps it in step with a backend.
 * onCreateView reads the stored read progress per issue and wires the adapter, list and header
 * bar. When the filter changes, loadDatabaseIssues queries the issues table for the selection
 * (loaded, owned or one volume), limits it to visible subscription periodicals and sorts newest
 * first. If that selection's last sync is over an hour old, it posts a backend reload. The backend
 * answer returns through onIssueListAvailable, which merges stored progress, records the sync time
 * and hands the issues to a save service, while local broadcasts switch drawers and overlays on
 * resume and pause.
 */
package de.tordevo.rocket.view.fragments;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.adapter.ArchiveIssueAdapter;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.Page;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.request.PublicationListRequest;
import de.tordevo.rocket.model.services.SaveIssueVoToDatabase;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.response.DeliveryXmlParser;
import de.tordevo.rocket.view.views.shared.AutofitRecyclerView;
import de.tordevo.rocket.view.views.shared.TransparentPseudoActionbar;
import de.tordevo.rocket.view.views.spacing.SpacingItemDecoration;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class IssueArchiveFragment extends BaseFragment {

    private static final String TAG = "IssueArchiveFragment";
    private ArchiveIssueAdapter issueAdapter;
    private AutofitRecyclerView issueList;
    private ArrayList<Article> issues;
    /**
     * Read progress per issue id, filled once in onCreateView from the issues table and overlaid
     * on issues parsed in onIssueListAvailable.
     */
    private HashMap<String, Integer> issueProgress;
    private TransparentPseudoActionbar actionBar;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_issue_archive, container, false);

        issues = new ArrayList<>();
        context = getActivity().getApplicationContext();

        // Raises Glide's memory cache budget to the HIGH category.
        Glide.get(context).setMemoryCategory(MemoryCategory.HIGH);
        actionBar = (TransparentPseudoActionbar) root.findViewById(R.id.transparent_actionbar);
        root.findViewById(R.id.filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is toggled through a local broadcast with this action string rather
                // than a direct call.
                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                        .sendBroadcast(new Intent("ACTION_TOGGLE_ISSUE_ARCHIVE_DRAWER"));
            }
        });
        root.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Store progress from DB for read indicator
        String[] projection = {"issue_id", "progress"};
        // Only the issue_id and progress columns are read; a null cursor leaves the map empty, so
        // no progress is overlaid later, and with duplicate ids the last row read wins.
        final Cursor cursor = context.getContentResolver().query(IssuesTable.getContentUri(getActivity()), projection, null, null, null);
        issueProgress = new HashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String issueId = cursor.getString(cursor.getColumnIndex("issue_id"));
                final int progress = cursor.getInt(cursor.getColumnIndex("progress"));
                issueProgress.put(issueId, progress);
            }
            cursor.close();
        }
        issueAdapter = new ArchiveIssueAdapter(context, issues);
        issueList = (AutofitRecyclerView) root.findViewById(R.id.issueList);
        issueList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int distanceX, int distanceY) {
                // The pseudo action bar follows the absolute vertical scroll position, so its
                // offset grows as the grid scrolls down.
                actionBar.setScrollOffset(Math.abs(issueList.getVerticalScrollPosition()));
            }
        });
        int divider = getResources().getDimensionPixelSize(R.dimen.issue_archive_grid_divider);
        issueList.addItemDecoration(new SpacingItemDecoration(divider));
        issueList.setAdapter(issueAdapter);
        issueList.setEmptyView(root.findViewById(R.id.issueListEmpty));
        context = container.getContext();
        // Sets the bar's starting offset before any scroll event arrives.
        actionBar.setScrollOffset(Math.abs(issueList.getVerticalScrollPosition()));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload offers when none are stored or the last sync is stale
        final List subscriptions = RecentIssueStore.getInstance(context).getSubscriptions();
        // Staleness here is checked under PublicationListRequest.TAG in the same timestamp map
        // that holds the per-volume sync times.
        if (subscriptions == null || subscriptions.size() == 0 || isSyncStale(PublicationListRequest.TAG)) {
            Backend.loadOffers(context);
        }
        // Entering the archive cancels article downloads, disables the reader's nav drawer and
        // enables the archive drawer; onPause sends the reverse of the last two.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_CANCEL_ARTICLE_DOWNLOADS"));
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_READER_DISABLE_NAV_DRAWER"));
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_ENABLE_ISSUE_ARCHIVE_DRAWER"));
    }

    @Override
    public void onPause() {
        super.onPause();
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_READER_ENABLE_NAV_DRAWER"));
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_DISABLE_ISSUE_ARCHIVE_DRAWER"));
    }

    @Override
    public void onIssueListAvailable(String data, String volumeKey, int requestCase) {
        // Results arriving before the adapter exists are dropped.
        if (issueAdapter == null) return;

        StringReader reader = new StringReader(data);
        DeliveryXmlParser deliveryXmlParser = new DeliveryXmlParser();
        List<Article> parsedIssues = null;
        try {
            parsedIssues = deliveryXmlParser.parseDeliveryResult(reader).getIssueList();
            // The order is reversed before merging and saving; a null list or a parse failure
            // throws here or in the parser and ends in the catch below, so nothing is saved.
            Collections.reverse(parsedIssues);

            // Manually adjust read progress in each object
            for (int i = 0; i < parsedIssues.size(); i++) {
                final Article issue = parsedIssues.get(i);
                if (issueProgress.containsKey(issue.getKey())) {
                    final int progress = issueProgress.get(issue.getKey());
                    // The stored progress value is carried over to the issue.
                    issue.setProgress(progress);
                }
            }
            // Re-records the volume's sync time when the server returned at least one issue; an
            // empty result keeps the time recorded when the request was scheduled.
            if (parsedIssues.size() != 0) {
                AppLog.debug("serverSync.put(volume): " + volumeKey);
                IssueStatusProvider.getInstance(context).recordIssueTimestamp(volumeKey);
            }
            // requestCase is passed on unchanged to the save service.
            saveIssues(parsedIssues, requestCase);
        } catch (Exception e) {
            AppLog.debugTagged("IssueArchiveFragment Exception", e.toString());
        }
    }

    @Override
    public void onIssueArchiveFilterUpdate() {
        // Without an activity getString would throw, so the update is skipped.
        if (getActivity() == null) return;

        final String volume = RecentIssueStore.getInstance(context).getCurrentId();
        // Maps the current selection to a request case: the owned entry uses 1, the loaded entry
        // 0, and any other value, taken as a volume, 2; an empty id loads nothing.
        if (!TextUtils.isEmpty(volume)) {
            if (volume.equals(getString(R.string.archive_spinner_mine))) {
                loadDatabaseIssues(volume, createLoadTask(1, volume));
            } else if (volume.equals(getString(R.string.archive_spinner_loaded))) {
                loadDatabaseIssues(volume, createLoadTask(0, volume));
            } else {
                loadDatabaseIssues(volume, createLoadTask(2, volume));
            }
        }
    }

    @Override
    public void onIssueStateUpdatedInDatabase() {

    }

    /**
     * Rebuilds the issue list from the database for the given selection, then schedules
     * synchronizeCallback 500 ms later when that selection's sync is over an hour old; a null
     * callback means only the database is read.
     */
    private void loadDatabaseIssues(final String volume, final Runnable synchronizeCallback) {
        AppLog.debug("loadDatabaseIssues: " + volume);
        if (getActivity() == null) return;
        // Load issues from database (filtered by selection), and reload online if data is out of date

        if (volume == null) return;

        // Hide blocking overlay
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_HIDE_LOADING_OVERLAY"));

        final ContentResolver resolver = context.getContentResolver();
        final String[] issueProjection =
                {"issue_id",
                        "periodical",
                        "issue",
                        "volume",
                        "progress",
                        "size",
                        "alias_issuename",
                        "alias_issue",
                        "alias_volume",
                        "date"
                };

        final String[] selectedPeriodicals = getPeriodicalNames();
        String periodicalSelection = buildPeriodicalSelection(selectedPeriodicals);

        String finalSelection;
        final String[] selectionArgs;

        // One slot for the selection value, followed by one per periodical.
        selectionArgs = new String[selectedPeriodicals.length + 1];

        // do we want to show loaded, owned or all issues?
        if (getString(R.string.archive_spinner_loaded).equals(volume)) {
            // 100 is the progress onArticleDownloadComplete writes, so this selects fully
            // downloaded issues.
            finalSelection = "progress = ?";
            selectionArgs[0] = "100";
            // With no periodicals the loaded filter still shows every fully loaded issue, because
            // "1 = 1" replaces the always-false clause; the owned and volume filters then match
            // nothing.
            if (selectedPeriodicals.length == 0) {
                periodicalSelection = "1 = 1";
            }
        } else if (getString(R.string.archive_spinner_mine).equals(volume)) {
            finalSelection = "bought = ?";
            selectionArgs[0] = "1";
        } else {
            finalSelection = "volume = ?";
            selectionArgs[0] = volume;
        }
        // finalSelection is e.g. volume = ? AND ( PERIODICAL = ? OR PERIODICAL = ? )

        finalSelection += " AND ( " + periodicalSelection + " )";
        // Copies the periodicals after the selection value, e.g. volume V with periodicals A and B
        // gives the args V, A, B, matching the placeholder order.
        System.arraycopy(selectedPeriodicals, 0, selectionArgs, 1, selectionArgs.length - 1);

        final Cursor cursor = resolver.query(IssuesTable.getContentUri(getActivity()),
                issueProjection,
                finalSelection,
                selectionArgs, null);

        if (cursor != null) {
            AppLog.debug("database issueFragment cursor.count: " + cursor.getCount());
            // The shared list is cleared only when a cursor was returned; with a null cursor the
            // previous issues stay, and they are re-sorted and redisplayed.
            issues.clear();

            while (cursor.moveToNext()) {
                try {
                    Article issue = RocketDatabase.issueFromCursor(cursor);
                    issues.add(issue);
                } catch (IllegalStateException e) {
                    AppLog.debugNote("IssueArchiveFragment error getting local issues");
                }
            }
            cursor.close();
        }
        Collections.sort(issues, new IssueComparator());

        issueAdapter.notifyDataSetChanged();

        // Reload issues online if the last sync is older than one hour
        if (synchronizeCallback != null && isSyncStale(volume)) {
            AppLog.debug("Schedule new serverSync");
            // The timestamp is recorded before the delayed request, so further loads within the
            // hour do not schedule another one, even if that request fails.
            IssueStatusProvider.getInstance(context).recordIssueTimestamp(volume);
            // The Handler binds to the calling thread's looper and runs the task 500 ms later.
            new Handler().postDelayed(synchronizeCallback, 500);
        }
    }

    /**
     * Returns true when there is no timestamp map, no entry for the key, or an entry at or before
     * one hour ago; e.g. an entry 90 minutes old is stale and one 30 minutes old is not.
     */
    private boolean isSyncStale(String volume) {
        HashMap<String, Long> serverSync = IssueStatusProvider.getInstance(context).getIssueTimestamps();
        AppLog.debug("serverSync: " + serverSync);
        if (serverSync != null) {
            AppLog.debug("serverSync.get(volume): " + volume + " timestamp: " + serverSync.get(volume));
        }
        final Calendar calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.HOUR, -1);
        return serverSync == null || !serverSync.containsKey(volume) || serverSync.get(volume) <= calendar.getTimeInMillis();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void saveIssues(List<Article> data, int requestCase) {
        AppLog.debugTagged(TAG, "saveIssuesInDatabase");

        Context context;
        // Uses getContext from API 23 (M) on and the activity before it; either one starts the
        // save service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = getContext();
        } else {
            context = getActivity();
        }
        // The issues go to SaveIssueVoToDatabase as an array extra together with the request case.
        Article[] issueArray = data.toArray(new Article[data.size()]);
        Intent intent = new Intent(context, SaveIssueVoToDatabase.class);
        intent.putExtra("EXTRA_ISSUE_LIST_REQUEST_CASE", requestCase);
        intent.putExtra("EXTRA_ISSUE_LIST_PAYLOAD", issueArray);
        context.startService(intent);
    }

    @Override
    public void onNotifyIssueDeleted(String issueIdKey) {
        if (issueAdapter != null) {
            // A deleted issue shows zero progress in the adapter.
            issueAdapter.setIssueProgress(issueIdKey, 0);
        }
    }

    @Override
    public void onArticleDownloadComplete(String issueIdKey) {
        if (issueAdapter != null) {
            final int downloadProgress = LocalDownloadManager.getInstance(getActivity().getApplicationContext()).getDownloadProgress();
            // Only a reported value of 100 is shown; any other value leaves the adapter unchanged.
            if (downloadProgress == 100) {
                issueAdapter.setIssueProgress(issueIdKey, downloadProgress);
            }
        }
    }

    @Override
    public void onNotifyDownloadStarted(String issueIdKey) {
        // A notice that arrives before onCreateView has built the adapter is dropped.
        if (issueAdapter == null) return;
        final int downloadProgress = LocalDownloadManager.getInstance(getActivity().getApplicationContext()).getDownloadProgress();
        issueAdapter.setIssueProgress(issueIdKey, downloadProgress);
    }

    /**
     * Returns the periodicals of visible subscriptions that have a non-null periodical. It returns
     * an empty array when there are none or when getSubscriptions returns null.
     */
    private String[] getPeriodicalNames() {
        String[] periodicalNames = new String[0];

        final ArrayList<String> periodicals = new ArrayList<>();
        final ArrayList<Page> publications = RocketDatabase.getSubscriptions(context);
        if (publications != null) {
            for (int i = 0; i < publications.size(); i++) {
                final Page page = publications.get(i);
                if (page.isVisible() && page.getPeriodical() != null) {
                    AppLog.debug("add periodical: " + page.getPeriodical());
                    periodicals.add(page.getPeriodical());
                }
            }
            periodicalNames = periodicals.toArray(new String[periodicals.size()]);
        }
        return periodicalNames;
    }

    /**
     * Builds one "PERIODICAL = ?" per name joined by OR, e.g. three names give three placeholders
     * and two ORs; no names give the always-false clause, which matches no rows.
     */
    private String buildPeriodicalSelection(String[] selectedPeriodicals) {
        String periodicalSelection = "";
        for (int i = 0; i < selectedPeriodicals.length; i++) {
            if (i > 0) {
                periodicalSelection += " OR ";
            }
            periodicalSelection += "PERIODICAL = ?";
        }
        if (TextUtils.isEmpty(periodicalSelection)) {
            periodicalSelection = "1 = 0"; // Always false
        }
        return periodicalSelection;
    }

    private Runnable createLoadTask(final int listRequestCase, final String volume) {
        // Case 0 (loaded) never reloads, case 1 (owned) reloads only when a basic token is stored,
        // and any other case always gets a task.
        if (listRequestCase == 0 || (listRequestCase == 1 &&
                TextUtils.isEmpty(PreferenceHelper.getBasicsString(getActivity(), R.string.pref_basic_token, "")))) {
            // We do not need to load anything or we can not run an online search
            return null;
        }
        return new Runnable() {
            public void run() {
                // Show blocking overlay when no issues are loaded yet
                if (issues.size() == 0) {
                    android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_SHOW_LOADING_OVERLAY"));
                }
                // listRequestCase and volume are captured from createLoadTask's arguments and
                // passed to the backend unchanged.
                Backend.loadIssueList(context, listRequestCase, volume);
            }
        };
    }

    /**
     * Puts issues with release dates first, newest date first, and undated ones last.
     */
    private class IssueComparator implements Comparator {

        @Override
        public int compare(Object first, Object second) {
            return compareIssues((Article) first, (Article) second);
        }

        public int compareIssues(Article first, Article second) {
            // Year and issue number are parsed before any date check, so every issue compared must
            // have integer strings there or parseInt throws.
            int firstYear = Integer.parseInt(first.getYear());
            int secondYear = Integer.parseInt(second.getYear());
            int firstNumber = Integer.parseInt(first.getIssueNumber());
            int secondNumber = Integer.parseInt(second.getIssueNumber());

            if (first.getReleaseDate() == null) {
                return second.getReleaseDate() == null ? 0 : 1;
            } else if (second.getReleaseDate() == null) {
                return -1;
            }
            // sort newest first
            int comparison = first.getReleaseDate().compareTo(second.getReleaseDate()) * (-1);
            // On equal dates a higher year, then a higher issue number, comes first; e.g. numbers
            // 12 and 3 in the same year put 12 first by returning -1. Only full ties fall back to
            // the publication name, ignoring case.
            if (comparison == 0) {
                // Same date? Use year and number instead
                if (firstYear > secondYear) {
                    return -1;
                } else if (secondYear > firstYear) {
                    return 1;
                } else if (firstNumber > secondNumber) {
                    return -1;
                } else if (secondNumber > firstNumber) {
                    return 1;
                } else {
                    // as a last resort sort alphabetically by publication
                    return first.getPublication().compareToIgnoreCase(second.getPublication());
                }
            }
            return comparison;
        }
    }
}
