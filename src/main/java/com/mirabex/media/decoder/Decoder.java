package com.mirabex.media.decoder;

/**
 * A compressed-audio decoder giving 16-bit PCM, channels interleaved.
 */
public interface Decoder {
    /**
     * Opens the decoder. A target sample rate of -1 accepts any rate, otherwise prepare fails for
     * another rate.
     */
    boolean init(int targetSamplerate, boolean additionalLogs);

    /**
     * Reads from the start of rawData until a frame decodes, so that the sample rate and channel
     * count are known; the bytes after that frame are left (see getLeftBytesAfterLastDecode).
     */
    boolean prepare(byte[] rawData, int size);

    /**
     * Zero until prepare has decoded a frame.
     */
    int getSamplerate();

    /**
     * Zero until prepare has decoded a frame.
     */
    int getChannelsCount();

    /**
     * How many bytes to hand to one prepare or decode call.
     */
    int getInputBufferSize();

    /**
     * How many samples the output array of decode must hold.
     */
    int getResultBufferSize();

    /**
     * Bytes at the end of the last input that were not used; they must come first in the next
     * input.
     */
    int getLeftBytesAfterLastDecode();

    /**
     * False when the last decode stopped for lack of output room: decode the left bytes again
     * before reading more.
     */
    boolean isNeedRefillBufferAfterLastDecode();

    /**
     * Frees what init opened. After this, init must be called again before prepare or decode.
     */
    void release();

    /**
     * Reports whether the codec is available, without opening the decoder.
     */
    boolean checkIfSupported();

    /**
     * Decodes input[0..size) into output and returns the number of samples written, or -1 on
     * failure.
     */
    int decode(byte[] input, int size, short[] output);
}
