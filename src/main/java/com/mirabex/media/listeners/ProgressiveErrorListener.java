/*
 * A one-method callback that receives an exception to report.
 */
package com.mirabex.media.listeners;

public interface ProgressiveErrorListener {
    void error(Exception e);
}
