/*
 * Splits a byte stream in which a metadata block follows every fixed number of audio bytes, so
 * callers get only the audio bytes and each block becomes a key/value map. read limits each
 * underlying read so it stops exactly at a block boundary. It then reads a one-byte length and the
 * block, and parses the block with parseMetadata before returning. A reconnection packet from the
 * wrapped stream replaces the spacing and resets the countdown; end-of-stream and other packets
 * are handed back to the caller.
 */
package com.mirabex.media;

import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.PacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;
import com.axhive.logging.LogFactory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Input stream instance.
 *
 */
public class AudioInputStream implements BasePacketInputStream {

    /**
     * Source of all packets; close and getContentType are forwarded to it.
     */
    private final BasePacketInputStream inputStream;

    /**
     * Audio bytes between two metadata blocks; 0 or less means reads are never split for metadata.
     */
    private int metadataOffset = 0;

    /**
     * Audio bytes left before the next block; it drops by each audio read and is reset to
     * metadataOffset when it reaches 0 or after a reconnection.
     */
    private int metadataOffsetCurrent = 0;

    /**
     * Grown when a block is longer than it, never shrunk.
     */
    private byte[] metadataBuffer;

    /**
     * Last parsed block; null until the first block with a non-zero length is read, and unchanged
     * by blocks of length 0.
     */
    private Map<String, String> metadata;

    private byte[] metadataLengthBuffer = new byte[1];

    private static final boolean DEBUG = false;

    private Runnable onMetadataChanged;

    private Runnable onMetadataOffsetChanged;

    private Runnable onReconnected = null;

    /**
     * Text of the last block, compared case-insensitively with each new one so that only changes
     * are logged; lastMetadataCounter counts the repeats.
     */
    private String lastReceivedMetadata = "";

    private int lastMetadataCounter = 0;

    /**
     * Creates instance of {@link AudioInputStream}.
     *
     * @param stream           core stream
     * @param metadataOffset   metadata offset.
     * @param metaDataMaxSize  metadata max size in bytes.
     */
    public AudioInputStream(BasePacketInputStream stream, int metadataOffset, int metaDataMaxSize) {
        inputStream = stream;
        this.metadataOffset = metadataOffset;
        this.metadataOffsetCurrent = metadataOffset;
        metadataBuffer = new byte[metaDataMaxSize];
    }

    /**
     * Runs synchronously inside read, after getMetadata already returns the new map.
     */
    public void setOnMetadataChanged(Runnable onMetadataChanged) {
        this.onMetadataChanged = onMetadataChanged;
    }

