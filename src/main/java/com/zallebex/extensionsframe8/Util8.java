/*
 * Groups the cache spans stored under one key into runs of touching byte ranges, trims those runs
 * to a byte window, draws buffered periods and cursors as two rows of characters for debugging,
 * and formats bytes, percentages and sources for logs. The run lists come from
 * getContiguousCachedAreas, sorted by the span set's own order. filterContiguousCachedAreasRange
 * then trims them in place, and getContiguousCachedAreasRange chains the two calls. The formatting
 * helpers are stateless and build on the primitive conversions at the end.
 */
package com.zallebex.extensionsframe8;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.util.ArrayList;
import java.util.NavigableSet;

public final class Util8 {

    /**
     * Gets the number of contiguous cached areas (from cache), adding them into out_list
     * @param cache
     * @param key
     * @param out_list
     * @return the number of contiguous cached areas
     */
    public static int getContiguousCachedAreas(Cache cache, String key, ArrayList<ArrayList<CacheSpan>> out_list) {
        // The spans come back in the set's own order, and contiguity is judged only between
        // neighbours in that order.
        NavigableSet<CacheSpan> cachedSpans = cache.getCachedSpans(key);


        // With no spans, out_list is left untouched and 0 is returned.
        if (cachedSpans == null || cachedSpans.size() == 0) {
            return 0;
        }
        else if (cachedSpans.size() == 1) {
            // A lone span forms one area of its own, appended after any lists out_list already
            // holds.
            out_list.add(new ArrayList<CacheSpan>(1));
            out_list.get(out_list.size() - 1).add(cachedSpans.first());
            return 1;
        }

        // numtotal counts only the areas added by this call, not any lists already in out_list.
        int numtotal = 1;

        ArrayList<CacheSpan> curlist = new ArrayList<>();
        // pollFirst removes the first span from the returned set, so the loop below starts at the
        // second span while lastspan holds the first.
        CacheSpan firstbigspan = cachedSpans.pollFirst();

        curlist.add(firstbigspan);
        out_list.add(curlist);

        CacheSpan lastspan = firstbigspan;

        for (CacheSpan curspan : cachedSpans) {

            // Two spans touch when one starts exactly where the previous ends (position + length
            // is exclusive): a span at 0 of length 100 followed by one at 100 joins the same area,
            // while one at 150 starts a new area.
            if (curspan.position == lastspan.position + lastspan.length) {
                curlist.add(curspan);
                lastspan = curspan;
                continue;
            }
            else {
                // A gap closes the current area; the new list becomes curlist, so later touching
                // spans are added to it.
                curlist = new ArrayList<>();
                curlist.add(curspan);

                out_list.add(curlist);

                ++numtotal;
            }

            lastspan = curspan;
        }


        return numtotal;
    }

    /**
     * Same grouping, but into a fresh list, dropping the count, which equals the returned list's
     * size.
     */
    public static ArrayList<ArrayList<CacheSpan>> getContiguousCachedAreas(Cache cache, String key) {
        ArrayList<ArrayList<CacheSpan>> out_list = new ArrayList<>();
        getContiguousCachedAreas(cache, key, out_list);
        return out_list;
    }


