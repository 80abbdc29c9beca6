/*
 * Draws a circular accent-coloured button with elevation and sizes it from a 56dp default. init
 * builds the oval background and converts the dp sizes to pixels. onMeasure lets the parent's
 * measure spec override that default.
 */
package de.tordevo.rocket.view.views.shared.fab;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import de.tordevo.rocket.R;

/**
 * Round floating action button in the accent colour. The icon is the image source; without a
 * size from the layout it is 56dp across.
 */
public class CustomFloatingActionButton extends ImageButton {

    /**
     * 56dp converted to pixels once in init; at density 2.0, for example, it is 112 px.
     */
    private int defaultSize;

    public CustomFloatingActionButton(Context context) {
        super(context);
        init(context);
    }

    public CustomFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // The OvalShape drawable scales to the view's bounds, so a non-square size from the layout
        // draws an ellipse.
        setBackground(circle);
        // CENTER draws the icon unscaled in the middle of the circle.
        setScaleType(ScaleType.CENTER);
        setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }
}
