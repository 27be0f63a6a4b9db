/*
 * Checks StartFinder.findStart, which picks a decoder for a stream type and audio mode and reads
 * the stream until that decoder prepares. It returns the bytes the decoder left unused, or null on
 * failure. The factory records every decoder type it is asked for and always hands out the same
 * FakeDecoder. The decoder's counters show how often findStart initializes, prepares and releases
 * it. The two lambdas count the start-error and init-error callbacks that findStart raises.
 */
package com.mirabex.media;

import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StartFinderTest {

    /** Prepares from the (failPrepares+1)-th try on, leaving 10 bytes; reads 100 bytes a try. */
    private static class FakeDecoder implements Decoder {
        int failPrepares;
        int inits;
        int prepares;
        int releases;
        boolean prepared;

        @Override
        public boolean init(int targetSamplerate, boolean additionalLogs) {
            inits++;
            prepared = false;
            return true;
        }

        @Override
        public boolean prepare(byte[] rawData, int size) {
            // prepare fails until its count passes failPrepares. With failPrepares = 2, tries 1
            // and 2 fail and try 3 succeeds.
            prepared = ++prepares > failPrepares;
            return prepared;
        }

        @Override
        public int getSamplerate() {
            return 44100;
        }

        @Override
        public int getChannelsCount() {
            return 2;
        }

        @Override
        public int getInputBufferSize() {
            return 100;
        }

        @Override
        public int getResultBufferSize() {
            return 0;
        }

        @Override
        public int getLeftBytesAfterLastDecode() {
            // The 10 leftover bytes exist only after a successful prepare, so findStart has
            // something to return only in that case.
            return prepared ? 10 : 0;
        }

        @Override
        public boolean isNeedRefillBufferAfterLastDecode() {
            return true;
        }

        @Override
        public void release() {
            releases++;
        }

        @Override
        public boolean checkIfSupported() {
            return true;
        }

        @Override
        public int decode(byte[] input, int size, short[] output) {
            return -1;
        }
    }

    private final FakeDecoder decoder = new FakeDecoder();
    private final List<Integer> created = new ArrayList<Integer>();
    /**
     * Each call returns the same decoder, so its counters add up over every decoder findStart
     * creates during a test.
     */
    private final DecoderFactory factory = new DecoderFactory() {
        @Override
        public Decoder createDecoder(int decoderType) {
            created.add(decoderType);
            return decoder;
        }
    };
    private int startErrors;
    private int initErrors;

    /**
     * Byte i holds (byte) i, so any slice shows the offset it came from. For example, offset 290
     * holds (byte) 290, which is 34.
     */
    private static InputStream counting() {
        byte[] b = new byte[10000];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) i;
        }
        return new ByteArrayInputStream(b);
    }

    private byte[] find(InputStream in, int streamType, int audioMode) throws InterruptedException {
        // Each call uses a fresh StartFinder and StoppedState with a 44100 Hz stereo target, so
        // calls within one test share only the factory, the decoder and the error counters.
        return new StartFinder().findStart(in, new StoppedState(), streamType, audioMode, 44100, 2, factory,
                () -> startErrors++, () -> initErrors++);
    }

    @Test
    public void choosesDecoderByStreamTypeAndAudioMode() throws Exception {
        assertNotNull(find(counting(), MediaPlayerService.AACP_FORMAT, MediaPlayerService.HQ_AUDIO_MODE));
        assertNotNull(find(counting(), MediaPlayerService.MP3_FORMAT, MediaPlayerService.RTSPPROXY_AUDIO_MODE));
        // The recorded order confirms that AACP with HQ mode chose FFMPEG_AAC and MP3 with
        // RTSP-proxy mode chose FFMPEG_MP3.
        assertEquals(Arrays.asList(DecoderFactory.FFMPEG_AAC, DecoderFactory.FFMPEG_MP3), created);

        // An unknown format returns null after exactly one start error and creates no decoder, so
        // created stays at two.
        assertNull(find(counting(), MediaPlayerService.UNKNOWN_FORMAT, MediaPlayerService.LQ_AUDIO_MODE));
        assertEquals(1, startErrors);
        assertEquals(2, created.size());
        // AAC with RTSP-proxy mode must throw a RuntimeException rather than return null.
        try {
            find(counting(), MediaPlayerService.AAC_FORMAT, MediaPlayerService.RTSPPROXY_AUDIO_MODE);
            fail("AAC needs audio mode 1 or 2");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void reinitsAfterFailedPrepareAndReturnsTheBytesLeft() throws Exception {
        decoder.failPrepares = 2;
        // Trace: fills 1 and 2 read bytes 0..99 and 100..199. Each fails to prepare and leads to a
        // release and a fresh init. Fill 3 reads 200..299 and prepares, so the result is the bytes
        // at offsets 290..299. That makes three inits and three releases, with no init error.
        byte[] rest = find(counting(), MediaPlayerService.MP3_FORMAT, MediaPlayerService.LQ_AUDIO_MODE);

        // the third fill read bytes 200..299; the decoder left the last 10
        byte[] expected = new byte[10];
        for (int i = 0; i < 10; i++) {
            expected[i] = (byte) (290 + i);
        }
        assertArrayEquals(expected, rest);
        assertEquals(3, decoder.prepares);
        assertEquals(3, decoder.inits);
        assertEquals(3, decoder.releases);
        assertEquals(0, initErrors);
    }

    @Test
    public void givesUpAfterTwentyFailedPrepares() throws Exception {
        // A decoder that never prepares must be tried exactly TRIES_COUNT times, after which
        // findStart reports a single init error and returns null.
        decoder.failPrepares = Integer.MAX_VALUE;
        assertNull(find(counting(), MediaPlayerService.MP3_FORMAT, MediaPlayerService.LQ_AUDIO_MODE));
        assertEquals(StartFinder.TRIES_COUNT, decoder.prepares);
        assertEquals(1, initErrors);
    }

    @Test
    public void reportsStartErrorWhenTheStreamFails() throws Exception {
        // A stream that throws on every read must give null and one start error before any prepare
        // is attempted.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        assertNull(find(broken, MediaPlayerService.MP3_FORMAT, MediaPlayerService.LQ_AUDIO_MODE));
        assertEquals(1, startErrors);
        assertEquals(0, decoder.prepares);
    }
}
