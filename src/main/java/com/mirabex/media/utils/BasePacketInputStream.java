package com.mirabex.media.utils;

import android.util.Pair;

import com.mirabex.media.utils.packets.PacketType;

/**
 * This class defines a basic methods which should be implemented in derived
 * classes. These methods allow to read data packet after packet as well as read
 * all of them.
 */
public interface BasePacketInputStream {
    /**
     * Pairs the packet type with the byte count; a null count reads as -1.
     */
    public static class ReadResult extends Pair<PacketType, Integer> {
        public ReadResult(PacketType type, int readed) {
            super(type, readed);
        }

        public PacketType getPacketType() {
            return first;
        }

        public int getReadBytes() {
            return second == null ? -1 : second;
        }
    }

    public ReadResult read(byte[] buf, int offset, int length);

    public String getContentType() throws InterruptedException;

    public void close() throws Exception;
}
