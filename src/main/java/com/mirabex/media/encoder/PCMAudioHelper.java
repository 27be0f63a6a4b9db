/*
 * Reads and writes raw short samples inside a 44-byte RIFF/WAVE header. A read session opens the
 * file, parses the header with Header.load through SpecialInputStream, then readSomeSamples pulls
 * shorts until end of file is signalled by EndOfPCMFIleException, and stopReadFromFile closes the
 * stream. A write session writes a header with a data size of 0, appends samples while adding
 * their byte count to header.subchunk2Size, and stopWriteToFile closes the stream and then reopens
 * the file by path to patch the two size fields. Starting either session replaces the shared
 * header and path fields.
 */
package com.mirabex.media.encoder;

import com.axhive.logging.LogFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class provide a way to work with raw PCM audio
 */
public class PCMAudioHelper {
    /**
     * Kept so stopWriteToFile can reopen the same file and patch the header sizes after the
     * buffered stream is closed.
     */
    private String path;
    /**
     * Null until the first start call, which is the case calculateDuration checks for; while
     * writing, its subchunk2Size holds the data bytes counted so far.
     */
    private Header header;
    private SpecialInputStream inputStream;
    private SpecialOutputStream outputStream;

    public Header getHeader() {
	return header;
    }

    /**
     * Returns true only when the file opened and every header field was read; on false the header
     * is a fresh default object, and the stream is closed if it was opened. Multibyte fields are
     * decoded in the host's native byte order.
     */
    public boolean startReadFromFile(String path) {

	// Replaced before opening so getHeader never returns values from an earlier session after a
	// failed start.
	header = new Header();

	try {
	    this.path = path;
	    this.inputStream = new SpecialInputStream(new BufferedInputStream(
		    new FileInputStream(path)), ByteOrder.nativeOrder());
	} catch (FileNotFoundException e) {
	    LogFactory.get().e(PCMAudioHelper.class,
		    "Fail to open file: " + path, e);
	    return false;
	}

	// A file shorter than the header makes one of the reads come up short, which arrives as
	// EndOfPCMFIleException rather than IOException.
	try {
	    header.load(inputStream);
	    return true;
	} catch (EndOfPCMFIleException e) {
	    LogFactory.get().e(PCMAudioHelper.class, "Fail read header");
	    try {
		this.inputStream.close();
	    } catch (IOException e1) {
		LogFactory.get().e(PCMAudioHelper.class, "Fail to load header",
			e1);
	    }
	    return false;
	} catch (IOException e) {
	    try {
		this.inputStream.close();
	    } catch (IOException e1) {
		LogFactory.get().e(PCMAudioHelper.class, "Fail to load header",
			e1);
	    }
	    return false;
	}
    }

    /**
     * Fills samples from index offset up to but not including index len, so len is an end index,
     * not a count: offset 10 and len 50 ask for 40 samples. Returns the number stored, which is
     * fewer if the file ends first (0 when already at the end), or -1 on any other error.
     */
    public int readSomeSamples(short[] samples, int len, int offset) {
	int i = offset;
	try {
	    for (; i < len; i++) {
		samples[i] = inputStream.readShort();
	    }
	} catch (EndOfPCMFIleException e) {
	    // readShort throws before the assignment, so i is the first unfilled slot and i - offset
	    // counts only complete samples.
	    return i - offset;
	} catch (Exception e) {
	    LogFactory.get().e(PCMAudioHelper.class, "Fail to save samples", e);
	    return -1;
	}
	return len - offset;
    }

    public boolean stopReadFromFile() {
	boolean result;

	try {
	    inputStream.close();
	    result = true;
	} catch (Exception e) {
	    LogFactory.get().e(PCMAudioHelper.class, "Fail to close input file");
	    result = false;
	}
	System.gc();
	return result;
    }

    /**
     * The data size starts at 0 because the sample count is not known yet; stopWriteToFile patches
     * it. Returns false if the file cannot be created or the header write fails, in which case the
     * stream is closed.
     */
    public boolean startWriteToFile(String path, int numChannels,
	    int sampleRate, int bits) {
	header = new Header();
	header.bitsPerSample = (short) bits;
	header.numChannels = (short) numChannels;
	header.sampleRate = sampleRate;
	header.subchunk2Size = 0;
	this.path = path;

	try {
	    outputStream = new SpecialOutputStream(new BufferedOutputStream(
		    new FileOutputStream(path)), ByteOrder.nativeOrder());
	} catch (FileNotFoundException e) {			
	    LogFactory.get().e(PCMAudioHelper.class,
		    "Fail to open file: " + path, e);
	    return false;			
	}

	try {
	    header.save(outputStream);
	    return true;
	} catch (IOException e) {
	    try {
		outputStream.close();			
	    } catch (IOException e1) {
                LogFactory.get().e(PCMAudioHelper.class, "Fail to save header", e1);
	    }
	    return false;
	}
    }

