// Stands in for ExoPlayer's SimpleCache: spans kept as files in one folder, indexed in memory from construction on.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

public class SimpleCache implements Cache {
    private static final String SUFFIX = ".v2.exo";

    private final File cacheDir;
    private final CacheEvictor evictor;
    private final Map<String, TreeSet<CacheSpan>> spans = new HashMap<>();
    private final Map<String, Long> contentLengths = new HashMap<>();
    private final Set<String> lockedKeys = new HashSet<>();
    private final List<String> keys = new ArrayList<>();
    private long nextFileId = System.currentTimeMillis();

    /**
     * Files already in cacheDir are never read back, and content lengths live only in memory, so a
     * new instance starts empty; ExoPlayer's SimpleCache loads existing spans and its stored index
     * when it initializes, and persists content lengths.
     */
    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        cacheDir.mkdirs();
        evictor.onCacheInitialized();
    }

    @Override
    public synchronized NavigableSet<CacheSpan> getCachedSpans(String key) {
        TreeSet<CacheSpan> set = spans.get(key);
        return set == null ? new TreeSet<CacheSpan>() : new TreeSet<>(set);
    }

    @Override
    public synchronized CacheSpan startReadWrite(String key, long position) throws InterruptedException {
        while (true) {
            CacheSpan cached = findSpan(key, position);
            if (cached != null) {
                CacheSpan touched = new CacheSpan(key, cached.position, cached.length, true, cached.file);
                TreeSet<CacheSpan> set = spans.get(key);
                set.remove(cached);
                set.add(touched);
                evictor.onSpanTouched(this, cached, touched);
                return touched;
            }
            if (lockedKeys.add(key)) {
                TreeSet<CacheSpan> set = spans.get(key);
                CacheSpan next = set == null ? null : set.higher(new CacheSpan(key, position, 0, false, null));
                return new CacheSpan(key, position, next == null ? C.LENGTH_UNSET : next.position - position, false, null);
            }
            wait();
        }
    }

    @Override
    public synchronized void releaseHoleSpan(CacheSpan holeSpan) {
        if (!holeSpan.isCached) {
            lockedKeys.remove(holeSpan.key);
            notifyAll();
        }
    }

    @Override
    public synchronized File startFile(String key, long position, long maxLength) {
        evictor.onStartFile(this, key, position, maxLength);
        cacheDir.mkdirs();
        int keyId = keys.indexOf(key);
        if (keyId == -1) {
            keys.add(key);
            keyId = keys.size() - 1;
        }
        File file;
        do {
            file = new File(cacheDir, keyId + "." + position + "." + (nextFileId++) + SUFFIX);
        } while (file.exists());
        return file;
    }

    @Override
    public synchronized void commitFile(File file) throws CacheException {
        String[] parts = file.getName().split("\\.");
        String key;
        long position;
        try {
            key = keys.get(Integer.parseInt(parts[0]));
            position = Long.parseLong(parts[1]);
        } catch (RuntimeException e) {
            throw new CacheException("Not a file of this cache: " + file);
        }
        long length = file.length();
        if (length == 0) {
            file.delete();
            return;
        }
        TreeSet<CacheSpan> set = spans.get(key);
        if (set == null) {
            set = new TreeSet<>();
            spans.put(key, set);
        }
        for (CacheSpan old : new ArrayList<>(set)) {
            if (old.position < position + length && position < old.position + old.length) {
                removeSpan(old);
            }
        }
        CacheSpan span = new CacheSpan(key, position, length, true, file);
        set.add(span);
        evictor.onSpanAdded(this, span);
        notifyAll();
    }

    @Override
    public synchronized void removeSpan(CacheSpan span) {
        TreeSet<CacheSpan> set = spans.get(span.key);
        CacheSpan indexed = set == null ? null : set.floor(span);
        if (indexed == null || indexed.position != span.position || !indexed.file.equals(span.file)) {
            return;
        }
        set.remove(indexed);
        span.file.delete();
        evictor.onSpanRemoved(this, span);
    }

    @Override
    public synchronized boolean isCached(String key, long position, long length) {
        long end = position + length;
        while (position < end) {
            CacheSpan span = findSpan(key, position);
            if (span == null) {
                return false;
            }
            position = span.position + span.length;
        }
        return true;
    }

    @Override
    public synchronized long getContentLength(String key) {
        Long length = contentLengths.get(key);
        return length == null ? C.LENGTH_UNSET : length;
    }

    @Override
    public synchronized void setContentLength(String key, long length) {
        contentLengths.put(key, length);
    }

    private CacheSpan findSpan(String key, long position) {
        TreeSet<CacheSpan> set = spans.get(key);
        CacheSpan span = set == null ? null : set.floor(new CacheSpan(key, position, 0, false, null));
        return span != null && position < span.position + span.length ? span : null;
    }
}
