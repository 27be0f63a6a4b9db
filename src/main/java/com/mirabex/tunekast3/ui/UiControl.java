package com.mirabex.tunekast3.ui;

import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Base of a widget bound to a player controller. The controller keeps its controls by id,
 * forwards the actions they were registered for to onMessage and finalizes them with itself.
 */
public abstract class UiControl {

	/**
	 * The controller this control belongs to; controls reach the handler, audio controller and
	 * UI manager through it.
	 */
	protected UiController player;

	/**
	 * The key in the owning controller's controls map. A second control with the same id replaces
	 * the first there.
	 */
	private int id;

	public UiControl(UiController player, int id) {
		this.player = player;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void initialize() {
		// do nothing by default
	}

	/**
	 * Subclasses look their views up in the given view and size them with the calculations.
	 */
	public void setupView(UiCalculations calculations, View view) {
		// do nothing by default
	}

	/**
	 * Called on the controller's handler for each action this control is registered for.
	 */
	public void onMessage(int category, int action, Bundle data) {
		// do nothing by default
	}

	/**
	 * The views this control drives, by name; empty for a control with no views.
	 */
	public HashMap<String, View> listUsedViews() {
		// A new map on each call, so callers may change it.
		return new HashMap<String, View>();
	}

	public String getName() {
		// Subclasses override this with a readable label.
		return getClass().getSimpleName();
	}

	/**
	 * Overrides Object.finalize as an explicit teardown, called by the owning controller;
	 * subclasses call super first.
	 */
	@Override
	public void finalize() {
		// do nothing by default
	}
}
