// Stands in for ExoPlayer's SimpleExoPlayer: a plain player that drives an ExtractorMediaSource. Per prepare, a loader
// thread reads the source through its Mp4Extractor and a playback thread moves a clock-driven position; nothing is decoded
// or drawn. Callbacks to listeners run on the Looper of the thread that created the player (or the main Looper).
package com.google.android.exoplayer2;

import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    public interface VideoListener extends com.google.android.exoplayer2.video.VideoListener {
    }

    private static final String TAG = "SimpleExoPlayer";
    private static final int MAX_LOAD_ERRORS = 6;
    private static final int TICK_MS = 20;

    private final LoadControl loadControl;
    private final Handler eventHandler;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<com.google.android.exoplayer2.video.VideoListener> videoListeners = new CopyOnWriteArrayList<>();

    // Guarded by this; the monitor is only held for short sections that never call out or wait.
    private volatile Session session;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean rebuffering;
    private float speed = 1f;
    private long basePositionMs;
    private long baseClockMs;
    private volatile float volume = 1f;
    private volatile Surface surface;

    SimpleExoPlayer(LoadControl loadControl) {
        this.loadControl = loadControl;
        eventHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    /** Creates the source's data source and extractors on the calling thread, then starts loading; never waits. */
    public void prepare(MediaSource mediaSource) {
        // Only an ExtractorMediaSource with an Mp4Extractor among its extractors is accepted here,
        // failing with ClassCastException or IllegalArgumentException otherwise, whereas
        // ExoPlayer's SimpleExoPlayer prepares any MediaSource and container format.
        ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        DataSource dataSource = source.dataSourceFactory.createDataSource();
        Mp4Extractor extractor = null;
        for (Extractor e : source.extractorsFactory.createExtractors()) {
            if (e instanceof Mp4Extractor) {
                extractor = (Mp4Extractor) e;
            }
        }
        if (extractor == null) {
            throw new IllegalArgumentException("Only MP4 is supported");
        }
        Session next = new Session(source, dataSource, extractor);
        Session previous;
        synchronized (this) {
            previous = session;
            session = next;
            basePositionMs = 0;
            baseClockMs = now();
            rebuffering = false;
            setStateLocked(STATE_BUFFERING);
        }
        if (previous != null) {
            previous.cancel();
            notifyLoadControl(0);
        }
        notifyLoadControl(1);
        next.loader.start();
        next.playback.start();
    }

    /** Stops loading and playback without waiting for the loader, which closes its data source on its own thread. */
    public void stop() {
        Session previous;
        synchronized (this) {
            previous = session;
            rebase();
            session = null;
            setStateLocked(STATE_IDLE);
        }
        if (previous != null) {
            previous.cancel();
            notifyLoadControl(0);
        }
    }

    public void release() {
        stop();
        notifyLoadControl(2);
        listeners.clear();
        videoListeners.clear();
        eventHandler.removeCallbacksAndMessages(null);
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            rebase();
            this.playWhenReady = playWhenReady;
            notifyStateLocked();
        }
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Moves the position at once; the loader is interrupted and reopens at the extractor's earliest sync sample. */
    public void seekTo(long positionMs) {
        Session s;
        synchronized (this) {
            long durationMs = durationMsLocked();
            positionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
            basePositionMs = positionMs;
            baseClockMs = now();
            s = session != null && !session.cancelled ? session : null;
            if (s != null) {
                s.seekGeneration++;
                s.seekUs = positionMs * 1000;
                s.bufferedUs = positionMs * 1000;
                s.loadFinished = false;
                rebuffering = false;
                setStateLocked(STATE_BUFFERING);
            }
        }
        if (s != null) {
            s.loader.interrupt();
        }
    }

    public synchronized long getCurrentPosition() {
        return positionLocked();
    }

    /** In ms; C.TIME_UNSET until the extractor has parsed the moov box. */
    public synchronized long getDuration() {
        return durationMsLocked();
    }

    public synchronized long getBufferedPosition() {
        Session s = session;
        long position = positionLocked();
        long durationMs = durationMsLocked();
        if (s == null) {
            return position;
        }
        long buffered = s.loadFinished && durationMs != C.TIME_UNSET ? durationMs : Math.max(position, s.bufferedUs / 1000);
        return durationMs == C.TIME_UNSET ? buffered : Math.min(buffered, durationMs);
    }

    public int getBufferedPercentage() {
        long durationMs = getDuration();
        return durationMs == C.TIME_UNSET || durationMs == 0 ? 0 : (int) Math.min(100, getBufferedPosition() * 100 / durationMs);
    }

    public void setVolume(float volume) {
        // The volume is only stored here; ExoPlayer's player applies it to its audio renderers.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public synchronized void setPlaybackParams(PlaybackParams params) {
        rebase();
        // Only the speed is taken; ExoPlayer also keeps the pitch from PlaybackParams.
        speed = params == null ? 1f : params.getSpeed();
    }

    public void setVideoSurface(Surface surface) {
        // The surface is only stored here; ExoPlayer hands it to its video renderers.
        this.surface = surface;
    }

    public void addListener(Player.EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(com.google.android.exoplayer2.video.VideoListener listener) {
        videoListeners.addIfAbsent(listener);
    }

    /** Replaces all video listeners by this one; null clears them. */
    public void setVideoListener(VideoListener listener) {
        videoListeners.clear();
        if (listener != null) {
            videoListeners.add(listener);
        }
    }

    private static long now() {
        return System.nanoTime() / 1000000L;
    }

    private long positionLocked() {
        long position = basePositionMs;
        if (state == STATE_READY && playWhenReady) {
            position += (long) ((now() - baseClockMs) * speed);
        }
        Session s = session;
        if (s != null) {
            long cap = s.loadFinished ? Long.MAX_VALUE : s.bufferedUs / 1000;
            long durationMs = durationMsLocked();
            if (durationMs != C.TIME_UNSET) {
                cap = Math.min(cap, durationMs);
            }
            position = Math.max(basePositionMs, Math.min(position, cap));
        }
        return position;
    }

    private long durationMsLocked() {
        Session s = session;
        long durationUs = s == null ? C.TIME_UNSET : s.extractor.getDurationUs();
        return durationUs > 0 ? durationUs / 1000 : C.TIME_UNSET;
    }

    private void rebase() {
        basePositionMs = positionLocked();
        baseClockMs = now();
    }

    private void setStateLocked(int state) {
        if (this.state != state) {
            rebase();
            this.state = state;
            notifyStateLocked();
        }
    }

    private void notifyStateLocked() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        eventHandler.post(() -> {
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }

    /** 0 = onStopped, 1 = onPrepared and onTracksSelected, 2 = onReleased. */
    private void notifyLoadControl(int event) {
        try {
            if (event == 0) {
                loadControl.onStopped();
            } else if (event == 1) {
                loadControl.onPrepared();
                // ExoPlayer passes its renderers and the actual track selection; here both are
                // empty, so a load control that sizes its buffer from them sees no tracks.
                loadControl.onTracksSelected(new Renderer[0], new TrackGroupArray(), new TrackSelectionArray());
            } else {
                loadControl.onReleased();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "LoadControl failed", e);
        }
    }

    private boolean shouldContinueLoading(Session s) {
        long bufferedDurationUs;
        float speed;
        synchronized (this) {
            bufferedDurationUs = Math.max(0, s.bufferedUs - positionLocked() * 1000);
            speed = this.speed;
        }
        try {
            return loadControl.shouldContinueLoading(bufferedDurationUs, speed);
        } catch (RuntimeException e) {
            Log.w(TAG, "LoadControl.shouldContinueLoading failed", e);
            return true;
        }
    }

    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private synchronized int seekGeneration(Session s) {
        return s.seekGeneration;
    }

    private void load(final Session s) {
        byte[] buffer = new byte[64 * 1024];
        int generation = -1;
        long readPosition = 0;
        int errors = 0;
        while (!s.cancelled) {
            Thread.interrupted();
            int currentGeneration;
            long seekUs;
            synchronized (this) {
                currentGeneration = s.seekGeneration;
                seekUs = s.seekUs;
            }
            if (currentGeneration != generation) {
                generation = currentGeneration;
                errors = 0;
                readPosition = seekUs > 0 && s.extractor.getDurationUs() > 0
                        ? Math.max(0, s.extractor.getPositionOfEarliestSample_NoStateChange(seekUs, true)) : 0;
            } else if (s.loadFinished) {
                sleep(TICK_MS);
                continue;
            }
            IOException error = null;
            boolean ended = false;
            long expectedEnd = C.LENGTH_UNSET;
            try {
                s.extractor.seek(readPosition);
                long length = s.dataSource.open(new DataSpec(s.uri, readPosition, C.LENGTH_UNSET, s.key, 0));
                if (length != C.LENGTH_UNSET) {
                    expectedEnd = readPosition + length;
                }
                while (!s.cancelled && generation == seekGeneration(s)) {
                    if (!shouldContinueLoading(s)) {
                        sleep(TICK_MS);
                        continue;
                    }
                    int read = s.dataSource.read(buffer, 0, buffer.length);
                    if (read == C.RESULT_END_OF_INPUT) {
                        ended = true;
                        break;
                    }
                    s.extractor.consume(buffer, 0, read);
                    readPosition += read;
                    errors = 0;
                    onLoaded(s, readPosition);
                }
            } catch (Exception e) {
                error = e instanceof IOException ? (IOException) e : new IOException("Unexpected " + e, e);
            } finally {
                Thread.interrupted();
                try {
                    s.dataSource.close();
                } catch (Exception e) {
                    Log.w(TAG, "close failed", e);
                }
            }
            if (s.cancelled || generation != seekGeneration(s)) {
                continue;
            }
            if (ended && (expectedEnd == C.LENGTH_UNSET || readPosition >= expectedEnd)) {
                s.loadFinished = true;
                continue;
            }
            if (error == null) {
                error = new EOFException("End of input at " + readPosition + " of " + expectedEnd);
            }
            s.source.postLoadError(error);
            if (++errors >= MAX_LOAD_ERRORS) {
                fail(s, error);
                return;
            }
            sleep(250L * errors);
        }
    }

    private void onLoaded(final Session s, long readPosition) {
        s.bufferedUs = s.extractor.getBufferedUs(readPosition);
        long firstFrameEnd = s.extractor.getFirstVideoSampleEnd();
        if (!s.firstFrameSent && firstFrameEnd > 0 && readPosition >= firstFrameEnd) {
            s.firstFrameSent = true;
            final int width = s.extractor.getVideoWidth();
            final int height = s.extractor.getVideoHeight();
            eventHandler.post(() -> {
                if (session != s) {
                    return;
                }
                for (com.google.android.exoplayer2.video.VideoListener listener : videoListeners) {
                    listener.onVideoSizeChanged(width, height, 0, 1f);
                }
                for (com.google.android.exoplayer2.video.VideoListener listener : videoListeners) {
                    listener.onRenderedFirstFrame();
                }
            });
        }
    }

    private void fail(Session s, final IOException error) {
        synchronized (this) {
            if (session != s) {
                return;
            }
            setStateLocked(STATE_IDLE);
        }
        s.cancelled = true;
        eventHandler.post(() -> {
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(new ExoPlaybackException(error));
            }
        });
    }

    private void play(Session s) {
        while (!s.cancelled) {
            boolean ask = false;
            long bufferedDurationUs = 0;
            float speed = 1f;
            boolean rebuffering = false;
            int generation;
            synchronized (this) {
                if (session != s) {
                    return;
                }
                long position = positionLocked();
                long durationMs = durationMsLocked();
                if (state == STATE_READY) {
                    if (s.loadFinished && durationMs != C.TIME_UNSET && position >= durationMs) {
                        setStateLocked(STATE_ENDED);
                    } else if (!s.loadFinished && playWhenReady && position >= s.bufferedUs / 1000) {
                        this.rebuffering = true;
                        setStateLocked(STATE_BUFFERING);
                    }
                }
                if (state == STATE_BUFFERING) {
                    if (s.loadFinished) {
                        setStateLocked(STATE_READY);
                    } else {
                        ask = true;
                        bufferedDurationUs = Math.max(0, s.bufferedUs - position * 1000);
                        speed = this.speed;
                        rebuffering = this.rebuffering;
                    }
                }
                generation = s.seekGeneration;
            }
            if (ask && shouldStartPlayback(bufferedDurationUs, speed, rebuffering)) {
                synchronized (this) {
                    if (session == s && state == STATE_BUFFERING && s.seekGeneration == generation) {
                        setStateLocked(STATE_READY);
                    }
                }
            }
            sleep(TICK_MS);
        }
    }

    private boolean shouldStartPlayback(long bufferedDurationUs, float speed, boolean rebuffering) {
        try {
            return loadControl.shouldStartPlayback(bufferedDurationUs, speed, rebuffering);
        } catch (RuntimeException e) {
            Log.w(TAG, "LoadControl.shouldStartPlayback failed", e);
            return false;
        }
    }

    private final class Session {
        final ExtractorMediaSource source;
        final DataSource dataSource;
        final Mp4Extractor extractor;
        final Uri uri;
        final String key;
        final Thread loader;
        final Thread playback;
        volatile boolean cancelled;
        volatile long bufferedUs;
        volatile boolean loadFinished;
        int seekGeneration;
        long seekUs;
        boolean firstFrameSent;

        Session(ExtractorMediaSource source, DataSource dataSource, Mp4Extractor extractor) {
            this.source = source;
            this.dataSource = dataSource;
            this.extractor = extractor;
            uri = source.uri;
            key = source.uri.toString();
            loader = new Thread(() -> load(this), "SimpleExoPlayer:Loader");
            playback = new Thread(() -> play(this), "SimpleExoPlayer:Playback");
            loader.setDaemon(true);
            playback.setDaemon(true);
        }

        void cancel() {
            cancelled = true;
            loader.interrupt();
            playback.interrupt();
        }
    }
}
