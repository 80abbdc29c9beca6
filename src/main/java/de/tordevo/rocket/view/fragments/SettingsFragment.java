/*
 * Builds and drives the app's settings screen from preference XML, adding a second resource for
 * one build type and removing the shop and unverified-purchase entries when they do not apply.
 * onCreateView wires listeners that record changes in two flags, update push topic subscriptions
 * and, for the server choice, reset stored credentials and issue data through applyServerChange.
 * onPause reports the recorded changes to analytics and clears the flags. onResume and onPause
 * send local broadcasts that disable and re-enable navigation drawers while the screen is shown.
 */
package de.tordevo.rocket.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.push.PushSubscriptions;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment {

    // VARIABLES

    private Boolean settingsChanged = false;
    /**
     * Together with settingsChanged, set only by the preference listeners and read and reset in
     * onPause, so each kind of change is reported once per visible session.
     */
    private Boolean trackingOptInChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // When the build type equals 2, the preferences_dev entries are appended after the
        // standard ones, so both sets appear on one screen.
        if(AppInfo.getInstance(getActivity()).getBuildType() == 2) {
            addPreferencesFromResource(R.xml.preferences_dev);
        }
    }

    // BASE CLASS OVERRIDES

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Colours the parent container rather than the inflated view, so the area around the
        // fragment gets the fragment background.
        container.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fragment_background));

        final View closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Raised so the close button is drawn above sibling views in the inflated layout.
        closeButton.bringToFront();

        // set preference change listener
        Preference pref = findPreference(getString(R.string.pref_default_allow_tracking));
        // The null check covers preferences that are absent from the loaded XML. Returning true
        // from the listener lets the framework store the new value after the callback.
        if(pref != null) {
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settingsChanged = true;
                    trackingOptInChanged = true;
                    return true;
                }
            });
        }

        Preference fcmPref = findPreference(getString(R.string.pref_default_allow_fcm));
        if(fcmPref != null) {
            fcmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settingsChanged = true;
                    // Applies the new choice to the push topic subscription straight away.
                    updateFcmPushes();
                    return true;
                }
            });
        }

        Preference prefFeedback = findPreference(getString(R.string.preferences_default_feedback));
        prefFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendFeedbackEmail();
                // Returning false reports the click as not handled, so the framework's own click
                // handling still runs after the chooser is launched.
                return false;
            }
        });

        // set version
        String version = "Version: " + AppInfo.getInstance(getActivity()).getVersionName();
        Preference prefVersion = findPreference(getString(R.string.preferences_default_version));
        prefVersion.setSummary(version);

        Preference preferenceBuyerId = findPreference(getString(R.string.preferences_default_purchase_info));
        if(preferenceBuyerId != null) {
            // The buyer id is shown only when the Play Store is the selected shop. Otherwise a
            // fixed text replaces the summary and the view is drawn disabled.
            boolean useGooglePlay = InAppPurchaseManager.getInstance(getActivity().getApplicationContext()).isPlayStoreSelected();
            if(useGooglePlay) {
                String buyerId = AccountStore.getInstance(getActivity()).getUser().type;
                if(!TextUtils.isEmpty(buyerId)) {
                    // Strips the store prefix from the account type, so "google-abc123" becomes
                    // "abc123". An empty type leaves the summary from the XML unchanged.
                    buyerId = buyerId.replace("google-", "");
                    preferenceBuyerId.setSummary("Käufer-Id: " + buyerId);
                }
                preferenceBuyerId.setShouldDisableView(false);
            } else  {
                preferenceBuyerId.setSummary("Keine Käufer-Id vorhanden.");
                preferenceBuyerId.setShouldDisableView(true);
            }
        }

        final Preference setServerPref = findPreference(getString(R.string.pref_default_server));
        if(setServerPref != null) {
            setServerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }
            });

            setServerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Handled before the value is saved, because applyServerChange compares
                    // against the value still stored and resets login and issue data only when
                    // they differ.
                    applyServerChange(R.string.pref_default_server, newValue);
                    return true;
                }
            });
        }

        String market = AppInfo.getInstance(getActivity()).getMarket();
        // For the amazon market the shop selection entry is removed from its category.
        if(market.equals("amazon")) {
            Preference shopPref = findPreference(getString(R.string.pref_default_selected_shop));
            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.preferences_category_app_key));
            category.removePreference(shopPref);
        }

        ArrayList<Article> unverifiedIssues = InAppPurchaseManager.getInstance(getActivity()).getUnverifiedIssues();
        PreferenceCategory unverifiedCategory = (PreferenceCategory) findPreference(getString(R.string.pref_category_unverified_key));
        // The unverified-purchase category stays only for the amazon market with at least one
        // unverified issue. A null or empty list, or any other market, removes the whole category.
        boolean hasUnverifiedIssues = unverifiedIssues != null && unverifiedIssues.size() != 0 && AppInfo.getInstance(getActivity()).getMarket().equals("amazon");
        if( hasUnverifiedIssues ) {
            Preference unverifiedPref = findPreference(getString(R.string.pref_purchase_unverified_key));
            unverifiedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clears the stored purchase data for the Amazon shop and confirms it with a
                    // long toast.
                    InAppPurchaseManager.getInstance(getActivity()).clearPurchasesForShop(InAppPurchaseManager.SHOP_AMAZON);
                    Toast.makeText(getActivity(), getString(R.string.alert_toast_delete_purchase_data), Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        } else {
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(unverifiedCategory);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Disable navigation drawer
        Intent intent = new Intent("ACTION_READER_DISABLE_NAV_DRAWER");
        // Both drawers are disabled while this screen is in front. onPause re-enables only the
        // reader navigation drawer.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        Intent disableDrawerIntent = new Intent("ACTION_DISABLE_ISSUE_ARCHIVE_DRAWER");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(disableDrawerIntent);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(settingsChanged) {
            // Events are sent at most once per pause and the flags are then reset, so toggling a
            // setting several times yields a single event.
            LocalyticsManager.getInstance(getActivity()).trackSettingsChanged();
            settingsChanged = false;
        }
        if(trackingOptInChanged) {
            LocalyticsManager.getInstance(getActivity()).trackTrackingOptIn();
            trackingOptInChanged = false;
        }

        Intent intent = new Intent("ACTION_READER_ENABLE_NAV_DRAWER");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    // PRIVATE

    private void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.pref_feedback_email)});
        String subject = getString(R.string.pref_feedack_subject);
        // Replaces the %version% placeholder in the subject resource with the current version
        // name. A subject without the placeholder is sent unchanged.
        subject = subject.replace("%version%", "" + AppInfo.getInstance(getActivity()).getVersionName());
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.pref_feedback_intentchooser)));
    }

    /**
     * Takes the preference key resource and the pending new value. The stored value defaults to an
     * empty string, so a first selection of any non-empty value counts as a change, and an equal
     * value does nothing.
     */
    private void applyServerChange(int prefIdRes, Object newValue) {
        final Context context = getActivity();

        final String currentValue = PreferenceHelper.getDefaultString(context, prefIdRes, "");
        boolean changed = !currentValue.equals(newValue.toString());

        if(changed) {
            String value = newValue.toString();
            AppLog.debugTagged("PreferencesFragment", "toggleQS");
            // The new server is stored at once, and the cached base URL and token are cleared
            // before the login call, so nothing from the previous server stays stored.
            PreferenceHelper.putDefaultString(context, prefIdRes, value);
            PreferenceHelper.putBasicsStringSet(context, R.string.pref_basic_base_url, null);
            PreferenceHelper.putBasicsStringSet(context, R.string.pref_basic_token, null);

            // Issue access is reset to 0 and the timestamps are cleared before logging in again.
            IssueStatusProvider.getInstance(context).setIssueAccess(0);
            IssueStatusProvider.getInstance(context).clearIssueTimestamps();

            Backend.login(context, 1, true, null, null);
            
            // Existing issues are deleted silently with the current one reloaded, then the
            // database is initialised. Both go out as local broadcasts, so they reach only
            // receivers inside this app.
            Intent deleteIssuesIntent = new Intent("ACTION_DELETE_ALL_ISSUES");
            deleteIssuesIntent.putExtra("EXTRA_SILENT", true);
            deleteIssuesIntent.putExtra("EXTRA_RELOAD_CURRENT", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(deleteIssuesIntent);

            Intent reloadIssuesIntent = new Intent("ACTION_INIT_DATABASE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(reloadIssuesIntent);
        }
    }
    
    private void updateFcmPushes() {
        // Reads the stored flag, defaulting to false, and inverts it. It is called from the change
        // listener before the new value is saved, so the inverted old value equals the value being
        // set.
        Boolean isFcmAllowed = !PreferenceHelper.getDefaultBoolean(getActivity(), R.string.pref_default_allow_fcm, false);
        Log.d("FCM_PUSH_TAG", "allow FCM pushes: " + isFcmAllowed);
        PushSubscriptions.setTopicSubscription(getActivity().getApplicationContext(), isFcmAllowed);
    }
}
