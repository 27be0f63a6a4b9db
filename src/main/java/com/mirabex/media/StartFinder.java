/*
 * Finds where decodable audio begins in a stream so playback can start from it. findStart maps the
 * stream type and audio mode to a decoder type, builds and inits a decoder, then loops: fillBuffer
 * reads input, the decoder tries to prepare on it, and on failure the decoder is released and
 * re-inited before the next read. Success means prepare passed and the channel count matched. The
 * bytes the decoder left over at the end of the buffer are returned, and the decoder is released.
 */
package com.mirabex.media;

import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;
import com.axhive.logging.LogFactory;
import com.axhive.utils.ReusedBufferManager;

import java.io.IOException;
import java.io.InputStream;

public class StartFinder {

	private static final boolean DEBUG_MODE = false;
	private static final boolean DECODER_ADDITIONAL_LOGS = DEBUG_MODE;

	/**
	 * Caps prepare attempts: triesLeft is decremented before each one, so the 20th failure brings
	 * it to 0 and findStart gives up.
	 */
	public static final int TRIES_COUNT = 20;

	/**
	 * Stream types 1 and 2 map to 1 only with audio mode 1 or 2; any other mode throws a
	 * RuntimeException, which findStart's IOException catch does not handle. Type 3 maps to 2,
	 * type 4 to 4, and anything else to -1.
	 */
	private int getDecoderType(final int streamType, final int audioMode) throws IOException, InterruptedException {
		switch (streamType) {
			case 1:
			case 2:
				if (audioMode == 2 || audioMode == 1) {
					return 1;
				}
				throw new RuntimeException("unknown audio mode = " + audioMode);
			case 3:
				return 2;
			case 4:
				return 4;
			default:
				LogFactory.get().e(StreamPlayer.class, "unknown streamType = " + streamType);
				return -1;
		}
	}

	/**
	 * Returns the number of bytes read into buffer from offset 0, or 0 when the decoder reports it
	 * needs no refill. It stops early on end of stream or a stop request, so the count can be
	 * smaller than requested.
	 */
	private int fillBuffer(final StoppedState stoppedState, final InputStream stream, final byte[] buffer, final Decoder decoder, final int lengthToRead) throws IOException, InterruptedException {
		// Example: lengthToRead 2048 with 300 bytes left over from the last decode asks the stream
		// for 1748 bytes.
		final int needBytes = lengthToRead - decoder.getLeftBytesAfterLastDecode();
		int readBytes = 0;
		if (decoder.isNeedRefillBufferAfterLastDecode()) {
			do {
				if (stoppedState.getStopped() || stoppedState.getStopping()) {
					return readBytes;
				}
				final int alreadyRead = readBytes;
				final int read = new InterruptableRead<Integer, IOException>() {
					@Override
					protected Integer read() throws IOException {
						if (stream != null && buffer != null) {
							return stream.read(buffer, alreadyRead, needBytes - alreadyRead);
						}
						return 0;
					}
				}.get();
				if (read < 0) {
					return readBytes;
				}
				readBytes += read;
			} while (readBytes < needBytes);
		}
		return readBytes;
	}

