package com.zennovia.media.Camera.Recorder.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a Texture2dProgram.
 */
public class FullFrameRect {
    private static final float[] RECT_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };
    private static final float[] RECT_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };
    private static final FloatBuffer RECT_BUF = createFloatBuffer(RECT_COORDS);
    private static final FloatBuffer RECT_TEX_BUF = createFloatBuffer(RECT_TEX_COORDS);

    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /**
     * @param doEglCleanup Whether to delete the GL program; false when the EGL context is about to
     *                     be destroyed anyway
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(RECT_BUF, RECT_TEX_BUF, RECT_COORDS.length / 2, texMatrix, textureId);
    }

    private static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        fb.put(coords).position(0);
        return fb;
    }
}
