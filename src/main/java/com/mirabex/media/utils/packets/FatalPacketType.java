package com.mirabex.media.utils.packets;

/**
 * The stream failed and could not be reopened.
 */
public class FatalPacketType extends PacketType {
    /**
     * Describes the failure; this is the only data the packet carries.
     */
    public String message;
}
