/*
 * Drives a side menu that is uncovered by sliding the main layout left by the menu's measured
 * width, either through open/close animations or by following a finger swipe. createMenu looks up
 * the views, registers them for size calculation, builds the head, items and footer controls and
 * starts closed. The open, close and swipe methods coordinate through the controller's numeric
 * state, and the animation listeners hand off to setAsOpen or setAsClose when a slide ends.
 */
package com.mirabex.tunekast3.ui.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.controls.MenuFooterControl;
import com.mirabex.tunekast3.ui.controls.MenuHeadControl;
import com.mirabex.tunekast3.ui.controls.MenuItemsControl;
import com.mirabex.tunekast3.utils.animation.EmptyAnimationAdapter;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;

public class OldMenuBuilder extends MenuController.ControllerWithOnClickListener {
	/**
	 * Ends the slides back to the right (closeMenu, and a swipe that falls short of the threshold)
	 * by marking the controller closed.
	 */
	private EmptyAnimationAdapter showAnimationListener = new EmptyAnimationAdapter() {
		@Override
		public void onAnimationEnd(Animation animation) {
			menuController.setAsClose();
		}
	};

	/**
	 * Ends the slides to the left by the menu width (openMenu, and a swipe past the threshold) by
	 * marking the controller open.
	 */
	private EmptyAnimationAdapter hideAnimationListener = new EmptyAnimationAdapter() {
		@Override
		public void onAnimationEnd(Animation animation) {
			menuController.setAsOpen();
		}
	};

	private MenuImagesDownloader imagesDownloader;
	private ViewGroup menuView;
	/**
	 * Main layout, shifted sideways through its left and right margins while the menu is shown.
	 */
	private View vertialUiAndPlayerView;
	/**
	 * Overlay made visible only by setMenuOpen; it is hidden during every animation and swipe, and
	 * a tap on it closes the menu.
	 */
	private View verticalUiAniScrollView;

	public OldMenuBuilder(MenuController menuController, Activity activity) {
		super(menuController, activity);
	}

