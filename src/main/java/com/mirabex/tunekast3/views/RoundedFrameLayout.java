/*
 * Builds a rounded-rectangle Path from per-corner radii whenever the size changes and intersects
 * the canvas with it while the children draw. setRadius and setCornersEnabled only rewrite the
 * radius array, so their effect reaches the drawing at the next size change. The synchronized
 * blocks keep the array consistent while it is copied into the path.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.axhive.logging.LogFactory;

/**
 * FrameLayout that clips its children to rounded corners
 */
public class RoundedFrameLayout extends FrameLayout {
    /**
     * Shared by all instances: after the first clipPath failure, every instance of this class
     * draws unclipped for the rest of the process.
     */
    private static boolean failedToCallDrawAtLeastOneTime = false;
    private Path clipPath;
    private RectF clipRect;

    private float radius = 0f;
    private boolean[] cornersEnabled = new boolean[] { true, true, true, true };
    /**
     * Four x/y radius pairs in the order Path.addRoundRect reads them: top-left, top-right,
     * bottom-right, bottom-left; cornersEnabled[i] controls pair i.
     */
    private float[] corners = new float[] {
        0, 0,
        0, 0,
        0, 0,
        0, 0
    };

    public RoundedFrameLayout(Context context) {
        super(context);
        clipPath = new Path();
        clipRect = new RectF();

        init();
    }

    public RoundedFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        clipPath = new Path();
        clipRect = new RectF();

        init();
    }

    public RoundedFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        // Enabled corners get the current radius on both axes and disabled ones get 0, so radius
        // 40 with only corner 0 enabled gives 40,40,0,0,0,0,0,0.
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
    protected void dispatchDraw(Canvas canvas) {
        // Saving first and restoring after the children keeps the clip from affecting anything
        // this view draws after dispatchDraw.
        int checkpoint = canvas.save();

        if (!failedToCallDrawAtLeastOneTime) {
            try {
                canvas.clipPath(clipPath);
            }
            catch (Throwable e) {
                failedToCallDrawAtLeastOneTime = true;
                LogFactory.get().e(RoundedFrameLayout.class, "Fail to draw", e);
            }
        }

        super.dispatchDraw(canvas);
        canvas.restoreToCount(checkpoint);
    }
}
