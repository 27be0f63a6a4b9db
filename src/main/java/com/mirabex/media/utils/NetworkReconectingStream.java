/*
 * Turns a ReconnectingStreamProvider into a sequence of typed packets. Each read yields one of
 * four packets: data with a byte count, an end-of-stream marker, a reconnected notice or a fatal
 * error, and every non-data packet reports 0 bytes. A cleared stream or a failed read leads to a
 * call to tryCreateStream, so callers learn about reconnections from the packet type rather than
 * from exceptions.
 */
package com.mirabex.media.utils;

import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;
import com.axhive.logging.LogFactory;

/**
 * This class combine network stream and packet stream. Packet stream allow to
 * separate basic data (such as data, end of stream, fatal) from network packets
 * by single reading operation.
 */
public class NetworkReconectingStream implements BasePacketInputStream {

    public final static int PACKET_DATA = 0;
    public final static int PACKET_FATAL = 1;
    public final static int PACKET_RECONNECTED = 2;
    public final static int PACKET_END_OF_STREAM = 3;

    private ReconnectingStreamProvider netInterface;

    public NetworkReconectingStream(ReconnectingStreamProvider netInterface) {
        this.netInterface = netInterface;
    }

    /**
     * Each branch assigns result, so the return value is not null. A negative count from the
     * provider becomes end of stream, and zero or more becomes data.
     */
    public ReadResult read(byte[] buf, int offset, int length) {
        ReadResult result = null;

        // if stream storage is clear we should try to create stream again and if
        // it is failed then a fatal packet is returned.
        if (netInterface.isStreamClear()) {
            if (netInterface.tryCreateStream()) {
                ReconnectedPacketType ps = new ReconnectedPacketType();
                ps.metaDataOffset = getMetaDataOffset();
                ps.numberOfReconnections = netInterface.getReconnectionsCount();

                result = new ReadResult(ps, 0);
            } else {
                FatalPacketType ps = new FatalPacketType();
                ps.message = "Can`t create stream";

                result = new ReadResult(ps, 0);
            }
        } else {
            try {
                int readed = netInterface.read(buf, offset, length);
                if (readed >= 0) {
                    result = new ReadResult(new DataPacketType(), readed);
                } else {
                    result = new ReadResult(new EndOfStreamPacketType(), 0);
                }
            } catch (Exception e) {
                LogFactory.get().w(NetworkReconectingStream.class,
                        "Can't read from stream", e);

                // A failure while closing is only logged, so clearing and the reconnect attempt
                // still run.
                try {
                    netInterface.closeStream();                	
                } catch (Exception e1) {
                    LogFactory.get().w(NetworkReconectingStream.class, "Can't close stream", e1);
                    e1.printStackTrace();
                }
                netInterface.clearStream();

                if (!netInterface.tryCreateStream()) {
                    FatalPacketType ps = new FatalPacketType();
                    ps.message = "Can`t create stream";
                    result = new ReadResult(ps, 0);
                } else {
                    ReconnectedPacketType ps = new ReconnectedPacketType();
                    ps.metaDataOffset = getMetaDataOffset();
                    result = new ReadResult(ps, 0);
                }
            }
        }
        return result;
    }
    
    public int getMetaDataOffset() {
    	return netInterface.getMetaDataOffset();
    }

    public String getContentType() {
        return netInterface.getContentType();
    }

    /**
     * Closes only when the provider holds a stream, so calling this with no stream does nothing.
     */
    public void close() throws Exception {
        if (!netInterface.isStreamClear()) {
            netInterface.closeStream();
        }
    }
}
