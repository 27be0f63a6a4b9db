package com.mirabex.tunekast3.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Owns a view inflated from a layout into a parent, and follows the activity's lifecycle.
 */
public class ViewController {

	protected Context context;
	/** The inflated view. */
	protected View view;
	/** The parent the view was added to. */
	protected ViewGroup viewGroup;

	public ViewController(Context context) {
		this.context = context;
	}

	/**
	 * Inflates the layout and adds it to the parent.
	 */
	public void initializeUi(ViewGroup parent, int layoutResourceId) {
		viewGroup = parent;
		// attachToRoot is false, so the parent only supplies layout params; the view is added by
		// hand on the next line.
		view = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
		parent.addView(view);
	}

	public void onActivityPause() {
	}

	public void onActivityResume() {
	}

	/**
	 * Takes the view out of its parent.
	 */
	public void onActivityDestroy() {
		if (viewGroup != null && view != null) {
			viewGroup.removeView(view);
		}
		// Cleared even when the view was never added; a new view needs another initializeUi call.
		view = null;
	}
}
