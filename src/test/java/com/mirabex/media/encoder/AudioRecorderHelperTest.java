/*
 * Runs AudioRecorderHelper through record, playback and AAC encoding in order, checking each
 * step's output. The microphone is a shadowed AudioRecord producing a tone, and the listener stops
 * recording after 48000 samples. Playback is counted by the static PcmTrack counters, and the
 * encoded file is decoded again with AACDecoder. Recording and playback both end in onStopRecord,
 * so a fresh latch is created before each one and is awaited for at most 10 s.
 */
package com.mirabex.media.encoder;

import com.mirabex.media.PcmTrack;
import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.ffmpeg.AACDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = PcmTrack.class)
public class AudioRecorderHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Recreated before each of record and playback, because a counted-down latch cannot be reused.
     */
    private CountDownLatch stopped;
    private final CountDownLatch encoded = new CountDownLatch(1);
    private final AtomicBoolean success = new AtomicBoolean();
    /**
     * The listener reads these from the thread that delivers its callbacks, so they are volatile.
     */
    private volatile AudioRecorderHelper helper;
    private volatile int recorded;
    /**
     * Cleared once recording ends, so any later onReceiveData call neither adds to recorded nor
     * calls stopRecordAudio again.
     */
    private volatile boolean recording = true;

    private final AudioRecorderHelper.StatusListener listener = new AudioRecorderHelper.StatusListener() {
        @Override
        public void onReceiveData(short[] audioBuffer, int readedCount) {
            // the user stops after a second of sound
            if (recording && (recorded += readedCount) >= 48000) {
                helper.stopRecordAudio();
            }
        }

        @Override
        public void onStopRecord(boolean ok) {
            success.set(ok);
            stopped.countDown();
        }

        @Override
        public void onEncoded(boolean ok) {
            success.set(ok);
            encoded.countDown();
        }
    };

    @Test
    public void recordsPlaysBackAndEncodesToAacOfTheSameLength() throws Exception {
        // the microphone: a 440 Hz tone
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int n;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // n carries across reads so the sine stays continuous at 440 Hz, assuming
                    // 48000 samples per second, with an amplitude of 8000.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 48000.0));
                }
                return sizeInShorts;
            }
        });
        File wav = new File(folder.getRoot(), "record.wav");
        File aac = new File(folder.getRoot(), "record.aac");
        helper = new AudioRecorderHelper(wav.getPath(), aac.getPath(), listener);
        // Cleared before playback so that the PcmTrack counters reflect only the samples this
        // helper writes.
        PcmTrack.reset();

        stopped = new CountDownLatch(1);
        assertTrue(helper.startRecord());
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        assertTrue("recorded", success.get());
        recording = false;
        PCMAudioHelper wavFile = new PCMAudioHelper();
        assertTrue(wavFile.startReadFromFile(wav.getPath()));
        PCMAudioHelper.Header header = wavFile.getHeader();
        wavFile.stopReadFromFile();
        // Each 16-bit mono sample takes 2 bytes of the data chunk.
        int samples = header.subchunk2Size / 2;
        assertEquals(1, header.numChannels);
        // Stopping is requested once the count reaches 48000, so a read already in flight can push
        // the total past it.
        assertTrue(samples >= 48000);
        // The file is a 44-byte header plus the data. For example, 48000 samples give 96044 bytes.
        assertEquals(wav.length(), 44 + 2L * samples);

        stopped = new CountDownLatch(1);
        assertTrue(helper.startPlay());
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        assertTrue("played", success.get());
        // Playback must write every recorded sample exactly once, as a single channel at the
        // header's rate.
        assertEquals(samples, PcmTrack.samples);
        assertEquals(header.sampleRate, PcmTrack.sampleRate);
        assertEquals(1, PcmTrack.channels);
        // The duration in milliseconds is samples × 1000 / rate, within 1 ms. For example, 48000
        // samples at 48000 Hz give 1000 ms.
        assertEquals(samples * 1000L / header.sampleRate, helper.calculateDuration(), 1);

        helper.encode();
        assertTrue(encoded.await(20, TimeUnit.SECONDS));
        assertTrue("encoded", success.get());

        Decoder decoder = new AACDecoder();
        assertTrue(decoder.init(-1, false));
        byte[] data = Files.readAllBytes(aac.toPath());
        // The whole file is decoded in one call; the result is compared with the recorded sample
        // count below.
        int decoded = decoder.decode(data, data.length, new short[decoder.getResultBufferSize()]);
        assertEquals(header.sampleRate, decoder.getSamplerate());
        assertEquals(1, decoder.getChannelsCount());
        decoder.release();
        // AAC adds its encoder delay and fills the last frame: at most two frames of 1024 more
        assertTrue("decoded " + decoded + " of " + samples, decoded >= samples && decoded <= samples + 2048);
    }
}
