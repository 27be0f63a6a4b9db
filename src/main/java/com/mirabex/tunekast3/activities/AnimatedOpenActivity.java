/*
 * Builds one-step animation chains that slide a view in or out, loading the slide animations from
 * resources through overridable getters. The open chain makes the view visible as the animation
 * starts, so the slide-in can be seen. The close chain sets the view to GONE only when the
 * animation ends. Visibility changes go through handlerWrapper.post, while the optional adapter's
 * callbacks run directly inside the listener.
 */
package com.mirabex.tunekast3.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationItem;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

import java.util.ArrayList;
import java.util.List;

public class AnimatedOpenActivity extends BaseAdActivity {

	/**
	 * Subclasses can override this to change the animation the open chain uses.
	 */
	protected Animation getOpenTranslateAnimation() {
		Animation translate = AnimationUtils.loadAnimation(this, R.anim.slidingshow);
		return translate;
	}

	protected Animation getCloseTranslateAnimation() {
		final Animation translate = AnimationUtils.loadAnimation(this, R.anim.slidingclose);
		return translate;
	}

	/**
	 * The adapter may be null; its start and end callbacks are forwarded only when it is present.
	 */
	protected AnimationsChain getSlidingOpenAnimationChain(final View slider, final AnimationEndAdapter adapter) {
		List<AnimationItem> list = new ArrayList<AnimationItem>(1);
		list.add(new AnimationItem(slider, getOpenTranslateAnimation()));
		
		AnimationsChain anim = new AnimationsChain(list, new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						slider.setVisibility(View.VISIBLE);
					}});
				if (adapter != null) {
					adapter.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (adapter != null) {
					adapter.onAnimationEnd(animation);
				}
			}

		});
		return anim;
	}
	
	protected AnimationsChain getSlidingCloseAnimationChain(final View slider, final AnimationEndAdapter adapter) {
		List<AnimationItem> list = new ArrayList<AnimationItem>(1);
		list.add(new AnimationItem(slider, getCloseTranslateAnimation()));
		
		AnimationsChain anim = new AnimationsChain(list, new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (adapter != null) {
					adapter.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding at the end rather than the start keeps the view on screen for the whole
				// slide-out.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						slider.setVisibility(View.GONE);
					}});
				if (adapter != null) {
					adapter.onAnimationEnd(animation);
				}
			}

		});
		return anim;
	}

}
