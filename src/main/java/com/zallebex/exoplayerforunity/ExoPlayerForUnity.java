/*
 * Plays a video URL through ExoPlayer into an OpenGL external texture that Unity can sample. The
 * player, SurfaceTexture, Surface, video size and a first-frame flag live in static fields that
 * every call shares. init wraps a texture id supplied by the caller in a SurfaceTexture and
 * Surface, points the player at that Surface and starts playback. update must then run on the GL
 * thread each frame to latch the newest decoded frame into that texture. __init instead builds its
 * own texture from a bundled drawable on the main thread, attaches the player once that is done
 * and then polls the texture on a timer; both init paths release earlier instances first.
 */
package com.zallebex.exoplayerforunity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Holds one player, one SurfaceTexture and one Surface in static fields, so only one video plays
 * at a time and each init releases and replaces the previous instances.
 */
public class ExoPlayerForUnity {
    private static final String TAG = ExoPlayerForUnity.class.getCanonicalName();
    /**
     * Replaced on each init after releasePrevious has released the old instance.
     */
    public static SimpleExoPlayer player;
    static SurfaceTexture surfaceTexture;
    /**
     * Stays -1 until init stores the caller's id or createTexOGL stores a freshly generated one.
     */
    public static int textureId = -1;
    static Surface surface;
    /**
     * Set by the player's video size callback, or by createTex to the bitmap's size.
     */
    public static int width;
    public static int height;
    /**
     * False from the start of each init until the new player renders its first frame, so a caller
     * can poll it to know when the texture holds video.
     */
    public static boolean inited;
    /**
     * Only __init assigns this; releasePrevious unsubscribes it so an old timer stops touching the
     * player and surface before they are released.
     */
    private static Subscription tickSubscription;

