/*
 * Holds the bitmap pool of Glide's singleton in a lazily created, process-wide object, so callers
 * can borrow a bitmap of a given size and config and hand it back for reuse. The pool is captured
 * once, at construction.
 */
package com.zennovia.camera.Factories;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class GlideBitmapPool {
    private final Context context;
    private static GlideBitmapPool instance = null;
    private BitmapPool bitmapPool;

    /**
     * Built from the application context on the first call; contexts passed later are ignored.
     */
    public static GlideBitmapPool getInstance(Context context) {
        if(instance==null)
            instance = new GlideBitmapPool(context.getApplicationContext());
        return instance;
    }
    private GlideBitmapPool(Context context) {
        this.context = context;
        bitmapPool = Glide.get(context).getBitmapPool();
    }

    public Bitmap getBitmap(int width, int height, Bitmap.Config config) {
       return bitmapPool.get(width, height, config);
    }

    public void putBitmap(Bitmap mSourceBitmap) {
        bitmapPool.put(mSourceBitmap);
    }
    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }
}
