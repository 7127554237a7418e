/*
 * Draws a three-dot loading indicator whose dots bounce one after another in a two-second cycle. A
 * repeating ValueAnimator serves only as a frame tick. Its listener adds the wall-clock time since
 * the last tick to a cycle clock, has each Dot compute its vertical offset for that clock, and
 * invalidates so that onDraw paints the dots at those offsets. onLayout, setVisibility and
 * onDetachedFromWindow start or end the ticks, and onMeasure asks for a fixed size derived from
 * the dot radius.
 */
package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class DotsProgressBar extends View {

    private String TAG = this.getClass().getName();
    /**
     * Radius in raw pixels, not density-scaled; the amplitude equals it, so a dot moves up to 4 px
     * either side of its centre line.
     */
    private int dotRadius = 4;
    private int amplitude = dotRadius;
    /**
     * Bounce frequency in Hz: one full down-up-down cycle per second.
     */
    private float freq = 1;
    private Dot dot1;
    private Dot dot2;
    private Dot dot3;
    private Paint dotPaint;
    private float centerX;
    private float centerY;
    /**
     * Position in the two-second cycle in ms, driven by elapsed wall-clock time rather than by the
     * animator's value.
     */
    private int time;
    /**
     * Wall-clock time of the previous tick, used to measure the ms added to time.
     */
    private long lastTime;
    private ValueAnimator animation;

    public DotsProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public DotsProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DotsProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setColor(int color) {
        this.dotPaint.setColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With radius 4 the request is 40 x 16 px: five diameters wide, and tall enough for a dot
        // at either extreme of the bounce (centre ±4, radius 4).
        int dotDiameter = 2 * dotRadius;
        int numDots = 5;

        //
        //  Prepare new width and height
        //
        int newWidth = dotDiameter * numDots;
        int newHeight = (dotRadius + amplitude) * 2;

        //
        //  Check for different known modes measure mode
        //
        newWidth = reconcileSize(newWidth, widthMeasureSpec);
        newHeight = reconcileSize(newHeight, heightMeasureSpec);

        //
        //  Overrider new size of view
        //
        setMeasuredDimension(newWidth, newHeight);
    }

    /**
     * @param contentSize desired width or height of the content
     * @param measureSpec widthMeasureSpec or heightMeasureSpec
     * @return normalDesiredSize or maxDesiredSize for all possible MeasureSpec modes
     */
    private int reconcileSize(int contentSize, int measureSpec) {
        // For a 40 px content size: AT_MOST 30 gives 30, AT_MOST 100 gives 40, EXACTLY 100 gives
        // 100, UNSPECIFIED gives 40.
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int desiredSize;
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                desiredSize = contentSize;
                break;
            case MeasureSpec.AT_MOST:
                desiredSize = contentSize < size ? contentSize : size;
                break;
            case MeasureSpec.EXACTLY:
                desiredSize = size;
                break;
            default:
                desiredSize = contentSize;
        }
        return desiredSize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (getVisibility() == VISIBLE) {
            animation.start();
        } else {
            animation.end();
        }

        // Integer division happens before the float store, so a width of 41 gives a centre of 20.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dots sit 12 px apart (3 radii), leaving a 4 px gap between 8 px dots; the outer edges
        // reach 16 px from centre, inside the 40 px measured width, and a positive deltaY moves a
        // dot down.
        canvas.drawCircle(centerX - 3 * dotRadius, centerY + dot1.deltaY, dotRadius, dotPaint);
        canvas.drawCircle(centerX, centerY + dot2.deltaY, dotRadius, dotPaint);
        canvas.drawCircle(centerX + 3 * dotRadius, centerY + dot3.deltaY, dotRadius, dotPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animation != null) {
            animation.end();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Starts or ends the ticks to match the new visibility, as onLayout does.
        if (visibility == VISIBLE) {
            animation.start();
        } else {
            animation.end();
        }
    }

    private void init(Context context, AttributeSet attrs) {

        this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.dotPaint.setStyle(Paint.Style.FILL);
        this.dotPaint.setColor(Color.GRAY);

        // Staggered 1000 ms windows starting 250 ms apart, so the dots bounce in turn and all
        // three rest from 1500 to 2000 ms.
        this.dot1 = new Dot(amplitude, freq, 0, 1000);
        this.dot2 = new Dot(amplitude, freq, 250, 1250);
        this.dot3 = new Dot(amplitude, freq, 500, 1500);

        this.time = 0;
        this.lastTime = System.currentTimeMillis();

        if (animation == null) {
            this.animation = ValueAnimator.ofInt(0, 2000);
            this.animation.setStartDelay(0);
            this.animation.setDuration(2000);           //  2 sec
            this.animation.setRepeatCount(ValueAnimator.INFINITE);
            this.animation.setRepeatMode(ValueAnimator.RESTART);
            this.animation.addUpdateListener(valueAnimator -> {

                // Measured from lastTime, which init sets, so the first tick also carries any
                // delay before the animation started.
                int elapsedMs = (int) (System.currentTimeMillis() - lastTime);
                time += elapsedMs;
                // Wraps by resetting to 0, not by modulo: 1990 + 16 = 2006 restarts at 0, dropping
                // the 6 ms overshoot.
                if (time >= 2000) {     // from 0 to 2000 ms -> 2 sec;
                    time = 0;
                }
                lastTime = System.currentTimeMillis();

                dot1.animate(time);
                dot2.animate(time);
                dot3.animate(time);
                invalidate();
            });
        }
        if (getScaleX() == 0) {
            this.animation.start();
        }
    }

    private static class Dot {

        private enum AnimationState {
            ANIMATION, PAUSE
        }

        private AnimationState state = AnimationState.ANIMATION;

        private final int amplitude;
        private final long periodMs;
        private final double omega;
        private int startTime;
        private int endTime;
        public float deltaY;

        /**
         * deltaY starts at the resting offset, so a draw before any tick matches the paused
         * position.
         */
        public Dot(int amplitude, float freq, int startTime, int endTime) {
            this.amplitude = amplitude;
            this.deltaY = amplitude;  // as default
            this.periodMs = (long) ((1.0f / (freq)) * 1000);   // period in ms
            this.omega = 2.0d * Math.PI * freq;
            this.startTime = startTime;
            this.endTime = endTime;
            this.deltaY = amplitude;
        }

        public void animate(long time) {

            // Inside its window the time is made relative to the window start; outside it the dot
            // rests at +amplitude.
            if (time >= startTime && time <= endTime) {
                state = AnimationState.ANIMATION;
                time -= startTime;
            } else {
                state = AnimationState.PAUSE;
            }

            // sin(ωt + π/2) equals cos(2π·freq·t), so at 1 Hz a window goes from +4 (down) at 0 ms
            // to -4 (up) at 500 ms and back to +4 at 1000 ms, matching the resting offset at both
            // ends.
            switch (state) {
                case ANIMATION:
                    // Calculate position as a Sine function with given amplitude through given time
                    deltaY = (float) (amplitude * Math.sin(omega * (time / 1000.0f) + Math.PI / 2));
                    break;
                case PAUSE:
                    deltaY = amplitude;
                    break;
            }
        }
    }
}
