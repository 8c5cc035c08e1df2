// Stands in for ExoPlayer's Mp4Extractor: parses the moov box from the bytes fed to it (duration, per-track sample
// offsets, times and sync flags, video size) and answers position queries without blocking.
package com.google.android.exoplayer2.extractor.mp4;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike ExoPlayer's Mp4Extractor, which reads through an ExtractorInput and writes each sample to
 * a track output, this class outputs no samples: bytes are pushed in through consume and the
 * results are read back through its getters.
 */
public final class Mp4Extractor implements Extractor {
    private static final int MAX_MOOV_SIZE = 64 * 1024 * 1024;
    private static final List<String> TOP_LEVEL_TYPES = Arrays.asList("ftyp", "moov", "mdat", "free", "skip", "wide", "pdin", "styp");

    private static final class Track {
        long[] offsets;
        int[] sizes;
        long[] timesUs;
        int[] syncSamples;
        long endUs;
    }

    private static final class Tables {
        Track[] tracks;
        long durationUs;
        int width;
        int height;
        long firstVideoSampleEnd = -1;
    }

    private volatile Tables tables;
    private volatile boolean released;

    private long parsePosition;
    private final byte[] header = new byte[16];
    private int headerBytes;
    private long skipRemaining;
    private byte[] moov;
    private int moovBytes;
    private boolean firstBox = true;

    public long getDurationUs() {
        Tables t = tables;
        return t == null ? C.TIME_UNSET : t.durationUs;
    }

    /**
     * The smallest byte offset over the tracks of the sample at or before timeUs (the sync sample at or before it when
     * seekSmooth); tracks that end before timeUs count only if all do. -1 until the moov box is parsed.
     */
    public long getPositionOfEarliestSample_NoStateChange(long timeUs, boolean seekSmooth) {
        Tables t = tables;
        if (t == null) {
            return C.LENGTH_UNSET;
        }
        long best = -1;
        for (int pass = 0; pass < 2 && best == -1; pass++) {
            for (Track track : t.tracks) {
                if (pass == 0 && timeUs >= track.endUs) {
                    continue;
                }
                int index = Math.max(0, lastAtOrBefore(track.timesUs, timeUs));
                if (seekSmooth && track.syncSamples != null) {
                    int sync = lastAtOrBefore(track.syncSamples, index);
                    index = sync < 0 ? 0 : track.syncSamples[sync];
                }
                long offset = track.offsets[index];
                best = best == -1 ? offset : Math.min(best, offset);
            }
        }
        return best;
    }

    @Override
    public void release() {
        released = true;
        moov = null;
    }

    /** Time up to which all tracks are loaded when the stream has been read up to position (0 until parsed). */
    public long getBufferedUs(long position) {
        Tables t = tables;
        if (t == null) {
            return 0;
        }
        long buffered = Long.MAX_VALUE;
        for (Track track : t.tracks) {
            int low = 0;
            int high = track.offsets.length;
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (track.offsets[mid] + track.sizes[mid] <= position) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            if (low < track.offsets.length) {
                buffered = Math.min(buffered, track.timesUs[low]);
            }
        }
        return buffered == Long.MAX_VALUE ? t.durationUs : buffered;
    }

    public int getVideoWidth() {
        Tables t = tables;
        return t == null ? 0 : t.width;
    }

    public int getVideoHeight() {
        Tables t = tables;
        return t == null ? 0 : t.height;
    }

    /** Stream position after the first video sample, or -1. */
    public long getFirstVideoSampleEnd() {
        Tables t = tables;
        return t == null ? -1 : t.firstVideoSampleEnd;
    }

    /** Tells where the next bytes fed come from; before the moov box is parsed, a jump restarts the box scan there. */
    public void seek(long position) {
        if (tables == null && position != parsePosition) {
            parsePosition = position;
            headerBytes = 0;
            skipRemaining = 0;
            moov = null;
            firstBox = position == 0;
        }
    }