    @Override
    public ReadResult read(byte[] data, int offset, int requestSize) {

        PacketType packetType = new EndOfStreamPacketType();
        int result = 0;
        int bytesRead = 0;

        boolean readCompleted = false;
        do {
            ReadResult readResult;
            if (metadataOffset > 0) {
                // Asking for at most the bytes left keeps metadata out of the caller's buffer:
                // with spacing 16000, 100 left and a 4096-byte request, only 100 bytes are read.
                readResult = inputStream.read(data, offset, Math.min(requestSize, metadataOffsetCurrent));
                bytesRead = readResult.getReadBytes();
                packetType = readResult.getPacketType();
            } else {
                readResult = inputStream.read(data, offset, requestSize);
                bytesRead = readResult.getReadBytes();
                packetType = readResult.getPacketType();
            }
            ReadResult readActivePacketResult = null;

            // Nothing was delivered, so the loop reads again with the new spacing; readCompleted
            // is still false, so continue repeats the do-while.
            if (packetType.getClass() == ReconnectedPacketType.class) {
                metadataOffset = ((ReconnectedPacketType) packetType).metaDataOffset;
                metadataOffsetCurrent = metadataOffset;
                fireOnMetadataOffsetChanged();
                fireOnReconnection(((ReconnectedPacketType) packetType).numberOfReconnections);
                continue;
            } else if (packetType.getClass() == DataPacketType.class) {
                result = bytesRead;
            } else {
                // Any other packet, such as end of stream, ends the call and is returned with its
                // own byte count.
                result = readResult.getReadBytes();
                packetType = readResult.getPacketType();
                readCompleted = true;
                continue;
            }

            // Only audio bytes reach this point, so the countdown drops by exactly what the caller
            // received.
            metadataOffsetCurrent -= bytesRead;

            if (metadataOffset > 0 && metadataOffsetCurrent == 0) {

                // Reset before the block is read so the next call starts a fresh run of audio.
                metadataOffsetCurrent = metadataOffset;

                // Repeats while data packets arrive with no byte; a reconnection or other packet
                // ends the loop, and the block is then skipped.
                do {
                    readActivePacketResult = inputStream.read(metadataLengthBuffer, 0, 1);

                    if (readActivePacketResult.getPacketType().getClass() == ReconnectedPacketType.class) {
                        metadataOffset = ((ReconnectedPacketType) readActivePacketResult.getPacketType()).metaDataOffset;
                        metadataOffsetCurrent = metadataOffset;
                        fireOnReconnection(((ReconnectedPacketType) readActivePacketResult.getPacketType()).numberOfReconnections);
                    } else if (readActivePacketResult.getPacketType().getClass() == DataPacketType.class) {
                        if (readActivePacketResult.getReadBytes() == 0) {
                            LogFactory.get().w(AudioInputStream.class, "Can't read length of metadata");
                        }
                    } else {
                        LogFactory.get().e(AudioInputStream.class, "Packet " + readActivePacketResult.getPacketType() + " comes instead of metadata. So " + readResult.getReadBytes() + " bytes was lost.");
                        // The caller now gets this packet's type and count in place of the audio
                        // count already copied into data.
                        result = readActivePacketResult.getReadBytes();
                        packetType = readActivePacketResult.getPacketType();
                    }
                } while ( readActivePacketResult.getPacketType().getClass() == DataPacketType.class &&  readActivePacketResult.getReadBytes() < 1);


                // After a reconnection during the length read the type is not data, so no block is
                // read and the audio count is returned.
                if (readActivePacketResult.getPacketType().getClass() == DataPacketType.class) {
                    int metadataBytesCount = 0;
                    // A Java byte is signed, so it is masked to read values 128..255 as unsigned.
                    metadataBytesCount = metadataLengthBuffer[0] & 0xFF;
                    // Length 0 means no new metadata: nothing is parsed and no callback runs.
                    if (metadataBytesCount > 0) {

                        // Length byte counts 16-byte units, e.g. 3 means 48 bytes; at most 255*16
                        // = 4080 bytes.
                        int metadataLength = metadataBytesCount * 16;
                        int metadataBytesRead = 0;
                        if (metadataLength > metadataBuffer.length) {
                            metadataBuffer = new byte[metadataLength];
                        }

                        // One read may return fewer bytes than asked, so this loops until the
                        // block is complete and stops early on any non-data packet.
                        do {
                            readActivePacketResult = inputStream.read(metadataBuffer, metadataBytesRead, metadataLength - metadataBytesRead);
                            if (readActivePacketResult.getPacketType().getClass() == ReconnectedPacketType.class) {
                                metadataOffset = ((ReconnectedPacketType) readActivePacketResult.getPacketType()).metaDataOffset;
                                metadataOffsetCurrent = metadataOffset;
                                fireOnReconnection(((ReconnectedPacketType) readActivePacketResult.getPacketType()).numberOfReconnections);
                            } else if (readActivePacketResult.getPacketType().getClass() == DataPacketType.class) {
                                metadataBytesRead += readActivePacketResult.getReadBytes();
                            } else {
                                LogFactory.get().e(AudioInputStream.class, "Packet " + readActivePacketResult.getPacketType() + " comes instead of metadata. So " + readResult.getReadBytes() + metadataBytesRead + " bytes was lost.");
                                result = readActivePacketResult.getReadBytes();
                                packetType = readActivePacketResult.getPacketType();
                            }

                        } while (readActivePacketResult.getPacketType().getClass() == DataPacketType.class && metadataBytesRead < metadataLength);

                        if (readActivePacketResult.getPacketType().getClass() == DataPacketType.class) {
                            try {
                                metadata = parseMetadata(new String(metadataBuffer, 0, metadataLength, "utf-8"));

                                String metadataStr;
                                if (null == metadata) {
                                    metadataStr = "<null>";
                                } else if (metadata.size() > 0) {
                                    metadataStr = metadata.toString();
                                } else {
                                    metadataStr = "";
                                }

                                // An empty map gives "", which equals the initial value, so an
                                // empty first block counts as a repeat and is not logged.
                                if (lastReceivedMetadata.equalsIgnoreCase(metadataStr)) {
                                    lastMetadataCounter++;
                                } else {
                                    LogFactory.get().i(AudioInputStream.class, "read new metadata, previous (" + lastMetadataCounter + "): <" + lastReceivedMetadata + ">, new metadata : <" + metadataStr + ">");
                                    lastMetadataCounter = 1;
                                    lastReceivedMetadata = metadataStr;
                                }

                                // Runs for every parsed block, repeated or not.
                                if (onMetadataChanged != null) {
                                    onMetadataChanged.run();
                                }
                            } catch (UnsupportedEncodingException e) {
                                LogFactory.get().e(AudioInputStream.class, "Can't find UTF-8", e);
                            }
                        }
                    }
                }
            }
            readCompleted = true;
        } while (!readCompleted);

        return new ReadResult(packetType, result);
    }

