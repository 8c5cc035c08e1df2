/*
 * Holds the metadata of one open of a data source: content length, duration and bitrate from
 * metadata, the spec's URI, flags and key, and the URI recorded at the last close. onOpenDataSpec
 * marks which values are still being fetched and resets those to -1. onGotContentLength and
 * onGotMetadata fill them in and clear their busy flags, and onCloseDataSpec clears both flags.
 * Getters and writers synchronize on the instance, while isBusy reads the volatile flags without
 * the lock.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;

public class AdaptiveCacheDataSourceVariableParams {
    /**
     * -1 means not known yet; each value is reset to -1 whenever a new open says it must be
     * fetched again.
     */
    private long durationMSFromMetadata = -1;
    private long bitrateFromMetadata = -1;
    private long contentLength = -1;

    private volatile boolean isBusyFetchingMetadata = true;
    private volatile boolean isBusyFetchingContentLength = true;

    private Uri uri;
    private int flags;
    private String key;

    private Uri lastUri;

    public synchronized long getDurationMSFromMetadata(){ return durationMSFromMetadata; }
    public synchronized long getBitrateFromMetadata(){ return bitrateFromMetadata; }
    public synchronized long getContentLength(){ return contentLength; }
    public synchronized Uri getUri(){ return uri; }
    public synchronized Uri getLastUri(){ return lastUri; }
    public synchronized int getFlags(){ return flags; }
    public synchronized String getKey(){ return key; }

    /**
     * A false busy flag keeps the earlier value, so reopening with content length already known
     * leaves contentLength unchanged instead of resetting it to -1.
     */
    public void onOpenDataSpec(boolean isBusyFetchingContentLength, boolean isBusyFetchingMetadata, DataSpec dataSpec) {
        synchronized (this) {
            this.isBusyFetchingContentLength = isBusyFetchingContentLength;
            if(this.isBusyFetchingContentLength){
                contentLength = -1;
            }
            this.isBusyFetchingMetadata = isBusyFetchingMetadata;
            if(this.isBusyFetchingMetadata){
                bitrateFromMetadata = -1;
                durationMSFromMetadata = -1;
            }
            uri = dataSpec.uri;
            flags = dataSpec.flags;
            key = dataSpec.key;
        }
    }

    public void onGotContentLength(long contentLength){
        synchronized (this) {
            this.contentLength = contentLength;
            this.isBusyFetchingContentLength = false;
        }
    }

    public void onGotMetadata(long durationMSFromMetadata, long bitrateFromMetadata){
        synchronized (this) {
            this.durationMSFromMetadata = durationMSFromMetadata;
            this.bitrateFromMetadata = bitrateFromMetadata;
            this.isBusyFetchingMetadata = false;
        }
    }

    /**
     * Clearing both flags here makes isBusy false even if a fetch never delivered, so readers can
     * then see -1 values; lastUri takes the URI of the spec being closed.
     */
    public void onCloseDataSpec(){
        synchronized (this) {
            isBusyFetchingMetadata = false;
            isBusyFetchingContentLength = false;
            lastUri = uri;
        }
    }

    /**
     * Callers that need this answer consistent with the values should hold this object's monitor,
     * as the delegate does when it resolves the RAM cache size.
     */
    public boolean isBusy(){
        return isBusyFetchingContentLength || isBusyFetchingMetadata;
    }
}
