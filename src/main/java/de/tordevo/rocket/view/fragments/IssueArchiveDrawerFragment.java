/*
 * Builds and runs the right-hand drawer of the issue archive. It holds one checkbox per
 * subscription that marks the subscription visible or hidden in the database, a spinner whose
 * entries are two fixed labels followed by the years of the visible subscriptions, and buttons to
 * delete all issues, clear caches and restore purchases. The host must call attachDrawer before
 * toggling, enabling or disabling the drawer. It must also call
 * onPublicationListAvailableForFilters after the view exists, so the filters are filled and the
 * spinner is bound. Checkbox changes save the subscription and rebuild the year list, while a
 * spinner pick is stored as "position#entry" in preferences, read back by findSelectedYear and
 * announced with an ACTION_ISSUE_ARCHIVE_FILTER_UPDATE local broadcast, which clearing the cache
 * also sends.
 */
package de.tordevo.rocket.view.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bumptech.glide.Glide;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data.ScreenMetrics;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.PublicationTable;
import de.tordevo.rocket.model.data2.Page;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.view.views.shared.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Drawer fragment with the publication and year filters of the issue archive.
 */
public class IssueArchiveDrawerFragment extends BaseFragment
    implements CompoundButton.OnCheckedChangeListener {

    public final static String TAG = IssueArchiveDrawerFragment.class.getSimpleName();

    private View drawerView;
    /**
     * Set by attachDrawer and null until then; isDrawerOpen reports null as closed, while the
     * toggle, enable and disable methods assume it is already set.
     */
    private DrawerLayout drawerLayout;
    /**
     * Root view is inflated once and reused by later onCreateView calls, so the button listeners
     * are wired only on the first inflate.
     */
    private View contentView;
    /**
     * Recreated on every onCreateView; findCurrentYearIndex reads the year from it, so it needs
     * onCreateView to have run.
     */
    private Calendar calendar;

    /**
     * Kept so its minimum height can follow the screen height again after a configuration change.
     */
    private View filterLayout;

    private Spinner yearSpinner;
    /**
     * Spinner entries: two fixed labels at index 0 and 1, then years. setYearsToSpinner replaces
     * the list as a whole rather than editing it in place.
     */
    private ArrayList<String> years;
    /**
     * Null until onPublicationListAvailableForFilters builds it; setYearsToSpinner touches the
     * spinner only once it exists.
     */
    private ArrayAdapter<String> yearAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLog.debug(TAG + " onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        if (filterLayout != null) {
            // Screen height can change with orientation, so the minimum is reset to the current
            // value.
            filterLayout.setMinimumHeight(ScreenMetrics.getInstance(getActivity()).getScreenHeight());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(TAG + " onCreateView: " + contentView);

        calendar = Calendar.getInstance();

        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_issue_archive_drawer, container, false);

            filterLayout = contentView.findViewById(R.id.layout_gallery_filter);
            filterLayout.setMinimumHeight(ScreenMetrics.getInstance(getActivity()).getScreenHeight());
            Button btnDeleteAll = (Button) contentView.findViewById(R.id.archive_btn_delete_all);
            if (btnDeleteAll != null) {
                btnDeleteAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteAllConfirm();
                        }
                    });
            }
            Button btnClearCache = (Button) contentView.findViewById(R.id.archive_btn_clear_cache);
            if (btnClearCache != null) {
                btnClearCache.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearCache();
                        }
                    });
            }
        }

        return contentView;
    }

    private void showDeleteAllConfirm() {
        // Only shows a confirmation dialog tagged with the action string ACTION_DELETE_ALL_ISSUES;
        // no issue is deleted in this method.
        Bundle params = CustomDialog.createArgumentsCompact(
            getString(R.string.archive_delete_all_confirm_title),
            getString(R.string.archive_delete_all_confirm_message),
            true,
            getString(R.string.archive_delete_all_confirm_button),
            "ACTION_DELETE_ALL_ISSUES",
            null, null, null, false);
        CustomDialog.show(getActivity(), params);
    }

    private void clearCache() {

        // The task may finish after the fragment has left its activity, so it keeps the
        // application context.
        final Context context = getActivity().getApplicationContext();
        // Disk caches are cleared on a worker thread, because Glide rejects clearDiskCache on the
        // main thread. clearMemory runs in onPostExecute, back on the main thread, which Glide
        // requires for it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Glide.get(context).clearDiskCache();
                FileHelper.clearCaches(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Glide.get(context).clearMemory();
                // Tells listeners of the archive filter to refresh once both caches are empty.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_ISSUE_ARCHIVE_FILTER_UPDATE"));
            }

        }.execute();
    }

    public boolean isDrawerOpen() {
        // False before attachDrawer has supplied a layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Needs the fragment attached to an activity, since the drawer view is looked up there by
     * resourceId.
     */
    public void attachDrawer(int resourceId, DrawerLayout drawerLayout) {

        AppLog.debug("getActivity " + getActivity());
        drawerView = getActivity().findViewById(resourceId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_right, Gravity.END);

        // Starts with the drawer locked closed; this takes effect only if the fragment already has
        // a view.
        onDisableIssueArchiveDrawer();
    }

    @Override
    public void onToggleIssueArchiveDrawer() {
        AppLog.debug("toggleIssueDrawer");
        if (isDrawerOpen()) {
            drawerLayout.closeDrawers();
        } else {
            // DrawerLayout still honours openDrawer while the drawer is locked closed, so the
            // toggle works even after onDisableIssueArchiveDrawer.
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    @Override
    public void onDisableIssueArchiveDrawer() {
        if (getView() != null) {
            AppLog.debug(TAG + "drawerBug disableIssueDrawer");
            // Locking by the fragment's root view stops the user from swiping the drawer open.
            // Without a view there is nothing to lock, and drawerLayout must already be set by
            // attachDrawer.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, getView());
        }
    }

    @Override
    public void onEnableIssueArchiveDrawer() {
        if (getView() != null) {
            AppLog.debug(TAG + " drawerBug enableIssueDrawer");
            // Unlocks the same drawer, so swipes open it again.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, getView());
        }

    }

    // ---------------------------
    // Publications / Filters
    // ---------------------------

    private void initFilters(final Context context, View pageView) {

        // The list is rebuilt from scratch on each call: old checkboxes are removed before one is
        // added per subscription read from the database.
        LinearLayout publicationLayout = (LinearLayout) pageView.findViewById(R.id.layout_gallery_filter_list);
        publicationLayout.removeAllViews();
        ArrayList<Page> publications = RocketDatabase.getSubscriptions(context);

        if (publications != null) {
            for (int i = 0; i < publications.size(); i++) {
                Page subscription = publications.get(i);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.issue_archive_filter_checkbox_margin);

                View filterCheckBox = View.inflate(context, R.layout.view_shared_filter_checkbox, null);
                CheckBox checkBox = (CheckBox) filterCheckBox.findViewById(R.id.layout_filter_checkbox);
                // State is set before the listener is attached, so filling the list does not fire
                // onCheckedChanged and save every subscription again.
                if (subscription.isVisible()) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                checkBox.setText(subscription.getName());
                checkBox.setLayoutParams(params);
                // The subscription's periodical is the key onCheckedChanged uses to find the
                // publication again.
                checkBox.setTag(subscription.getPeriodical());
                checkBox.setOnCheckedChangeListener(this);

                // Only CheckBox views are added to this layout; onCheckedChanged casts every child
                // of it to CheckBox.
                publicationLayout.addView(checkBox);

                // With a single subscription the checkbox is still added but hidden, so that
                // subscription cannot be unchecked from here.
                if (publications.size() == 1) {

                    checkBox.setVisibility(View.GONE);
                }
            }
        }
        AppLog.debug("initFilters publicationLayout: " + publicationLayout.getChildCount());
        publicationLayout.invalidate();

        // The year list depends on which subscriptions are visible, so it is rebuilt after the
        // checkboxes.
        setYearsToSpinner(context);

        if (contentView != null) {
            Button btnRestorePurchases = (Button) contentView.findViewById(R.id.archive_btn_restore_purchase);
            if (btnRestorePurchases != null) {
                // The restore button shows only when InAppPurchaseManager reports
                // isPlayStoreSelected; otherwise it is hidden and gets no listener here.
                if (InAppPurchaseManager.getInstance(getActivity()).isPlayStoreSelected()) {
                    btnRestorePurchases.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.debug("IssueArchiveDrawer restorePurchases");
                            Backend.restorePurchases(getActivity().getApplicationContext());
                        }
                    });
                    btnRestorePurchases.setVisibility(View.VISIBLE);
                } else {
                    btnRestorePurchases.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the spinner list from visible subscriptions: each year is taken once, in first-seen
     * order, then reversed behind the two fixed labels. Example: visible years [2019, 2020] and
     * [2020, 2021] give tags [2019, 2020, 2021], so years becomes [loaded, mine, 2021, 2020,
     * 2019].
     */
    public void setYearsToSpinner(Context context) {
        ArrayList<String> newYears = new ArrayList<>();
        newYears.add(getString(R.string.archive_spinner_loaded));
        newYears.add(getString(R.string.archive_spinner_mine));

        ArrayList<Page> publications = RocketDatabase.getSubscriptions(context);
        if (publications != null) {
            ArrayList<String> tags = new ArrayList<>();
            for (int i = 0; i < publications.size(); i++) {
                Page publication = publications.get(i);
                // Hidden subscriptions add no years.
                if (publication.isVisible()) {
                    if (publication.getYears() != null) {
                        for (String tag : publication.getYears()) {
                            if (!tags.contains(tag)) {
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
            if (tags.size() > 0) {
                Collections.reverse(tags);
                newYears.addAll(tags);
            }
        }

        years = newYears;

        int selectedYear = findSelectedYear(context);

        AppLog.debug("setYearsToSpinner selectedYear #1#: " + selectedYear);

        // When the server preference is anything but "live", the stored selection is read again
        // through the activity context.
        if (!PreferenceHelper.getDefaultString(context, R.string.pref_development_default_server, "live").equals("live") || selectedYear<0) {
            selectedYear = findSelectedYear(getActivity());
        }

        // A new adapter is needed because the old one still shows the list years held before.
        // Until the first adapter exists, only years is updated.
        if (yearAdapter != null) {
            yearAdapter = createYearAdapter(context);
            yearSpinner.setAdapter(yearAdapter);
            if (selectedYear > years.size() - 1) {
                selectedYear = findSelectedYear(getActivity());
            }
            // The stored entry is found again by its text, so a saved year keeps its selection
            // even when new years shift its index.
            yearSpinner.setSelection(selectedYear);
        }

        AppLog.debug("setYearsToSpinner selectedYear #2#: " + selectedYear);
    }

    private ArrayAdapter<String> createYearAdapter(Context context) {
        // The adapter wraps the current years list itself, so it must be recreated whenever years
        // is replaced.
        return new ArrayAdapter<>(context, R.layout.view_archive_spinner_item, years);
    }

    @Override
    public void onPublicationListAvailable() {
        AppLog.debug(TAG + " updatePublicationFilter");
        if (getView() != null) {
            // Uses the fragment's own view, and runs only while that view exists.
            initFilters(getActivity(), getView());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBoxView, boolean isChecked) {
        CheckBox checkBox = (CheckBox) checkBoxView;

        // The scan below counts this box, already unchecked, so if none is checked it is turned
        // back on. Example: A checked, B unchecked; unchecking A finds none checked and re-checks
        // A, which re-enters this method with isChecked true before the save below runs.
        if (!isChecked) {
            if (getView() != null) {
                // keep at least one publication checked
                LinearLayout publicationLayout = (LinearLayout) getView().findViewById(R.id.layout_gallery_filter_list);
                boolean switchBackOn = true;
                for (int i = 0; i < publicationLayout.getChildCount(); i++) {
                    CheckBox anyCheckbox = (CheckBox) publicationLayout.getChildAt(i);
                    if (anyCheckbox.isChecked()) {
                        switchBackOn = false;
                    }
                }
                if (switchBackOn) {
                    checkBox.setChecked(true);
                }
            }
        }
        // update publication
        ArrayList<Page> publications = RocketDatabase.getSubscriptions(getActivity());
        // The visible flag comes from checkBox.isChecked() rather than isChecked, so a box
        // switched back on above is saved as visible.
        for (int i = 0; i < publications.size(); i++) {
            Page publication = publications.get(i);
            // Every subscription whose periodical matches the checkbox tag takes the checkbox
            // state and is saved.
            if (publication.getPeriodical().equals(checkBox.getTag())) {
                publication.setVisible(checkBox.isChecked());
                savePublicationSelection(getActivity(), publication);
            }
        }
        // Visible subscriptions changed, so the year list is rebuilt.
        setYearsToSpinner(getActivity());
    }

    private void savePublicationSelection(Context context, Page subscription) {
        ContentValues values = RocketDatabase.subscriptionToValues(subscription);
        // Insert-or-update keyed on the periodical column.
        RocketDatabase.insertOrUpdate(context, PublicationTable.getContentUri(context), values, "periodical = ?", new String[] { subscription.getPeriodical() }, true);
    }

    public void onPublicationListAvailableForFilters() {
        ArrayList<Page> publications = RocketDatabase.getSubscriptions(getActivity());
        AppLog.debug("fillFilterOptions: publicationList: " + publications);

        // Runs only with an activity and a subscription list, and contentView must already be
        // inflated by onCreateView.
        if (getActivity() != null && publications != null) {
            final Context context = getActivity().getApplicationContext();

            // initFilters fills years through setYearsToSpinner, so the adapter below can be
            // created from it. On the first call yearAdapter is still null, so that pass leaves
            // the spinner alone.
            initFilters(context, contentView);

            if (years != null) {
                yearAdapter = createYearAdapter(context);
            }

            int selectedYear = findSelectedYear(context);

            // The spinner is looked up on each call and bound to the new adapter.
            yearSpinner = (Spinner) contentView.findViewById(R.id.gallery_filter_year);
            if (yearSpinner != null && yearAdapter != null) {
                yearSpinner.setAdapter(yearAdapter);

                yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the pick as position#entry, for example "3#2020", and
                        // findSelectedYear later matches only the text after the "#". yearAdapter
                        // is read from the field, so this always uses the newest adapter.
                        PreferenceHelper.putBasicsString(context, R.string.pref_basic_archive_selection, position + "#" + yearAdapter.getItem(position));
                        // The entry text, a year or a fixed label, becomes the current id of
                        // RecentIssueStore.
                        RecentIssueStore.getInstance(context).setCurrentId(yearAdapter.getItem(position));

                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_ISSUE_ARCHIVE_FILTER_UPDATE"));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // The listener is attached before the selection is set, so this initial selection
                // can also store the pick and broadcast.
                yearSpinner.setSelection(selectedYear);
            }
        }
    }


    /**
     * Looks for the current issue's year, or the calendar year if there is no current issue, and
     * returns its first index in years. Falls back to 0, the first fixed label. Example: years
     * [loaded, mine, 2021, 2020] and a current issue year of 2020 give 3.
     */
    private int findCurrentYearIndex() {
        // find current year
        int currentYear = calendar.get(Calendar.YEAR);
        String currentYearText = String.valueOf(currentYear);
        if (IssueStatusProvider.getInstance(getActivity()).getCurrentIssue() != null) {
            currentYearText = IssueStatusProvider.getInstance(getActivity()).getCurrentIssue().getYear();
        }
        int foundYearIndex = 0;
        for (int i=0; i<years.size(); i++) {
            if (years.get(i).equals(currentYearText)) {
                foundYearIndex = i;
                break;
            }
        }
        return foundYearIndex;
    }

    private int findSelectedYear(Context context) {
        // The empty default splits into one part, which sends the lookup to findCurrentYearIndex.
        String storedYear = PreferenceHelper.getBasicsString(context, R.string.pref_basic_archive_selection, "");
        String[] storedYears = storedYear.split("#");
        int foundYearIndex;

        if (storedYears.length > 1) {
            foundYearIndex = -1;
            for (int i = 0; i < years.size(); i++) {
                // Only the stored text is compared; the stored position is ignored.
                if (storedYears[1].equals(years.get(i))) {
                    foundYearIndex = i;
                    break;
                }
            }
            if (foundYearIndex < 0) {
                // A stored year that is no longer listed selects the last entry. Example: "4#2019"
                // against [loaded, mine, 2021, 2020] gives 3.
                foundYearIndex = years.size() - 1;
            }
        } else {
            foundYearIndex = findCurrentYearIndex();
        }

        // The result is always an index into years, which holds at least the two fixed labels.
        if (foundYearIndex < 0) {
            foundYearIndex = 0;
        }

        AppLog.debug(TAG + " findSelectedYear: " + foundYearIndex);

        return foundYearIndex;
    }
}
