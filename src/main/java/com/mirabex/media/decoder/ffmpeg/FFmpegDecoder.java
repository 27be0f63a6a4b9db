/*
 * Turns a compressed byte stream into interleaved 16-bit PCM in three FFmpeg stages: the parser
 * cuts the input into frames, the codec context decodes each packet, and a swresample context
 * converts each decoded frame to S16 at the frame's own rate and layout. init must run first,
 * because parse returns -1 while codecContext is null, so prepare and decode both fail until then.
 * prepare decodes just one frame so that samplerate and channels are known, and decode then fills
 * a caller's array. The native buffers input and pcm grow on demand and are kept across calls, and
 * release frees every native object and resets the stream state so init can run again.
 */
package com.mirabex.media.decoder.ffmpeg;

import com.axhive.logging.LogFactory;
import com.mirabex.media.decoder.Decoder;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParserContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.ShortPointer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

/**
 * Decoder handing on to FFmpeg: its parser splits the bytes into frames, its decoder decodes them
 * and swresample makes interleaved 16-bit samples of them.
 */
abstract class FFmpegDecoder implements Decoder {
    /**
     * Only reported through getInputBufferSize; parse itself accepts any size and grows its native
     * copy to fit.
     */
    private static final int INPUT_BUFFER_SIZE = 4096;
    /**
     * 262144 shorts is 16 times MAX_FRAME_SAMPLES (262144 / 16384 = 16); parse stops once fewer
     * than MAX_FRAME_SAMPLES slots remain.
     */
    private static final int RESULT_BUFFER_SIZE = 256 * 1024;
    /** Output room one frame may need: 2048 samples (AAC+) of up to 8 channels. */
    private static final int MAX_FRAME_SAMPLES = 2048 * 8;

    /**
     * The same id goes to avcodec_find_decoder and to av_parser_init, so the parser and the
     * decoder work on one format.
     */
    private final int codecId;
    /**
     * Either -1 or the only rate prepare accepts; it is stored by init.
     */
    private int targetSamplerate;
    private AVCodecContext codecContext;
    private AVCodecParserContext parser;
    private AVPacket packet;
    private AVFrame frame;
    /**
     * Rebuilt by openResampler whenever a frame's rate or channel count differs from samplerate
     * and channels, so a format change in mid-stream is converted with matching settings.
     */
    private SwrContext swr;
    /**
     * Native copy of the caller's bytes followed by AV_INPUT_BUFFER_PADDING_SIZE zeroed bytes; it
     * is reused while it is large enough.
     */
    private BytePointer input;
    /**
     * Holds one frame's packed S16 output, and grows to samples * channels * 2 bytes when needed.
     */
    private BytePointer pcm;
    /**
     * parsedData and parsedSize are out-parameters of av_parser_parse2: the start and length of a
     * complete frame, with a length of 0 while the parser still needs more bytes.
     */
    private final PointerPointer<BytePointer> parsedData = new PointerPointer<BytePointer>(1);
    private final IntPointer parsedSize = new IntPointer(1);
    /**
     * 0 until openResampler has seen a frame, and reset to 0 by release; prepare treats 0 as
     * failure.
     */
    private int samplerate;
    private int channels;
    /**
     * Number of input bytes that parse did not consume, counted back from the end of the last
     * input.
     */
    private int leftBytes;
    private boolean needRefill = true;

    FFmpegDecoder(int codecId) {
        this.codecId = codecId;
    }

    /**
     * Calls release first, so a second init frees the native objects of the first. The FFmpeg log
     * level is global: INFO with additionalLogs, FATAL otherwise. A failure after allocation
     * releases what was built and returns false.
     */
    @Override
    public boolean init(int targetSamplerate, boolean additionalLogs) {
        release();
        this.targetSamplerate = targetSamplerate;
        try {
            av_log_set_level(additionalLogs ? AV_LOG_INFO : AV_LOG_FATAL);
            AVCodec codec = avcodec_find_decoder(codecId);
            if (codec == null) {
                LogFactory.get().e(getClass(), "No FFmpeg decoder for codec " + codecId);
                return false;
            }
            codecContext = avcodec_alloc_context3(codec);
            if (avcodec_open2(codecContext, codec, (AVDictionary) null) < 0) {
                LogFactory.get().e(getClass(), "Can't open FFmpeg decoder " + codec.name().getString());
                release();
                return false;
            }
            parser = av_parser_init(codecId);
            packet = av_packet_alloc();
            frame = av_frame_alloc();
            return true;
        } catch (Throwable t) {
            LogFactory.get().e(getClass(), "Can't init decoder", t);
            release();
            return false;
        }
    }

