/*
 * Shows one digit as an upper and a lower half and changes it with a two-stage split-flap
 * animation. Each half has a back view that stays still and a front view that rotates. flip picks
 * the direction, loads the old and new half images by name from the drawable resources and assigns
 * them to the four views. It then folds one front half away and, when that ends, unfolds the
 * other. The digit stays between 0 and max_digit, and changeToNext and changeToPrev wrap around
 * that range. The layout inflated in init must contain the four ImageView ids looked up there.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;

/**
 * Helper class for flip digit effect
 */
public class FlipDigit extends RelativeLayout {
    /**
     * One Camera shared by every instance and animation; rotateX locks on it so that its save,
     * rotate and restore sequence is never interleaved.
     */
    private static final Camera camera = new Camera();
    /**
     * The fold of the first half lasts 200 ms and the unfold of the second 300 ms, so a full flip
     * takes 500 ms.
     */
    private static final int FIRST_ANIM_LENGTH = 200;
    private static final int SECOND_ANIM_LENGTH = 300;

    private int max_digit = 9;
    private int curNumber = 0;

    private Animation animat1 = null;
    private Animation animat2 = null;

    private ImageView up_back = null;
    private ImageView up = null;
    private ImageView down_back = null;
    private ImageView down = null;

    private Drawable imageUpNew = null;
    private Drawable imageDownNew = null;
    /**
     * Direction of the latest flip; the end listeners read this field when they run rather than a
     * copy taken when the flip started.
     */
    private boolean backward = false;

    public FlipDigit(Context context) {
        super(context);
        init(null, 0);
    }

    public FlipDigit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FlipDigit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(this.getContext(), R.layout.flip_digit_layout, this);
        up_back = (ImageView) findViewById(R.id.flip_up_back);
        up = (ImageView) findViewById(R.id.flip_up);
        down_back = (ImageView) findViewById(R.id.flip_down_back);
        down = (ImageView) findViewById(R.id.flip_down);

