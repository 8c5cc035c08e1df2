// Stands in for ExoPlayer's DefaultAllocator: the stand-in player keeps no media in memory, so nothing is allocated.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator implements Allocator {
    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private int targetBufferSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }

    public synchronized void reset() {
        if (trimOnReset) {
            setTargetBufferSize(0);
        }
    }

    public synchronized void setTargetBufferSize(int targetBufferSize) {
        this.targetBufferSize = targetBufferSize;
    }

    @Override
    public int getTotalBytesAllocated() {
        // Always 0, unlike ExoPlayer, which counts the bytes of the allocations in use.
        return 0;
    }

    @Override
    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
