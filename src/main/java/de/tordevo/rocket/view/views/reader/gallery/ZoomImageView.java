/*
 * Draws the drawable through baseMatrix and then zoomMatrix; applyMatrix joins the two into
 * drawMatrix for setImageMatrix. Pinches scale zoomMatrix about the focus point within 1 to
 * MAX_ZOOM, and one-finger moves translate it while zoomed. After each change keepImageInView
 * corrects the offset before the matrix is applied. A new drawable or a new view size fits the
 * picture again and drops any zoom.
 */
package de.tordevo.rocket.view.views.reader.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its picture into the view and lets the user zoom it by pinching and move
 * the zoomed picture with one finger. reset() returns to the fitted picture.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /** Fits the drawable into the view, centred. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and offset, applied after the base matrix. */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final RectF imageRect = new RectF();

    private ScaleGestureDetector scaleDetector;
    private float lastTouchX;
    private float lastTouchY;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = getZoom();
                // Clamped target: at zoom 3.5 a scale factor of 1.5 asks for 5.25 and gets 4, so
                // the applied factor is 4 / 3.5 ≈ 1.14. At zoom 1.2 a factor of 0.5 gets 1,
                // applied as 1 / 1.2 ≈ 0.83.
                float targetZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = targetZoom / zoom;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Scaling about the focus point can leave a gap at an edge or an off-centre
                // picture, and this corrects it before drawing.
                keepImageInView();
                applyMatrix();
                return true;
            }
        });
    }

    public void reset() {
        zoomMatrix.reset();
        applyMatrix();
    }

    /**
     * True while the picture is zoomed in; the gallery pager then leaves drags to this view.
     */
    public boolean isZoomed() {
        return getZoom() > 1f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so isInProgress is current when the move
        // below is handled.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue the move with the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(index);
                lastTouchY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning applies only with one finger and only while zoomed; at zoom 1 the fitted
                // picture stays put.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && isZoomed()) {
                    zoomMatrix.postTranslate(event.getX() - lastTouchX, event.getY() - lastTouchY);
                    keepImageInView();
                    applyMatrix();
                }
                // Updated on every move, even when not panning, so the next pan starts from the
                // finger's current position instead of jumping.
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
        }
        return true;
    }

    private float getZoom() {
        zoomMatrix.getValues(matrixValues);
        // zoomMatrix only ever gets uniform scales and translations, so its x scale is the zoom
        // factor.
        return matrixValues[Matrix.MSCALE_X];
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // Both setImageDrawable and onSizeChanged call this, so the fit happens on whichever of
        // the two comes last with a drawable and a non-zero size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF drawableRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
        // CENTER scales evenly to fit and centres: a 2000×1000 drawable in a 1000×1000 view is
        // scaled by 0.5 and drawn 1000×500, starting 250 px from the top.
        baseMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        zoomMatrix.reset();
        applyMatrix();
    }

    /**
     * Centres the picture on an axis where it is smaller than the view, and otherwise stops it
     * from moving past the view's edges.
     */
    private void keepImageInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(imageRect);

        float dx = 0;
        float dy = 0;
        // In a 1000 px wide view, an 800 px image is centred with dx = 100 - left. A 2000 px image
        // at left 50 moves by -50, and one whose right edge is at 800 moves by 200.
        if (imageRect.width() <= getWidth()) {
            dx = (getWidth() - imageRect.width()) / 2 - imageRect.left;
        } else if (imageRect.left > 0) {
            dx = -imageRect.left;
        } else if (imageRect.right < getWidth()) {
            dx = getWidth() - imageRect.right;
        }
        if (imageRect.height() <= getHeight()) {
            dy = (getHeight() - imageRect.height()) / 2 - imageRect.top;
        } else if (imageRect.top > 0) {
            dy = -imageRect.top;
        } else if (imageRect.bottom < getHeight()) {
            dy = getHeight() - imageRect.bottom;
        }
        zoomMatrix.postTranslate(dx, dy);
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }
}
