package com.mirabex.media;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a blocking {@link #read()} on a worker thread so that the calling thread can be interrupted
 * while it waits: {@link #get()} then throws InterruptedException and the read is abandoned.
 */
public abstract class InterruptableRead<T, E extends Exception> {
    /**
     * A cached pool gives each read in flight its own thread and reuses idle ones. The threads are
     * daemons, so an abandoned read never keeps the process from exiting.
     */
    private static final ExecutorService READERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "InterruptableRead");
        t.setDaemon(true);
        return t;
    });

    protected abstract T read() throws E;

    public T get() throws IOException, InterruptedException {
        Future<T> future = READERS.submit(this::read);
        try {
            return future.get();
        } catch (InterruptedException e) {
            // cancel(true) interrupts the worker. A read that ignores interrupts may keep running,
            // and its result is dropped.
            future.cancel(true);
            throw e;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            // Any other checked cause, and any Error, is wrapped in an IOException.
            throw new IOException(cause);
        }
    }
}
