/*
 * Lets a FrameLayout slide in horizontally by a fraction of its own width. onSizeChanged stores
 * the width that setXFraction scales by, and if setAnimate(true) was called first, it also parks
 * the view one width to the right.
 */
package de.tordevo.rocket.view.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlideXFrameLayout extends FrameLayout
{
    private boolean animate = false;
    private float viewWidth;
    private float xFraction;

    public SlideXFrameLayout(Context context)
    {
        super(context);
    }

    public SlideXFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;

        if (animate)
        {
            // Position in before animation, move width to the right!
            setX(viewWidth);
        }
    }

    public float getXFraction()
    {
        return this.xFraction;
    }

    public void setXFraction(float xFraction)
    {
        this.xFraction = xFraction;
        // Fraction 0 gives x = width and 1 gives x = 0, so width 400 and fraction 0.25 give x 300.
        // Until a size is known, x stays 0.
        setX((viewWidth > 0) ? (viewWidth - (xFraction * viewWidth)) : 0);
    }

    public void setAnimate(boolean animate)
    {
        this.animate = animate;
    }
}
