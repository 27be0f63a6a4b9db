/*
 * Rebuilds a rounded-rectangle path from per-corner radii in onSizeChanged and applies it in
 * onDraw before the image is drawn. setRadius and setCornersEnabled only rewrite the radius array
 * under the instance lock, so a change shows after the next size change, when the path is rebuilt.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.axhive.logging.LogFactory;

// ImageView clipped to rounded corners; once clipPath throws, clipping is skipped for all instances
public class RoundedImageView extends AppCompatImageView {
    /**
     * Static, so one failure in any instance turns off clipping for all later draws in the
     * process.
     */
    private static boolean failedToCallDrawAtLeastOneTime = false;

    private Path clipPath;
    private RectF clipRect;

    private float radius = 0f;
    private boolean[] cornersEnabled = new boolean[] { true, true, true, true };
    /**
     * Four x/y radius pairs in Path.addRoundRect order: top-left, top-right, bottom-right,
     * bottom-left; cornersEnabled[i] controls pair i.
     */
    private float[] corners = new float[] {
        0, 0,
        0, 0,
        0, 0,
        0, 0
    };

    public RoundedImageView(Context context) {
        super(context);
        clipPath = new Path();
        clipRect = new RectF();

        init();
    }

    public RoundedImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        clipPath = new Path();
        clipRect = new RectF();

        init();
    }

    public RoundedImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clipPath = new Path();
        clipRect = new RectF();

        init();
    }

    private void init() {
        // Default radius of 40 pixels, with all four corners enabled.
        setRadius(40);
    }

    public void setRadius(float radius) {
        synchronized (this) {
            this.radius = radius;
            updateCorners();
        }
    }

    private void updateCorners() {
        // Enabled corners get the radius on both axes and disabled ones 0, so radius 40 with
        // corners 0 and 1 enabled gives 40,40,40,40,0,0,0,0.
        for (int i = 0; i < cornersEnabled.length; i++) {
            if (cornersEnabled[i]) {
                corners[i * 2] = radius;
                corners[i * 2 + 1] = radius;
            }
            else {
                corners[i * 2] = 0;
                corners[i * 2 + 1] = 0;
            }
        }
    }

    public void setCornersEnabled(boolean enabled0, boolean enabled1, boolean enabled2, boolean enabled3) {
        synchronized (this) {
            cornersEnabled[0] = enabled0;
            cornersEnabled[1] = enabled1;
            cornersEnabled[2] = enabled2;
            cornersEnabled[3] = enabled3;

            updateCorners();
        }
    }

    public boolean isCornerEnabled(int cornerIndex) {
        synchronized (this) {
            // Only indexes 0 to 3 exist; any other index throws instead of reading past the array.
            if (cornerIndex < 0 || cornerIndex >= cornersEnabled.length)
                throw new IllegalArgumentException("Corner index should be in [0..3] range!");
            return cornersEnabled[cornerIndex];
        }
    }

    public float getRadius() {
        return radius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        clipPath.reset();
        // Uses the new full bounds of the view, from 0,0 to its width and height.
        clipRect.set(0, 0, getWidth(), getHeight());

        synchronized (this) {
            clipPath.addRoundRect(clipRect, corners, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
            // The clip is set before super.onDraw, so the image is cut to the rounded shape.
            if (!failedToCallDrawAtLeastOneTime) {
                try {
                    canvas.clipPath(clipPath);
                }
                catch (Throwable e) {
                    failedToCallDrawAtLeastOneTime = true;
                    LogFactory.get().e(RoundedImageView.class, "Fail to draw", e);
                }
            }

        super.onDraw(canvas);
    }
}
