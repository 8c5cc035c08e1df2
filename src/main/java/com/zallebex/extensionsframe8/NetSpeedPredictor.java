/*
 * Estimates download times from measured pairs of byte count and elapsed milliseconds. Each sample
 * goes into a bucket of 100 KiB steps in the growable durations array, blended with any earlier
 * value in that bucket by an exponential moving average, and neighbouring buckets are adjusted so
 * filled durations never fall as the bucket index rises. Estimates interpolate between the nearest
 * filled buckets, and the average rate is the mean of per-bucket rates. Samples come either
 * through startSampling, registerSample and stopSampling, timed by the wall clock, or directly
 * through registerDataSampleManually.
 */
package com.zallebex.extensionsframe8;

import java.util.Arrays;

public class NetSpeedPredictor {

    public static final int DISTANCE_BETWEEN_SAMPLES_BYTES = 100 * 1024;

    //prevent overflow of size (not more than integer range) and of duration (because of sliding window averaging)
    private static final int MAX_BYTES_TO_SAMPLE = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE / 102400 = 20971 buckets at most.
     */
    private static final int MAX_SAMPLES = MAX_BYTES_TO_SAMPLE / DISTANCE_BETWEEN_SAMPLES_BYTES;
    /**
     * A new sample weighs 0.8 against 0.2 for the stored one: old 1000 ms with new 500 ms stores
     * 600 ms.
     */
    private static final float FACTOR_FOR_NEW_VALUES_FOR_EXP_MOVING_AVERAGE = 0.8f;

    private int size = 1024;
    /**
     * Index k holds the duration for transfers of k*102400 to (k+1)*102400-1 bytes; 0 means no
     * sample.
     */
    public int[] durations = new int[size];
    private long averageBytesPerSecond;
    private long currentSamplingStartTime;

    public NetSpeedPredictor() {
    }

    /**
     * @throws IllegalStateException if a sample is already active.
     */
    public void startSampling() {
        // A start time of 0 marks that no measurement is running.
        if(currentSamplingStartTime != 0) {
            throw new IllegalStateException("another measurement is active");
        }

        currentSamplingStartTime = System.currentTimeMillis(); //unit: milliseconds
    }

    /**
     * @throws IllegalStateException if {@link #startSampling()} wasn't invoked before.
     */
    public void registerSample(int bytes) {
        // A sample in the same millisecond as startSampling counts as 1 ms.
        long elapsed = Math.max(1, System.currentTimeMillis() - currentSamplingStartTime);
        if(elapsed > Integer.MAX_VALUE) {
            throw new IllegalStateException("elapsed=" + elapsed + "(>Integer.MAX_VALUE)"); //sampled too long
        }

        registerDataSampleManually(bytes, (int)elapsed);
    }

    public void stopSampling() {
        if(currentSamplingStartTime == 0) {
            throw new IllegalStateException("no measurement is active");
        }

        currentSamplingStartTime = 0;
    }

    public void registerDataSampleManually(int numBytes, int elapsedTimeMS) {
        if(numBytes <= 0) {
            throw new IllegalArgumentException("numBytes=" + numBytes);
        }

        if(elapsedTimeMS <= 0) {
            throw new IllegalArgumentException("elapsedTimeMS=" + elapsedTimeMS);
        }

        // Example: 250000 bytes give key 2.
        int index = numBytesToKey(numBytes);

        // The array doubles from 1024 up to the 20971-bucket cap; a sample whose key is still
        // beyond the cap, from 2147430400 bytes on, is dropped.
        while(index >= size) {
            size = (int)Math.min(MAX_SAMPLES, (long)size * 2);
            durations = Arrays.copyOf(durations, size);
            if (size == MAX_SAMPLES && index >= size) {
                return;
            }
        }

        int oldDuration = durations[index];

        // The average only applies when the bucket already holds a sample.
        if(oldDuration > 0) {
            elapsedTimeMS = (int) (
                    FACTOR_FOR_NEW_VALUES_FOR_EXP_MOVING_AVERAGE * elapsedTimeMS +
                            (1.0f - FACTOR_FOR_NEW_VALUES_FOR_EXP_MOVING_AVERAGE) * oldDuration);
        }

        //fill at left
        for(int off = index; --off >= 0;) {
            if(durations[off] <= 0) { //no sample here
                continue;
            }

            if(elapsedTimeMS < durations[off]) {
                elapsedTimeMS = durations[off];
            }

            break;
        }

        //fill at current value
        durations[index] = elapsedTimeMS;

        // Filled buckets to the right that are shorter are raised to the new value, stopping at
        // the first one at least as long, which keeps filled durations non-decreasing.
        for(int off = index; ++off < size;) {
            if(durations[off] <= 0) { //no sample here
                continue;
            }

            if(durations[off] >= elapsedTimeMS) {
                break;
            }

            durations[off] = elapsedTimeMS;
        }
    }

