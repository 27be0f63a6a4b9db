/*
 * Draws a circular progress indicator: a full base ring and, inside it, an arc that starts at the
 * top and sweeps clockwise in proportion to progress over maxValue. Both rings take their stroke
 * width from a dimension resource and are inset from the view edges by twice that width. onLayout
 * recomputes the ring bounds from the view size and requests a redraw, and setProgress updates the
 * sweep angle and redraws.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

public class CircleProgressView extends View {
    private float angle;
    private RectF baseCircle;
    private Paint baseCirclePaint;
    private float progress;
    private RectF progressCircle;
    private Paint progressCirclePaint;
    private float strokeWidth;
    private float maxValue;

    public void setProgressColor(int color) {
        progressCirclePaint.setColor(color);
    }

    public void setBaseColor(int color) {
        baseCirclePaint.setColor(color);
    }

    public CircleProgressView(Context context) {
        super(context);
        createCircle();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCircle();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createCircle();
    }

    private void createCircle() {
        maxValue = 100f;
        progress = 0f;
        angle = 0f;
        final float space = 2f;

        // strokeWidth sets both the line thickness and, through space, how far each ring sits from
        // the edges.
        strokeWidth = getResources().getDimension(R.dimen.player_download_circle_size);
        // getWidth and getHeight are zero during construction, so these bounds only become
        // meaningful once onLayout sets them.
        baseCircle = new RectF(space * strokeWidth, space * strokeWidth,
                getWidth() - space * strokeWidth, getHeight() - space * strokeWidth);
        // The progress ring is inset one more stroke width so it sits inside the base ring.
        // Example: with a 4 px stroke in a 100 px square view, the base spans 8 to 92 and the
        // progress ring spans 12 to 88.
        progressCircle = new RectF(space * strokeWidth + strokeWidth, space * strokeWidth + strokeWidth,
                getWidth() - space * strokeWidth - strokeWidth, getHeight() - space * strokeWidth - strokeWidth);

        progressCirclePaint = new Paint();
        progressCirclePaint.setStyle(Paint.Style.STROKE);
        progressCirclePaint.setStrokeWidth(strokeWidth);
        progressCirclePaint.setColor(getContext().getResources().getColor(R.color.podcast_download_progress_color));


        baseCirclePaint = new Paint();
        baseCirclePaint.setStyle(Paint.Style.STROKE);
        baseCirclePaint.setStrokeWidth(strokeWidth);
        baseCirclePaint.setColor(getContext().getResources().getColor(R.color.color_light_gray));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(baseCircle, 0, 360, false, baseCirclePaint);
        // A start angle of 270 degrees is the top of the circle. angle comes from setProgress and
        // sweeps clockwise.
        canvas.drawArc(progressCircle, 270, angle, false, progressCirclePaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final float space = 2f;

        // Bounds are relative to the view, so width is right minus left and height is bottom minus
        // top.
        baseCircle.set(space * strokeWidth, space * strokeWidth,
                right - left - space * strokeWidth, bottom - top - space * strokeWidth);

        progressCircle.set(space * strokeWidth + strokeWidth, space * strokeWidth + strokeWidth,
                right - left - space * strokeWidth - strokeWidth, bottom - top - space * strokeWidth - strokeWidth);

        postInvalidate();
    }

    /**
     * progress is capped at maxValue, but the sweep angle is computed from the percent argument.
     */
    public void setProgress(float percent) {
        if (percent > maxValue) {
            progress = maxValue;
        } else {
            progress = percent;
        }
        // Example: with maxValue 100, a percent of 25 gives 25 * 360 / 100 = 90 degrees, a quarter
        // ring.
        angle = percent * 360 / maxValue;

        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Stored as a float and used as the divisor in setProgress. It only takes effect on the next
     * setProgress call, since angle is not recomputed here.
     */
    public void setMaxValue(int maxV) {
        maxValue = maxV;
    }

    public float getMaxValue() {
        return maxValue;
    }
}
