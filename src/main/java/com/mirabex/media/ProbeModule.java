package com.mirabex.media;

/**
 * Probing of a stream's format; {@link StreamInfo} tags the log lines about what was found.
 */
public class ProbeModule {
    public static class StreamInfo {
    }
}
