package com.ralvivex.englishvocab.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Seek bar for the lesson audio: a track, the played part filled from the left, and a round
 * thumb at the current position. While enabled, touching or dragging reports the touched fraction
 * of the width to the listener; the bar itself moves only when setProgress is called.
 */
public class ProgressScroller extends View {

    public interface OnProgressScrollListener {
        /**
         * progress is the touched fraction of the width, from 0 to 1.
         */
        void onProgressScroll(float progress);
    }

    public float progress = 0;
    public OnProgressScrollListener listener;
    public Paint trackPaint;
    public Paint fillPaint;
    public Paint thumbPaint;
    public float density;

    public ProgressScroller(Context context) {
        super(context);
        init();
    }

    public ProgressScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void init() {
        density = getResources().getDisplayMetrics().density;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xFFD6D6D6);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        updateColors();
    }

    /**
     * Blue while enabled, grey while disabled (LessonActivity disables it during a download).
     */
    public final void updateColors() {
        int color = isEnabled() ? 0xFF3F6FA8 : 0xFF9E9E9E;
        fillPaint.setColor(color);
        thumbPaint.setColor(color);
    }

    public void setOnProgressScrollListener(OnProgressScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Values outside 0..1 are clamped.
     */
    public void setProgress(float progress) {
        float p = Math.max(0, Math.min(1, progress));
        if (p != this.progress) {
            this.progress = p;
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateColors();
        invalidate();
    }

    public final float thumbRadius() {
        return 7 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets room for the thumb (24dp) rather than the whole parent height.
        int desiredHeight = (int) (24 * density + 0.5f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track is inset by the thumb radius so the thumb stays inside the view at 0 and 1.
        float radius = thumbRadius();
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        if (right <= left) {
            return;
        }
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = 2 * density;
        float x = left + (right - left) * progress;
        canvas.drawRect(left, centerY - half, right, centerY + half, trackPaint);
        canvas.drawRect(left, centerY - half, x, centerY + half, fillPaint);
        canvas.drawCircle(x, centerY, radius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                reportTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                reportTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Converts a touch x to a 0..1 fraction of the same track onDraw uses.
     */
    public final void reportTouch(float touchX) {
        if (listener == null) {
            return;
        }
        float radius = thumbRadius();
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float fraction = right > left ? (touchX - left) / (right - left) : 0;
        listener.onProgressScroll(Math.max(0, Math.min(1, fraction)));
    }
}
