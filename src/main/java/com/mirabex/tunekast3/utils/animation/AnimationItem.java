/*
 * Wraps a view and the animation to run on it so items can be chained: createAnimationListener
 * installs a listener on this item's animation that, when it ends, forwards the end event to the
 * listener given at construction and then starts the next item. Linking each item to its successor
 * before starting the first one plays the sequence in order.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class AnimationItem {

    private View view;

    private Animation animation;
    /**
     * Not set on the animation directly; it receives events only once createAnimationListener
     * wraps it.
     */
    private AnimationListener prevListener;

    public AnimationItem(View view, Animation animation, AnimationListener listener) {
        this.view = view;
        this.animation = animation;
        prevListener = listener;
    }

    public AnimationItem(View view, Animation animation) {
        this(view, animation, null);
    }

    /**
     * An Android Animation holds a single listener, so this replaces any chaining listener from
     * createAnimationListener, and the other way round.
     */
    public void setAnimationListener(AnimationListener listener) {
        animation.setAnimationListener(listener);
    }

    public void startAnimation() {
        view.startAnimation(animation);
    }

    public void createAnimationListener(AnimationItem nextItem) {
        animation.setAnimationListener(new StartNextAnimationListener(nextItem, prevListener));
    }

    public final class StartNextAnimationListener extends AnimationEndAdapter {

        private AnimationItem nextItem;
        private AnimationListener prevListener;

        public StartNextAnimationListener(AnimationItem nextItem) {
            this(nextItem, null);
        }

        public StartNextAnimationListener(AnimationItem nextItem, AnimationListener listener) {
            prevListener = listener;
            this.nextItem = nextItem;
        }

        /** {@inheritDoc} */
        @Override
        public void onAnimationEnd(Animation animation) {            
            // Only the end callback is forwarded by this class, before the next item starts.
            if (prevListener != null) {
                prevListener.onAnimationEnd(animation);
            }
            nextItem.startAnimation();
        }

    };

}
