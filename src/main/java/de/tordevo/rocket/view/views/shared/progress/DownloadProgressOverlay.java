/*
 * Shows download progress as text such as "42 %" on an accent background. The constructor styles
 * the view and starts it GONE. updateProgress, called with each new value, either shows the number
 * or hides the view.
 */
package de.tordevo.rocket.view.views.shared.progress;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.FontProvider;

/**
 * Percentage of the running issue download, shown beside the logo button. It starts hidden,
 * appears with the first progress update and hides itself once the download reaches 100.
 */
public class DownloadProgressOverlay extends TextView {

    public DownloadProgressOverlay(Context context) {
        super(context);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        setTextColor(ContextCompat.getColor(context, R.color.white));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTypeface(FontProvider.getInstance(context.getApplicationContext()).getFont(context.getString(R.string.font_button_main)));

        setVisibility(View.GONE);
    }

    /**
     * @param percent download progress, 0 to 100
     */
    public void updateProgress(int percent) {
        // Values of 100 or more hide the view and leave the old text in place. Values below 0 are
        // shown as given, so -5 becomes "-5 %".
        if (percent >= 100) {
            hide();
            return;
        }
        // The text is set before the view becomes visible, so its first frame shows the new
        // number.
        setText(percent + " %");
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