    /**
     * Reads entries of the form key='value' separated by ';'; keys are letters only, and a later
     * duplicate key overwrites an earlier one.
     */
    public Map<String, String> parseMetadata(String data) {
        Map<String, String> result = new HashMap<String, String>();

        String regExp = "^\\s*([a-zA-Z]+)\\s*=\\s*\\'(.*?)\\'\\s*$";

        // Limit -1 keeps trailing empty tokens; "StreamTitle='A - B';StreamUrl='';" gives
        // "StreamTitle='A - B", "StreamUrl='" and "".
        String[] tokens = data.split("';", -1);

        Pattern pattern = Pattern.compile(regExp);
        for (int i = 0; i < tokens.length; i++) {

            // The quote removed by the split is put back on all but the last token, so
            // "StreamTitle='A - B'" matches with value "A - B" and "StreamUrl=''" with an empty
            // value.
            Matcher matcher = pattern.matcher(tokens[i] + (i < tokens.length - 1 ? "'" : ""));

            if (matcher.find()) {
                result.put(matcher.group(1), matcher.group(2));
            }
        }

        return result;
    }

    /**
     * Can change after a reconnection; onMetadataOffsetChanged fires only for reconnections met
     * during the audio read, not during a metadata read.
     */
    public int getMetadataOffset() {
        return metadataOffset;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public void close() throws Exception {
        inputStream.close();
    }

    @Override
    public String getContentType() throws InterruptedException{
        return inputStream.getContentType();
    }

    public Runnable getOnReconnected() {
        return onReconnected;
    }

    public void setOnMetadataOffsetChanged(Runnable onMetadataOffsetChanged) {
        this.onMetadataOffsetChanged = onMetadataOffsetChanged;
    }

    public void setOnReconnected(Runnable onReconnected) {
        this.onReconnected = onReconnected;
    }

    /**
     * The callback runs only when the reported count is above 1.
     */
    private void fireOnReconnection(int numberOfReconnections) {
        if (numberOfReconnections > 1 && getOnReconnected() != null) {
            getOnReconnected().run();
        }
    }

    private void fireOnMetadataOffsetChanged() {
        if (onMetadataOffsetChanged != null) {
            onMetadataOffsetChanged.run();
        }
    }
}
