/*
 * Shows a one-button alert built from a headline and a message. createArguments packs both strings
 * into a Bundle, and showDialog attaches a new fragment carrying it. onCreateDialog reads the
 * strings back from the arguments whenever the dialog is built, including after the system
 * recreates the fragment.
 */
package de.tordevo.rocket.view.views.shared.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Plain alert with a headline, a message and one OK button that closes it.
 */
public class CustomAlertDialog extends DialogFragment {

    private static final String TAG = "CustomAlertDialog";

    private static final String ARG_HEADLINE = "ARG_HEADLINE";
    private static final String ARG_COPY = "ARG_COPY";

    public static Bundle createArguments(String headline, String copy) {
        Bundle args = new Bundle();
        args.putString(ARG_HEADLINE, headline);
        args.putString(ARG_COPY, copy);
        return args;
    }

    public static void showDialog(Activity activity, Bundle args) {
        CustomAlertDialog dialog = new CustomAlertDialog();
        dialog.setArguments(args);
        // Alerts also come from broadcasts that arrive after the activity saved its state.
        activity.getFragmentManager().beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The texts are read from the arguments rather than kept in fields, so a restored fragment
        // rebuilds the same alert. The OK button's null listener means a tap only dismisses.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_HEADLINE))
                .setMessage(getArguments().getString(ARG_COPY))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
