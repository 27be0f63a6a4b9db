package com.mirabex.media.utils.packets;

/**
 * The stream was (re)opened; the bytes that follow come from the new connection.
 */
public class ReconnectedPacketType extends PacketType {
    /**
     * Both fields describe the new connection, not the one before it.
     */
    public int metaDataOffset;
    public int numberOfReconnections;
}
