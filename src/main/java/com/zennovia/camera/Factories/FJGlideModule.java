package com.zennovia.camera.Factories;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.module.GlideModule;

/**
 * App-wide Glide module, registered by meta-data in the manifest; the options set here apply when
 * Glide builds its singleton.
 */
public class FJGlideModule implements GlideModule {

    public FJGlideModule() {
        super();
    }

    /**
     * Gives Glide a 40 MB LRU bitmap pool.
     *
     * @param context
     * @param builder A {@link GlideBuilder}.
     */

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 41943040 bytes is 40 × 1024 × 1024, the pool's size limit; past it, the least recently
        // used bitmaps are evicted.
        builder.setBitmapPool(new LruBitmapPool(41943040));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
