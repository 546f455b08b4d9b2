package com.zennovia.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Glide transformation that turns the bitmap by the given degrees (the stored EXIF rotation) and
 * then center-crops it to the requested size.
 */
public class RotateCenterCrop extends CenterCrop {
    private final int mDegrees;

    public RotateCenterCrop(Context context, int degrees) {
        super(context);
        mDegrees = degrees;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return super.transform(pool, TransformationUtils.rotateImage(toTransform, mDegrees), outWidth, outHeight);
    }

    @Override
    public String getId() {
        return "RotateCenterCrop" + mDegrees;
    }
}