    /**
     * Removes the given <number> of first contiguous-cached-areas that are lower and touch the
     * given position (leftmostTouchedByteExcl), and removes the given <number> of last
     * contiguous-cached-areas that are higher and touch the given postition (rightmostTouchedByteIncl).
     * Also, put -1 in one of the params to ignore it.
     * @param leftmostTouchedByteExcl the leftmost byte that needs to be excluded (ie. not remain in areas); or -1 to ignore it
     * @param rightmostTouchedByteIncl the rightmost byte that needs to be included (ie. remain in areas); or -1 to ignore it
     * @param out_areas fetched contiguous-cached-areas
     * @return the number of leftover
     */
    public static int filterContiguousCachedAreasRange(long leftmostTouchedByteExcl, long rightmostTouchedByteIncl, ArrayList<ArrayList<CacheSpan>> out_areas) {
        // Checked only when the right bound is in use; a left bound of -1 always passes this test.
        if (rightmostTouchedByteIncl != -1 && leftmostTouchedByteExcl > rightmostTouchedByteIncl)
            throw new IllegalArgumentException("leftmostTouchedByteExcl=" + leftmostTouchedByteExcl + " > rightmostTouchedByteIncl=" + rightmostTouchedByteIncl);

        // The count starts at the list size, and the loops keep it equal to the size, because each
        // pass that removes an area also decrements the count.
        int numContiguousCachedAreas = out_areas.size();

        if (leftmostTouchedByteExcl != -1) {
            // Drops leading areas whose last byte is not past the left bound. For areas 0..99,
            // 200..299 and 500..599 with bound 150, the first ends at 99 and is dropped, while the
            // second ends at 299 and the loop stops. An area ending exactly on the bound is also
            // dropped.
            for (; numContiguousCachedAreas > 0; --numContiguousCachedAreas) {
                ArrayList<CacheSpan> firstArea = out_areas.get(0);
                CacheSpan lastSpanInFirstArea = firstArea.get(firstArea.size() - 1);
                long lastByteOfLastSpan = lastSpanInFirstArea.position + lastSpanInFirstArea.length - 1;// position + length are exclusive positions

                if (lastByteOfLastSpan > leftmostTouchedByteExcl) {
                    break;
                }

                out_areas.remove(0);
            }
        }

        // Drops trailing areas whose first byte lies beyond the right bound. Continuing the
        // example with bound 400, the area starting at 500 is dropped and the one starting at 200
        // stops the loop, leaving 1 area.
        if (rightmostTouchedByteIncl != -1) {
            for (; numContiguousCachedAreas > 0; --numContiguousCachedAreas) {
                // The size equals the count here, so count - 1 is always the current last index
                // even after front removals.
                int lastIndex = numContiguousCachedAreas - 1;
                ArrayList<CacheSpan> lastArea = out_areas.get(lastIndex);
                CacheSpan firstSpanInLastArea = lastArea.get(0);
                long firstByteOfFirstSpan = firstSpanInLastArea.position;

                if (firstByteOfFirstSpan <= rightmostTouchedByteIncl) {
                    break;
                }

                out_areas.remove(lastIndex);
            }
        }

        // Equals the number of areas left in out_areas, and is 0 if all were removed.
        return numContiguousCachedAreas;
    }


    /**
     * Gets the number of contiguous cached areas (from cache) and filters the ones lower than leftmostTouchedByteExcl and higher than rightmostTouchedByteIncl
     * @param cache
     * @param key
     * @param leftmostTouchedByteExcl the leftmost byte that needs to be excluded (ie. not remain in areas)
     * @param rightmostTouchedByteIncl the rightmost byte that needs to be included (ie. remain in areas)
     * @param out_list
     * @return the number of filtered contiguous cached areas
     */
    public static int getContiguousCachedAreasRange(Cache cache, String key, long leftmostTouchedByteExcl, long rightmostTouchedByteIncl, ArrayList<ArrayList<CacheSpan>> out_list) {
        // Areas are collected first and then trimmed in place, so out_list holds only the areas
        // that remain; any lists it held before are also subject to trimming.
        getContiguousCachedAreas(cache, key, out_list);

        return filterContiguousCachedAreasRange(leftmostTouchedByteExcl, rightmostTouchedByteIncl, out_list);
    }


