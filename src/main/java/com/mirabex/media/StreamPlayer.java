/*
 * play() starts a thread that runs playStream, and stop() sets the shared stopping flag and
 * interrupts that thread. The thread maps the content type to a stream type and lets StartFinder
 * find where decoding can begin, recording through a DecoderFactory subclass which decoder type it
 * created. It then builds a fresh decoder of that type, opens a track and loops: refill input,
 * decode, move the leftover bytes to the front, write PCM. Callbacks are posted through fire(),
 * which checks the stopping flag when they run. The finally block releases decoder and track and
 * then sets stopped.
 */
package com.mirabex.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;
import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.PacketType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Plays a packet stream on its own thread: picks the decoder from the stream's content type, finds
 * the start with {@link StartFinder}, decodes to 16-bit PCM and writes it to a track of the pool
 * with the given sample rate and channels. The callbacks run through the handler: onAudioStarted
 * once sound is written, onError when the stream fails or ends, onDecodeError when the decoder
 * fails, onAudioStoppedOnError when the track refuses the sound. None runs after stop().
 */
public class StreamPlayer {

    private final AudioTrackPool audioTrackPool;
    private final int sampleRate;
    private final int channels;
    private final Context context;
    private final HandlerWithDelayInterface handler;
    /**
     * Passed to StartFinder, so the search for the start also sees stop().
     */
    private final StoppedState stoppedState = new StoppedState();
    private Runnable onAudioStarted;
    private Runnable onAudioStoppedOnError;
    private Runnable reopenStream;
    private Runnable onError;
    private Runnable onDecodeError;
    /**
     * Kept so stop() can interrupt the thread started by the last play().
     */
    private Thread thread;

    public StreamPlayer(AudioTrackPool audioTrackPool, int sampleRate, int channels, Context context, HandlerWithDelayInterface handler) {
        this.audioTrackPool = audioTrackPool;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.context = context;
        this.handler = handler;
    }

    public void setOnAudioStarted(Runnable onAudioStarted) {
        this.onAudioStarted = onAudioStarted;
    }

    public void setOnAudioStoppedOnError(Runnable onAudioStoppedOnError) {
        this.onAudioStoppedOnError = onAudioStoppedOnError;
    }

    public void setReopenStream(Runnable reopenStream) {
        this.reopenStream = reopenStream;
    }

    public void setOnError(Runnable onError) {
        this.onError = onError;
    }

    public void setOnDecodeError(Runnable onDecodeError) {
        this.onDecodeError = onDecodeError;
    }