    /**
     * Runs parse with no output array, so decoding stops at the first frame that sets a rate. For
     * example, with target 44100 and a 48000 Hz stream, the frame decodes but prepare logs and
     * returns false. The consumed bytes are gone, and leftBytes tells how many of this input
     * remain.
     */
    @Override
    public boolean prepare(byte[] rawData, int size) {
        if (parse(rawData, size, null) < 0 || samplerate == 0) {
            return false;
        }
        if (targetSamplerate != -1 && samplerate != targetSamplerate) {
            LogFactory.get().e(getClass(), "Can't prepare decoder (because samplerate = " + samplerate + ")");
            return false;
        }
        return true;
    }

    /**
     * Same loop as prepare, but it writes samples; the result counts shorts (samples per channel
     * times channels), not frames.
     */
    @Override
    public int decode(byte[] input, int size, short[] output) {
        return parse(input, size, output);
    }

    /**
     * Parses and decodes data[0..size). Without an output array it stops after the first decoded
     * frame; with one it stops when the array has no room for another frame.
     */
    private int parse(byte[] data, int size, short[] output) {
        if (codecContext == null) {
            return -1;
        }
        // FFmpeg parsers may read a little past the end of the data, so the buffer always holds
        // room for the padding that is zeroed after the copy.
        if (input == null || input.capacity() < size + AV_INPUT_BUFFER_PADDING_SIZE) {
            if (input != null) {
                input.close();
            }
            input = new BytePointer(size + AV_INPUT_BUFFER_PADDING_SIZE);
        }
        input.position(0).put(data, 0, size);
        Pointer.memset(input.position(size), 0, AV_INPUT_BUFFER_PADDING_SIZE);
        int position = 0;
        int written = 0;
        // Reset on every call; it becomes false only when the loop below stops for lack of output
        // room.
        needRefill = true;
        while (position < size) {
            // Checked before each parser step. For example, an array of 262144 shorts that already
            // holds 250000 has 12144 free, which is under 16384, so the loop stops with bytes left
            // over and needRefill false.
            if (output != null && output.length - written < MAX_FRAME_SAMPLES) {
                needRefill = false;
                break;
            }
            // The parser starts at the current offset in the native buffer, with no timestamps and
            // no byte position.
            int used = av_parser_parse2(parser, codecContext, parsedData, parsedSize, input.position(position),
                    size - position, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
            if (used < 0) {
                LogFactory.get().e(getClass(), "Parser error " + used);
                return -1;
            }
            // The parser may consume bytes without finishing a frame; then parsedSize is 0 and the
            // loop just continues.
            position += used;
            if (parsedSize.get() > 0) {
                // The packet is pointed at the frame the parser returned, and decodePacket sends
                // it before the next av_parser_parse2 call.
                packet.data(parsedData.get(BytePointer.class, 0)).size(parsedSize.get());
                int samples = decodePacket(output, written);
                if (samples < 0) {
                    return -1;
                }
                written += samples;
                // In prepare mode the loop ends once a decoded frame has set a rate; a packet that
                // yields no frame keeps the loop going.
                if (output == null && samplerate > 0) {
                    break;
                }
            }
        }
        // This is 0 when the whole input was parsed; it is positive only after the room check
        // broke out of the loop.
        leftBytes = size - position;
        return written;
    }

    /**
     * Sends one packet and drains every frame the decoder has ready. It returns the shorts written
     * from output[offset], 0 with no output array, or -1 when the resampler cannot be set up or a
     * conversion fails.
     */
    private int decodePacket(short[] output, int offset) {
        if (avcodec_send_packet(codecContext, packet) < 0) {
            // a damaged frame is skipped, as a decoder does after a lost sync
            return 0;
        }
        int written = 0;
        while (avcodec_receive_frame(codecContext, frame) >= 0) {
            int frameChannels = frame.ch_layout().nb_channels();
            // swr == null covers the first frame of a session.
            if (swr == null || frame.sample_rate() != samplerate || frameChannels != channels) {
                if (!openResampler(frameChannels)) {
                    av_frame_unref(frame);
                    return -1;
                }
            }
            // Without an output array, frames are decoded only for their format and then dropped.
            if (output != null) {
                int samples = frame.nb_samples();
                // Packed S16 size; for example, 1152 samples * 2 channels * 2 bytes = 4608.
                int bytes = samples * channels * 2;
                if (pcm == null || pcm.capacity() < bytes) {
                    if (pcm != null) {
                        pcm.close();
                    }
                    pcm = new BytePointer(bytes);
                }
                // Input and output rates are equal, so the output capacity in samples equals the
                // input count. A one-slot PointerPointer carries the single packed output plane.
                int converted = swr_convert(swr, new PointerPointer<BytePointer>(1).put(0, pcm), samples, frame.extended_data(), samples);
                if (converted < 0) {
                    av_frame_unref(frame);
                    return -1;
                }
                // converted counts samples per channel, so 1024 stereo samples give 2048 shorts.
                // The count is clipped to the room left, so the copy never runs past the array
                // end.
                int count = Math.min(converted * channels, output.length - offset - written);
                // Reads the pcm bytes as shorts straight into the caller's array.
                new ShortPointer(pcm).get(output, offset + written, count);
                written += count;
            }
            // Unreferencing lets the same AVFrame be filled by the next avcodec_receive_frame.
            av_frame_unref(frame);
        }
        return written;
    }

    /**
     * Input and output share the frame's layout and rate; only the sample format changes to packed
     * S16. samplerate and channels are updated before the context is built, so they always
     * describe the latest frame.
     */
    private boolean openResampler(int frameChannels) {
        if (swr != null) {
            swr_free(swr);
            swr = null;
        }
        samplerate = frame.sample_rate();
        channels = frameChannels;
        // A null context lets swr_alloc_set_opts2 allocate a new one.
        SwrContext context = new SwrContext((Pointer) null);
        if (swr_alloc_set_opts2(context, frame.ch_layout(), AV_SAMPLE_FMT_S16, samplerate,
                frame.ch_layout(), frame.format(), samplerate, 0, null) < 0) {
            return false;
        }
        swr = context;
        return swr_init(swr) >= 0;
    }

    @Override
    public int getSamplerate() {
        return samplerate;
    }

    @Override
    public int getChannelsCount() {
        return channels;
    }

    @Override
    public int getInputBufferSize() {
        return INPUT_BUFFER_SIZE;
    }

    @Override
    public int getResultBufferSize() {
        return RESULT_BUFFER_SIZE;
    }

    @Override
    public int getLeftBytesAfterLastDecode() {
        return leftBytes;
    }

    @Override
    public boolean isNeedRefillBufferAfterLastDecode() {
        return needRefill;
    }

    /**
     * Each native object is freed only if present and then set to null, so release may run
     * repeatedly; parsedData and parsedSize are final and kept.
     */
    @Override
    public void release() {
        if (swr != null) {
            swr_free(swr);
            swr = null;
        }
        if (parser != null) {
            av_parser_close(parser);
            parser = null;
        }
        if (codecContext != null) {
            avcodec_free_context(codecContext);
            codecContext = null;
        }
        if (packet != null) {
            av_packet_free(packet);
            packet = null;
        }
        if (frame != null) {
            av_frame_free(frame);
            frame = null;
        }
        if (input != null) {
            input.close();
            input = null;
        }
        if (pcm != null) {
            pcm.close();
            pcm = null;
        }
        samplerate = 0;
        channels = 0;
        leftBytes = 0;
        needRefill = true;
    }

    @Override
    public boolean checkIfSupported() {
        try {
            // Catches Throwable, so a failure to reach the native library reports false instead of
            // throwing.
            return avcodec_find_decoder(codecId) != null;
        } catch (Throwable t) {
            LogFactory.get().e(getClass(), "Looks like decoder is not supported", t);
            return false;
        }
    }
}
