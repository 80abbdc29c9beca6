/*
 * Offers a list of shops and stores the one picked. onCreateDialog loads the value array and shows
 * the matching entry array as items. A tap writes the value at the same index through
 * PreferenceHelper, and the list dialog then closes. Cancel closes it without writing anything.
 */
package de.tordevo.rocket.view.views.shared.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.util.PreferenceHelper;

/**
 * Lets the user choose where issues are bought. The choice is written to the default shared
 * preference pref_default_selected_shop, the same preference the settings screen edits, with the
 * same entries and values (@string/pref_shop_playstore for Google Play, any other value means the
 * web shop). The purchase that asked for the choice is not resumed; the next one uses the shop.
 */
public class ShopSelectionDialog extends DialogFragment {

    private static final String TAG = "ShopSelectionDialog";

    /**
     * The dialog needs no arguments. An empty Bundle keeps the same createArguments and showDialog
     * pattern as the other dialogs.
     */
    public static Bundle createArguments() {
        return new Bundle();
    }

    public static void showDialog(Activity activity, Bundle args) {
        ShopSelectionDialog dialog = new ShopSelectionDialog();
        dialog.setArguments(args);
        // Requested from a broadcast that may arrive after the activity saved its state.
        activity.getFragmentManager().beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Entries and values are parallel arrays, so the label at index which pairs with
        // values[which]. Both arrays must therefore keep the same length and order.
        final String[] values = getResources().getStringArray(R.array.pref_shop_values);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_shop_selection_headline)
                .setItems(R.array.pref_shop_entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping an item both saves and closes the dialog, with no separate
                        // confirm step.
                        PreferenceHelper.putDefaultString(getActivity().getApplicationContext(), R.string.pref_default_selected_shop, values[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
