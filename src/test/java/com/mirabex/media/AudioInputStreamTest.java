/*
 * Checks that AudioInputStream strips in-stream metadata blocks out of the audio bytes and reports
 * the titles found inside them, using a scripted Source as its packet stream. Source hands out
 * packet markers as reads of their own and splits data into reads of at most 3 bytes, so metadata
 * blocks cross read boundaries. readAll reads 7 bytes at a time until the first non-data packet
 * and counts the metadata, reconnection and offset callbacks. Audio bytes are numbered
 * consecutively, so any metadata byte left in the output breaks the array comparison.
 */
package com.mirabex.media;

import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.PacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioInputStreamTest {

    /** Hands out packets in order, data at most 3 bytes a read, then end of stream. */
    private static class Source implements BasePacketInputStream {
        private final ArrayDeque<Object> items = new ArrayDeque<Object>();

        Source add(Object item) {
            items.add(item);
            return this;
        }

        @Override
        public ReadResult read(byte[] buf, int offset, int length) {
            // An empty queue reads as end of stream, which ends readAll's loop.
            Object head = items.peek();
            if (head == null) {
                return new ReadResult(new EndOfStreamPacketType(), 0);
            }
            if (head instanceof PacketType) {
                items.poll();
                return new ReadResult((PacketType) head, 0);
            }
            byte[] data = (byte[]) head;
            // At most 3 bytes per read, further limited by the caller's space and by what is left
            // of the head item.
            int n = Math.min(3, Math.min(length, data.length));
            System.arraycopy(data, 0, buf, offset, n);
            items.poll();
            if (n < data.length) {
                // The unread rest goes back to the head of the queue, so the next read continues
                // the same item.
                items.addFirst(Arrays.copyOfRange(data, n, data.length));
            }
            return new ReadResult(new DataPacketType(), n);
        }

        @Override
        public String getContentType() {
            return "audio/mpeg";
        }

        @Override
        public void close() {
        }
    }

    private static byte[] audio(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    private static byte[] metadata(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        // The block is one length byte followed by the text padded with zeros to a multiple of 16,
        // and the length byte counts 16-byte units. For example, a 20-byte text gives a length
        // byte of 2 and a 33-byte block.
        byte[] block = new byte[1 + (t.length + 15) / 16 * 16];
        block[0] = (byte) ((t.length + 15) / 16);
        System.arraycopy(t, 0, block, 1, t.length);
        return block;
    }

    private final List<String> titles = new ArrayList<String>();
    private int reconnections;
    private int offsetChanges;

    private byte[] readAll(final AudioInputStream in) {
        // The title is read at the moment of each notification, so titles holds one entry per
        // metadata change in arrival order.
        in.setOnMetadataChanged(() -> titles.add(in.getMetadata().get("StreamTitle")));
        in.setOnReconnected(() -> reconnections++);
        in.setOnMetadataOffsetChanged(() -> offsetChanges++);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[7];
        while (true) {
            BasePacketInputStream.ReadResult r = in.read(buf, 0, buf.length);
            // Any packet that is not data ends the read, whether it is end of stream or another
            // kind.
            if (!(r.getPacketType() instanceof DataPacketType)) {
                return out.toByteArray();
            }
            out.write(buf, 0, r.getReadBytes());
        }
    }

    @Test
    public void stripsMetadataBlocksThatSpanReads() {
        // With an interval of 10, every 10 audio bytes are followed by a metadata block. The
        // single zero byte is an empty block, and the expected titles show it adds no entry. The
        // StreamUrl field after the title is not part of the title.
        Source source = new Source()
                .add(audio(0, 10)).add(metadata("StreamTitle='Artist 1 - Song 1';StreamUrl='';"))
                .add(audio(10, 10)).add(new byte[]{0})
                .add(audio(20, 10)).add(metadata("StreamTitle='Artist 2 - Song 2';"))
                .add(audio(30, 5));

        byte[] sound = readAll(new AudioInputStream(source, 10, 16 * 1024));

        assertArrayEquals(audio(0, 35), sound);
        assertEquals(Arrays.asList("Artist 1 - Song 1", "Artist 2 - Song 2"), titles);
    }

    @Test
    public void reconnectionRestartsTheMetadataCount() {
        ReconnectedPacketType first = new ReconnectedPacketType();
        // Each reconnect packet brings its own metadata interval, first 10 and then 8. After the
        // second one, 8 audio bytes come before the block titled Two, so the byte count starts
        // over with the new interval.
        first.metaDataOffset = 10;
        first.numberOfReconnections = 1;
        ReconnectedPacketType again = new ReconnectedPacketType();
        again.metaDataOffset = 8;
        again.numberOfReconnections = 2;
        Source source = new Source()
                .add(first).add(audio(0, 10)).add(metadata("StreamTitle='One';"))
                .add(audio(10, 4)).add(again)
                .add(audio(14, 8)).add(metadata("StreamTitle='Two';"))
                .add(audio(22, 3));

        // opened before the connection, as the service does: no interval known yet
        byte[] sound = readAll(new AudioInputStream(source, 0, 16 * 1024));

        assertArrayEquals(audio(0, 25), sound);
        assertEquals(Arrays.asList("One", "Two"), titles);
        // Both reconnect packets change the metadata offset, but the expected counts have only one
        // of them reported as a reconnection.
        assertEquals(2, offsetChanges);
        assertEquals(1, reconnections);
    }
}
