/*
 * Draws a filled accent rectangle from the top of the view, with a height that follows the stored
 * progress. setProgress stores the value and invalidates, so onDraw repaints with it.
 */
package de.tordevo.rocket.view.views.shared.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import de.tordevo.rocket.R;

/**
 * Thin vertical reading-progress bar. It fills from the top down to the given percentage of its
 * height.
 */
public class ProgressView extends View {

    private float progress;
    private Paint paint;

    public ProgressView(Context context) {
        super(context);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * @param progress 0 to 100
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clamped, so values outside 0 to 100 draw empty or full. Example: 40 on a 500 px tall
        // view fills the top 200 px.
        float fraction = Math.max(0f, Math.min(1f, progress / 100f));
        canvas.drawRect(0, 0, getWidth(), getHeight() * fraction, paint);
    }
}
