/*
 * Maps an integer type code to a new decoder from the ffmpeg or OpenCore packages and logs which
 * one it built. Unknown codes are logged as errors and give null.
 */
package com.mirabex.media.decoder;

import android.os.Build;

import com.axhive.logging.LogFactory;

public class DecoderFactory {
    public static final int FFMPEG_AAC = 1;

    public static final int FFMPEG_MP3 = 2;

    public static final int OPENCORE_AAC = 3;

    public static final int UNKNOWN = 4;

    /**
     * Each call builds a fresh instance, and callers must handle null. For example,
     * createDecoder(4) matches no case, logs "Unknown decoderType=4" and returns null.
     */
    public Decoder createDecoder(int decoderType) {
        Decoder decoder = null;
        switch (decoderType) {
        case FFMPEG_AAC:
            LogFactory.get().i(DecoderFactory.class, "Creating ffmpeg AAC decoder");
            decoder = new com.mirabex.media.decoder.ffmpeg.AACDecoder();
            break;
        case FFMPEG_MP3:
            // Only the MP3 path also logs the device model.
            LogFactory.get().i(DecoderFactory.class, Build.MODEL);
            LogFactory.get().i(DecoderFactory.class, "Creating ffmpeg MP3 decoder");
            decoder = new com.mirabex.media.decoder.ffmpeg.MP3Decoder();
            break;
        case OPENCORE_AAC:
            LogFactory.get().i(DecoderFactory.class, "Creating OpenCore AAC decoder");
            decoder = new com.mirabex.media.decoder.opencore.AACDecoder();
            break;
        default:
            LogFactory.get().e(DecoderFactory.class, "Unknown decoderType=" + decoderType);
            break;
        }
        return decoder;
    }
}
