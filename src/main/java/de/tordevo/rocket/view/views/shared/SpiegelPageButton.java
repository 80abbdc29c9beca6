/*
 * Stacks a logo image and a position label in one accent-coloured frame and shows one or the
 * other: showPosition shows the label and hides the logo, and hidePosition does the reverse. The
 * frame is always measured as an exact square whose side comes from a dimension resource chosen by
 * the screen layout size. Disabling the button halves its alpha.
 */
package de.tordevo.rocket.view.views.shared;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.FontProvider;
import de.tordevo.rocket.model.data.ScreenMetrics;

/**
 * Square logo button in the top left corner. In the reader it shows the article position
 * ("3/42") instead of the logo. A disabled button is drawn greyed out.
 */
public class SpiegelPageButton extends FrameLayout {

    private ImageView logoView;
    private TextView positionView;

    public SpiegelPageButton(Context context) {
        super(context);

        setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));

        logoView = new ImageView(context);
        logoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setImageResource(R.drawable.icon);
        addView(logoView);

        positionView = new TextView(context);
        positionView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        positionView.setGravity(Gravity.CENTER);
        positionView.setSingleLine(true);
        positionView.setTextColor(ContextCompat.getColor(context, R.color.white));
        positionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Same typeface source as CustomTypefaceButton: the font named by font_button_main.
        positionView.setTypeface(FontProvider.getInstance(context.getApplicationContext()).getFont(context.getString(R.string.font_button_main)));
        // The label starts hidden, so a new button shows the logo.
        positionView.setVisibility(View.GONE);
        addView(positionView);
    }

    /**
     * @param index 0-based position of the article in the TOC
     * @param total number of TOC entries
     */
    public void showPosition(int index, int total) {
        // Index 2 of 42 entries shows "3/42".
        positionView.setText((index + 1) + "/" + total);
        positionView.setVisibility(View.VISIBLE);
        // The logo is made INVISIBLE rather than GONE; onMeasure fixes the frame's size either
        // way.
        logoView.setVisibility(View.INVISIBLE);
    }

    public void hidePosition() {
        positionView.setVisibility(View.GONE);
        logoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Half transparency marks the disabled state, and enabling restores full opacity.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always a square of the button height; phones (layout size 0) use the smaller height, as
        // MainActivity does for the progress overlay beside it.
        int size = getResources().getDimensionPixelSize(R.dimen.spiegel_button_height);
        if (ScreenMetrics.getInstance(getContext()).getScreenLayoutSize() == 0) {
            size = getResources().getDimensionPixelSize(R.dimen.spiegel_button_height_phone);
        }
        // An EXACTLY spec on both axes ignores the parent's constraints, and the children fill
        // that square through their MATCH_PARENT params.
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(spec, spec);
    }
}