    /**
     * Fills one row with '.' and brackets for each buffered period, and the second row with cursor
     * marks. Positions are scaled from 0..totalAbsoluteDuration onto the row's cells. Both arrays
     * must be equally long, the period arrays must match in length, and every position must lie
     * within 0..totalAbsoluteDuration, or an index falls outside the row.
     */
    public static void getBufferingDebugInfoChars(
            double totalAbsoluteDuration,
            long[] inarr_bufferedPeriodsStart,
            long[] inarr_bufferedPeriodsEnd,
            long readingPosition,
            long bufferedPosition,
            double selectedBufferPeriod,
            char[] out_chararrRepresentation,
            char[] out_chararrCursorInfo)
    {

        int len = inarr_bufferedPeriodsStart.length;

        int chararrlen = out_chararrRepresentation.length;

        for (int i = 0; i < chararrlen; ++i) {
            out_chararrRepresentation[i] = '.';
        }

        for (int i = 0; i < len; ++i) {
            double startfactor = inarr_bufferedPeriodsStart[i] / totalAbsoluteDuration;
            // A position maps to round(pos / total * (cells - 1)): with total 1000 and 11 cells,
            // start 250 gives 2.5, which rounds to cell 3, and end 600 gives cell 6.
            int startindex = (int) Math.round(startfactor * (chararrlen - 1));

            double endfactor = inarr_bufferedPeriodsEnd[i] / totalAbsoluteDuration;
            int endindex = (int) Math.round(endfactor * (chararrlen - 1));

            // A period too short to span two cells is drawn as "[]" in the cell before and its own
            // cell when that earlier cell is free. Otherwise both marks land in one cell, and ']'
            // overwrites '['.
            if (startindex == endindex) {
                if (startindex > 0 && out_chararrRepresentation[startindex - 1] == '.') {
                    out_chararrRepresentation[startindex - 1] = '[';
                    out_chararrRepresentation[startindex] = ']';
                }
                else {
                    out_chararrRepresentation[startindex] = '[';
                    out_chararrRepresentation[endindex] = ']';
                }
            }
            else {
                out_chararrRepresentation[startindex] = '[';
                out_chararrRepresentation[endindex] = ']';
            }
        }


        for (int i = 0; i < chararrlen; ++i) {
            out_chararrCursorInfo[i] = '.';
        }

        int readingPositionIndex = 0;
        int bufferedPositionIndex = 0;
        char readingPositionChar = 'i';


        bufferedPositionIndex = (int) Math.round(bufferedPosition / totalAbsoluteDuration * (chararrlen - 1));

        // The buffered position is marked with an apostrophe; the reading mark written below
        // overwrites it when both map to the same cell.
        out_chararrCursorInfo[bufferedPositionIndex] = '\'';// this is for debugging.


        boolean currBufferedPeriodIsSelected = false;

        for (int i = 0; i < len; ++i) {
            // The end is widened by one, so a reading position just past a period's end still
            // counts as inside it, and the first matching period wins.
            if (inarr_bufferedPeriodsStart[i] <= readingPosition && readingPosition <= inarr_bufferedPeriodsEnd[i] + 1) {
                currBufferedPeriodIsSelected = true;
                readingPositionChar = ',';
                break;
            }

        }

        readingPositionIndex = (int) Math.round(readingPosition / totalAbsoluteDuration * (chararrlen - 1));

        // inside a buffered period and on the buffered position
        if (currBufferedPeriodIsSelected && readingPositionIndex == bufferedPositionIndex) {
            // Reading mark: 'i' outside every buffered period, ',' inside one, and ';' inside one
            // while sharing the buffered position's cell.
            readingPositionChar = ';';
        }


        out_chararrCursorInfo[readingPositionIndex] = readingPositionChar;



        // Unlike the positions above, selectedBufferPeriod is already a 0..1 fraction and is not
        // divided by the duration.
        int selectedBufferPeriodIndex = (int) Math.round(selectedBufferPeriod * (chararrlen - 1));

        // The selected cell gets a mark that depends on what is already there, such as '*' over an
        // empty cell, '_' over the buffered mark and '+' over ';'. Characters without a case, such
        // as 'i' and ',', are left as they are.
        switch (out_chararrCursorInfo[selectedBufferPeriodIndex]) {
            case '.':
                out_chararrCursorInfo[selectedBufferPeriodIndex] = '*';
                break;
            case '|':
                out_chararrCursorInfo[selectedBufferPeriodIndex] = '/';
                break;
            case '\'':
                out_chararrCursorInfo[selectedBufferPeriodIndex] = '_';
                break;
            case ':':
                out_chararrCursorInfo[selectedBufferPeriodIndex] = '-';
                break;
            case ';':
                out_chararrCursorInfo[selectedBufferPeriodIndex] = '+';
                break;
            case '=':
                out_chararrCursorInfo[selectedBufferPeriodIndex] = '&';
                break;
        }
    }















    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////// STATIC UTILITY FUNCTIONS ///////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////


