/*
 * Wraps the platform MediaCodec AAC decoder behind the Decoder interface. init creates the codec,
 * configures it with a two-channel format, starts it, and then blocks until an input slot is free.
 * prepare sends one chunk flagged as codec configuration, takes one output event, and then polls
 * for the next input slot. The shared inputBufferIndex links the calls: prepare writes only while
 * a slot is held, and isNeedRefillBufferAfterLastDecode reports whether one is. The format getters
 * need init first, and release must come last.
 */
package com.mirabex.media.decoder.android41;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.mirabex.media.decoder.Decoder;
import com.axhive.logging.LogFactory;

import java.nio.ByteBuffer;

/**
 * AAC decoder based on Android41's MediaCodec API.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AACDecoder implements Decoder {
    /**
     * 8192 bytes, reported as the input chunk size.
     */
    private static final int MAX_BUFFER_SIZE = 8192 * 1;

    private int targetSamplerate;
    private boolean additionalLogs;

    private MediaCodec codec;
    private MediaFormat format;

    /**
     * A negative value means no input slot is held, so prepare skips writing.
     */
    private int inputBufferIndex;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean init(int targetSamplerate, boolean additionalLogs) {
        this.targetSamplerate = targetSamplerate;
        this.additionalLogs = additionalLogs;

        try {
            // Any failure here is caught below and turns into false.
            codec = MediaCodec.createDecoderByType("audio/mp4a-latm");

            // Warning from Android Developers:
            // Note, MediaFormat will return an object with no fields set if provided with an
            // invalid selector.
            // So we use default 44100
            if (targetSamplerate == -1) {
                targetSamplerate = 44100;
            }

            // getSamplerate reads this format until prepare receives INFO_OUTPUT_FORMAT_CHANGED.
            format = MediaFormat.createAudioFormat("audio/mp4a-latm", targetSamplerate, 2);
            codec.configure(format, null, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            // A timeout of -1 waits until an input buffer is free.
            inputBufferIndex = codec.dequeueInputBuffer(-1);

        } catch (Throwable t) {
            LogFactory.get().e(AACDecoder.class, "Can't init coder", t);
            return false;
        }

        return true;
    }

    @Override
    public boolean prepare(byte[] rawData, int size) {
        try {
            if (inputBufferIndex >= 0) {
                inputBuffers[inputBufferIndex].put(rawData, 0, size);
                // The chunk is flagged BUFFER_FLAG_CODEC_CONFIG, so the codec takes it as
                // configuration data rather than audio to decode.
                codec.queueInputBuffer(inputBufferIndex, 0, size, -1, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Waits with no time limit for one output event. A real output buffer is handed
            // straight back, because its samples are not used here.
            int outputBufferIndex = codec.dequeueOutputBuffer(info, -1);

            if (outputBufferIndex >= 0) {
                codec.releaseOutputBuffer(outputBufferIndex, false);

            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                outputBuffers = codec.getOutputBuffers();

            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                format = codec.getOutputFormat();
            }

            // A timeout of 0 only polls, so the index can be negative. That makes the next prepare
            // skip its write and isNeedRefillBufferAfterLastDecode return false.
            inputBufferIndex = codec.dequeueInputBuffer(0);

            // A stored rate of -1 skips the check. For example, a request of 48000 against a
            // reported 44100 logs the mismatch and returns false.
            if (getSamplerate() != targetSamplerate && targetSamplerate != -1) {
                LogFactory.get().e(AACDecoder.class,
                        "Can't prepare coder (because samplerate = " + getSamplerate() + ")");
                return false;
            }

        } catch (Throwable t) {
            LogFactory.get().e(AACDecoder.class, "Can't prepare coder", t);
            return false;
        }

        return true;
    }

    @Override
    public int getSamplerate() {
        // format is null until init succeeds, so this must not be called before init.
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        return sampleRate;
    }

    @Override
    public int getChannelsCount() {
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        return channelCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInputBufferSize() {
        return MAX_BUFFER_SIZE;
    }

    @Override
    public int getResultBufferSize() {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeftBytesAfterLastDecode() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNeedRefillBufferAfterLastDecode() {
        // True when the last init or prepare obtained an input slot.
        return inputBufferIndex >= 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        codec.stop();
        codec.release();
        // Nulling the codec means any later call that uses it fails.
        codec = null;
    }

    @Override
    public boolean checkIfSupported() {
        boolean result = false;
        try {
            // A throwaway codec is created and released at once. Any exception leaves the result
            // false.
            final MediaCodec codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
            boolean supported = codec != null;
            codec.release();
            result = supported;
        } catch (Throwable t) {
            LogFactory.get().e(AACDecoder.class, "Looks like decoder is not supported", t);
        }

        return result;
    }

    /**
     * Doesn't work. Stub method.
     * 
     * @return -1
     */
    @Override
    public int decode(byte[] input, int size, short[] output) {
        return -1;
    }

}
