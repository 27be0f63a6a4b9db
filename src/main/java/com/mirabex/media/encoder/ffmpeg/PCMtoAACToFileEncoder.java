/*
 * Reads a 16-bit PCM WAV through PCMAudioHelper, turns each block of interleaved shorts into one
 * planar float frame, feeds it to the AAC encoder, and writes the finished packets through the
 * ADTS muxer to aacPath. The order of setup matters: the codec is opened before the stream copies
 * its parameters, and the file is opened before the header is written. After the last block, a
 * null frame drains the encoder and the trailer ends the file. Whether the method returns or
 * throws, the finally block stops the WAV reader and frees whichever of the format, IO, codec,
 * frame and packet were allocated.
 */
package com.mirabex.media.encoder.ffmpeg;

import com.axhive.logging.LogFactory;
import com.mirabex.media.encoder.PCMAudioHelper;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.FloatPointer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Encodes a 16-bit PCM WAV file (as {@link PCMAudioHelper} writes it) into an AAC-LC file with ADTS
 * headers, handing on to FFmpeg's AAC encoder and ADTS muxer.
 */
public class PCMtoAACToFileEncoder {

    /**
     * The bit rate scales with the channel count: 64000 for mono, 128000 for stereo.
     */
    private static final int BIT_RATE_PER_CHANNEL = 64000;

