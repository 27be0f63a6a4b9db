package com.mirabex.media.decoder.opencore;

/**
 * The OpenCore AAC decoder's native code is not here: it hands on to FFmpeg's AAC decoder.
 */
public class AACDecoder extends com.mirabex.media.decoder.ffmpeg.AACDecoder {
}
