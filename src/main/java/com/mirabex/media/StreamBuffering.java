/*
 * One download thread fills the chunk queue while readers take from it. All shared fields except
 * closed are read and written under this object's monitor, and waiters are coordinated with wait
 * and notifyAll. The download thread waits while paused, read() waits while buffering, and
 * getContentType() waits until connected. Unless startDownloadAtOnce is set, the first read() or
 * getContentType() starts the thread. close() sets closed, which stops both sides.
 */
package com.mirabex.media;

import com.axhive.logging.LogFactory;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.StreamBufferingListener;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.PacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;

import java.util.ArrayDeque;

/**
 * Downloads a packet stream on its own thread into a buffer of up to totalSize bytes and hands the
 * packets on in order. Reads wait until startPlay bytes are in (again after the buffer ran dry),
 * reporting the percentage reached; the download pauses when the buffer is full and resumes once
 * fewer than resumeDownload bytes are left. A fatal or end-of-stream packet ends the download and
 * is returned once the bytes before it are read.
 */
public class StreamBuffering implements BasePacketInputStream {

    /**
     * Upper limit of one network read; each read is also capped by the free space left in the
     * buffer.
     */
    private static final int READ_SIZE = 8192;

    /**
     * One received packet. data is null for packets that carry no bytes. position counts the bytes
     * already handed out, so a partly read chunk stays at the head of the queue.
     */
    private static class Chunk {
        final PacketType type;
        final byte[] data;
        int position;