    /**
     * Bytes must arrive in stream order. Box headers are gathered 8 bytes at a time, or 16 for a
     * 64-bit size. Bodies other than moov are skipped. Once moov is complete its tables are
     * parsed, and every later call returns at once.
     */
    public void consume(byte[] data, int offset, int length) throws IOException {
        if (released || tables != null) {
            return;
        }
        while (length > 0) {
            int n;
            if (moov != null) {
                n = Math.min(length, moov.length - moovBytes);
                System.arraycopy(data, offset, moov, moovBytes, n);
                moovBytes += n;
                parsePosition += n;
                if (moovBytes == moov.length) {
                    tables = parseMoov(ByteBuffer.wrap(moov));
                    moov = null;
                    return;
                }
            } else if (skipRemaining > 0) {
                n = (int) Math.min(length, skipRemaining);
                skipRemaining -= n;
                parsePosition += n;
            } else {
                int needed = headerBytes < 8 ? 8 : 16;
                n = Math.min(length, needed - headerBytes);
                System.arraycopy(data, offset, header, headerBytes, n);
                headerBytes += n;
                parsePosition += n;
                if (headerBytes == needed) {
                    ByteBuffer b = ByteBuffer.wrap(header);
                    long size = b.getInt(0) & 0xFFFFFFFFL;
                    if (size != 1 || needed == 16) {
                        onBoxHeader(new String(header, 4, 4, "ISO-8859-1"), size == 1 ? b.getLong(8) : size, needed);
                    }
                }
            }
            offset += n;
            length -= n;
        }
    }

    private void onBoxHeader(String type, long size, int headerLength) throws IOException {
        headerBytes = 0;
        if (firstBox && !TOP_LEVEL_TYPES.contains(type)) {
            throw new IOException("Not an MP4 stream (box " + type + ")");
        }
        firstBox = false;
        long bodySize = size == 0 ? Long.MAX_VALUE : size - headerLength;
        if (bodySize < 0) {
            throw new IOException("Invalid box size " + size + " of " + type);
        }
        if (type.equals("moov")) {
            if (bodySize > MAX_MOOV_SIZE) {
                throw new IOException("moov too large: " + size);
            }
            moov = new byte[(int) bodySize];
            moovBytes = 0;
        } else {
            skipRemaining = bodySize;
        }
    }

    private static Tables parseMoov(ByteBuffer b) throws IOException {
        Tables tables = new Tables();
        List<Track> tracks = new ArrayList<>();
        long movieDurationUs = 0;
        int[] mvhd = find(b, 0, b.limit(), "mvhd");
        if (mvhd != null) {
            int p = mvhd[0];
            boolean v1 = b.get(p) == 1;
            long timescale = b.getInt(p + (v1 ? 20 : 12)) & 0xFFFFFFFFL;
            long duration = v1 ? b.getLong(p + 24) : b.getInt(p + 16) & 0xFFFFFFFFL;
            if (timescale > 0 && duration > 0 && duration != 0xFFFFFFFFL && duration != -1) {
                movieDurationUs = scale(duration, timescale);
            }
        }
        for (int[] trak = find(b, 0, b.limit(), "trak"); trak != null; trak = find(b, trak[1], b.limit(), "trak")) {
            int[] mdia = find(b, trak[0], trak[1], "mdia");
            int[] mdhd = mdia == null ? null : find(b, mdia[0], mdia[1], "mdhd");
            int[] hdlr = mdia == null ? null : find(b, mdia[0], mdia[1], "hdlr");
            int[] minf = mdia == null ? null : find(b, mdia[0], mdia[1], "minf");
            int[] stbl = minf == null ? null : find(b, minf[0], minf[1], "stbl");
            if (mdhd == null || hdlr == null || stbl == null) {
                continue;
            }
            String handler = new String(b.array(), hdlr[0] + 8, 4, "ISO-8859-1");
            boolean video = handler.equals("vide");
            // Only video and audio tracks are kept, whereas ExoPlayer also turns text tracks such
            // as subtitles into tracks.
            if (!video && !handler.equals("soun")) {
                continue;
            }
            long timescale = b.getInt(mdhd[0] + (b.get(mdhd[0]) == 1 ? 20 : 12)) & 0xFFFFFFFFL;
            Track track = parseSampleTable(b, stbl, timescale);
            if (track == null) {
                continue;
            }
            tracks.add(track);
            int[] stsd = find(b, stbl[0], stbl[1], "stsd");
            if (video && tables.firstVideoSampleEnd == -1) {
                tables.firstVideoSampleEnd = track.offsets[0] + track.sizes[0];
                if (stsd != null) {
                    tables.width = b.getShort(stsd[0] + 8 + 32) & 0xFFFF;
                    tables.height = b.getShort(stsd[0] + 8 + 34) & 0xFFFF;
                }
            }
        }
        if (tracks.isEmpty()) {
            throw new IOException("No audio or video samples in moov");
        }
        tables.tracks = tracks.toArray(new Track[0]);
        tables.durationUs = movieDurationUs;
        for (Track track : tables.tracks) {
            tables.durationUs = movieDurationUs > 0 ? movieDurationUs : Math.max(tables.durationUs, track.endUs);
        }
        return tables;
    }

