/*
 * A fixed-capacity circular byte buffer with synchronized reads and writes. Writes store only what
 * fits and reads return only what is present, so neither waits. readPos points at the oldest byte
 * and writePos at the newest, both -1 when empty, and each operation that removes the last byte
 * resets them to -1.
 */
package com.mirabex.media.utils;

import java.io.IOException;

public class ByteQueue {

    private static final int SIZE = 8192;
    private byte[] buffer;
    private int writePos;
    private int readPos;

    public synchronized int available() {
        return getElementCount();
    }

    public ByteQueue(int size) {
        if (size < 1)
            throw new IllegalArgumentException();
        buffer = new byte[size];
        writePos = -1;
        readPos = -1;
    }

    public ByteQueue() {
        this(SIZE);
    }

    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    /**
     * Counts across the wrap when writePos is behind readPos: with size 8, readPos 6 and writePos
     * 1 the queue holds indices 6, 7, 0 and 1, and 8 + 1 - 5 = 4. Equal positions mean one byte,
     * so a full queue has a count equal to the size.
     */
    public int getElementCount() {
        if (readPos == -1) {
            return 0;
        }
        if (writePos >= readPos) {
            return writePos - readPos + 1;
        } else {
            return buffer.length + 1 - (readPos - writePos);
        }
    }

    /**
     * Returns 1 when the byte was stored and 0 when the queue is full.
     */
    private int writeToBuffer(byte value) {
        if (buffer.length - getElementCount() > 0) {
            if (writePos == -1) {
                writePos = 0;
                readPos = 0;
            } else if (writePos == buffer.length - 1) {
                writePos = 0;
            } else {
                writePos++;
            }
            buffer[writePos] = value;
            return 1;
        }
        return 0;
    }

    private int readFromBuffer() {
        int count = getElementCount();
        if (count > 0) {
            // Masked to 0..255 so that -1 can only mean the queue is empty.
            int result = buffer[readPos] & 0xFF;
            if (count == 1) {
                writePos = -1;
                readPos = -1;
            } else if (readPos == buffer.length - 1) {
                readPos = 0;
            } else {
                readPos++;
            }
            return result;
        } else return -1;
    }

    /**
     * Returns the number stored, which is less than count when space runs out and 0 when the queue
     * is full or count is not positive. For example, with size 8, readPos 5, writePos 6 and count
     * 5, writePos moves to 7, one byte lands there, the other four go to 0..3, and writePos ends
     * at 3.
     */
    public synchronized int write(byte[] buffer, int offset, int count) {
        int freeCount = getSize() - getElementCount();
        if (freeCount == 0 || count <= 0) {
            return 0;
        }

        count = Math.min(freeCount, count);

        if (writePos == -1) {
            writePos = 0;
            readPos = 0;
        } else if (writePos == this.buffer.length - 1) {
            writePos = 0;
        } else {
            writePos++;
        }

        int len = Math.min(this.buffer.length - writePos, count);
        System.arraycopy(buffer, offset, this.buffer, writePos, len);
        writePos += len - 1;

        if (len < count) {
            System.arraycopy(buffer, offset + len, this.buffer, 0, count - len);
            writePos = count - len - 1;
        }

        return count;
    }

    public synchronized int write(int value) throws IOException {
        return writeToBuffer((byte) value);
    }

    public synchronized int read() throws IOException {
        return readFromBuffer();
    }

    public synchronized void clear() {
        writePos = -1;
        readPos = -1;
    }

    public int getSize() {
        return buffer.length;
    }

    /**
     * Returns -1 only when the queue is empty; otherwise it returns up to count bytes, copied in
     * at most two pieces across the wrap.
     */
    public synchronized int read(byte[] buffer, int offset, int count) {
        int availableData = getElementCount();
        if (availableData == 0) {
            return -1;
        }

        count = Math.min(availableData, count);

        int len = Math.min(count, this.buffer.length - readPos);
        System.arraycopy(this.buffer, readPos, buffer, offset, len);
        readPos += len;

        if (len < count) {
            System.arraycopy(this.buffer, 0, buffer, offset + len, count - len);
            readPos = count - len;
        }

        if (readPos == this.buffer.length) {
            readPos = 0;
        }

        // Everything was removed, so the positions go back to the empty marker.
        if (count == availableData) {
            writePos = -1;
            readPos = -1;
        }

        return count;

    }

    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    /**
     * Skips only counts from 1 to size - 1, by reading into a throwaway array. It returns the read
     * result, which is -1 when the queue is empty.
     */
    public long skip(long count) throws IOException {
        if (count > 0 && count < buffer.length) {
            byte[] skip = new byte[(int) count];
            return read(skip);
        }
        return 0;
    }
}
