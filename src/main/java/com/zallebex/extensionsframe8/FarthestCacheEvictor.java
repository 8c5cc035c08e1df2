package com.zallebex.extensionsframe8;

import android.util.Log;

import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheDelegate;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps the cached spans in farthestSpans[0, nextFreeIndex), sorted so that index 0 is evicted
 * first. Spans are ranked by their distance from origin, and a span containing origin sorts last.
 */
public class FarthestCacheEvictor implements CacheEvictor, Comparator<CacheSpan> {
    private static String TAG = "FarthestCacheEvictor";

    private static final int INITIAL_ARRAY_SIZE = 128;
    private CacheSpan[] farthestSpans;
    private long currentSize;
    private final AdaptiveCacheDelegate adaptiveCacheDelegate;
    private int arraySize;
    private int nextFreeIndex;

    /**
     * absolute position from which farther items are evicted
     **/
    private volatile long origin;

    /**
     * With a 500 MB content length this gives 50 MB. The value is floored at 30 MB and then
     * increased by the bytes to cache ahead.
     */
    private static final double PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES_AS_FACTOR_OF_CONTENT_LENGTH = .10d;
    private static final long INITIAL_PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES = 30 * 1024 * 1024;
    private long preferenceForRightSidedSpansInBytes = INITIAL_PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES;


    /**
     * succ counts updateSorting calls that acquired the lock; total counts all calls.
     */
    int succ, total;

    public FarthestCacheEvictor(AdaptiveCacheDelegate adaptiveCacheDelegate) {
        this.adaptiveCacheDelegate = adaptiveCacheDelegate;
        this.arraySize = INITIAL_ARRAY_SIZE;
        farthestSpans = new CacheSpan[INITIAL_ARRAY_SIZE];
    }

    @Override
    public void onCacheInitialized() {
        // do nothing
    }

    @Override
    public void onStartFile(Cache cache, String key, long position, long length) {
        // Sorting first lets eviction use the current origin. Length is reserved for the file
        // being started.
        updateSorting();
        evictCache(cache, length);
    }

    @Override
    public void onSpanAdded(Cache cache, CacheSpan span) {
        // The array doubles when full: 128, 256, 512 and so on.
        if (nextFreeIndex == arraySize) {
            // Doubling past Integer.MAX_VALUE would overflow the int array size.
            if (arraySize * 2L > Integer.MAX_VALUE) {
                throw new RuntimeException("cannot use more spans than Integer.MAX_VALUE");
            }

            int newArraySize = arraySize * 2;
            Log.e(TAG,"Doubling CacheSpan array size to "+ newArraySize + "; spans in cache="+ cache.getCachedSpans(span.key).size());

            CacheSpan[] newArray = new CacheSpan[newArraySize];
            System.arraycopy(farthestSpans,0, newArray,0, arraySize);
            farthestSpans = newArray;
            arraySize = newArraySize;
        }

        farthestSpans[nextFreeIndex++] = span;
        updateSorting();

        // builds a summary of the null / non-null ranges in the span array
        boolean previousWasNull = farthestSpans[0] == null;
        int left = 0;
        String nulls = "";
        for (int i=1; i< arraySize; i++){
            boolean currentIsNull = farthestSpans[i] == null;
            if (currentIsNull != previousWasNull || i == arraySize-1){
                int right = (currentIsNull != previousWasNull) ? i-1 : i;
                nulls += "["+left+", "+ right + "]"+((previousWasNull)? " null":" !null")+", ";
                if (i == arraySize-1 && currentIsNull != previousWasNull){
                    nulls += "["+i+", "+ right+ "]"+((currentIsNull)? " null":" !null")+", ";
                }
                left = i;
            }
            previousWasNull = currentIsNull;
        }

        // evictCache is called with 0, which only trims back to maxDiskCacheSize.
        currentSize += span.length;
        evictCache(cache, 0);
    }