    /**
     * Writes samples[0..size-1] and flushes after each call. subchunk2Size grows by two bytes per
     * sample, so size 441 adds 882; on failure it returns false without adding to it.
     */
    public boolean writeSomeSamples(short[] samples, int size) {
	try {
            for (int i = 0; i < size; i++) {
                outputStream.writeShort(samples[i]);
            }				
            outputStream.flush();				
            header.subchunk2Size += 2*size;
            return true;
	} catch (Exception e) {
	    LogFactory.get().e(PCMAudioHelper.class, "Fail to save samples", e);
	    return false;
	}    		
    }

    /**
     * Closing first pushes all buffered bytes to disk, so the patch below lands on a file of full
     * length, and the patch is skipped when closing fails. With 882 data bytes, offset 4 receives
     * 918 and offset 40 receives 882.
     */
    public boolean stopWriteToFile() {
	boolean result;

	try {
	    outputStream.close();					
	    result = true;					
	} catch (Exception e) {
	    LogFactory.get().e(PCMAudioHelper.class, "Fail to close output file");
	    result = false;
	}

	if (result) {
	    try {
		RandomAccessFile raf = new RandomAccessFile(path, "rw");

		// RandomAccessFile writes big-endian, the WAV sizes are little-endian
		raf.seek(4);
		raf.writeInt(Integer.reverseBytes(header.getChunkSize()));

		// The data size follows 4+4+4+4+4+16+4 = 40 bytes: the RIFF id, RIFF size, "WAVE", fmt id,
		// fmt size, the 16-byte fmt body and the "data" id.
		raf.seek(40);
		raf.writeInt(Integer.reverseBytes(header.subchunk2Size));

		raf.close();
	    } catch (Exception e) {
                LogFactory.get().e(PCMAudioHelper.class, "Fail to update file");
		result = false;
	    }
	}

	System.gc();
	return result;    	
    }

    /**
     * Returns the data length in whole milliseconds: 88200 data bytes at 44100 Hz, one channel and
     * 16 bits give a byte rate of 88200, so 1.0 s and 1000. Returns -1 only before any start call.
     */
    public int calculateDuration() {
	if (header != null) {
            float sec = (float) header.subchunk2Size / header.getByteRate();
            return (int) (sec * 1000.0f);
	} else {
            return -1;
	}
    }

    /**
     * In-memory form of the 44-byte header, with load and save visiting the fields in file order.
     * Byte rate and block align are computed from sampleRate, numChannels and bitsPerSample and
     * are not stored.
     */
    public static class Header {

        public char[] chunkId = new char[] { 'R', 'I', 'F', 'F' };
        public char[] format = new char[] { 'W', 'A', 'V', 'E' };
        public char[] subchunk1Id = new char[] { 'f', 'm', 't', ' ' };
        /**
         * Load overwrites this array with the id read from the file, for this Header instance only.
         */
        public char[] subchunk2Id = new char[] { 'd', 'a', 't', 'a' };
        public int subchunk1Size = 16;
        public int subchunk2Size;
        public short audioFormat = 1;
        public short numChannels;
        public int sampleRate;
        /**
         * For 44100 Hz, stereo, 16 bits: 44100*2*16/8 = 176400 bytes per second.
         */
        public int getByteRate() {
                return sampleRate*numChannels*bitsPerSample/8;
        }
        /**
         * Does nothing: load reads the stored byte rate only to step past it, and getByteRate
         * recomputes it; setBlockAlign works the same way.
         */
        public void setByteRate(int value) {}
        public short getBlockAlign() {
                return (short) (numChannels*bitsPerSample/8);
        }
        public void setBlockAlign(short value) {}
        public short bitsPerSample;

        /**
         * 36 is the 44-byte header minus the 8 bytes of the RIFF id and of this size field itself.
         */
        public int getChunkSize() {
                return 36 + subchunk2Size;
        }
        public void setChunkSize(int value) {
                subchunk2Size = value - 36;
        }

        /**
         * A short read anywhere throws EndOfPCMFIleException and leaves the fields read before it
         * already overwritten. Ids are copied byte by byte as chars without checking them, so any
         * input of at least 44 bytes loads without error.
         */
        public void load(SpecialInputStream stream) throws IOException, EndOfPCMFIleException {
            chunkId[0] = (char) stream.readByte();
            chunkId[1] = (char) stream.readByte();
            chunkId[2] = (char) stream.readByte();
            chunkId[3] = (char) stream.readByte();
            // This sets subchunk2Size to value - 36, but the data size read at the end replaces
            // it.
            setChunkSize(stream.readInt());

            format[0] = (char) stream.readByte();
            format[1] = (char) stream.readByte();
            format[2] = (char) stream.readByte();
            format[3] = (char) stream.readByte();

            subchunk1Id[0] = (char) stream.readByte();
            subchunk1Id[1] = (char) stream.readByte();
            subchunk1Id[2] = (char) stream.readByte();
            subchunk1Id[3] = (char) stream.readByte();
            subchunk1Size = stream.readInt();

            audioFormat = stream.readShort();
            numChannels = stream.readShort();
            sampleRate = stream.readInt();
            setByteRate(stream.readInt());
            setBlockAlign(stream.readShort());
            bitsPerSample = stream.readShort();

            subchunk2Id[0] = (char) stream.readByte();
            subchunk2Id[1] = (char) stream.readByte();
            subchunk2Id[2] = (char) stream.readByte();
            subchunk2Id[3] = (char) stream.readByte();
            subchunk2Size = stream.readInt();
        }

