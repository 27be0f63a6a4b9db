// Small replacement of the maker's utility library: byte buffers kept by id and reused between calls.
package com.axhive.utils;

import java.util.HashMap;
import java.util.Map;

public class ReusedBufferManager {

	private static final ReusedBufferManager INSTANCE = new ReusedBufferManager();

	private final Map<Integer, ReusedBuffer> buffers = new HashMap<>();

	public static ReusedBufferManager get() {
		return INSTANCE;
	}

	/**
	 * The buffer kept under id, replaced by a new one of the given size when it is smaller (or, unless
	 * allowBigger, of another size).
	 */
	public synchronized ReusedBuffer getOrCreateOrUpdateBuffer(int id, int size, boolean allowBigger) {
		ReusedBuffer buffer = buffers.get(id);
		if (buffer == null || buffer.buffer.length < size || (!allowBigger && buffer.buffer.length != size)) {
			buffer = new ReusedBuffer(new byte[size]);
			buffers.put(id, buffer);
		}
		return buffer;
	}

	public static class ReusedBuffer {
		private final byte[] buffer;

		ReusedBuffer(byte[] buffer) {
			this.buffer = buffer;
		}

		public byte[] getBuffer() {
			return buffer;
		}
	}
}