    public static String getThreadString()
    {
        return Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId();
    }


    public static String getShortSourceString(DataSpec dataSpec) {
        // Combines the short URI form with the spec's position, absolute stream position and
        // length.
        return getShortSourceString(dataSpec.uri) + "; pos=" + dataSpec.position + "; absPos=" + dataSpec.absoluteStreamPosition + "; length=" + dataSpec.length;
    }
    public static String getShortSourceString(DataSource dataSource)
    {
        // Without a URI, the source's own toString is used, because the short form needs a URI's
        // scheme and path.
        if (dataSource.getUri() == null) {
            return dataSource.toString();
        }

        return getShortSourceString(dataSource.getUri());
    }
    public static String getShortSourceString(Uri uri)
    {
        String origUriLastPathSegmentExo = uri.getLastPathSegment();
        // Keeps only the last three characters of the final path segment, after removing
        // ".v2.exo": scheme "file" with segment "abc123.v2.exo" becomes "file..123". A missing
        // segment gives "file..".
        String origUriLastPathSegment = origUriLastPathSegmentExo == null ? "" : origUriLastPathSegmentExo.replace(".v2.exo", "");
        final int tailLength = 3;
        int tailStart = Math.max(0, origUriLastPathSegment.length() - tailLength);
        String shortpath = origUriLastPathSegment.substring(tailStart);
        return uri.getScheme() + ".." + shortpath;
    }


    public static String toPercent(double value, double total)
    {
        return toPercent(value, total, 0);
    }
    public static String toPercent(double value, double total, int numDigitsAfterTheDecimalPoint)
    {
        // The digit count goes straight into the format pattern, so toPercent(1, 3) gives "33%"
        // and toPercent(1, 3, 2) gives "33.33%".
        return String.format("%." + numDigitsAfterTheDecimalPoint + "f", toPercentDouble(value, total)) + "%";
    }


    /**
     * Casting to long drops the fraction of a byte before converting.
     */
    public static String toMB(double value) { return toMB((long)value); }
    public static String toMB(double value, int numDigitsAfterTheDecimalPoint) { return toMB((long)value, numDigitsAfterTheDecimalPoint); }
    public static String toMB(long value)
    {
        final int numDigitsAfterTheDecimalPoint = 6;
        return toMB(value, numDigitsAfterTheDecimalPoint);
    }
    public static String toMB(Long value)
    {
        // A null Long is printed as "null" instead of failing to unbox.
        return value == null ? "null" : toMB(value, 6);
    }
    public static String toMB(long value, int numDigitsAfterTheDecimalPoint)
    {
        // Zero or negative digit counts round to a whole number: 1572864 bytes is 1.5 and prints
        // "2", while six digits print "1.500000".
        if (numDigitsAfterTheDecimalPoint <= 0)
            return String.format("%d", Math.round(toMBDouble(value)));
        return String.format("%." + numDigitsAfterTheDecimalPoint + "f", toMBDouble(value));
    }


    public static boolean bitMaskContainsFlag(int bitMask, int flag)
    {
        // True when any bit of flag is set in the mask, so a flag with several bits matches on a
        // partial overlap: mask 0b0100 and flag 0b0110 give true.
        return (bitMask & flag) != 0;
    }





    /////////////////////////////////////////////////////////////////////////
    //////////////// PRIMITIVE CONVERTION FUNCTIONS /////////////////////
    /////////////////////////////////////////////////////////////////////////


    public static double toMBDouble(double value)
    {
        // Uses binary megabytes, so 1048576 bytes is 1.0.
        return value / (1024.0 * 1024.0);
    }
    public static long toMBLong(double value)
    {
        // The cast truncates toward zero, so 1.9 MB becomes 1.
        return (long) toMBDouble(value);
    }
    public static double toPercentDouble(double value, double total)
    {
        // Plain double division, so a zero total gives infinity or NaN instead of throwing.
        return value / total * 100d;
    }


}
