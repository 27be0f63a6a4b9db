/*
 * Tests StreamBuffering over a NetworkReconectingStream fed by Feed. Each of Feed's reads blocks
 * until the test queues a chunk size, so the test sets exactly when and how much is downloaded.
 * Reads that must block run on the single reader thread and are checked through their Future.
 * readData reads on the test thread and checks byte order against the running readBytes count. The
 * listener's percentages record each buffering phase, and the waits are bounded by 10 s of
 * wall-clock time.
 */
package com.mirabex.media;

import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.ReconnectingStreamProvider;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StreamBufferingTest {

    /** A connection whose reads hand out the chunk sizes the test feeds (bytes counting up), -1 ending it. */
    private static class Feed implements ReconnectingStreamProvider {
        /**
         * Each read takes one size from here, blocking on take() while the queue is empty. A size
         * of -1 is passed through as the end of the stream.
         */
        final LinkedBlockingQueue<Integer> chunks = new LinkedBlockingQueue<Integer>();
        /**
         * The total number of bytes handed out so far. Byte k of the download holds (byte) k,
         * which is the value readData checks against.
         */
        volatile int delivered;
        /**
         * The thread of the latest read, so a test can see whether the download is parked.
         */
        volatile Thread downloader;
        /**
         * Unset until tryCreateStream and unset again by clearStream, so isStreamClear reports
         * whether a connection is open.
         */
        boolean open;

        @Override
        public boolean isStreamClear() {
            return !open;
        }

        @Override
        public boolean tryCreateStream() {
            open = true;
            return true;
        }

        @Override
        public int getReconnectionsCount() {
            return 1;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCounts) throws Exception {
            downloader = Thread.currentThread();
            int n = chunks.take();
            for (int i = 0; i < n; i++) {
                buffer[byteOffset + i] = (byte) (delivered + i);
            }
            // Clamped so that the -1 end marker does not reduce the count.
            delivered += Math.max(n, 0);
            return n;
        }

        @Override
        public void closeStream() {
        }

        @Override
        public void clearStream() {
            open = false;
        }

        @Override
        public int getMetaDataOffset() {
            return 0;
        }

        @Override
        public String getContentType() {
            return "audio/mpeg";
        }
    }

    private final Feed feed = new Feed();
    private final List<Integer> percents = new CopyOnWriteArrayList<Integer>();
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    private StreamBuffering buffering;
    private int readBytes;

    @Before
    public void setUp() {
        // 1000 bytes at most, play from 300, download again below 500
        buffering = new StreamBuffering(new NetworkReconectingStream(feed), 1000, 500, 300, false);
        // Each percentage the buffer reports is appended in order, so tests can compare whole
        // phases.
        buffering.setBufferingListener(percents::add);
    }

    @After
    public void tearDown() throws Exception {
        // Queuing -1 wakes a download blocked in take(), and shutdownNow interrupts any read still
        // waiting on the reader thread.
        buffering.close();
        feed.chunks.add(-1);
        reader.shutdownNow();
    }

    private void feed(int chunks) {
        for (int i = 0; i < chunks; i++) {
            feed.chunks.add(100);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    private Future<BasePacketInputStream.ReadResult> read(final int length) {
        // Runs on the reader thread so the test can check whether the read blocks instead of
        // getting stuck itself.
        return reader.submit(() -> buffering.read(new byte[length], 0, length));
    }

    /** Reads count data bytes and checks they come in the order they were downloaded. */
    private void readData(int count) throws Exception {
        byte[] buf = new byte[100];
        while (count > 0) {
            // A read may return fewer bytes than asked for, so the loop continues until count data
            // bytes have arrived, and readBytes carries the position across calls.
            BasePacketInputStream.ReadResult r = buffering.read(buf, 0, Math.min(100, count));
            assertTrue(r.getPacketType() instanceof DataPacketType);
            for (int i = 0; i < r.getReadBytes(); i++) {
                assertEquals((byte) (readBytes + i), buf[i]);
            }
            readBytes += r.getReadBytes();
            count -= r.getReadBytes();
        }
    }

    @Test
    public void readsWaitForStartPlayAndDownloadPausesWhenFull() throws Exception {
        buffering.startThread();
        feed(2);
        waitFor(() -> feed.delivered == 200);
        Future<BasePacketInputStream.ReadResult> first = read(100);
        Thread.sleep(100);
        // Only 200 of the 300 start-play bytes have arrived, so the read must still be waiting.
        assertFalse("play waits for 300 bytes", first.isDone());

        feed(1);
        // The first read gives a reconnected packet, not data. Progress is reported per chunk as
        // an integer share of 300 bytes: 100 × 100 / 300 = 33, then 66, then 100.
        assertTrue(first.get(10, TimeUnit.SECONDS).getPacketType() instanceof ReconnectedPacketType);
        assertEquals(Arrays.asList(0, 33, 66, 100), percents);

        // 3 chunks more than fit: the download parks once the buffer is full
        feed(10);
        // 300 + 1000 bytes are queued against a 1000-byte buffer. The download stops at 1000 and
        // waits with 3 chunks still queued, so WAITING here cannot be a blocked take().
        waitFor(() -> feed.delivered == 1000 && feed.downloader.getState() == Thread.State.WAITING);
        readData(500);
        Thread.sleep(100);
        // After 500 bytes are read, 500 remain, which is not below the resume mark, so nothing
        // more is downloaded.
        assertEquals("paused down to 500", 1000, feed.delivered);
        readData(100);
        // After 100 bytes more, 400 remain, which is under 500, so the download resumes and takes
        // the last 3 chunks, reaching 1300.
        waitFor(() -> feed.delivered == 1300);
        // 1300 delivered minus 600 read leaves 700 bytes, which must still arrive in download
        // order.
        readData(700);
    }

    @Test
    public void runsDryThenBuffersAgainAndEndsAfterTheData() throws Exception {
        feed(3);
        assertTrue(buffering.read(new byte[100], 0, 100).getPacketType() instanceof ReconnectedPacketType);
        // After the reconnected packet, reading the 300 buffered bytes empties the buffer.
        readData(300);

        Future<BasePacketInputStream.ReadResult> next = read(100);
        // A fifth percentage, the 0 of a new phase, shows that the read on an empty buffer started
        // buffering again.
        waitFor(() -> percents.size() == 5);
        feed(2);
        Thread.sleep(100);
        assertFalse("buffering again up to 300 bytes", next.isDone());
        feed(1);
        // This read bypassed readData, so readBytes is advanced by hand to keep the later order
        // checks aligned.
        assertEquals(100, next.get(10, TimeUnit.SECONDS).getReadBytes());
        readBytes += 100;
        assertEquals(Arrays.asList(0, 33, 66, 100, 0, 33, 66, 100), percents);

        feed.chunks.add(-1);
        readData(200);
        // The 200 bytes already buffered still come out before the end. Once the end is reached,
        // every further read reports EndOfStream again.
        assertTrue(buffering.read(new byte[100], 0, 100).getPacketType() instanceof EndOfStreamPacketType);
        assertTrue(buffering.read(new byte[100], 0, 100).getPacketType() instanceof EndOfStreamPacketType);
    }
}
