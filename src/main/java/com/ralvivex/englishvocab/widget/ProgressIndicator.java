package com.ralvivex.englishvocab.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin horizontal bar that shows a fraction from 0 to 1: a light track with the done part filled
 * from the left. Used by LessonActivity for the audio download.
 */
public class ProgressIndicator extends View {
    public float progress = 0;
    public Paint trackPaint;
    public Paint fillPaint;

    public ProgressIndicator(Context context) {
        super(context);
        init();
    }

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void init() {
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xFFD6D6D6);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xFF4CAF50);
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
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets a 4dp bar rather than the whole parent height.
        int desiredHeight = (int) (4 * getResources().getDisplayMetrics().density + 0.5f)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        canvas.drawRect(left, top, right, bottom, trackPaint);
        canvas.drawRect(left, top, left + (right - left) * progress, bottom, fillPaint);
    }
}
