package com.mirabex.media.utils.packets;

/**
 * The stream has ended; no more bytes follow.
 */
public class EndOfStreamPacketType extends PacketType {
}