        Chunk(PacketType type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private final NetworkReconectingStream stream;
    private final int totalSize;
    private final int resumeDownload;
    private final int startPlay;
    private final ArrayDeque<Chunk> chunks = new ArrayDeque<Chunk>();
    private StreamBufferingListener bufferingListener;
    private Thread thread;
    /**
     * Bytes queued but not yet read: download adds to it and read subtracts from it.
     */
    private int buffered;
    /**
     * Starts at -1, so the first percentage is always reported.
     */
    private int lastPercent = -1;
    /**
     * Starts true, so no read returns data until startPlay bytes are in.
     */
    private boolean buffering = true;
    private boolean paused;
    private boolean connected;
    private boolean finished;
    /**
     * Volatile because the download loop checks it outside the lock.
     */
    private volatile boolean closed;

    public StreamBuffering(NetworkReconectingStream stream, int totalSize, int resumeDownload, int startPlay, boolean startDownloadAtOnce) {
        this.stream = stream;
        this.totalSize = totalSize;
        this.resumeDownload = resumeDownload;
        // Capped so buffering can end, because the download pauses at totalSize. For example,
        // totalSize 65536 and startPlay 100000 give a start threshold of 65536.
        this.startPlay = Math.min(startPlay, totalSize);
        if (startDownloadAtOnce) {
            startThread();
        }
    }

    public void setBufferingListener(StreamBufferingListener bufferingListener) {
        this.bufferingListener = bufferingListener;
    }

    public synchronized boolean isThreadInWork() {
        return thread != null && thread.isAlive();
    }

    /**
     * Starts the download unless it was started before.
     */
    public synchronized void startThread() {
        // Starts the thread at most once, and never after close.
        if (thread == null && !closed) {
            thread = new Thread(this::download, "StreamBuffering");
            thread.start();
        }
    }

    private void download() {
        byte[] buffer = new byte[READ_SIZE];
        try {
            while (!closed) {
                int toRead;
                synchronized (this) {
                    // Released by read() once the buffer has drained below resumeDownload, or by
                    // close().
                    while (paused && !closed) {
                        wait();
                    }
                    // Never zero after the wait, because paused is set whenever buffered reaches
                    // totalSize. For example, totalSize 20000 and buffered 15000 give toRead 5000.
                    toRead = Math.min(READ_SIZE, totalSize - buffered);
                }
                // Read outside the lock, so readers can keep draining while the network read
                // blocks.
                ReadResult result = stream.read(buffer, 0, toRead);
                PacketType type = result.getPacketType();
                synchronized (this) {
                    // If close() ran during the blocking read, the result is dropped.
                    if (closed) {
                        break;
                    }
                    if (type instanceof DataPacketType) {
                        int count = result.getReadBytes();
                        if (count > 0) {
                            // Copied because buffer is reused by the next network read.
                            byte[] data = new byte[count];
                            System.arraycopy(buffer, 0, data, 0, count);
                            chunks.add(new Chunk(type, data));
                            buffered += count;
                            paused = buffered >= totalSize;
                        }
                    } else {
                        chunks.add(new Chunk(type, null));
                        // A reconnection is queued and the download goes on; any other packet
                        // without data ends the download.
                        finished = !(type instanceof ReconnectedPacketType);
                    }
                    // Set after any result, which releases getContentType().
                    connected = true;
                    updateBuffering();
                    // Wakes read() waiting on buffering and getContentType() waiting on connected.
                    notifyAll();
                    if (finished) {
                        LogFactory.get().i(StreamBuffering.class, "Download ended with " + type.getClass().getSimpleName());
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            LogFactory.get().i(StreamBuffering.class, "Download interrupted");
        }
        // Reached on every exit from the loop, including interruption.
        closeStream();
    }

    /**
     * Leaves the buffering state once enough is in (or nothing more will come) and reports the
     * percentage while buffering.
     */
    private void updateBuffering() {
        if (!buffering) {
            return;
        }
        // Uses long arithmetic so buffered * 100 cannot overflow. For example, buffered 8192 and
        // startPlay 32768 give 25.
        int percent = startPlay <= 0 ? 100 : (int) Math.min(100, buffered * 100L / startPlay);
        // No more bytes will come, so playback must not wait for the threshold.
        if (finished) {
            percent = 100;
        }
        if (percent >= 100) {
            buffering = false;
        }
        // Reports a value only when it changes.
        if (percent != lastPercent) {
            lastPercent = percent;
            if (bufferingListener != null) {
                bufferingListener.onBuffering(percent);
            }
        }
    }

    @Override
    public ReadResult read(byte[] buf, int offset, int length) {
        synchronized (this) {
            startThread();
            try {
                while (true) {
                    if (closed) {
                        return new ReadResult(new EndOfStreamPacketType(), 0);
                    }
                    if (buffering) {
                        wait();
                        continue;
                    }
                    Chunk head = chunks.peek();
                    // The reader caught up with the download, so buffering starts over.
                    // lastPercent is reset so the new percentage is reported even if it equals the
                    // last one.
                    if (head == null) {
                        LogFactory.get().w(StreamBuffering.class, "Buffer is empty, buffering again");
                        buffering = true;
                        lastPercent = -1;
                        updateBuffering();
                        wait();
                        continue;
                    }
                    if (head.data == null) {
                        // the last packet of a finished download stays, so every later read gets it
                        if (!finished || chunks.size() > 1) {
                            chunks.poll();
                        }
                        // The packet type reaches the caller with a count of 0.
                        return new ReadResult(head.type, 0);
                    }
                    // For example, a chunk of 8192 bytes read with length 4096 hands out 4096
                    // bytes and stays queued with position 4096.
                    int count = Math.min(length, head.data.length - head.position);
                    System.arraycopy(head.data, head.position, buf, offset, count);
                    head.position += count;
                    if (head.position == head.data.length) {
                        chunks.poll();
                    }
                    buffered -= count;
                    // Resuming has hysteresis. With totalSize 65536 and resumeDownload 32768, the
                    // download pauses at 65536 and resumes once buffered drops below 32768.
                    if (paused && buffered < resumeDownload) {
                        paused = false;
                        notifyAll();
                    }
                    return new ReadResult(head.type, count);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the end of the stream.
                Thread.currentThread().interrupt();
                return new ReadResult(new EndOfStreamPacketType(), 0);
            }
        }
    }

    /**
     * Waits until the first connection attempt is over.
     */
    @Override
    public String getContentType() throws InterruptedException {
        synchronized (this) {
            startThread();
            // Ends after the first read result of any kind, or on close.
            while (!connected && !closed) {
                wait();
            }
        }
        return stream.getContentType();
    }

    @Override
    public void close() throws Exception {
        synchronized (this) {
            // Setting closed, clearing the queue and notifying together release every waiter.
            // Readers then get end of stream and the download breaks at its next check.
            closed = true;
            chunks.clear();
            notifyAll();
        }
        closeStream();
    }

    private void closeStream() {
        try {
            stream.close();
        } catch (Exception e) {
            LogFactory.get().w(StreamBuffering.class, "Can't close stream", e);
        }
    }
}