	@Override
	public void createMenu() {
		menuView = (ViewGroup) activity.findViewById(R.id.main_menu);
		vertialUiAndPlayerView = activity.findViewById(R.id.mainLayout);
		// The menu width used by every slide is read back from this helper under the same id.
		menuController.getUiCalculations().setup(R.id.main_menu, menuView);
		verticalUiAniScrollView = activity.findViewById(R.id.vertical_anti_scroll);
		menuController.getUiCalculations().setup(R.id.vertical_anti_scroll, verticalUiAniScrollView);

		verticalUiAniScrollView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
			}
		});

		fillFromNavigationControl();
		// Entering the back-pressed stack here is undone by clearMenu.
		menuController.getUiManager().addControllerToBackPressedStack(activity, menuController);
		menuController.setAsClose();
	}

	@Override
	public void fillFromNavigationControl() {
		// Each control is initialized, attached to the menu view and stored under its id;
		// reloadMenuItems looks up the items control by 7001, so the two must stay in step.
		MenuHeadControl menuHeadControl = new MenuHeadControl(menuController, 7000);
		menuHeadControl.initialize();
		menuHeadControl.setupView(menuController.getUiCalculations(), menuView);
		menuController.getControls().put(menuHeadControl.getId(), menuHeadControl);

		MenuFooterControl menuFooterControl = new MenuFooterControl(menuController, 7002);
		menuFooterControl.initialize();
		menuFooterControl.setupView(menuController.getUiCalculations(), menuView);
		menuController.getControls().put(menuFooterControl.getId(), menuFooterControl);

		MenuItemsControl menuItemsControl = new MenuItemsControl(menuController, 7001);
		menuItemsControl.initialize();
		menuItemsControl.setupView(menuController.getUiCalculations(), menuView);
		menuController.getControls().put(menuItemsControl.getId(), menuItemsControl);
	}

	// menu states: 0 open, 1 closed, 2 opening, 3 closing
	@Override
	public void setMenuClose() {
		vertialUiAndPlayerView.clearAnimation();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams();
		// Zero margins put the main layout back at its unshifted position.
		layoutParams.leftMargin = 0;
		layoutParams.rightMargin = 0;
		menuController.setState(1);
		vertialUiAndPlayerView.setLayoutParams(layoutParams);
		vertialUiAndPlayerView.invalidate();
		verticalUiAniScrollView.setVisibility(View.GONE);
		menuView.setVisibility(View.GONE);
	}

	@Override
	public void setMenuOpen() {
		vertialUiAndPlayerView.clearAnimation();
		int w = menuController.getUiCalculations().get(R.id.main_menu, CalculationTypes.Width);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams();
		// Opposite margins of equal size move the layout left by the menu width: with a 300 px
		// menu, leftMargin becomes -300 and rightMargin 300.
		layoutParams.leftMargin = -w;
		layoutParams.rightMargin = w;
		menuController.setState(0);
		menuView.setVisibility(View.VISIBLE);
		verticalUiAniScrollView.setVisibility(View.VISIBLE);
		vertialUiAndPlayerView.setLayoutParams(layoutParams);
		vertialUiAndPlayerView.invalidate();
	}

	@Override
	public void reloadMenuItems() {
		// Relies on fillFromNavigationControl having stored the items control under 7001.
		MenuItemsControl control = (MenuItemsControl) menuController.getControls().get(7001);
		control.reload();
	}

	@Override
	public void clearMenu() {
		menuController.getUiManager().removeControllerFromBackPressedStack(activity, menuController);
	}

	@Override
	public void openMenu() {
		// A close still running (state 3) is settled through setAsClose first, before the
		// closed-state check below.
		if (menuController.getState() == 3)
			menuController.setAsClose();
		if (menuController.getState() == 1) {
			menuController.setState(2);
			verticalUiAniScrollView.setVisibility(View.GONE);
			// The running animation is cleared so the new slide starts from the current layout
			// position; the slide to -w lasts 500 ms and is finished by hideAnimationListener.
			vertialUiAndPlayerView.clearAnimation();

			float w = menuController.getUiCalculations().get(R.id.main_menu, CalculationTypes.Width);
			vertialUiAndPlayerView.startAnimation(createAnimation(-w, 1, hideAnimationListener));
		}
	}

	@Override
	public void closeMenu() {
		// An open still animating (state 2) is cut short and settled through setAsOpen before the
		// open-state check below.
		if (menuController.getState() == 2) {
			vertialUiAndPlayerView.clearAnimation();
			menuController.setAsOpen();
		}
		if (menuController.getState() == 0) {
			menuController.setState(3);
			verticalUiAniScrollView.setVisibility(View.GONE);
			vertialUiAndPlayerView.clearAnimation();

			float w = menuController.getUiCalculations().get(R.id.main_menu, CalculationTypes.Width);
			// Moves the layout w to the right over 500 ms, from its open offset back to zero.
			vertialUiAndPlayerView.startAnimation(createAnimation(w, 1, showAnimationListener));
		}
	}

	/**
	 * Builds a horizontal slide of left*timePer pixels lasting 500*timePer ms, so partial
	 * distances keep the same speed: left -300 with timePer 0.4 slides 120 px left in 200 ms,
	 * relative to the current margins.
	 */
	private TranslateAnimation createAnimation(float left, float timePer, Animation.AnimationListener listiner) {
		TranslateAnimation animation = new TranslateAnimation(0, left * timePer, 0, 0);
		animation.setDuration((int) (500 * timePer));
		animation.setAnimationListener(listiner);
		return animation;
	}

	@Override
	public View.OnClickListener getOnMenuItemClickListener() {
		return onMenuItemClickListener;
	}

	private View.OnClickListener onMenuItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Item views carry their download helper as tag, which holds the item to report; views
			// without a tag are ignored.
			MenuImagesDownloader.MenuDownloadImageHelper imageHelper = (MenuImagesDownloader.MenuDownloadImageHelper) v.getTag();
			if (imageHelper != null) menuController.sendClick(imageHelper.item);
		}
	};

	public static class ImageDownloadHelper extends MenuImagesDownloader.MenuDownloadImageHelper {

		public ImageDownloadHelper(MenuItem item, int id, Object iconObj) {
			super(item, id, iconObj);
		}

		/**
		 * Casts the inherited imageView to ImageView to display the drawable.
		 */
		@Override
		public void setDrawableToView(Drawable d) {
			((ImageView) imageView).setImageDrawable(d);
		}
	}

	@Override
	public void updateSwipe(float delta) {
		int w = menuController.getUiCalculations().get(R.id.main_menu, CalculationTypes.Width);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams();
		// A positive delta moves the layout further left, toward open, and the result is clamped
		// to [-w, 0]: with w 300 and leftMargin -100, delta 50 gives -150, while delta -200 gives
		// 100, clamped to 0.
		float left = layoutParams.leftMargin;
		left -= delta;
		if (left < -w) {
			left = -w;
		} else if (left > 0) {
			left = 0;
		}
		verticalUiAniScrollView.setVisibility(View.GONE);
		menuView.setVisibility(View.VISIBLE);
		layoutParams.leftMargin = (int) left;
		// The right margin mirrors the left so the layout moves as a whole.
		layoutParams.rightMargin = -layoutParams.leftMargin;

		vertialUiAndPlayerView.setLayoutParams(layoutParams);
		vertialUiAndPlayerView.invalidate();
	}

	@Override
	public void completeSwipe(int flingSpeed) {
		verticalUiAniScrollView.setVisibility(View.GONE);
		menuView.setVisibility(View.VISIBLE);
		float viewWidth = menuController.getUiCalculations().get(R.id.main_menu, CalculationTypes.Width);
		float openPlayerRate;
		// The fling direction sets how far the layout must already be shifted to snap open: 70% of
		// the width for positive speed, 30% for negative, 50% with no fling.
		if (flingSpeed > 0)
			openPlayerRate = viewWidth * 0.7f;
		else if (flingSpeed < 0)
			openPlayerRate = viewWidth * 0.3f;
		else
			openPlayerRate = viewWidth * .5f;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vertialUiAndPlayerView.getLayoutParams();
		// timePer is the fraction already uncovered and scales the remaining slide: with width
		// 300, leftMargin -120 and no fling, 120 is under 150, so the layout slides 120 px right
		// in 200 ms; at -180 it slides the remaining 120 px left in 200 ms.
		float timePer = Math.abs(layoutParams.leftMargin / viewWidth);
		if (Math.abs(layoutParams.leftMargin) > openPlayerRate) {
			vertialUiAndPlayerView.clearAnimation();
			vertialUiAndPlayerView.startAnimation(createAnimation(-viewWidth, 1 - timePer, hideAnimationListener));
		} else {
			vertialUiAndPlayerView.clearAnimation();
			vertialUiAndPlayerView.startAnimation(createAnimation(viewWidth, timePer, showAnimationListener));
		}
	}

	@Override
	public boolean supportCustomSwipe() {
		return true;
	}
}
