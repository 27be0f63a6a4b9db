package com.mirabex.media.utils.packets;

/**
 * Kind of a packet read from a {@link com.mirabex.media.utils.BasePacketInputStream}; readers tell
 * the kinds apart by class.
 */
public class PacketType {
}
