package com.mirabex.tunekast3.polling;

/**
 * Shows a newly polled model; afterUpdate must be run once the UI is updated, so polling can go on.
 */
public interface UIAdapter<T> {

    /**
     * If afterUpdate is never run, polling does not go on after this model.
     */
    void updateUI(T value, Runnable afterUpdate);
}
