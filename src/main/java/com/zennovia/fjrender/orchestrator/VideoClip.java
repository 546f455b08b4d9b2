/*
 * A Clip with the video mime type that can also hold a transition and a bitmap. One constructor
 * wraps a file with order and times; the other builds a file-less clip from a tag, order and
 * duration, as ThemeManager does for titles.
 */
package com.zennovia.fjrender.orchestrator;

import android.graphics.Bitmap;

import java.io.File;

public class VideoClip extends Clip {
    private static final String MIME = "video";
    private VideoTransition mTransition;
    private Bitmap mBitmap;

    public VideoClip(File file, String tag, int order, long startTime, long endTime) {
        super(file, tag, order, startTime, endTime);
        mMime = MIME;
    }

    public VideoClip(String tag, int order, long duration) {
        super(tag, order, duration);
        mMime = MIME;
    }

    public VideoTransition getTransition() {
        return mTransition;
    }

    public void setTransition(VideoTransition transition) {
        mTransition = transition;
        // Passing null clears mTransition but leaves any earlier transition duration in place.
        if (mTransition != null)
            setTransitionDuration(mTransition.getDuration());
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