    private static Track parseSampleTable(ByteBuffer b, int[] stbl, long timescale) throws IOException {
        int[] stsz = find(b, stbl[0], stbl[1], "stsz");
        int[] stts = find(b, stbl[0], stbl[1], "stts");
        int[] stsc = find(b, stbl[0], stbl[1], "stsc");
        int[] stco = find(b, stbl[0], stbl[1], "stco");
        int[] co64 = find(b, stbl[0], stbl[1], "co64");
        int[] stss = find(b, stbl[0], stbl[1], "stss");
        if (stsz == null || stts == null || stsc == null || (stco == null && co64 == null) || timescale <= 0) {
            return null;
        }
        int fixedSize = b.getInt(stsz[0] + 4);
        int count = b.getInt(stsz[0] + 8);
        if (count <= 0) {
            return null;
        }
        Track track = new Track();
        track.sizes = new int[count];
        for (int i = 0; i < count; i++) {
            track.sizes[i] = fixedSize != 0 ? fixedSize : b.getInt(stsz[0] + 12 + 4 * i);
        }

        // Times come from stts alone, so they are decode times. Unlike ExoPlayer, no ctts
        // composition offsets or edit lists are applied to them.
        track.timesUs = new long[count];
        int entries = b.getInt(stts[0] + 4);
        long time = 0;
        int sample = 0;
        for (int e = 0; e < entries; e++) {
            long samples = b.getInt(stts[0] + 8 + 8 * e) & 0xFFFFFFFFL;
            long delta = b.getInt(stts[0] + 12 + 8 * e) & 0xFFFFFFFFL;
            for (long s = 0; s < samples && sample < count; s++) {
                track.timesUs[sample++] = scale(time, timescale);
                time += delta;
            }
        }
        while (sample < count) {
            track.timesUs[sample++] = scale(time, timescale);
        }
        track.endUs = scale(time, timescale);

        boolean wide = stco == null;
        int[] chunkBox = wide ? co64 : stco;
        int chunkCount = b.getInt(chunkBox[0] + 4);
        int stscCount = b.getInt(stsc[0] + 4);
        track.offsets = new long[count];
        sample = 0;
        int entry = 0;
        for (int chunk = 1; chunk <= chunkCount && sample < count; chunk++) {
            while (entry + 1 < stscCount && b.getInt(stsc[0] + 8 + 12 * (entry + 1)) <= chunk) {
                entry++;
            }
            int samplesPerChunk = b.getInt(stsc[0] + 12 + 12 * entry);
            long offset = wide ? b.getLong(chunkBox[0] + 8 + 8 * (chunk - 1))
                    : b.getInt(chunkBox[0] + 8 + 4 * (chunk - 1)) & 0xFFFFFFFFL;
            for (int k = 0; k < samplesPerChunk && sample < count; k++) {
                track.offsets[sample] = offset;
                offset += track.sizes[sample++];
            }
        }
        if (sample < count) {
            throw new IOException("Sample table covers " + sample + " of " + count + " samples");
        }

        if (stss != null) {
            int syncCount = b.getInt(stss[0] + 4);
            track.syncSamples = new int[syncCount];
            for (int i = 0; i < syncCount; i++) {
                track.syncSamples[i] = b.getInt(stss[0] + 8 + 4 * i) - 1;
            }
        }
        return track;
    }

    /** {body start, box end} of the first child box of that type in [start, end), or null. */
    private static int[] find(ByteBuffer b, int start, int end, String type) throws IOException {
        int p = start;
        while (p + 8 <= end) {
            long size = b.getInt(p) & 0xFFFFFFFFL;
            int headerLength = 8;
            if (size == 1) {
                size = b.getLong(p + 8);
                headerLength = 16;
            } else if (size == 0) {
                size = end - p;
            }
            if (size < headerLength || p + size > end) {
                throw new IOException("Invalid box in moov at " + p);
            }
            if (new String(b.array(), p + 4, 4, "ISO-8859-1").equals(type)) {
                return new int[] {p + headerLength, (int) (p + size)};
            }
            p += (int) size;
        }
        return null;
    }

    private static int lastAtOrBefore(long[] values, long value) {
        int index = Arrays.binarySearch(values, value);
        if (index < 0) {
            return -index - 2;
        }
        while (index + 1 < values.length && values[index + 1] == value) {
            index++;
        }
        return index;
    }

    private static int lastAtOrBefore(int[] values, int value) {
        int index = Arrays.binarySearch(values, value);
        return index < 0 ? -index - 2 : index;
    }

    private static long scale(long time, long timescale) {
        return time / timescale * 1000000L + time % timescale * 1000000L / timescale;
    }
}
