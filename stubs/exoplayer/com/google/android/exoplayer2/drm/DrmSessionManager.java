// Stands in for ExoPlayer's DrmSessionManager: a type only (no DRM is supported).
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager {
}
