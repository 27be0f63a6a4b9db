package com.mirabex.tunekast3.utils.ads;

/**
 * Told of each step of an ad request (the codes in Status). The answer says what the caller
 * should do next: Status.ACTION_TRY_TO_DISPLAY (101) or Status.NO_ACTION (100).
 */
public interface AdStatusListener {

    /**
     * The number and types of params depend on the status code.
     */
    int onStatusChanged(int status, Object... params);
}
