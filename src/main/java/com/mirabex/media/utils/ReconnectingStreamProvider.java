package com.mirabex.media.utils;

/**
 * A byte source that can be (re)opened; used by {@link NetworkReconectingStream}.
 */
public interface ReconnectingStreamProvider {
    boolean isStreamClear();

    boolean tryCreateStream();

    int getReconnectionsCount();

    /**
     * Fills buffer from byteOffset, up to byteCounts bytes. Failures are thrown, not returned.
     */
    int read(byte[] buffer, int byteOffset, int byteCounts) throws Exception;

    void closeStream() throws Exception;

    void clearStream();

    int getMetaDataOffset();

    String getContentType();
}
