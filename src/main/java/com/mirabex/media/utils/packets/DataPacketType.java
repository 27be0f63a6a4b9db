package com.mirabex.media.utils.packets;

/**
 * The read delivered stream bytes.
 */
public class DataPacketType extends PacketType {
}
