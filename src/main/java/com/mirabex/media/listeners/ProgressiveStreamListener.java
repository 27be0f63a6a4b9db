/*
 * A one-method callback given a stream with its target and loaded amounts.
 */
package com.mirabex.media.listeners;

import java.io.InputStream;

public interface ProgressiveStreamListener {
    void bufferStateChanged(InputStream inputStream, long targetAmount, long loadedAmount);
}
