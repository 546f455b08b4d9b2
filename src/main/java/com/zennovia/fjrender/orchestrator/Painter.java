package com.zennovia.fjrender.orchestrator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the title frames that ScriptCopyBitmap lays over the video.
 */
public class Painter {

    /**
     * A transparent width x height bitmap with the text in white, 70 px, centred from its measured
     * bounds (the same drawing as the renderer's own titles).
     */
    public static Bitmap drawText(int width, int height, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize(70);
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        int x = (width - textBounds.width()) / 2;
        int y = (height - textBounds.height()) / 2;
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }
}
