package com.ralvivex.englishvocab.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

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
        updateColors();
    }

    /**
     * Blue while enabled, grey while disabled (LessonActivity disables it during a download).
     */
    public final void updateColors() {
        fillPaint.setColor(isEnabled() ? 0xFF3F6FA8 : 0xFF9E9E9E);
    }

    public void setOnProgressScrollListener(OnProgressScrollListener listener) {
        this.listener = listener;
    }

    /**
     * progress runs from 0 to 1.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Called after super so that isEnabled already returns the new state.
        updateColors();
        invalidate();
    }

    public final float thumbRadius() {
        // 7 dp in pixels, for example 14 px at density 2.
        return 7 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track is inset by the thumb radius so the thumb stays inside the view at 0 and 1.
        float radius = thumbRadius();
        float left = radius;
        float right = getWidth() - radius;
        float centerY = getHeight() / 2f;
        // The track is 4 dp tall, centred vertically.
        float half = 2 * density;
        // progress is not clamped here. For example, with density 2, width 200 and progress 0.5,
        // the track runs 14..186 and the thumb sits at x = 100.
        float x = left + (right - left) * progress;
        canvas.drawRect(left, centerY - half, right, centerY + half, trackPaint);
        canvas.drawRect(left, centerY - half, x, centerY + half, fillPaint);
        canvas.drawCircle(x, centerY, radius, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar consumes nothing, so the touch goes on to the parent.
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            reportTouch(event.getX());
        }
        // Consuming ACTION_DOWN is what makes the later ACTION_MOVE events come here.
        return true;
    }

    /**
     * Converts a touch x to a 0..1 fraction of the same track onDraw uses.
     */
    public final void reportTouch(float touchX) {
        float radius = thumbRadius();
        // Same inset as onDraw, so a touch lands on the fraction drawn under it. For example, with
        // width 100 px and radius 7 px, a touch at 50 gives (50 - 7) / 86 = 0.5. Touches in the
        // margins clamp to 0 or 1.
        float fraction = (touchX - radius) / (getWidth() - 2 * radius);
        listener.onProgressScroll(Math.max(0, Math.min(1, fraction)));
    }
}
