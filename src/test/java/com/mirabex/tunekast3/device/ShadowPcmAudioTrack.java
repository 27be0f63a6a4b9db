package com.mirabex.tunekast3.device;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The device's AudioTrack takes 16-bit PCM written as shorts as it takes bytes (Robolectric's
 * takes only bytes): the samples reach the audio data listeners, where the device's speaker
 * plays them (Device).
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// Two bytes per short, low byte first, as 16-bit PCM is laid out. For example, 100 shorts
		// make 200 bytes.
		ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(data, offset, size);
		int written = native_write_byte(bytes.array(), 0, size * 2, format, blocking);
		// Bytes written turn back into shorts: 200 bytes gives 100. A negative error code is
		// passed on unchanged.
		return written < 0 ? written : written / 2;
	}
}