    @Override
    public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
        // A touch is handled as a removal plus an addition, so the new span is re-sorted.
        onSpanRemoved(cache, oldSpan);
        onSpanAdded(cache, newSpan);
    }

    @Override
    public void onSpanRemoved(Cache cache, CacheSpan span) {
        int pos = 0;
        CacheSpan oldSpan = null;
        // Uses identity comparison, so span must be the same instance that was added.
        while (pos < nextFreeIndex && (oldSpan = farthestSpans[pos]) != span) {
            ++pos;
        }
        if (oldSpan == null) {
            throw new IllegalStateException("onSpanRemoved callback, but the span is not to the left of <nextFreeIndex> (was already removed or not yet added maybe (???))");
        } else {
            // Shifting left keeps the non-null entries contiguous at the front of the array.
            while (++pos < nextFreeIndex) {
                farthestSpans[pos - 1] = farthestSpans[pos];
            }

            farthestSpans[--nextFreeIndex] = null;
            currentSize -= span.length;
        }
    }

    private void evictCache(Cache cache, long requiredSpace) {
        int previousNextFreeIndex = nextFreeIndex;
        // Relies on cache.removeSpan calling back into onSpanRemoved, which lowers nextFreeIndex
        // and currentSize.
        while (currentSize + requiredSpace > adaptiveCacheDelegate.maxDiskCacheSize && nextFreeIndex != 0) {
            // remove farthest cache spans from disk until the new span can be added

            CacheSpan cacheSpan = farthestSpans[0];
            if (cacheSpan == null){
                throw new IllegalStateException("Did not expect span==null");
            }

            try {
                cache.removeSpan(cacheSpan); // triggers callback: onSpanRemoved(..)
            } catch (Cache.CacheException e) {
                // Nothing was removed, so retrying the same span would loop forever.
                e.printStackTrace();
                break;
            }
        }
        // Re-sort only if at least one span was removed.
        if (previousNextFreeIndex != nextFreeIndex){
            updateSorting();
        }


    }


    /**
     * Updates {@link #origin} and {@link #preferenceForRightSidedSpansInBytes}, which are used by
     * {@link #compare(CacheSpan, CacheSpan)}, checks the spans for overlaps and sorts them.
     */
    private void updateSorting() {
        // tryLock never blocks. Without the lock, origin and the preference keep their previous
        // values, but the overlap check and sort still run.
        boolean lockAcquired = adaptiveCacheDelegate.lock.tryLock();
        if (lockAcquired) {
            try {
                boolean isBusy = adaptiveCacheDelegate.isBusy();
                // While busy, origin stays unchanged and the preference is reset to 30 MB.
                if (isBusy) {

                    //do not change origin
                    preferenceForRightSidedSpansInBytes = INITIAL_PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES;

                } else {
                    long renderPositionUs = adaptiveCacheDelegate.getPositionUsClamped();
                    origin = adaptiveCacheDelegate.getPositionOfEarliestNearestSampleFrom(renderPositionUs, true);

                   //push away cache spans to the left of origin by x% of bytes of one file
                   preferenceForRightSidedSpansInBytes = (long) (adaptiveCacheDelegate.dataSource.varParams.getContentLength() * PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES_AS_FACTOR_OF_CONTENT_LENGTH);
                    preferenceForRightSidedSpansInBytes = Math.max(INITIAL_PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES,
                            preferenceForRightSidedSpansInBytes);

                    //also add the number of bytes that should be cached ahead of origin
                    long numBytesToCacheAhead = adaptiveCacheDelegate.getIdealAndAchievableNumberOfBytesToCacheAhead(origin);
                    preferenceForRightSidedSpansInBytes += numBytesToCacheAhead;


                }


            } finally {
                adaptiveCacheDelegate.lock.unlock();
            }
            succ++;
        }

        total++;
        if (nextFreeIndex > 0) {
            for (int i = 0; i < nextFreeIndex; i++) {
                int j = i+1;
                while (j < nextFreeIndex){
                    // Spans cover [position, position + length). Any overlap between two spans
                    // throws.
                    if (farthestSpans[i].position < farthestSpans[j].position+ farthestSpans[j].length
                            && farthestSpans[j].position < farthestSpans[i].position+ farthestSpans[i].length) {
                        throw new IllegalStateException("Overlapping spans:\n"
                                +farthestSpans[i].position+","+ farthestSpans[i].length+"\n"
                                +farthestSpans[j].position+","+ farthestSpans[j].length);
                    }
                j++;
                }
            }
            // Only the occupied prefix is sorted; the slots after nextFreeIndex hold null.
            Arrays.sort(farthestSpans, 0, nextFreeIndex, this);
        }


    }

    @Override
    public int compare(CacheSpan lhs, CacheSpan rhs) {
        if (lhs == null || rhs == null){
            throw new IllegalArgumentException("didn't expect null spans in compare()");
        }

        //spans sorted first are evicted first.
        //for spans to the right of the origin: the bigger the position value of the span, the earlier sorted
        //in the array
        //for spans to the left of the origin, it is inverse
        long lhsPosition = lhs.position;
        // The end is inclusive, hence the -1.
        long lhsEnd = lhs.position + lhs.length - 1L;

        long rhsPosition = rhs.position;
        long rhsEnd = rhs.position + rhs.length - 1L;

        // A span starting exactly at origin fails both tests below and counts as containing
        // origin.
        if (lhsEnd < origin){
            //lhs to the left of origin
            if (rhsEnd < origin){
                // an rhs that is also to the left of origin

                //the smaller position is sorted first
                if (lhsPosition < rhsPosition){
                    // Both spans lie left of origin: the smaller position goes first, so the
                    // farthest-left span is evicted first.
                    return -1;
                } else {
                    return 1;
                }
            } else {
                //the bigger the distance of the span to the origin, the earlier sorted;
                //spans to the right of the origin get their distance reduced by the preference

              long lhsDiff =  origin - lhsEnd;
              long rhsDiff = rhsPosition - origin - preferenceForRightSidedSpansInBytes;
              if (lhsDiff < rhsDiff) {
                  return 1;
              } else if (lhsDiff > rhsDiff){
                  return -1;
              } else {
                  return 0;
              }

            }
        } else if (lhsPosition > origin){
            //lhs to the right of origin
            if (rhsPosition > origin){
                //both spans to the right of origin

                if (lhsPosition < rhsPosition){
                    // Both spans lie right of origin: the larger position goes first.
                    return 1;
                } else {
                    return -1;
                }
            } else {
                if (rhsEnd < origin){
                    long lhsDiff =  lhsPosition - origin - preferenceForRightSidedSpansInBytes;
                    long rhsDiff = origin - rhsEnd;
                    if (lhsDiff < rhsDiff){
                       return 1;
                    } else if (lhsDiff > rhsDiff){
                       return -1;
                    } else {
                        return 0;
                    }
                } else {
                    // rhs contains origin, so lhs is evicted before it.
                    return -1;
                }
            }
        } else {
            //lhs contains the origin: sort it last so it is evicted last
            return 1;

        }
    }


}
