package com.zennovia.media.Camera.Recorder.gles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A pbuffer surface whose pixels are read back with readBuffer.
 */
public class OffscreenSurface extends EglSurfaceBase {
    private final int mWidth;
    private final int mHeight;

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        mWidth = width;
        mHeight = height;
        mEGLSurface = eglCore.createOffscreenSurface(width, height);
    }

    /**
     * Reads the current surface as RGBA, width * height * 4 bytes, bottom row first. The surface
     * must be current.
     */
    public ByteBuffer readBuffer() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        return buffer;
    }
}
