package com.example.mathiasfabric.post;

/**
 * A pair of smoke targets for separable blur passes: one pass samples read() and draws into
 * write().
 */
public final class PingPongTarget {
    private final ManagedRenderTarget read;
    private final ManagedRenderTarget write;

    PingPongTarget(ManagedRenderTarget read, ManagedRenderTarget write) {
        this.read = read;
        this.write = write;
    }

    public ManagedRenderTarget read() {
        return read;
    }

    public ManagedRenderTarget write() {
        return write;
    }
}
