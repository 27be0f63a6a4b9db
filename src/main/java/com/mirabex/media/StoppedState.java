package com.mirabex.media;

/**
 * Stop flags of a {@link StreamPlayer}, shared with the code it runs: stopping is set when a stop
 * is asked for, stopped once the player's thread has ended.
 */
public class StoppedState {
    private volatile boolean stopping;
    private volatile boolean stopped;

    public boolean getStopping() {
        return stopping;
    }

    public void setStopping(boolean stopping) {
        this.stopping = stopping;
    }

    public boolean getStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