        /**
         * Writes exactly 44 bytes in the order load reads them, casting each id char to one byte;
         * multibyte values use the stream's byte order.
         */
        public void save(SpecialOutputStream stream) throws IOException {
            stream.writeByte((byte)chunkId[0]);
            stream.writeByte((byte)chunkId[1]);
            stream.writeByte((byte)chunkId[2]);
            stream.writeByte((byte)chunkId[3]);
            stream.writeInt(getChunkSize());

            stream.writeByte((byte)format[0]);
            stream.writeByte((byte)format[1]);
            stream.writeByte((byte)format[2]);
            stream.writeByte((byte)format[3]);

            stream.writeByte((byte)subchunk1Id[0]);
            stream.writeByte((byte)subchunk1Id[1]);
            stream.writeByte((byte)subchunk1Id[2]);
            stream.writeByte((byte)subchunk1Id[3]);
            stream.writeInt(subchunk1Size);

            stream.writeShort(audioFormat);
            stream.writeShort(numChannels);
            stream.writeInt(sampleRate);
            stream.writeInt(getByteRate());
            stream.writeShort(getBlockAlign());
            stream.writeShort(bitsPerSample);

            stream.writeByte((byte)subchunk2Id[0]);
            stream.writeByte((byte)subchunk2Id[1]);
            stream.writeByte((byte)subchunk2Id[2]);
            stream.writeByte((byte)subchunk2Id[3]);
            stream.writeInt(subchunk2Size);
        }
    }

    /**
     * Decodes fixed-width values through one reusable ByteBuffer per width, in the order given to
     * the constructor. A read that returns fewer bytes than the width, including -1 at end of
     * stream, throws EndOfPCMFIleException.
     */
    public static class SpecialInputStream extends FilterInputStream {
        private ByteBuffer buffer2;
        private ByteBuffer buffer4;
        private ByteBuffer buffer8;
        private byte[] buffer1 = new byte[1];

        public SpecialInputStream(InputStream in, ByteOrder order) {
            super(in);
            buffer2 = ByteBuffer.allocate(2).order(order);
            buffer4 = ByteBuffer.allocate(4).order(order);
            buffer8 = ByteBuffer.allocate(8).order(order);			
        }

        public short readShort() throws IOException, EndOfPCMFIleException {
            // The backing array is filled directly, bypassing the buffer's position; getShort
            // decodes from position 0, and flip sets the position back to 0 so the next call
            // decodes the freshly read bytes.
            if (in.read(buffer2.array()) < 2) {
                throw new EndOfPCMFIleException();
            } else {
                short result = buffer2.getShort();
                buffer2.flip();
                return result;								
            }
        }

        public int readInt() throws IOException, EndOfPCMFIleException {
            if (in.read(buffer4.array()) < 4) {
                throw new EndOfPCMFIleException();
            } else {
                int result = buffer4.getInt();
                buffer4.flip();
                return result;								
            }
        }

        public long readLong() throws IOException, EndOfPCMFIleException {
            if (in.read(buffer8.array()) < 8) {
                throw new EndOfPCMFIleException();
            } else {
                long result = buffer8.getLong();
                buffer8.flip();
                return result;								
            }
        }

        public byte readByte() throws IOException, EndOfPCMFIleException {
            if (in.read(buffer1) < 1) {
                throw new EndOfPCMFIleException();
            } else {
                return buffer1[0];								
            }
        }
    }

    public static class EndOfPCMFIleException extends Exception {
    }

    /**
     * Each write puts the value at position 0 of a reusable buffer, sends the whole backing array,
     * and flip rewinds the position to 0 for the next call.
     */
    public static class SpecialOutputStream extends FilterOutputStream {
        private ByteBuffer buffer2;
        private ByteBuffer buffer4;
        private ByteBuffer buffer8;

        public SpecialOutputStream(OutputStream out, ByteOrder order) {
            super(out);
            buffer2 = ByteBuffer.allocate(2).order(order);                        
            buffer4 = ByteBuffer.allocate(4).order(order);            
            buffer8 = ByteBuffer.allocate(8).order(order);            
        }

        public void writeShort(short value) throws IOException {
            buffer2.putShort(value);
            out.write(buffer2.array());
            buffer2.flip(); 

        }

        public void writeInt(int value) throws IOException {
            buffer4.putInt(value);
            out.write(buffer4.array());
            buffer4.flip();
        }

        public void writeLong(long value) throws IOException {
            buffer8.putLong(value);
            out.write(buffer8.array());
            buffer8.flip();
        }

        /**
         * Only the low 8 bits of value reach the stream.
         */
        public void writeByte(byte value) throws IOException {
            out.write(value);
        }
    }
}
