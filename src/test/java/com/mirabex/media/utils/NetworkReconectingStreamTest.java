/*
 * Checks how NetworkReconectingStream turns a provider's opens, reads and failures into typed
 * packets. Each test fills the scripted Provider with a number of allowed opens and a queue of
 * read results, then calls read repeatedly. A successful open gives a ReconnectedPacketType
 * carrying the metadata offset and connection count. A positive count gives a DataPacketType, -1
 * gives end of stream, and a thrown read closes the stream and reopens it. When reopening is
 * refused, the result is a FatalPacketType.
 */
package com.mirabex.media.utils;

import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkReconectingStreamTest {

    /** Opens while opens last; each read answers the next result: a count or an exception. */
    private static class Provider implements ReconnectingStreamProvider {
        /**
         * Read results are consumed in insertion order: an Integer is returned as the byte count
         * and an Exception is thrown. When the queue is empty, poll gives null and unboxing it to
         * int throws NullPointerException.
         */
        final ArrayDeque<Object> reads = new ArrayDeque<Object>();
        /**
         * Remaining successful opens, decremented on every tryCreateStream call including refused
         * ones: with 2, the first two calls succeed (2→1, 1→0) and the third sees 0, returns false
         * and leaves -1.
         */
        int opens;
        /**
         * Counts only successful opens and is reported as the reconnection count, so refused
         * attempts do not raise it.
         */
        int connections;
        /**
         * Counts closeStream calls only; closing does not touch open, which is cleared separately
         * by clearStream.
         */
        int closes;
        boolean open;

        @Override
        public boolean isStreamClear() {
            return !open;
        }

        @Override
        public boolean tryCreateStream() {
            if (opens-- <= 0) {
                return false;
            }
            open = true;
            connections++;
            return true;
        }

        @Override
        public int getReconnectionsCount() {
            return connections;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCounts) throws Exception {
            Object next = reads.poll();
            if (next instanceof Exception) {
                throw (Exception) next;
            }
            return (Integer) next;
        }

        @Override
        public void closeStream() {
            closes++;
        }

        @Override
        public void clearStream() {
            open = false;
        }

        @Override
        public int getMetaDataOffset() {
            // Fixed so the tests can match it against the offset carried by every reconnect
            // packet.
            return 16000;
        }

        @Override
        public String getContentType() {
            return "audio/aac";
        }
    }

    @Test
    public void turnsConnectsReadsAndFailuresIntoPackets() {
        Provider provider = new Provider();
        // Two opens: one for the first read and one for the reopen after the scripted IOException.
        provider.opens = 2;
        // Scripted as one 100-byte read, a connection reset, one 50-byte read, then end of stream.
        provider.reads.addAll(Arrays.asList(100, new IOException("reset"), 50, -1));
        NetworkReconectingStream stream = new NetworkReconectingStream(provider);
        byte[] buf = new byte[200];

        // The first read consumes no read result; it opens the stream and reports the connection.
        BasePacketInputStream.ReadResult r = stream.read(buf, 0, 200);
        assertTrue(r.getPacketType() instanceof ReconnectedPacketType);
        assertEquals(16000, ((ReconnectedPacketType) r.getPacketType()).metaDataOffset);
        assertEquals(1, ((ReconnectedPacketType) r.getPacketType()).numberOfReconnections);

        r = stream.read(buf, 0, 200);
        assertTrue(r.getPacketType() instanceof DataPacketType);
        assertEquals(100, r.getReadBytes());

        // a failed read closes the stream and opens it again
        r = stream.read(buf, 0, 200);
        // The reset is not passed to the caller; it comes back as a reconnect packet with no
        // bytes.
        assertTrue(r.getPacketType() instanceof ReconnectedPacketType);
        assertEquals(0, r.getReadBytes());
        assertEquals(16000, ((ReconnectedPacketType) r.getPacketType()).metaDataOffset);
        // One close and a second successful open, so the next read continues from the queue with
        // 50.
        assertEquals(1, provider.closes);
        assertEquals(2, provider.connections);

        assertEquals(50, stream.read(buf, 0, 200).getReadBytes());
        // -1 from the provider becomes an end-of-stream packet, not a data packet with a negative
        // count.
        assertTrue(stream.read(buf, 0, 200).getPacketType() instanceof EndOfStreamPacketType);
    }

    @Test
    public void givesFatalPacketWhenTheStreamCannotBeOpened() {
        Provider provider = new Provider();
        // A single open, so the reopen after the failing read is refused (0 left).
        provider.opens = 1;
        provider.reads.add(new IOException("reset"));
        NetworkReconectingStream stream = new NetworkReconectingStream(provider);
        byte[] buf = new byte[10];

        assertTrue(stream.read(buf, 0, 10).getPacketType() instanceof ReconnectedPacketType);
        // reading fails and reopening fails
        BasePacketInputStream.ReadResult r = stream.read(buf, 0, 10);
        assertTrue(r.getPacketType() instanceof FatalPacketType);
        assertEquals(0, r.getReadBytes());
        // a stream that was never open fails at once
        assertTrue(stream.read(buf, 0, 10).getPacketType() instanceof FatalPacketType);
        // The refused reopens are not counted, so the only connection is the first.
        assertEquals(1, provider.connections);
    }
}
