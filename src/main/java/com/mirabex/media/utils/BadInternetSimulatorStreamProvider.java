/*
 * Throttles NetworkStreamProvider reads: each call picks a rate in bytes per second, hands out at
 * most that many bytes and sleeps so that they take about len/rate seconds. Bytes fetched beyond
 * the rate are held in internalBuffer, and later calls serve them without touching the network
 * until they are used up.
 */
package com.mirabex.media.utils;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * This class allows to simulate different network speeds
 */
public class BadInternetSimulatorStreamProvider extends NetworkStreamProvider {
    /**
     * Normal rate in bytes per second; a single call also returns at most this many bytes.
     */
    private static int MAX_BYTES_PER_SECONDS = 5000;
    /**
     * Percent chance per call of dropping to a rate between the two limits below.
     */
    private static int SLOWDOWN_PROBABILITY = 20;
    private static int SLOWDOWN_MAX_BYTES_PER_SECONDS = 512;
    private static int SLOWDOWN_MIN_BYTES_PER_SECONDS = 256;

    /**
     * Bytes fetched from the network but not yet returned, or null when none are pending; used is
     * the index of the next pending byte.
     */
    private byte[] internalBuffer = null;
    private int used = 0;

    public BadInternetSimulatorStreamProvider(String url, int connectTimeout, Context context) {
        super(url, connectTimeout, context);
    }

    /**
     * Slows down reading to simulate a poor connection
     */
    @Override
    public synchronized int read(byte[] buf, int offset, int maxLen) throws Exception {
        int speed = MAX_BYTES_PER_SECONDS;

        double n = Math.random() * 100;
        // For example, n = 12.5 is below 20, so speed becomes 256 plus up to 256, a value in [256,
        // 512).
        if (n < SLOWDOWN_PROBABILITY) {
            double s = SLOWDOWN_MIN_BYTES_PER_SECONDS;
            double t = Math.random() * (SLOWDOWN_MAX_BYTES_PER_SECONDS - SLOWDOWN_MIN_BYTES_PER_SECONDS);
            speed =  (int)(s + t);
        }

        int len = 0;
        if (internalBuffer == null) {
            internalBuffer = new byte[maxLen];

            long startMark = System.currentTimeMillis();
            int readed = super.read(internalBuffer, 0, maxLen);
            long endMark = System.currentTimeMillis();

            // A negative readed from the network marks the end of the stream and is returned as is.
            if (readed < 0) {
                internalBuffer = null;
                return readed;
            }
            len = Math.min(readed, speed);
            long executionTime = endMark - startMark;
            // The sleep is the time len bytes should take minus the time the network read already
            // took: 5000 bytes at 5000 B/s target 1000 ms, so a 300 ms read leaves 700 ms. A
            // negative result means no sleep.
            int deltaTime = (int) ((int) (1000 * ((float) len / speed)) - executionTime);


            System.arraycopy(internalBuffer, 0, buf, offset, len);

            if (len < readed) {
                // Trimmed to readed so that used reaching the array length marks the end of the
                // pending bytes.
                internalBuffer = Arrays.copyOf(internalBuffer, readed);
                used = len;
            } else {
                internalBuffer = null;
            }

            if (deltaTime > 0) {
                try {
                    Thread.sleep(deltaTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag and reports 0 bytes for this call.
                    Thread.currentThread().interrupt();
                    len = 0;
                }
            }

            Log.i(BadInternetSimulatorStreamProvider.class.getSimpleName(), "(n) Speed = " + (len*1000/Math.max(executionTime + Math.max(deltaTime, 0), 1) + " delay = " + deltaTime));
        } else {
            // Serves only pending bytes, capped by what remains, by the caller's maxLen and by the
            // rate. The full len/speed time is slept because no network time was spent.
            len = Math.min(Math.min(internalBuffer.length - used, maxLen), speed);
            int deltaTime = (int) (1000 * ((float) len / speed));

            System.arraycopy(internalBuffer, used, buf, offset, len);
            used += len;

            if (used == internalBuffer.length) {
                internalBuffer = null;
            }

            try {
                Thread.sleep(deltaTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                len = 0;
            }

            Log.i(BadInternetSimulatorStreamProvider.class.getSimpleName(), "(i) Speed = " + (len*1000/Math.max(deltaTime, 1) + " delay = " + deltaTime));
        }
        return len;
    }
}
