package com.mirabex.tunekast3.utils.calculations;

import android.view.View;

import java.util.EnumMap;

/**
 * A calculation that gives a value per {@link CalculationTypes}. Values are worked out on first use
 * and kept until {@link #clear()}; setupView applies every type the calculation gives.
 */
public abstract class TypedUiCalculation extends UiCalculation {

	/**
	 * The owning UiCalculations, kept so that subclasses can read the screen size and dimensions
	 * on each calculate.
	 */
	protected final UiCalculations calculations;
	private final EnumMap<CalculationTypes, Integer> cached = new EnumMap<CalculationTypes, Integer>(CalculationTypes.class);

	protected TypedUiCalculation(UiCalculations calculations) {
		this.calculations = calculations;
	}

	/**
	 * The value for one type, or null where this calculation does not set that type.
	 */
	protected abstract Integer calculate(CalculationTypes type);

	/**
	 * The value for the type, 0 where this calculation does not set it.
	 */
	public synchronized int getCached(CalculationTypes type) {
		Integer value = find(type);
		return value == null ? 0 : value;
	}

	protected synchronized void putCached(CalculationTypes type, int value) {
		cached.put(type, value);
	}

	public synchronized void clear() {
		cached.clear();
	}

	private Integer find(CalculationTypes type) {
		Integer value = cached.get(type);
		// A null from calculate is never cached, so a type that this calculation does not set is
		// asked for again on every lookup.
		if (value == null) {
			value = calculate(type);
			if (value != null) {
				cached.put(type, value);
			}
		}
		return value;
	}

	@Override
	public void setupView(View view, UiCalculations calculations) {
		for (CalculationTypes type : CalculationTypes.values()) {
			Integer value;
			// find reads and fills the cache, so it takes the same lock as getCached, putCached
			// and clear. Applying the value to the view happens outside the lock.
			synchronized (this) {
				value = find(type);
			}
			if (value != null) {
				UiCalculations.forRelativeLayoutSet(view, value, type);
			}
		}
	}
}
