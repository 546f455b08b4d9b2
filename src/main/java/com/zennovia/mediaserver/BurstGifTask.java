package com.zennovia.mediaserver;

import android.content.Context;

import com.zennovia.media.DB.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the animated GIF of a burst with AnimatedGIFCreator, reporting its progress, and hands
 * the finished file on to be scanned.
 */
public class BurstGifTask implements Runnable {
    private final List<Media> mPhotos;
    private final File mGif;
    private final int mInterval;
    private final int mQuality;
    private BurstGifListener mListener;

    public interface BurstGifListener {
        void onScanProgress(int progress);

        void onFileModified(String fullPath);
    }

    /**
     * @param interval Frame delay in milliseconds
     * @param quality  AnimatedGIFCreator.LOW_RESOLUTION, MEDIUM_RESOLUTION or HIGH_RESOLUTION
     */
    public BurstGifTask(Context context, List<Media> photos, File gif, int interval, int quality) {
        mPhotos = photos;
        mGif = gif;
        mInterval = interval;
        mQuality = quality;
    }

    public void setListener(BurstGifListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        List<String> paths = new ArrayList<>();
        for (Media photo : mPhotos) {
            paths.add(photo.getFilename());
        }
        AnimatedGIFCreator creator = new AnimatedGIFCreator(paths, mGif, mInterval, mQuality);
        // The frames of a burst share the first one's size.
        creator.setOriginalSize(mPhotos.get(0).getWidth(), mPhotos.get(0).getHeight());
        creator.setListener(new AnimatedGIFCreator.AnimatedGIFListener() {
            @Override
            public void onGIFComplete() {
                if (mListener != null) {
                    mListener.onFileModified(mGif.getAbsolutePath());
                }
            }

            @Override
            public void onGIFProgress(int progress) {
                if (mListener != null) {
                    mListener.onScanProgress(progress);
                }
            }
        });
        creator.run();
    }
}
