/*
 * Static helpers that write and read shorts, ints, longs and length-prefixed byte arrays at a
 * given array offset, in ByteBuffer's default big-endian order.
 */
package com.mirabex.media.utils;

import java.nio.ByteBuffer;

/**
 * This class contain methods for binary data serialization
 */
public final class BitConverter {
    public static void shortToBytes(short x, byte[] destination, int start) {
        ByteBuffer buf = ByteBuffer.wrap(destination, start, 2);
        buf.putShort(x);
    }

    public static void intToBytes(int x, byte[] destination, int start) {
        ByteBuffer buf = ByteBuffer.wrap(destination, start, 4);
        buf.putInt(x);
    }

    public static void longToBytes(long x, byte[] destination, int start) {
        ByteBuffer buf = ByteBuffer.wrap(destination, start, 8);
        buf.putLong(x);
    }

    /**
     * Writes a 4-byte length and then the bytes, so dst needs 4 + len bytes from dstOffset:
     * storing 3 bytes takes 7.
     */
    public static void storeByteArray(byte[] src, int offset, int len, byte[] dst, int dstOffset) {
        ByteBuffer buf = ByteBuffer.wrap(dst, dstOffset, 4 + len);
        buf.putInt(len);
        buf.put(src, offset, len);
    }

    public static short bytesToShort(byte[] b, int offset) {
        return ByteBuffer.wrap(b, offset, 2).getShort();
    }

    public static int bytesToInt(byte[] b, int offset) {
        return ByteBuffer.wrap(b, offset, 4).getInt();
    }

    public static long bytesToLong(byte[] b, int offset) {
        return ByteBuffer.wrap(b, offset, 8).getLong();
    }

    /**
     * Reverses storeByteArray: reads the length prefix, copies that many bytes to dst at dstOffset
     * and returns the count, without copying the prefix.
     */
    public static int loadByteArrayTo(byte[] src, int srcOffset, byte[] dst, int dstOffset) {
        ByteBuffer buf = ByteBuffer.wrap(src, srcOffset, src.length - srcOffset);
        int len = buf.getInt();
        buf.get(dst, dstOffset, len);
        return len;
    }
}
