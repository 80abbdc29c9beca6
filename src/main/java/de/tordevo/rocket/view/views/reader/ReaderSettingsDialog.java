/*
 * Shows a dialog without a title holding two radio groups. Their first selections are read from
 * the basics preferences, and any change is written back at once. Each group is checked from the
 * stored value before it gets its listener, so opening the dialog writes nothing and sends no
 * broadcast. Only the font-size group broadcasts; a download-mode change is only stored.
 */
package de.tordevo.rocket.view.views.reader;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;

/**
 * Reader settings: the article font size ("small", "medium", "large", handed to the pages' JS
 * as is) and whether articles load one by one ("single") or as a queue ("queue") without WLAN.
 * Both are stored at once; a font change is announced with ACTION_JS_CHANGE_FONTSIZE so open
 * pages and the TOC apply it.
 */
public class ReaderSettingsDialog extends DialogFragment {

    /**
     * Fragment tag that show uses when adding the dialog to the activity's fragment manager.
     */
    public static String TAG = "ReaderSettingsDialog";

    public static Bundle createArguments() {
        // Returns an empty bundle, and the dialog reads no arguments from it.
        return new Bundle();
    }

    public static void show(Activity activity, Bundle args) {
        ReaderSettingsDialog dialog = new ReaderSettingsDialog();
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the dialog's default theme and only removes the title.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_reader_settings, container, false);
        // The listeners capture this context and keep using it for preference writes and
        // broadcasts after onCreateView returns.
        final Context context = getActivity().getApplicationContext();

        RadioGroup fontSizeGroup = (RadioGroup) rootView.findViewById(R.id.reader_settings_fontsize);
        String fontSize = PreferenceHelper.getBasicsString(context, R.string.pref_basic_reader_settings_fontsize, "medium");
        // Any stored value other than small or large, including the default, selects the medium
        // button.
        if (fontSize.equals("small")) {
            fontSizeGroup.check(R.id.reader_settings_fontsize_small);
        } else if (fontSize.equals("large")) {
            fontSizeGroup.check(R.id.reader_settings_fontsize_large);
        } else {
            fontSizeGroup.check(R.id.reader_settings_fontsize_medium);
        }
        // Attached after the first check, because RadioGroup.check would otherwise fire this
        // listener and store and broadcast the unchanged value.
        fontSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the small and large buttons maps to medium, including -1 when
                // the group's selection is cleared.
                String value = "medium";
                if (checkedId == R.id.reader_settings_fontsize_small) {
                    value = "small";
                } else if (checkedId == R.id.reader_settings_fontsize_large) {
                    value = "large";
                }
                AppLog.debug("ReaderSettingsDialog fontsize: " + value);
                PreferenceHelper.putBasicsString(context, R.string.pref_basic_reader_settings_fontsize, value);
                // Sent after the preference is written, so receivers that read the preference see
                // the new size.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_JS_CHANGE_FONTSIZE"));
            }
        });

        RadioGroup downloadModeGroup = (RadioGroup) rootView.findViewById(R.id.reader_settings_nowlan_downloadmode);
        String downloadMode = PreferenceHelper.getBasicsString(context, R.string.pref_basic_reader_settings_nowlan_downloadmode, "single");
        // Anything but "single" loads as a queue (LocalDownloadManager.isSingleDownloadMode).
        if (downloadMode.equals("single")) {
            downloadModeGroup.check(R.id.reader_settings_nowlan_downloadmode_single);
        } else {
            downloadModeGroup.check(R.id.reader_settings_nowlan_downloadmode_queue);
        }
        downloadModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the queue button stores queue; every other id, including -1, stores single.
                String value = checkedId == R.id.reader_settings_nowlan_downloadmode_queue ? "queue" : "single";
                AppLog.debug("ReaderSettingsDialog nowlan downloadmode: " + value);
                PreferenceHelper.putBasicsString(context, R.string.pref_basic_reader_settings_nowlan_downloadmode, value);
            }
        });

        return rootView;
    }
}