	/**
	 * Read stream and find start
	 * @throws InterruptedException
	 */
	public byte[] findStart(InputStream stream,
							StoppedState stoppedState,
							final int streamType,
							final int audioMode,
							final int config,
							final int channelsCount,
							DecoderFactory decoderFactory,
								Runnable onStartError,
								Runnable onInitError)
			throws InterruptedException {
		// Thread.interrupted() clears the interrupt flag, so each check below returns null once
		// without running any callback.
		final int decoderType;
		try {
			decoderType = getDecoderType(streamType, audioMode);
			// Type 4 and -1 from an unknown stream type are rejected here.
			if (decoderType == 4 || decoderType == -1) {
				LogFactory.get().e(StreamPlayer.class, "Decoder type is UNKNOWN");
				if (onStartError != null)
					onStartError.run();
				return null;
			}
		} catch (IOException e) {
			LogFactory.get().e(StreamPlayer.class, "Can't get decoder type", e);
			if (onStartError != null)
				onStartError.run();
			return null;
		}

		final Decoder decoder = decoderFactory.createDecoder(decoderType);

		if (Thread.interrupted()) {
			return null;
		}

		if (!decoder.init(config, DECODER_ADDITIONAL_LOGS)) {
			if (onInitError != null)
				onInitError.run();
			LogFactory.get().i(StreamPlayer.class, "can't init AACDecoder (" + decoder.getClass() + ")");
			return null;
		}

		final int bufferSize = decoder.getInputBufferSize();
		// The buffer comes from a shared reuse manager under key 300 and is sized to the decoder's
		// input size.
		byte[] buffer = ReusedBufferManager.get().getOrCreateOrUpdateBuffer(300, bufferSize, true).getBuffer();

		boolean prepared;
		int triesLeft = TRIES_COUNT;

		while (true) {
			int needBytes;
			triesLeft--;
			final byte[] currentBuffer = buffer;
			try {
				needBytes = fillBuffer(
						stoppedState,
						stream,
						buffer,
						decoder,
						bufferSize
				);
			} catch (IOException e) {
				LogFactory.get().e(StreamPlayer.class, "Can't fill buffer", e);
				if (onStartError != null)
					onStartError.run();
				return null;
			}
			if (Thread.interrupted()) {
				return null;
			}

			// Only the first needBytes bytes are passed, so a short read from end of stream gives
			// the decoder less data.
			prepared = decoder.prepare(currentBuffer, needBytes);

			if (Thread.interrupted()) {
				return null;
			}
			if (!prepared) {
				if (Thread.interrupted()) {
					return null;
				}
				if (triesLeft <= 0) {
					if (onInitError != null)
						onInitError.run();
					LogFactory.get().e(StreamPlayer.class, "can't prepare Decoder (" + decoder.getClass() + ")");
					return null;
				}
				if (Thread.interrupted()) {
					return null;
				}
				LogFactory.get().e(StreamPlayer.class, "trying reinit decoder");
				// Release comes before init, so the next attempt starts from a freshly inited
				// decoder.
				decoder.release();
				if (!decoder.init(config, DECODER_ADDITIONAL_LOGS)) {
					if (onInitError != null)
						onInitError.run();
					LogFactory.get().e(StreamPlayer.class, "can't re-init AACDecoder (" + decoder.getClass() + ")");
					return null;
				}
			} else if (decoder.getChannelsCount() != channelsCount) {
				// A channel mismatch counts as a failed try and reads more input, but it does not
				// re-init the decoder.
				LogFactory.get().w(ProbeModule.StreamInfo.class, "Trying again. Found channelsCount=" + decoder.getChannelsCount() + " but we need " + channelsCount);
				prepared = false;
				if (triesLeft <= 0) {
					if (onInitError != null)
						onInitError.run();
					LogFactory.get().e(StreamPlayer.class, "can't prepare Decoder (" + decoder.getClass() + ")");
					return null;
				}
			}
			if (Thread.interrupted()) {
				return null;
			}
			if (prepared) {
				break;
			}
			buffer = currentBuffer;
		}

		LogFactory.get().i(StreamPlayer.class, "prepared Decoder (" + decoder.getClass() + ")");
		// create buffer with left bytes, because them may be lost
		byte[] rest = new byte[decoder.getLeftBytesAfterLastDecode()];
		// Copies the tail of the buffer. Example: bufferSize 2048 and 300 leftover bytes copy
		// positions 1748 to 2047 into a 300-byte array.
		System.arraycopy(buffer, bufferSize - decoder.getLeftBytesAfterLastDecode(), rest, 0,
				decoder.getLeftBytesAfterLastDecode());

		decoder.release();
		LogFactory.get().i(StreamPlayer.class, "found start. Rest bytes: " + rest.length);
		return rest;
	}
}