    public synchronized void play(final BasePacketInputStream stream, final int audioMode) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playStream(stream, audioMode);
            }
        }, "StreamPlayer");
        thread.start();
    }

    /**
     * Asks the player's thread to end and returns at once.
     */
    public synchronized void stop() {
        // The flag is set before the interrupt, so a thread woken by the interrupt sees it at its
        // next check.
        stoppedState.setStopping(true);
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void fire(final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs rather than when it was made, so callbacks queued
                // before stop() are dropped. A callback that was never set is skipped.
                if (r != null && !stoppedState.getStopping()) {
                    r.run();
                }
            }
        });
    }

    private static int streamTypeOf(String contentType) {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        // "aacp" contains "aac", so it has to be tested first. "audio/mpeg" gives MP3_FORMAT, and
        // null or an unmatched type gives UNKNOWN_FORMAT.
        if (type.contains("aacp")) {
            return MediaPlayerService.AACP_FORMAT;
        }
        if (type.contains("aac")) {
            return MediaPlayerService.AAC_FORMAT;
        }
        if (type.contains("mpeg") || type.contains("mp3")) {
            return MediaPlayerService.MP3_FORMAT;
        }
        return MediaPlayerService.UNKNOWN_FORMAT;
    }

    private void playStream(BasePacketInputStream stream, int audioMode) {
        // Obtained before the try, so the finally block can always release it.
        AudioTrackPool.AudioTrackFacade track = audioTrackPool.getFacade();
        Decoder decoder = null;
        try {
            String contentType = stream.getContentType();
            int streamType = streamTypeOf(contentType);
            LogFactory.get().i(StreamPlayer.class, "Content type " + contentType + ", stream type " + streamType);

            final InputStream in = new PacketReader(stream);
            // A one-element array lets the anonymous factory record the type that StartFinder
            // asked for.
            final int[] decoderType = {DecoderFactory.UNKNOWN};
            DecoderFactory factory = new DecoderFactory() {
                @Override
                public Decoder createDecoder(int type) {
                    decoderType[0] = type;
                    return super.createDecoder(type);
                }
            };
            // The returned bytes are those read past the start point. Null, or a stop during the
            // search, ends playback here with no callback from this method.
            byte[] rest = new StartFinder().findStart(in, stoppedState, streamType, audioMode, sampleRate, channels, factory,
                    new Runnable() {
                        @Override
                        public void run() {
                            fire(onError);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            fire(onDecodeError);
                        }
                    });
            if (rest == null || stoppedState.getStopping()) {
                return;
            }

            // The type recorded is the last one the factory created.
            decoder = factory.createDecoder(decoderType[0]);
            if (!decoder.init(sampleRate, false)) {
                fire(onDecodeError);
                return;
            }
            // A generated session id is used on API 21 and later, and 0 on earlier versions.
            int sessionId = Build.VERSION.SDK_INT >= 21
                    ? ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId() : 0;
            track.init(sampleRate, channels, sessionId);
            track.play();

            // At least as large as the leftover bytes, so the copy below always fits.
            final byte[] buffer = new byte[Math.max(decoder.getInputBufferSize(), rest.length)];
            System.arraycopy(rest, 0, buffer, 0, rest.length);
            int filled = rest.length;
            short[] pcm = new short[decoder.getResultBufferSize()];
            boolean started = false;
            while (!stoppedState.getStopping()) {
                if (decoder.isNeedRefillBufferAfterLastDecode()) {
                    final int from = filled;
                    // Runs the blocking read on a worker thread, so stop()'s interrupt ends the
                    // wait. get() then throws InterruptedException, which is caught below.
                    int read = new InterruptableRead<Integer, IOException>() {
                        @Override
                        protected Integer read() throws IOException {
                            return in.read(buffer, from, buffer.length - from);
                        }
                    }.get();
                    // -1 means the packet stream ended. reopenStream and then onError are posted,
                    // in that order.
                    if (read < 0) {
                        LogFactory.get().w(StreamPlayer.class, "Stream ended");
                        fire(reopenStream);
                        fire(onError);
                        return;
                    }
                    filled += read;
                }
                int samples = decoder.decode(buffer, filled, pcm);
                if (samples < 0) {
                    LogFactory.get().e(StreamPlayer.class, "Can't decode stream");
                    fire(onDecodeError);
                    return;
                }
                // Unconsumed input moves to the front. For example, filled 4096 with left 600
                // moves bytes 3496 to 4095 down to 0 to 599 and sets filled to 600.
                int left = decoder.getLeftBytesAfterLastDecode();
                System.arraycopy(buffer, filled - left, buffer, 0, left);
                filled = left;
                if (!write(track, pcm, samples)) {
                    fire(onAudioStoppedOnError);
                    return;
                }
                // Fires once, and only after the first decode that produced samples.
                if (!started && samples > 0) {
                    started = true;
                    fire(onAudioStarted);
                }
            }
        } catch (InterruptedException e) {
            LogFactory.get().i(StreamPlayer.class, "Player interrupted");
        } catch (Exception e) {
            LogFactory.get().e(StreamPlayer.class, "Can't play stream", e);
            fire(onError);
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            track.release();
            // Set last, after decoder and track are released.
            stoppedState.setStopped(true);
        }
    }

    private boolean write(AudioTrackPool.AudioTrackFacade track, short[] pcm, int samples) {
        // Writes in slices of at most max. For example, 5000 samples with max 2048 go out as 2048,
        // 2048 and 904. Returns true when a stop cuts the loop short.
        int max = track.getMaxSamplesToWrite();
        for (int offset = 0; offset < samples && !stoppedState.getStopping(); offset += max) {
            int written = track.write(pcm, offset, Math.min(max, samples - offset));
            // Only a negative result counts as failure.
            if (written < 0) {
                LogFactory.get().e(StreamPlayer.class, "AudioTrack write error " + written);
                return false;
            }
        }
        return true;
    }

    /**
     * The packet stream as an InputStream: data is passed on, reconnections are read past, the end
     * gives -1 and a fatal packet an IOException.
     */
    private static class PacketReader extends InputStream {
        private final BasePacketInputStream stream;

        PacketReader(BasePacketInputStream stream) {
            this.stream = stream;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A zero-length request returns 0 without touching the packet stream.
            if (len == 0) {
                return 0;
            }
            // Data packets with no bytes, and packets of any other type such as reconnections, are
            // skipped and the read is tried again.
            while (true) {
                BasePacketInputStream.ReadResult result = stream.read(b, off, len);
                PacketType type = result.getPacketType();
                if (type instanceof DataPacketType) {
                    if (result.getReadBytes() > 0) {
                        return result.getReadBytes();
                    }
                } else if (type instanceof EndOfStreamPacketType) {
                    return -1;
                } else if (type instanceof FatalPacketType) {
                    throw new IOException(((FatalPacketType) type).message);
                }
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking gives 0 to 255, so a byte of 0xFF is not mistaken for the end (-1).
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }
    }
}
