/*
 * Integer codes for the stages an ad request passes through, from receipt to display and closing,
 * plus two action codes, with print turning any code into a readable label for logs.
 */
package com.mirabex.tunekast3.utils.ads;

public class Status {

    public static final int ERROR = 0;
    public static final int AD_RECEIVED = 1;
    public static final int FAIL_TO_RECEIVE = 2;
    public static final int BEFORE_DISPLAY = 3;
    public static final int AD_NOT_DISPLAYED = 4;
    public static final int AD_DISPLAYED = 5;
    public static final int AD_CLOSED = 6;
    public static final int AD_CLOSED_BY_TIMER = 7;
    public static final int NOT_FINISHED = 8;

    /**
     * Action codes start at 100, kept apart from the status codes 0 to 8 so the two ranges cannot
     * collide.
     */
    public static final int NO_ACTION = 100;
    public static final int ACTION_TRY_TO_DISPLAY = 101;

    /**
     * Unlisted codes, such as 9 or 102, print as "Unknown" rather than throwing.
     */
    public static String print(int status) {
        switch (status) {
            case ERROR:
                return "Error";
            case AD_RECEIVED:
                return "Receive ad";
            case FAIL_TO_RECEIVE:
                return "Ad not received";
            case BEFORE_DISPLAY:
                return "Before  display";
            case AD_NOT_DISPLAYED:
                return "Ad not displayed";
            case AD_DISPLAYED:
                return "Ad displayed";
            case AD_CLOSED:
                return "Closed";
            case AD_CLOSED_BY_TIMER:
                return "Closed by timer";
            case NOT_FINISHED:
                return "Not Finished";
            case NO_ACTION:
                return "No action";
            case ACTION_TRY_TO_DISPLAY:
                return "Action : try to display";
            default:
                return "Unknown";
        }
    }

}
