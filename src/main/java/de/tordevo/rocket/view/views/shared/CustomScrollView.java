/*
 * Forwards the new scroll offsets from onScrollChanged to a single ScrollListener, after the
 * ScrollView has handled the change. setListener replaces any earlier listener, and null stops the
 * reports.
 */
package de.tordevo.rocket.view.views.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll position change to one listener.
 */
public class CustomScrollView extends ScrollView {

    private ScrollListener listener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // Only the new position is passed on; the old offsets are dropped.
            listener.onScrolled(l, t);
        }
    }

    public interface ScrollListener {
        void onScrolled(int scrollX, int scrollY);
    }
}