        // Attributes come only from XML: index 0 of the styleable is read as a dimension and index
        // 1 as an integer defaulting to 9.
        if (attrs != null) {
            TypedArray a =
                this.getContext().obtainStyledAttributes(attrs, R.styleable.FlipDigit, defStyle, 0);

            // apply digit padding only if the attribute gives a positive value
            int padding = (int) a.getDimension(0, 0);
            if (padding > 0) {
                setDigitPadding(padding);
            }
            setMaxDigit(a.getInteger(1, 9));

            a.recycle();
        }
    }

    /**
     * Apply padding to inner upper and down views
     *
     * @param padding
     */
    public void setDigitPadding(int padding) {
        // Upper halves get no bottom padding and lower halves no top padding, so the two halves
        // meet at the middle without a gap.
        up_back.setPadding(padding, padding, padding, 0);
        up.setPadding(padding, padding, padding, 0);

        down_back.setPadding(padding, 0, padding, padding);
        down.setPadding(padding, 0, padding, padding);
    }

    /**
     * Get maximum digit for animation
     *
     * @return
     */
    public int getMaxDigit() {
        return max_digit;
    }

    /**
     * Set maximum digit for animation. Should be in range [0..9]
     */
    public void setMaxDigit(int max_digit) {
        // Clamps into 0 to 9, so -2 becomes 0 and 12 becomes 9; the current digit is not
        // re-clamped here.
        if (max_digit < 0) {
            max_digit = 0;
        }
        this.max_digit = max_digit > 9 ? 9 : max_digit;
    }

    /**
     * Return current digit
     *
     * @return
     */
    public int getCurrentDigit() {
        return curNumber;
    }

    /**
     * Set current digit, digit will be reseted if it is < 0 or > {@link #max_digit}
     *
     * @param curNumber
     * @param bypass Change digit with out animation
     */
    public void setCurrentDigit(int curNumber, boolean bypass) {
        // Clamps instead of rejecting, so 15 with a max of 9 shows 9; an unchanged value returns
        // without touching the views.
        if (curNumber < 0) {
            curNumber = 0;
        }
        if (curNumber > max_digit) {
            curNumber = max_digit;
        }
        if (curNumber != this.curNumber) {
            int cur = this.curNumber;
            this.curNumber = curNumber;
            flip(cur, this.curNumber, bypass);
        }
    }

    private void flip(final int cur, final int value, final boolean bypass) {
        // Wrap-around steps count as moving on: with a max of 9, 9 to 0 runs forward and 0 to 9
        // runs backward, while other pairs compare values, so 3 to 5 is forward and 5 to 3
        // backward.
        if (cur == max_digit && value == 0) {
            backward = false;
        } else if (cur == 0 && value == max_digit) {
            backward = true;
        } else {
            if (cur > value) {
                backward = true;
            } else {
                backward = false;
            }
        }
        // Stops any half-flip still attached to the front views before their images are replaced.
        if (backward) {
            if (up.getAnimation() != null) {
                up.getAnimation().cancel();
            }
            if (down.getAnimation() != null) {
                down.getAnimation().reset();
            }
        } else {
            if (up.getAnimation() != null) {
                up.getAnimation().reset();
            }
            if (down.getAnimation() != null) {
                down.getAnimation().cancel();
            }
        }
        // Images are named d_up_N and d_down_N for digit N; a missing name yields id 0,
        // getDrawable then throws, and setCurrentDigit passes that exception to its caller.
        int id1 = getResources().getIdentifier("d_up_" + cur, "drawable",
            this.getContext().getPackageName());
        int id2 = getResources().getIdentifier("d_up_" + value, "drawable",
            this.getContext().getPackageName());
        int id3 = getResources().getIdentifier("d_down_" + cur, "drawable",
            this.getContext().getPackageName());
        int id4 = getResources().getIdentifier("d_down_" + value, "drawable",
            this.getContext().getPackageName());

        Drawable imageUpOld = getResources().getDrawable(id1);
        imageUpNew = getResources().getDrawable(id2);
        Drawable imageDownOld = getResources().getDrawable(id3);
        imageDownNew = getResources().getDrawable(id4);

        // Forward, the back upper view already shows the new top while the front upper view holds
        // the old top that folds away, and the front lower view carries the new bottom that
        // unfolds over the old one. Backward mirrors this with the halves swapped.
        if (backward) {
            up_back.setImageDrawable(imageUpOld);
            up.setImageDrawable(imageUpNew);
            down_back.setImageDrawable(imageDownNew);
            down.setImageDrawable(imageDownOld);
        } else {
            up_back.setImageDrawable(imageUpNew);
            up.setImageDrawable(imageUpOld);
            down_back.setImageDrawable(imageDownOld);
            down.setImageDrawable(imageDownNew);
        }

        // Both fronts are hidden; a ViewGroup still draws an invisible child while an animation is
        // attached, so each front half appears only during its own stage.
        up.setVisibility(View.INVISIBLE);
        down.setVisibility(View.INVISIBLE);

        // Without animation, the back view that still shows the old half gets the new image, so
        // both back views end up showing the new digit.
        if (bypass) {
            if (backward) {
                up_back.setImageDrawable(imageUpNew);
            } else {
                down_back.setImageDrawable(imageDownNew);
            }
        } else {
            // Forward folds the upper front about its bottom edge; backward folds the lower front
            // about its top edge.
            animat1 = new FlipAnimation(backward, backward);
            animat1.setDuration(FIRST_ANIM_LENGTH);
            animat1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animat1 = null;
                    // The second stage starts only when the first ends and turns the other front
                    // half from edge-on back to flat.
                    animat2 = new FlipAnimation(!backward, backward);
                    animat2.setDuration(SECOND_ANIM_LENGTH);
                    animat2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Once the front half stops drawing, its back view must already hold
                            // the new image, or the old half would show again.
                            if (backward) {
                                up_back.setImageDrawable(imageUpNew);
                            } else {
                                down_back.setImageDrawable(imageDownNew);
                            }
                            animat2 = null;
                        }
                    });
                    if (backward) {
                        up.startAnimation(animat2);
                    } else {
                        down.startAnimation(animat2);
                    }
                }
            });
            if (backward) {
                down.startAnimation(animat1);
            } else {
                up.startAnimation(animat1);
            }
        }
    }

    /**
     * Change digit to prev, if there are no prev digit, will set max digit instead
     */
    public void changeToPrev() {
        // curNumber is updated before flipping and any exception from flip is swallowed, so a
        // failed image load still leaves the new digit stored.
        int prev = curNumber;
        curNumber--;
        if (curNumber < 0) {
            curNumber = max_digit;
        }
        try {
            flip(prev, curNumber, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Change digit to next, if there are no next digit, will set 0 instead
     */
    public void changeToNext() {
        // Wraps past max_digit to 0, for example 9 to 0 with a max of 9, which flip then runs
        // forward.
        int prev = curNumber;
        curNumber++;
        if (curNumber > max_digit) {
            curNumber = 0;
        }
        try {
            flip(prev, curNumber, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes into the caller's matrix a perspective rotation about the X axis through the origin,
     * leaving the Camera's state as it was.
     */
    private static void rotateX(Matrix imageMatrix, float angle) {
        synchronized (camera) {
            camera.save();
            camera.rotateX(angle);
            camera.getMatrix(imageMatrix);
            camera.restore();
        }
    }

    // Half of a flip: rotation around the X axis at the top or bottom edge
    private class FlipAnimation extends Animation {
        private boolean mDown = false;
        private boolean mBackward = false;

        public FlipAnimation(boolean down, boolean backward) {
            mDown = down;
            mBackward = backward;
        }

        /**
         * Size of the animated view, supplied by initialize before the first applyTransformation.
         */
        private int mWidth = 0;
        private int mHeight = 0;
        private Matrix mTranslateBefore = new Matrix();
        private Matrix mTranslateAfter = new Matrix();
        private Matrix mRotation = new Matrix();

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

            mWidth = width;
            mHeight = height;

            // The pivot is the horizontal centre at the top edge for a lower half and at the
            // bottom edge for an upper half, which is the middle seam either way.
            if (mDown) {
                mTranslateBefore.setTranslate(mWidth / 2, 0);
                mTranslateAfter.setTranslate(-mWidth / 2, 0);
            } else {
                mTranslateBefore.setTranslate(mWidth / 2, mHeight);
                mTranslateAfter.setTranslate(-mWidth / 2, -mHeight);
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float rx;

            // Angles run from 0 to 90 for down and backward, 90 to 0 for down and forward, -90 to
            // 0 for up and backward, and 0 to -90 for up and forward; 0 is flat and ±90 is
            // edge-on.
            if (mDown) {
                if (mBackward) {
                    rx = 90 * interpolatedTime;
                } else {
                    rx = 90 * (1 - interpolatedTime);
                }
            } else {
                if (mBackward) {
                    rx = -90 * (1 - interpolatedTime);
                } else {
                    rx = -90 * interpolatedTime;
                }
            }

            rotateX(mRotation, rx);

            // Builds Before × Rotation × After: the pivot moves to the origin, the half rotates,
            // then the pivot moves back, so the half turns about the seam.
            t.getMatrix().setConcat(mTranslateBefore, mRotation);
            t.getMatrix().preConcat(mTranslateAfter);
        }
    }
}
