package com.mirabex.tunekast3.utils.ads;

import com.axhive.logging.LogFactory;

/**
 * Logger for ad work. Lines go to the app log under this ads class, prefixed with the owner's
 * name, so every ad line (from activities and cells too) also lands in the SPECIAL_AD log that
 * is attached to sent logs.
 */
public class AdLoggerHelper {

    private final String prefix;

    public AdLoggerHelper(Class<?> owner) {
        // For an owner class named PlayerActivity every line starts "PlayerActivity: ". The log
        // tag is always AdLoggerHelper.
        prefix = owner.getSimpleName() + ": ";
    }

    public void i(String message) {
        LogFactory.get().i(AdLoggerHelper.class, prefix + message);
    }

    public void w(String message) {
        LogFactory.get().w(AdLoggerHelper.class, prefix + message);
    }

    public void e(String message) {
        LogFactory.get().e(AdLoggerHelper.class, prefix + message);
    }

    public void e(String message, Throwable throwable) {
        LogFactory.get().e(AdLoggerHelper.class, prefix + message, throwable);
    }
}
