package com.zennovia.fjrender.orchestrator;

import android.graphics.Bitmap;

import com.zennovia.fjrender.Renderer;

/**
 * Draws the title frames that ScriptCopyBitmap lays over the video.
 */
public class Painter {

    /**
     * A transparent width x height bitmap with the text centred on it, drawn as the renderer draws
     * its own titles.
     */
    public static Bitmap drawText(int width, int height, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Renderer.drawText(bitmap, text);
        return bitmap;
    }
}
