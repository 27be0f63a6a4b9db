package com.mirabex.media;

import android.util.Pair;

import com.axhive.logging.LogFactory;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.javacpp.Loader;

/**
 * Loads the native audio libraries (FFmpeg's codecs, resampler and muxers).
 */
public class LibraryLoader {

    /**
     * @return true and null when the natives are loaded, else false and what went wrong.
     */
    public static Pair<Boolean, Throwable> testIsNativeLibraryLoaded() {
        try {
            // Throwable is caught, not Exception, because a missing native library fails with an
            // Error such as UnsatisfiedLinkError.
            Loader.load(avcodec.class);
            Loader.load(swresample.class);
            Loader.load(avformat.class);
            // This is a real native call, so a load that fails late still lands in the catch
            // below.
            LogFactory.get().i(LibraryLoader.class, "Native libraries loaded, codec library version " + avcodec.avcodec_version());
            return new Pair<Boolean, Throwable>(true, null);
        } catch (Throwable t) {
            LogFactory.get().e(LibraryLoader.class, "Can't load native libraries", t);
            return new Pair<Boolean, Throwable>(false, t);
        }
    }
}