    /**
     * Expects textureId to name a texture usable as GL_TEXTURE_EXTERNAL_OES in the GL context
     * where update will later run, since SurfaceTexture writes frames into that texture.
     */
    public static void init(int textureId, String url) {
        Log.v(TAG, "init on " + Thread.currentThread().getName());

        ExoPlayerForUnity.textureId = textureId;

        // The flag is cleared before teardown so a poller waits for the new player's first frame
        // instead of trusting the old one.
        inited = false;
        releasePrevious();

        Activity activity = (Activity) Utils.getUnityContext();
        Uri videoUri = Uri.parse(url);

        // The no-argument Handler binds to the calling thread's Looper, so init must be called on
        // a thread that has one.
        Handler mainHandler = new Handler();

        player = ExoPlayerFactory.newSimpleInstance(activity,
                new DefaultTrackSelector(), new DefaultLoadControl(), null, 1);

        // Produces DataSource instances through which media data is loaded.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity,
                Util.getUserAgent(activity, "yourApplicationName"), bandwidthMeter);
        // Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        ExtractorMediaSource videoSource = new ExtractorMediaSource(videoUri,
                dataSourceFactory, extractorsFactory, mainHandler, new ExtractorMediaSource.EventListener() {
            @Override
            public void onLoadError(IOException error) {
                error.printStackTrace();
            }
        });

        // Both callbacks only write the shared static fields; readers see width, height and inited
        // change once playback reaches those points.
        player.setVideoListener(new SimpleExoPlayer.VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                Log.d(TAG, "onVideoSizeChanged");
                ExoPlayerForUnity.width = width;
                ExoPlayerForUnity.height = height;
            }

            @Override
            public void onRenderedFirstFrame() {
                Log.d(TAG, "onRenderedFirstFrame");
                ExoPlayerForUnity.inited = true;
            }
        });

        surfaceTexture = new SurfaceTexture(ExoPlayerForUnity.textureId);
        surface = new Surface(surfaceTexture);
        // The Surface is attached before prepare, so decoded frames have a target from the start.
        player.setVideoSurface(surface);

        // Prepare the player with the source.
        player.prepare(videoSource);

        // Start the player
        player.setPlayWhenReady(true); //run file/link when ready to play.
    }

    /**
     * Order matters: the timer is stopped first because its callback reads player and surface, and
     * the player is released before the Surface and SurfaceTexture it renders into.
     */
    private static void releasePrevious() {
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
        }
        if (player != null) {
            player.release();
        }
        if (surface != null) {
            surface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
    }

    /**
     * Requires a completed init, because it dereferences player, surface and surfaceTexture. It
     * must run on the thread that owns the GL context holding the texture, since updateTexImage
     * latches into the texture of the current context.
     */
    public static void update(int textureId) {
        // occasional status log
        if (new Random().nextInt(1000) == 0)
            Log.v(TAG, Thread.currentThread().getName() + "; buff: " + player.getBufferedPercentage() + "; surf valid =" + surface.isValid());

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        checkGlError("glBindTexture");

        // Copies the most recent frame the player produced into the external texture; if no new
        // frame has arrived, the texture keeps the previous one.
        surfaceTexture.updateTexImage();
        checkGlError("surfaceTexture.updateTexImage");

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        checkGlError("glBindTexture 0");
    }

    /**
     * Returns 0 to range minus 1 from the shared generator; a range of zero or less makes nextInt
     * throw IllegalArgumentException.
     */
    static int rand(int range) {
        return random.nextInt(range);
    }

    /**
     * Alpha is fixed at 250 and each of red, green and blue is 0 to 249, so rand(250) returning
     * 249, 0, 100 gives argb(250, 249, 0, 100).
     */
    static int randC() {
        return Color.argb(250, rand(250), rand(250), rand(250));
    }

    static void randomChange() {
    }

    static Random random = new Random();

    /**
     * inMutable asks BitmapFactory for a bitmap whose pixels can be changed after decoding.
     */
    public static Bitmap getMutableBitmap(Resources resources, int id) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inMutable = true;
        return BitmapFactory.decodeResource(resources, id, opt);
    }

    /**
     * Generates one texture name and stores it in the static textureId, replacing any earlier
     * value. It then uploads the bitmap as mip level 0 in RGBA, sets linear filtering and edge
     * clamping, and unbinds the target so later GL calls do not change this texture.
     */
    static void createTexOGL(int target, Bitmap bitmap) {
        int[] temp = new int[1];
        GLES20.glGenTextures(1, temp, 0);
        textureId = temp[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLUtils.texImage2D(target, 0, GLES20.GL_RGBA, bitmap, 0);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
    }

    /**
     * Runs GL calls, so it needs a current GL context on the calling thread. It returns the new
     * id, width and height in that order; for example a 256 by 128 drawable yields {id, 256, 128}.
     */
    static int[] createTex() {
        Bitmap texBmp = getMutableBitmap(
                ((Activity) Utils.getUnityContext()).getResources(),
                R.drawable.test);
        Log.d(TAG, "Bitmap is: " + texBmp);

        ByteBuffer buf = ByteBuffer.allocate(texBmp.getByteCount());
        texBmp.copyPixelsToBuffer(buf);
        // Uses the external target because __init later wraps this texture in a SurfaceTexture,
        // which writes to GL_TEXTURE_EXTERNAL_OES.
        int texTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        createTexOGL(texTarget, texBmp);
        width = texBmp.getWidth();
        height = texBmp.getHeight();

        Log.d(TAG, "texture id returned: " + textureId);

        return new int[] {textureId, texBmp.getWidth(), texBmp.getHeight()};
    }

    /**
     * Builds the player on the calling thread but defers surface setup to the main thread. The
     * textureId argument is not read; the texture comes from createTex instead.
     */
    public static void __init(int textureId, String url) {
        Log.v(TAG, "init on " + Thread.currentThread().getName());

        inited = false;
        releasePrevious();

        Activity activity = (Activity) Utils.getUnityContext();
        Uri videoUri = Uri.parse(url);

        // Bound to the main Looper explicitly, so unlike init this can be called from a thread
        // without a Looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        player = ExoPlayerFactory.newSimpleInstance(activity,
                new DefaultTrackSelector(), new DefaultLoadControl(), null, 1);

        // Produces DataSource instances through which media data is loaded.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity,
                Util.getUserAgent(activity, "yourApplicationName"), bandwidthMeter);
        // Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ExtractorMediaSource(videoUri,
                dataSourceFactory, extractorsFactory, mainHandler, new ExtractorMediaSource.EventListener() {
            @Override
            public void onLoadError(IOException error) {
                error.printStackTrace();
            }
        });

        player.setVideoListener(new SimpleExoPlayer.VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                Log.d(TAG, "onVideoSizeChanged");
                ExoPlayerForUnity.width = width;
                ExoPlayerForUnity.height = height;
            }

            @Override
            public void onRenderedFirstFrame() {
                Log.d(TAG, "onRenderedFirstFrame");
                ExoPlayerForUnity.inited = true;
            }
        });

        // create the texture on the main thread, then attach the player's output to it
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                Log.v(TAG, "tex creation on " + Thread.currentThread().getName());
                ExoPlayerForUnity.createTex();
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.immediate())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Schedulers.immediate delivers onNext on the emitting thread, the main
                        // thread, so the SurfaceTexture is built right after createTex, using the
                        // id it stored.
                        Log.v(TAG, "tex created. onNext called on " + Thread.currentThread().getName());

                        surfaceTexture = new SurfaceTexture(ExoPlayerForUnity.textureId);

                        // The frame callback can arrive on another thread, so the log is posted to
                        // the main handler.
                        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                            @Override
                            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "surfaceTexture.OnFrameAvailable");
                                    }
                                });
                            }
                        });

                        surface = new Surface(surfaceTexture);

                        player.setVideoSurface(surface);

                        // Prepare the player with the source.
                        player.prepare(videoSource);

                        // Start the player
                        player.setPlayWhenReady(true); //run file/link when ready to play.

                        // The first tick comes after 1000 ms, then one every 100 ms, all on the
                        // main thread.
                        tickSubscription = Observable.interval(1000, 100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        Log.v(TAG, Thread.currentThread().getName() + "; buff: " + player.getBufferedPercentage() + "; surf valid =" + surface.isValid());

                                        // Binds the texture to unit 0 and unbinds it again,
                                        // checking for GL errors after each call; this tick never
                                        // calls updateTexImage.
                                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                                        checkGlError("glActiveTexture");
                                        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
                                        checkGlError("glBindTexture 0");
                                        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ExoPlayerForUnity.textureId);
                                        checkGlError("glBindTexture");
                                        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
                                        checkGlError("glBindTexture 0");
                                    }
                                });
                    }
                });
    }


    /**
     * glGetError returns one pending flag per call, so the loop runs until every queued error is
     * logged; for example, error 1282 is logged as "glBindTexture: glError 0x502".
     */
    private static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("ExoPlayerForUnity", op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
