/*
 * Helpers for settings tests. open clicks the home cover's settings button and returns whatever
 * fragment then fills the content frame, cast to SettingsFragment. click finds a preference in the
 * shown list by its key and performs an item click on it. Both pass host time with AppStart.run
 * after the click, so the result is on screen before they return.
 */
package de.tordevo.rocket.view.fragments;

import android.app.Activity;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.tordevo.rocket.R;
import de.tordevo.rocket.start.AppStart;

/** Test plumbing: opens the settings from the home cover and taps a preference as a user would. */
public final class SettingsScreen {

    private SettingsScreen() {
    }

    public static SettingsFragment open(Activity activity) throws Exception {
        activity.findViewById(R.id.home_btn_settings).performClick();
        AppStart.run(500);
        // The cast throws a ClassCastException if the click led anywhere other than the settings.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the preference with the given key in the shown settings list. */
    public static void click(Activity activity, int keyRes) throws Exception {
        String key = activity.getString(keyRes);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row view is built fresh from the adapter instead of being taken from the
                // list, so a row that is scrolled out of view can still be clicked.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppStart.run(200);
                return;
            }
        }
        // A key that is missing from the list fails the test instead of passing silently.
        throw new AssertionError("no preference " + key);
    }
}
