/*
 * GLSurfaceView that requests an OpenGL ES 2.0 context and hands all drawing to a VideoRender
 * built with the same lifecycle callbacks and texture id.
 */
package com.zallebex.exoplayerforunity;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.Surface;

class VideoSurfaceView extends GLSurfaceView {
    VideoRender mRenderer;
    private ILifecycleCallbacks mLifecycleCallbacks = null;

    public VideoSurfaceView(Context context, ILifecycleCallbacks callbacks, int textureId) {
        super(context);
        // GLSurfaceView requires the client version to be set before setRenderer.
        this.setEGLContextClientVersion(2);
        this.mLifecycleCallbacks = callbacks;

        mRenderer = new VideoRender(context, callbacks, textureId);
        this.setRenderer(mRenderer);
    }

    /**
     * Events the rendering side reports back to whoever created the view.
     */
    public interface ILifecycleCallbacks {
        void onSurfaceCreated(Surface surface, int textureId);
        void onReadyForPlayback();
        void onReadyToPrepareMediaSource();
        void onSizeChanged(int width, int height);
    }
}
