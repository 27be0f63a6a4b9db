package com.mirabex.media;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's speaker for tests: takes the 16-bit PCM written to any AudioTrack at real time (a
 * write blocks while more than a second is queued, as a full track does) and keeps the last
 * track's rate, channels and sample count, and the loudest sample.
 */
@Implements(AudioTrack.class)
public class PcmTrack extends ShadowAudioTrack {
    public static volatile int sampleRate;
    public static volatile int channels;
    public static volatile long samples;
    public static volatile int peak;

    private static final long QUEUED_MS = 1000;

    @RealObject
    private AudioTrack track;
    private long startMs;
    private long written;

    public static void reset() {
        sampleRate = 0;
        channels = 0;
        samples = 0;
        peak = 0;
    }

    @Override
    @Implementation
    protected void flush() {
        // A flush drops whatever is queued, so pacing starts over from the next write.
        written = 0;
        super.flush();
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // Several track threads may write at once, and a += on a volatile field is not atomic, so
        // the shared counters are updated under the class lock.
        synchronized (PcmTrack.class) {
            sampleRate = track.getSampleRate();
            channels = track.getChannelCount();
            samples += size;
            for (int i = offset; i < offset + size; i++) {
                peak = Math.max(peak, Math.abs(data[i]));
            }
        }
        // Restarts the pacing clock on the first write and after each flush.
        if (written == 0) {
            startMs = System.currentTimeMillis();
        }
        written += size;
        // Paces writes to real time. Shorts written divided by rate times channels gives
        // milliseconds of sound since the first write. At 44100 Hz stereo (88200 shorts a second),
        // 176400 shorts is 2000 ms, so the write sleeps until 1000 ms after start. The writer
        // therefore stays at most one second ahead.
        long wait = startMs + written * 1000 / ((long) track.getSampleRate() * track.getChannelCount()) - QUEUED_MS
                - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // The interrupt flag is kept for the writer, and the write still counts as fully
                // accepted.
                Thread.currentThread().interrupt();
            }
        }
        return size;
    }
}
