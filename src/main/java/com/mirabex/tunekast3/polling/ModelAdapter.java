package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;

/**
 * Tells a PollingController where and how often to load its model, how to load it, whether a new
 * model differs from the old one and what else to load before the UI is updated.
 */
public interface ModelAdapter<T> {

    /** Polling period in milliseconds for the current model (which may be null). */
    int getPollingTime(T value);

    /** Url to load the next model from, given the current one (which may be null). */
    String getPollingUrl(T value);

    /** Loads the model from the url; reason is one of PollingController's REASON_ values. */
    void load(String url, int reason, DataCallback<T> callback);

    /** True when the new model should replace the old one and be shown. */
    boolean isUpdated(T oldValue, T newValue);

    /** Loads what the model refers to (images, ...) and runs callback when done. */
    void loadAdditionalContent(T value, int reason, Runnable callback);
}
