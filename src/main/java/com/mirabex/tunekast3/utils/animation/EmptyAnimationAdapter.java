package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * An animation listener that does nothing; subclasses override the events they need.
 */
public class EmptyAnimationAdapter implements AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