    /**
     * @return 0 on success, a negative number on failure.
     */
    public int encodeFile(String wavPath, String aacPath) {
        PCMAudioHelper wav = new PCMAudioHelper();
        if (!wav.startReadFromFile(wavPath)) {
            return -1;
        }
        PCMAudioHelper.Header header = wav.getHeader();
        AVCodecContext codecContext = null;
        // An empty wrapper that avformat_alloc_output_context2 fills in; finally uses isNull to
        // tell whether that happened.
        AVFormatContext format = new AVFormatContext(null);
        AVFrame frame = null;
        AVPacket packet = null;
        int result;
        try {
            // Only 16-bit samples with at least one channel are accepted; anything else returns -1
            // before any FFmpeg object is made.
            if (header.bitsPerSample != 16 || header.numChannels < 1) {
                LogFactory.get().e(PCMtoAACToFileEncoder.class, "Not a 16-bit PCM file: " + wavPath);
                return -1;
            }
            int channels = header.numChannels;
            AVCodec codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
            codecContext = avcodec_alloc_context3(codec);
            // FFmpeg's AAC encoder takes planar float samples. A time base of 1/sampleRate makes
            // each pts a count of samples per channel.
            codecContext.sample_fmt(AV_SAMPLE_FMT_FLTP).sample_rate(header.sampleRate)
                    .bit_rate((long) BIT_RATE_PER_CHANNEL * channels).time_base(av_make_q(1, header.sampleRate));
            // The channel count alone picks the layout, for example stereo for 2.
            av_channel_layout_default(codecContext.ch_layout(), channels);
            // result keeps the first failing code, so fail can report it.
            if ((result = avcodec_open2(codecContext, codec, (AVDictionary) null)) < 0
                    || (result = avformat_alloc_output_context2(format, null, "adts", aacPath)) < 0) {
                return fail("Can't set up the encoder", result);
            }
            AVStream stream = avformat_new_stream(format, null);
            avcodec_parameters_from_context(stream.codecpar(), codecContext);
            // The muxer may change the stream's time base when the header is written, which is why
            // writePackets rescales each packet.
            stream.time_base(codecContext.time_base());
            // An empty wrapper that avio_open fills in, and that is then handed to the format
            // context.
            AVIOContext io = new AVIOContext(null);
            if ((result = avio_open(io, aacPath, AVIO_FLAG_WRITE)) < 0) {
                return fail("Can't open " + aacPath, result);
            }
            format.pb(io);
            if ((result = avformat_write_header(format, (AVDictionary) null)) < 0) {
                return fail("Can't write header", result);
            }

            // The encoder's fixed samples per frame, read after avcodec_open2 has set it.
            int frameSize = codecContext.frame_size();
            frame = av_frame_alloc();
            packet = av_packet_alloc();
            // One encoder frame of interleaved shorts, for example 1024 * 2 = 2048 for stereo.
            short[] samples = new short[frameSize * channels];
            float[] plane = new float[frameSize];
            long pts = 0;
            int read;
            // The loop ends when the reader returns 0 or a negative code; the last block may be
            // shorter than a full frame.
            while ((read = wav.readSomeSamples(samples, samples.length, 0)) > 0) {
                // Shorts read divided by channels gives samples per channel: 2048 stereo shorts
                // give 1024.
                int count = read / channels;
                frame.nb_samples(count).format(AV_SAMPLE_FMT_FLTP).sample_rate(header.sampleRate);
                av_channel_layout_default(frame.ch_layout(), channels);
                // Allocates one float plane per channel for the nb_samples, format and layout just
                // set; av_frame_unref below releases them so that each block gets fresh buffers.
                if ((result = av_frame_get_buffer(frame, 0)) < 0) {
                    return fail("Can't allocate a frame", result);
                }
                for (int c = 0; c < channels; c++) {
                    for (int i = 0; i < count; i++) {
                        // Deinterleaves channel c and scales it to [-1, 1): -32768 gives -1.0, and
                        // 32767 gives just under 1.0.
                        plane[i] = samples[i * channels + c] / 32768f;
                    }
                    new FloatPointer(frame.data(c)).put(plane, 0, count);
                }
                frame.pts(pts);
                // pts advances by samples per channel, matching the 1/sampleRate time base.
                pts += count;
                result = avcodec_send_frame(codecContext, frame);
                av_frame_unref(frame);
                if (result < 0 || (result = writePackets(codecContext, format, stream, packet)) < 0) {
                    return fail("Can't encode", result);
                }
            }
            if (read < 0) {
                return fail("Can't read " + wavPath, read);
            }
            // A null frame puts the encoder into draining, so writePackets collects its delayed
            // packets until AVERROR_EOF.
            avcodec_send_frame(codecContext, null);
            if ((result = writePackets(codecContext, format, stream, packet)) < 0
                    || (result = av_write_trailer(format)) < 0) {
                return fail("Can't finish " + aacPath, result);
            }
            LogFactory.get().i(PCMtoAACToFileEncoder.class, "Encoded " + pts + " samples to " + aacPath);
            return 0;
        } catch (Throwable t) {
            LogFactory.get().e(PCMtoAACToFileEncoder.class, "Can't encode " + wavPath, t);
            return -1;
        } finally {
            wav.stopReadFromFile();
            if (!format.isNull()) {
                if (format.pb() != null && !format.pb().isNull()) {
                    avio_closep(format.pb());
                }
                avformat_free_context(format);
            }
            if (codecContext != null) {
                avcodec_free_context(codecContext);
            }
            if (frame != null) {
                av_frame_free(frame);
            }
            if (packet != null) {
                av_packet_free(packet);
            }
        }
    }

    /**
     * Moves every packet the encoder has ready to the muxer. EAGAIN (more input needed) and EOF
     * (fully drained) both count as success; any other code is returned.
     */
    private static int writePackets(AVCodecContext codecContext, AVFormatContext format, AVStream stream, AVPacket packet) {
        int result;
        while ((result = avcodec_receive_packet(codecContext, packet)) >= 0) {
            // Converts timestamps from the codec's 1/sampleRate to the stream's time base before
            // interleaving.
            av_packet_rescale_ts(packet, codecContext.time_base(), stream.time_base());
            packet.stream_index(stream.index());
            result = av_interleaved_write_frame(format, packet);
            if (result < 0) {
                return result;
            }
        }
        return result == AVERROR_EOF || result == AVERROR_EAGAIN() ? 0 : result;
    }

    /**
     * Logs the message and returns the error if it is negative, otherwise -1, so the caller always
     * gets a negative result.
     */
    private static int fail(String message, int error) {
        LogFactory.get().e(PCMtoAACToFileEncoder.class, message + " (error " + error + ")");
        return error < 0 ? error : -1;
    }
}
