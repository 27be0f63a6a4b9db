/*
 * Binds the shared FFmpeg parse, decode and resample path to the MP3 codec.
 */
package com.mirabex.media.decoder.ffmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MP3;

/**
 * MP3 decoder on FFmpeg.
 */
public class MP3Decoder extends FFmpegDecoder {
    public MP3Decoder() {
        super(AV_CODEC_ID_MP3);
    }
}
