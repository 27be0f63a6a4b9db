package com.mirabex.tunekast3.utils.animation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The record button's background: a filled rounded rectangle whose corner radius an
 * ObjectAnimator changes through the "cornerRadius" property, turning the square stop sign into
 * the round record button and back.
 */
public class RecordToCircleAnimatedDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * An int, so the animator must animate int values. 0 gives square corners, and half the side
     * of a square bound gives a circle.
     */
    private int cornerRadius;

    public RecordToCircleAnimatedDrawable(int color, int cornerRadius) {
        paint.setColor(color);
        this.cornerRadius = cornerRadius;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * ObjectAnimator finds this setter through "cornerRadius", so renaming it breaks the
     * animation. invalidateSelf redraws every frame.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The bounds are read on each draw, so a change of size is followed.
        rect.set(getBounds());
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the rounded corners stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
