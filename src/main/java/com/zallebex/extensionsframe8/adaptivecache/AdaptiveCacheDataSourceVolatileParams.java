/*
 * Tracks read progress for the currently open data spec: read position, bytes remaining and a
 * pending read length. onOpenDataSpec seeds them from the spec, onBytesRead advances them, and
 * onNewReadLength and setBytesRemaining overwrite single values; every method synchronizes on the
 * instance.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;

public class AdaptiveCacheDataSourceVolatileParams {
    private long readPosition;
    private long bytesRemaining;
    private long readLength;

    public synchronized long getReadPosition(){ return readPosition; }
    public synchronized long getReadLength(){ return readLength; }
    public synchronized long getBytesRemaining(){ return bytesRemaining; }

    public synchronized void onOpenDataSpec(DataSpec dataSpec){
        readPosition = dataSpec.position;
        // With an unknown length, bytesRemaining stays C.LENGTH_UNSET. The length counts from the
        // position, so position 100 with length 1000 gives 1000.
        bytesRemaining = dataSpec.length > 0 ? dataSpec.length : C.LENGTH_UNSET;

        //Read length is not known yet
        this.readLength = 1;
    }

    /**
     * Needs a known bytesRemaining, set by a spec with positive length or by setBytesRemaining, or
     * it throws before changing anything.
     */
    public synchronized void onBytesRead(int bytesRead){
        if(bytesRemaining == C.LENGTH_UNSET){
            throw new IllegalStateException();
        }

        this.readPosition += bytesRead;
        this.bytesRemaining -= bytesRead;

        this.readLength -= bytesRead;
        // readLength is floored at C.LENGTH_UNSET (-1): after an open it is 1, so reading 10 bytes
        // gives -9, which becomes -1.
        if (this.readLength < C.LENGTH_UNSET) {
            this.readLength = C.LENGTH_UNSET;
        }
    }

    public synchronized void onNewReadLength(int bytes){
        this.readLength = bytes;
    }

    public synchronized void setBytesRemaining(long bytesRemaining){
        this.bytesRemaining = bytesRemaining;
    }
}
