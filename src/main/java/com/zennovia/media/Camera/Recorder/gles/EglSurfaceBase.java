package com.zennovia.media.Camera.Recorder.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL surface of an EglCore: make it current, swap, release.
 */
abstract class EglSurfaceBase {
    protected final EglCore mEglCore;
    protected EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    EglSurfaceBase(EglCore eglCore) {
        mEglCore = eglCore;
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public void release() {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }
}
