/*
 * Extends ViewPager and refuses to intercept while a pinch is under way or while the current
 * ZoomImageView reports a zoom.
 */
package de.tordevo.rocket.view.views.reader.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the picture gallery. While the current picture is zoomed or being pinched, drags stay
 * with the picture instead of turning the page.
 */
public class GalleryViewPager extends ViewPager {

    /** Image view of the primary page, kept up to date by GalleryPictureAdapter. */
    public ZoomImageView currentImageView;

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting passes a multi-pointer event, or a drag on a zoomed picture, to the
        // image view. With currentImageView null, only the pointer count decides.
        if (ev.getPointerCount() > 1 || (currentImageView != null && currentImageView.isZoomed())) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
