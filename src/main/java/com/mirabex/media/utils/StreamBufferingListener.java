package com.mirabex.media.utils;

/**
 * Told how far a {@link com.mirabex.media.StreamBuffering} has filled before play can start.
 */
public interface StreamBufferingListener {
    /**
     * How full the buffer is, as a percentage of what play needs.
     */
    void onBuffering(int percent);
}
