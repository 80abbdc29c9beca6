/*
 * Builds a configurable dialog fragment entirely from its argument Bundle. The createArguments
 * variants fill the Bundle, and showDialog attaches the fragment with an optional dismiss
 * listener. onCreate applies the style and cancelability, and onCreateView binds texts, fonts and
 * click handlers. Button clicks go through sendAction, which turns the stored action and extras
 * into a local broadcast before dismiss() is called. The dismiss listener lives only in a field,
 * not in the Bundle, so a fragment recreated by the system no longer has it.
 */
package de.tordevo.rocket.view.views.shared.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.FontProvider;

/**
 * Dialog with a headline, a copy text and up to three buttons. A button whose label is null is
 * hidden; without any label a single OK button is shown. The main and second buttons send their
 * local broadcast action (a null action only closes the dialog) with the string extra and the
 * boolean extra from the arguments, then close the dialog. The cancel button only closes it.
 */
public class CustomDialog extends DialogFragment {

    private static final String TAG = "CustomDialog";

    private static final String ARG_HEADLINE = "ARG_HEADLINE";
    private static final String ARG_COPY = "ARG_COPY";
    private static final String ARG_CANCELABLE = "ARG_CANCELABLE";
    private static final String ARG_BTN_MAIN = "ARG_BTN_MAIN";
    private static final String ARG_BTN_SECOND = "ARG_BTN_SECOND";
    private static final String ARG_BTN_CANCEL = "ARG_BTN_CANCEL";
    private static final String ARG_MAIN_ACTION = "ARG_MAIN_ACTION";
    private static final String ARG_SECOND_ACTION = "ARG_SECOND_ACTION";
    private static final String ARG_EXTRA_KEY = "ARG_EXTRA_KEY";
    private static final String ARG_EXTRA_VALUE = "ARG_EXTRA_VALUE";
    private static final String ARG_BOOL_EXTRA_KEY = "ARG_BOOL_EXTRA_KEY";
    private static final String ARG_BOOL_EXTRA_VALUE = "ARG_BOOL_EXTRA_VALUE";

    /**
     * Set only by showDialog on the fresh instance before it is added. onDismiss forwards every
     * dismissal to it, whether it comes from a button, back or a tap outside.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Headline and copy with an OK button that only closes the dialog.
     */
    public static Bundle createArguments(String headline, String copy) {
        // No labels are stored, so onCreateView falls back to an OK main button. No main action is
        // stored either, so that OK click only dismisses.
        return createArguments(headline, copy, true, null, null, null, null, null, null, null, null, false);
    }

    /**
     * @param cancelable true lets back and a tap outside close the dialog without a button
     */
    public static Bundle createArguments(String headline, String copy, boolean cancelable,
                                         String btnMain, String btnSecond, String btnCancel,
                                         String mainAction, String secondAction,
                                         String extraKey, String extraValue,
                                         String boolExtraKey, boolean boolExtraValue) {
        // Every key is written even when its value is null. A null label later hides its button,
        // and a null action makes sendAction return without broadcasting.
        Bundle args = new Bundle();
        args.putString(ARG_HEADLINE, headline);
        args.putString(ARG_COPY, copy);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putString(ARG_BTN_MAIN, btnMain);
        args.putString(ARG_BTN_SECOND, btnSecond);
        args.putString(ARG_BTN_CANCEL, btnCancel);
        args.putString(ARG_MAIN_ACTION, mainAction);
        args.putString(ARG_SECOND_ACTION, secondAction);
        args.putString(ARG_EXTRA_KEY, extraKey);
        args.putString(ARG_EXTRA_VALUE, extraValue);
        args.putString(ARG_BOOL_EXTRA_KEY, boolExtraKey);
        args.putBoolean(ARG_BOOL_EXTRA_VALUE, boolExtraValue);
        return args;
    }

    /**
     * Only the main button.
     */
    public static Bundle createArgumentsCompact(String headline, String copy, boolean cancelable,
                                                String btnMain, String mainAction,
                                                String extraKey, String extraValue,
                                                String boolExtraKey, boolean boolExtraValue) {
        // The second and cancel labels are null, so those buttons stay hidden. The OK fallback
        // applies only if btnMain is null as well.
        return createArguments(headline, copy, cancelable, btnMain, null, null, mainAction, null,
                extraKey, extraValue, boolExtraKey, boolExtraValue);
    }

