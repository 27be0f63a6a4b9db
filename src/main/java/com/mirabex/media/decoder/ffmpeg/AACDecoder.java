package com.mirabex.media.decoder.ffmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;

/**
 * AAC and AAC+ (HE-AAC) decoder on FFmpeg.
 */
public class AACDecoder extends FFmpegDecoder {
    /**
     * This class only picks the codec; all the decoding is in FFmpegDecoder.
     */
    public AACDecoder() {
        super(AV_CODEC_ID_AAC);
    }
}