    /**
     * @param numBytes
     * @return approximated download time for specified input in miliseconds or -1 if no estimate can be made
     */
    public int getEstimatedDownloadTimeMS(long numBytes) {
        // Beyond the int range the highest filled bucket is scaled linearly by numBytes over its
        // upper byte bound, never below its own duration.
        if(numBytes > Integer.MAX_VALUE) {
            int duration;
            int bestIndex = size;

            do {
                duration = durations[--bestIndex];
            } while(duration == 0 && bestIndex > 0);

            if(duration == 0) {
                return -1;
            }

            return (int)(duration * Math.max(1.0, (double)numBytes / keyToNumBytes(bestIndex)));
        }

        // The left search starts at the query's own bucket, clamped to the last one, and walks
        // down to the first filled one.
        int llIndex = numBytesToKey((int)numBytes);
        if(llIndex >= size) {
            llIndex = size - 1;
        }

        int llDuration;
        int lrIndex = llIndex + 1;

        do {
            llDuration = durations[--lrIndex];
        } while(llDuration == 0 && lrIndex > 0);

        //search to the right, starting after llIndex
        int urDuration = 0;
        int urIndex = llIndex;

        while(urDuration == 0) {
            if(++urIndex >= size) {
                break;
            }
            urDuration = durations[urIndex];
        }

        // keyToNumBytes gives each bucket's upper bound; when no right bucket was found urIndex is
        // size and urBytes goes unused.
        int llBytes = keyToNumBytes(lrIndex);
        int urBytes = keyToNumBytes(urIndex);

        //if left duration unknown, use right
        if(llDuration == 0) {
            if(urDuration == 0) {
                return -1; //no samples at all
            }

            // With only a right sample, its duration is scaled down by numBytes / urBytes, capped
            // at 1.
            return (int)(urDuration * Math.min(1.0, Math.max(0.0, (double)numBytes / (double)urBytes)));
        }

        //if right duration unknown, use left
        if(urDuration == 0) {
            // With only a left sample, its duration is scaled up by numBytes / llBytes, never
            // below 1.
            return (int)(llDuration * Math.max(1.0, (double)numBytes / (double)llBytes));
        }

        int diff = urDuration - llDuration;

        if(diff < 0) {
            diff = -diff;
        }

        // Example: buckets 0 = 100 ms and 4 = 500 ms, query 300000 bytes: fraction (300000 -
        // 102400) / (512000 - 102400) ≈ 0.482, so 100 + 400 * 0.482 ≈ 292 ms.
        return (int)(llDuration + (diff * Math.min(1.0, Math.max(0.0, ((double)(numBytes - llBytes) / (urBytes - llBytes))))));
    }

    public double getAvgBytesPerSecond() {
        return getAvgBytesPerMillisecond() * 1000.0;
    }

    public double getAvgBytesPerMillisecond() {
        // The sample count is gathered first so each bucket's rate is divided by it while summing;
        // with no samples the loop adds nothing and 0 is returned.
        int numberOfSamples = 0;

        for(int i = 0; i < size; ++i)
        {
            if(durations[i] > 0) {
                ++numberOfSamples;
            }
        }

        double averageBytesPerMillisecond = 0.0;

        for(int i = 0; i < size; ++i)
        {
            if(durations[i] <= 0) {
                continue;
            }

            // Each rate uses the bucket's upper byte bound: bucket 0 at 100 ms gives 102400 / 100
            // = 1024 bytes per ms.
            averageBytesPerMillisecond += ((double)keyToNumBytes(i) / (double)durations[i]) / numberOfSamples;
        }

        return averageBytesPerMillisecond;
    }

    private int numBytesToKey(int numBytes) {
        // Integer division, so 0 to 102399 bytes map to key 0.
        return numBytes / DISTANCE_BETWEEN_SAMPLES_BYTES;
    }

    private int keyToNumBytes(int index) {
        // Returns the bucket's upper bound: key 0 maps to 102400 and key 2 to 307200.
        return (index + 1) * DISTANCE_BETWEEN_SAMPLES_BYTES;
    }
}
