/*
 * Shows a bitmap full screen over a black backdrop. The constructor places a copy of the image at
 * the given screen rectangle, and about 10 ms later animateCover(true) grows it to the largest
 * centred size that fits the screen while fading the backdrop in. setSourceView jumps straight to
 * that end state. A click runs close, which shrinks the image back to the source view's current
 * rectangle, or to the constructor's rectangle if no source view was set. It also fades the
 * backdrop out and then sends a local broadcast.
 */
package de.tordevo.rocket.view.views.cover;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.tordevo.rocket.model.data.ScreenMetrics;
import de.tordevo.rocket.model.util.AppLog;

public class CoverOverlay extends ViewGroup {

    /**
     * The animation duration in milliseconds.
     */
    public static int animationDuration = 250;
    private ImageView coverImage;
    private ImageView sourceView;
    private View background;
    /**
     * These four fields hold the start rectangle of the open animation and the target of the close
     * animation; close overwrites them from sourceView when one is set.
     */
    private int initialWidth;
    private int initialHeight;
    private int initialX;
    private int initialY;
    private Context context;

    public CoverOverlay(Context context, int x, int y, int width, int height, Bitmap bitmap) {
        super(context);
        this.context = context;
        initialWidth = width;
        initialHeight = height;
        initialX = x;
        initialY = y;

        // Add background view
        RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        background = new View(context);
        background.setLayoutParams(bgParams);
        background.setBackgroundColor(Color.BLACK);
        background.setAlpha(0f);
        this.addView(background);

        // Add image container
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(width, height);
        coverImage = new ImageView(context);
        coverImage.setLayoutParams(imgParams);
        coverImage.setX(x);
        coverImage.setY(y);
        // The overlay shows its own mutable copy, so later changes to the caller's bitmap do not
        // reach it.
        coverImage.setImageBitmap(bitmap.copy(bitmap.getConfig(), true));
        this.addView(coverImage);

        // Set the click listener
        setOnClickListener(new View.OnClickListener() {
            // The listener sits on the whole overlay, so a tap on the image or on the backdrop
            // closes it.
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Request layout and perform animation after a little delay
        requestLayout();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateCover(true);
            }
        }, 10);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (coverImage != null) {
            // Both children are laid out at the origin; the image's place on screen comes only
            // from its setX/setY values, which the translate animators change.
            coverImage.layout(0, 0, coverImage.getMeasuredWidth(), coverImage.getMeasuredHeight());
            background.layout(l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measuring the children turns the image's layout-params width and height into measured
        // sizes, which animateCover and close read as the current image size.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSourceView(ImageView view) {
        sourceView = view;
        // Besides storing the view for close, this snaps the image to the centred, fitted size at
        // once, with no animation.
        animateCover(false);
    }

    private void animateCover(boolean in) {
        // The scale is the smaller of the two screen-to-image ratios, so the image fills one axis
        // and fits the other: a 200x300 image on a 1080x1920 screen gives min(5.4, 6.4) = 5.4, a
        // size of 1080x1620 and a position of 0,150.
        double scale = Math.min((double) ScreenMetrics.getInstance(context).getScreenWidth() / coverImage.getMeasuredWidth(), (double) ScreenMetrics.getInstance(context).getScreenHeight() / coverImage.getMeasuredHeight());

        int newWidth = (int) (coverImage.getMeasuredWidth() * scale);
        int newHeight = (int) (coverImage.getMeasuredHeight() * scale);

        int centralX = (ScreenMetrics.getInstance(context).getScreenWidth() - newWidth) / 2;
        int centralY = (ScreenMetrics.getInstance(context).getScreenHeight() - newHeight) / 2;

        if (in) {
            ValueAnimator coverResizeAnimatorY = ValueAnimator.ofInt(coverImage.getMeasuredHeight(), newHeight);
            // paramsX and paramsY are the same LayoutParams object, so the width and height
            // listeners edit one instance, and each update reapplies both current values.
            RelativeLayout.LayoutParams paramsY = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            coverResizeAnimatorY.addUpdateListener(new HeightUpdateListener(coverImage, paramsY));
            ValueAnimator coverResizeAnimatorX = ValueAnimator.ofInt(coverImage.getMeasuredWidth(), newWidth);
            RelativeLayout.LayoutParams paramsX = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            coverResizeAnimatorX.addUpdateListener(new WidthUpdateListener(coverImage, paramsX));

            ObjectAnimator coverTranslateAnimatorX = ObjectAnimator.ofFloat(coverImage, "x", initialX, centralX);
            ObjectAnimator coverTranslateAnimatorY = ObjectAnimator.ofFloat(coverImage, "y", initialY, centralY);

            ObjectAnimator bgAlphaAnimator = ObjectAnimator.ofFloat(background, "alpha", 0f, 1f);

            AnimatorSet expandCoverSet = new AnimatorSet();
            // All five animators share one duration and start together, so size, position and
            // backdrop alpha finish at the same moment.
            expandCoverSet.playTogether(coverResizeAnimatorX, coverResizeAnimatorY, coverTranslateAnimatorX, coverTranslateAnimatorY, bgAlphaAnimator);
            expandCoverSet.setDuration(animationDuration);
            expandCoverSet.start();
        } else {
            coverImage.setX(centralX);
            coverImage.setY(centralY);
            coverImage.getLayoutParams().width = newWidth;
            coverImage.getLayoutParams().height = newHeight;
            coverImage.requestLayout();
        }
    }

    public void close() {
        if (sourceView != null) {
            int[] location = new int[2];
            sourceView.getLocationOnScreen(location);

            // The return target is read from the source view at closing time, so it follows that
            // view if it moved after the overlay opened.
            initialX = location[0];
            initialY = location[1];
            initialWidth = sourceView.getMeasuredWidth();
            initialHeight = sourceView.getMeasuredHeight();

            sourceView.setVisibility(View.INVISIBLE);
        }

        AppLog.debug("HomeCoverOverlay mInitialCoverX: " + initialX);
        AppLog.debug("HomeCoverOverlay mInitialCoverY: " + initialY);

        // The close animation starts from the assumption that the image sits centred at its
        // current measured size, as the open animation or setSourceView leaves it.
        int fromX = (ScreenMetrics.getInstance(context).getScreenWidth() - coverImage.getMeasuredWidth()) / 2;
        int fromY = (ScreenMetrics.getInstance(context).getScreenHeight() - coverImage.getMeasuredHeight()) / 2;

        AppLog.debug("HomeCoverOverlay fromX: " + fromX);
        AppLog.debug("HomeCoverOverlay fromY: " + fromY);

        ValueAnimator coverResizeAnimatorY = ValueAnimator.ofInt(coverImage.getMeasuredHeight(), initialHeight);
        RelativeLayout.LayoutParams paramsY = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
        coverResizeAnimatorY.addUpdateListener(new HeightUpdateListener(coverImage, paramsY));

        ValueAnimator coverResizeAnimatorX = ValueAnimator.ofInt(coverImage.getMeasuredWidth(), initialWidth);
        RelativeLayout.LayoutParams paramsX = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
        coverResizeAnimatorX.addUpdateListener(new WidthUpdateListener(coverImage, paramsX));

        ObjectAnimator coverTranslateAnimatorX = ObjectAnimator.ofFloat(coverImage, "x", fromX, initialX);
        ObjectAnimator coverTranslateAnimatorY = ObjectAnimator.ofFloat(coverImage, "y", fromY, initialY);

        ObjectAnimator bgAlphaAnimator = ObjectAnimator.ofFloat(background, "alpha", 1f, 0f);
        // Only the backdrop fade carries an end listener; because it shares the set's duration,
        // its end marks the end of the whole close animation.
        bgAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only receivers registered with LocalBroadcastManager in this app process get
                // this intent.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_ON_HOME_COVER_CLOSE_ANIMATION_COMPLETE"));
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        AnimatorSet closeCoverSet = new AnimatorSet();
        closeCoverSet.playTogether(coverResizeAnimatorX, coverResizeAnimatorY, coverTranslateAnimatorX, coverTranslateAnimatorY, bgAlphaAnimator);
        closeCoverSet.setDuration(animationDuration);
        closeCoverSet.start();
    }

    /**
     * On each frame, the animated value, boxed as Integer because the animator was built with
     * ofInt, becomes the height, and the params are reapplied, which requests a new layout pass.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private View view;
        private RelativeLayout.LayoutParams params;

        public HeightUpdateListener(View view, RelativeLayout.LayoutParams params) {
            this.params = params;
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            params.height = (Integer) valueAnimator.getAnimatedValue();
            view.setLayoutParams(params);
        }
    }

    /**
     * Works like HeightUpdateListener, but drives the width.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class WidthUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private View view;
        private RelativeLayout.LayoutParams params;

        public WidthUpdateListener(View view, RelativeLayout.LayoutParams params) {
            this.params = params;
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            params.width = (Integer) valueAnimator.getAnimatedValue();
            view.setLayoutParams(params);
        }
    }
}
