package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import java.util.List;

/**
 * Runs the items' animations one after another. The listener hears the start of the first
 * animation and the end of the last one.
 */
public class AnimationsChain {

    private final List<AnimationItem> items;

    public AnimationsChain(List<AnimationItem> items, final AnimationListener listener) {
        this.items = items;
        // Each item's own animation listener is replaced by this chaining one.
        for (int i = 0; i < items.size(); i++) {
            AnimationItem item = items.get(i);
            final boolean first = i == 0;
            final boolean last = i == items.size() - 1;
            // The last item has no next one, so startNext stays null for it and is never used.
            final AnimationListener startNext = last ? null : item.new StartNextAnimationListener(items.get(i + 1));
            item.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Later items' starts are not passed on, so the listener hears one start for
                    // the whole chain.
                    if (first) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ends before the last one only start the next item.
                    if (last) {
                        listener.onAnimationEnd(animation);
                    } else {
                        startNext.onAnimationEnd(animation);
                    }
                }
            });
        }
    }

    /**
     * Starts the first animation; each one's end starts the next.
     */
    public void start() {
        // An empty list starts nothing, and the listener never hears a start or an end.
        if (!items.isEmpty()) {
            items.get(0).startAnimation();
        }
    }
}
