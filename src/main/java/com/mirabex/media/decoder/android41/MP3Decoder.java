/*
 * Wraps the platform MediaCodec MP3 decoder behind the Decoder interface. init builds and starts a
 * two-channel codec and then waits for a free input slot. prepare pushes one chunk as codec
 * configuration and waits up to five seconds for an output event. It succeeds only if that event
 * arrived and the reported sample rate matches the requested one. After that it polls for the next
 * input slot, which isNeedRefillBufferAfterLastDecode exposes. The format getters read whatever
 * format init set or prepare last updated.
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
 * MP3 decoder based on Android41's MediaCodec API.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MP3Decoder implements Decoder {
    /**
     * 8192 bytes, returned by getInputBufferSize.
     */
    private static final int MAX_BUFFER_SIZE = 8192 * 1;

    private int targetSamplerate;
    private boolean additionalLogs;

    private MediaCodec codec;
    private MediaFormat format;

    /**
     * A negative value means no input slot is held, so prepare skips its write.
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
            // Creation errors are caught below and reported as false.
            codec = MediaCodec.createDecoderByType("audio/mpeg");

            // Warning from Android Developers:
            // Note, MediaFormat will return an object with no fields set if provided with an invalid selector.
            // So we use default 44100
            if (targetSamplerate == -1) {
                targetSamplerate = 44100;
            }

            // The rate may be replaced by the codec's own value once prepare receives
            // INFO_OUTPUT_FORMAT_CHANGED.
            format = MediaFormat.createAudioFormat("audio/mpeg", targetSamplerate, 2);

            codec.configure(format, null, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            // Blocks with no timeout until an input buffer becomes available.
            inputBufferIndex = codec.dequeueInputBuffer(-1);

        } catch (Throwable t) {
            LogFactory.get().e(MP3Decoder.class, "Can't init coder", t);
            return false;
        }

        return true;
    }

    @Override
    public boolean prepare(byte[] rawData, int size) {
        // Becomes true only if one of the three recognised output events arrives within the
        // timeout.
        boolean successDecode = false;
        try {
            if (inputBufferIndex >= 0) {
                inputBuffers[inputBufferIndex].put(rawData, 0, size);

                codec.queueInputBuffer(inputBufferIndex, 0, size, -1,
                        MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Waits at most 5 * 1000000 microseconds, which is 5 seconds. Any other code, such as
            // a timeout, leaves successDecode false.
            int outputBufferIndex = codec.dequeueOutputBuffer(info, 5 * 1000000);

            if (outputBufferIndex >= 0) {
                codec.releaseOutputBuffer(outputBufferIndex, false);
                successDecode = true;

            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                outputBuffers = codec.getOutputBuffers();
                successDecode = true;

            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                format = codec.getOutputFormat();
                successDecode = true;
            }

            // Polls without waiting, so the slot may be negative for the next call.
            inputBufferIndex = codec.dequeueInputBuffer(0);

            // Checked before the successDecode test, so a rate mismatch is reported even when an
            // output event arrived. A stored rate of -1 disables the check.
            if (getSamplerate() != targetSamplerate && targetSamplerate != -1) {
                LogFactory.get().e(MP3Decoder.class,
                        "Can't prepare coder (because samplerate = " + getSamplerate() + ")");
                return false;
            }

        } catch (Throwable t) {
            LogFactory.get().e(MP3Decoder.class, "Can't prepare coder", t);
            return false;
        }

        // Reached only when no exception or rate mismatch has already returned. It covers the case
        // where no recognised event came within five seconds.
        if (!successDecode) {
            LogFactory.get().e(MP3Decoder.class,
                    "Can't prepare coder (because nothing decoded)");
            return false;
        }

        return true;
    }

    @Override
    public int getSamplerate() {
        // format is null before init, so this needs a successful init.
        return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @Override
    public int getChannelsCount() {
        return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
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
        return 1;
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
        // True when prepare or init left an input slot ready for the next chunk.
        return inputBufferIndex >= 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        codec.stop();
        codec.release();
        // The codec is dropped after release, so no other method may use it afterwards.
        codec = null;
    }

    @Override
    public boolean checkIfSupported() {
        boolean result = false;
        try {
            // A short-lived codec is created only to see whether creation throws, then released at
            // once.
            final MediaCodec codec = MediaCodec.createDecoderByType("audio/mpeg");
            boolean supported = codec != null;
            codec.release();
            result = supported;
        } catch (Throwable t) {
            LogFactory.get().e(MP3Decoder.class, "Looks like decoder is not supported", t);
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
