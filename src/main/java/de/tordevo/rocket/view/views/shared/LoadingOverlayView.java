/*
 * Builds a fixed-size frame that holds one indeterminate ProgressBar of the same size, centred. It
 * starts GONE, and tintProgressBar recolours the bar through DataUtils.
 */
package de.tordevo.rocket.view.views.shared;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.util.DataUtils;

/**
 * Square indeterminate spinner of spinner_overlay_width, laid over the decor view. It starts
 * hidden; the owner positions it and toggles its visibility.
 */
public class LoadingOverlayView extends FrameLayout {

    private ProgressBar progressBar;

    public LoadingOverlayView(Context context) {
        super(context);

        int size = getResources().getDimensionPixelSize(R.dimen.spinner_overlay_width);
        // Without own params the decor view would stretch the overlay to full screen.
        setLayoutParams(new FrameLayout.LayoutParams(size, size));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        addView(progressBar);

        // Hidden from the start, so adding the overlay shows nothing until its owner makes it
        // visible.
        setVisibility(View.GONE);
    }

    public void tintProgressBar() {
        // Can be called at any time after construction, since the bar exists from the constructor
        // on.
        DataUtils.tintProgressBar(progressBar);
    }
}
