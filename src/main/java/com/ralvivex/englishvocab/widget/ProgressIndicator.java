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
    /**
     * Fraction from 0 to 1; until set, only the empty track is drawn.
     */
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
     * progress runs from 0 to 1.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        // invalidate() schedules onDraw with the new value.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        // Fill width is width × progress, so 0.25 on a 400 px view fills 100 px; drawn after the
        // track so it sits on top.
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), fillPaint);
    }
}