    /**
     * @param context an Activity
     */
    public static void show(Context context, Bundle args) {
        showDialog(context, args, null);
    }

    /**
     * @param context  an Activity
     * @param listener called however the dialog is closed; may be null
     */
    public static void showDialog(Context context, Bundle args, DialogInterface.OnDismissListener listener) {
        CustomDialog dialog = new CustomDialog();
        dialog.setArguments(args);
        // The listener is kept in a field outside the arguments, so it belongs to this instance
        // alone.
        dialog.dismissListener = listener;
        // Dialogs are also requested from broadcasts that arrive after the activity saved its
        // state; show() would throw then.
        ((Activity) context).getFragmentManager().beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the platform title area, because the headline is a TextView in the
        // custom layout.
        setStyle(STYLE_NO_TITLE, 0);
        // Read from the arguments, so a recreated fragment keeps the same back and outside-tap
        // behaviour.
        setCancelable(getArguments().getBoolean(ARG_CANCELABLE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_custom_dialog, container, false);
        // Final so the click listeners below can read the actions from it at click time.
        final Bundle args = getArguments();
        Context appContext = getActivity().getApplicationContext();
        FontProvider fontProvider = FontProvider.getInstance(appContext);

        TextView headline = (TextView) view.findViewById(R.id.dialog_headline);
        setText(headline, args.getString(ARG_HEADLINE));
        headline.setTypeface(fontProvider.getFont(getString(R.string.font_dialog_headline)));

        TextView copy = (TextView) view.findViewById(R.id.dialog_copy);
        setText(copy, args.getString(ARG_COPY));
        copy.setTypeface(fontProvider.getFont(getString(R.string.font_dialog_copy)));

        String labelMain = args.getString(ARG_BTN_MAIN);
        String labelSecond = args.getString(ARG_BTN_SECOND);
        String labelCancel = args.getString(ARG_BTN_CANCEL);
        // Example: createArguments(headline, copy) stores no labels, so the main button reads OK.
        // Any single non-null label turns this fallback off, leaving the buttons without labels
        // hidden.
        if (labelMain == null && labelSecond == null && labelCancel == null) {
            labelMain = getString(android.R.string.ok);
        }

        Typeface buttonFont = fontProvider.getFont(getString(R.string.font_dialog_button));

        Button btnMain = (Button) view.findViewById(R.id.dialog_btn_main);
        setText(btnMain, labelMain);
        btnMain.setTypeface(buttonFont);
        btnMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendAction runs before dismiss(), while the fragment is still attached, because
                // it needs getActivity() to reach the broadcast manager.
                sendAction(args.getString(ARG_MAIN_ACTION));
                dismiss();
            }
        });

        Button btnSecond = (Button) view.findViewById(R.id.dialog_btn_second);
        setText(btnSecond, labelSecond);
        btnSecond.setTypeface(buttonFont);
        btnSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(args.getString(ARG_SECOND_ACTION));
                dismiss();
            }
        });

        // The cancel button broadcasts nothing, but the dismiss listener still fires through
        // onDismiss.
        Button btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);
        setText(btnCancel, labelCancel);
        btnCancel.setTypeface(buttonFont);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * A null text hides the view.
     */
    private void setText(TextView view, String text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so a missing headline, copy or button takes no space in the
        // layout.
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The two extras are independent: each is added only when its key is non-null. For example, a
     * string key with a boolean key of null gives an intent carrying just the string extra.
     */
    private void sendAction(String action) {
        if (action == null) {
            return;
        }
        Bundle args = getArguments();
        Intent intent = new Intent(action);
        if (args.getString(ARG_EXTRA_KEY) != null) {
            intent.putExtra(args.getString(ARG_EXTRA_KEY), args.getString(ARG_EXTRA_VALUE));
        }
        if (args.getString(ARG_BOOL_EXTRA_KEY) != null) {
            intent.putExtra(args.getString(ARG_BOOL_EXTRA_KEY), args.getBoolean(ARG_BOOL_EXTRA_VALUE));
        }
        // LocalBroadcastManager delivers only to receivers registered in this process. Its
        // sendBroadcast queues delivery, so receivers run after this click handler has returned.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super.onDismiss runs first, and then the optional listener receives the same
        // DialogInterface.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
