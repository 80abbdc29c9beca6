/*
 * Draws a download-state circle and carries an issue id and size for callers to read. setProgress
 * stores the value and invalidates, and onDraw then picks one of three drawings inside a square
 * centred in the padded area. setSize and setIssueId only store values; they never trigger a
 * redraw.
 */
package de.tordevo.rocket.view.views.shared.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import de.tordevo.rocket.R;

/**
 * Download state of one issue, drawn as a circle: an empty ring with a down arrow for 0 (only in
 * the cloud), a ring filled like a pie for 1 to 99, and a filled circle with a check mark for
 * 100 (loaded). It also keeps the issue id and size the issue dialog is opened with.
 */
public class DownloadProgressState extends View {

    /**
     * Read as a percentage: 100 or more counts as loaded, 1 to 99 as partial, and 0 or below as
     * not loaded.
     */
    private int progress;
    /**
     * Stored for callers only; it plays no part in measuring or drawing.
     */
    private int size;
    private String issueId;

    private Paint strokePaint;
    private Paint fillPaint;
    private Paint markPaint;
    private RectF bounds = new RectF();
    private Path mark = new Path();
    /**
     * 24dp in pixels, which onMeasure uses when the layout gives no exact size.
     */
    private int defaultSize;

    public DownloadProgressState(Context context) {
        super(context);
        init(context);
    }

    public DownloadProgressState(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DownloadProgressState(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int accent = ContextCompat.getColor(context, R.color.colorAccent);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        strokePaint.setColor(accent);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(accent);

        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(2 * density);
        // Round caps and joins soften the ends and corners of the arrow and check-mark strokes.
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setButtonVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the view keeps its place in the layout while hidden.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Half the stroke width is inset so the ring's stroke stays inside the view and is not
        // clipped. Example: a 24 px square with no padding and a 4 px stroke gives inset 2 and
        // diameter 20.
        float inset = strokePaint.getStrokeWidth() / 2;
        float diameter = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
        // A view too small for its padding and stroke draws nothing.
        if (diameter <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - diameter) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - diameter) / 2;
        bounds.set(left, top, left + diameter, top + diameter);
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        float r = diameter / 2;

        mark.reset();
        if (progress >= 100) {
            // loaded: filled circle with a white check mark
            canvas.drawOval(bounds, fillPaint);
            mark.moveTo(cx - r * 0.45f, cy);
            mark.lineTo(cx - r * 0.1f, cy + r * 0.35f);
            mark.lineTo(cx + r * 0.45f, cy - r * 0.3f);
            // The mark colour is set on every draw because markPaint is shared by the check mark
            // and the arrow, which use different colours.
            markPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
            canvas.drawPath(mark, markPaint);
        } else if (progress > 0) {
            // partly loaded: ring with a pie slice from 12 o'clock
            canvas.drawOval(bounds, strokePaint);
            // A start angle of -90 is 12 o'clock and the sweep runs clockwise; useCenter true
            // closes the slice to the centre. Example: progress 25 sweeps 90 degrees.
            canvas.drawArc(bounds, -90, 360f * progress / 100, true, fillPaint);
        } else {
            // not loaded: ring with a down arrow
            canvas.drawOval(bounds, strokePaint);
            mark.moveTo(cx, cy - r * 0.5f);
            mark.lineTo(cx, cy + r * 0.45f);
            mark.moveTo(cx - r * 0.35f, cy + r * 0.1f);
            mark.lineTo(cx, cy + r * 0.45f);
            mark.lineTo(cx + r * 0.35f, cy + r * 0.1f);
            markPaint.setColor(strokePaint.getColor());
            canvas.drawPath(mark, markPaint);
        }
    }
}
