/*
 * Fades a header's background in as content scrolls. init installs a mutated copy of the layout's
 * background, or a colour fallback, at alpha 0. setScrollOffset, which the scrolling owner must
 * call with each new offset, then sets that drawable's alpha from the offset relative to the bar's
 * height.
 */
package de.tordevo.rocket.view.views.shared;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import de.tordevo.rocket.R;

/**
 * Header bar laid over scrolling content. Its background is fully transparent at scroll offset 0
 * and fades in while the content scrolls by the bar's own height.
 */
public class TransparentPseudoActionbar extends RelativeLayout {

    /**
     * The mutated drawable installed as this view's background. setScrollOffset changes only its
     * alpha, so it must stay the same object that setBackground received.
     */
    private Drawable background;

    public TransparentPseudoActionbar(Context context) {
        super(context);
        init(context);
    }

    public TransparentPseudoActionbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TransparentPseudoActionbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The background from the layout is used when there is one. mutate() keeps the alpha
        // change from reaching other users of the same drawable.
        background = getBackground();
        if (background == null) {
            background = new ColorDrawable(ContextCompat.getColor(context, R.color.fragment_background));
        }
        background = background.mutate();
        background.setAlpha(0);
        setBackground(background);
    }

    /**
     * @param offset scroll offset of the content in px
     */
    public void setScrollOffset(int offset) {
        float fraction;
        if (getHeight() > 0) {
            // Example: with a height of 120 px, an offset of 60 gives 0.5 and alpha
            // Math.round(127.5) = 128. Negative offsets clamp to transparent, and offsets past 120
            // clamp to fully opaque.
            fraction = Math.min(1f, Math.max(0f, (float) offset / getHeight()));
        } else {
            // Not laid out yet: only "scrolled or not" can be told apart.
            fraction = offset > 0 ? 1f : 0f;
        }
        background.setAlpha(Math.round(fraction * 255));
    }
}
