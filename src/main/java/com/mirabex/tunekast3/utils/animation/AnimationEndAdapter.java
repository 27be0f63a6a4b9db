package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * An animation listener for the end of an animation only; start and repeat do nothing.
 */
public abstract class AnimationEndAdapter implements AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Redeclared abstract so every subclass must handle the end.
     */
    @Override
    public abstract void onAnimationEnd(Animation animation);
}
