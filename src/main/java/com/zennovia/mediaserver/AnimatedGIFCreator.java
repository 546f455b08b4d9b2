/*
 * Builds an animated GIF from a list of image files on whatever thread runs it. The caller
 * constructs it with the paths, output file, frame delay and resolution level, calls
 * setOriginalSize and optionally setListener, then runs it. run first sizes the output from the
 * source aspect and the resolution level and builds one scaling matrix, then decodes, scales and
 * encodes each readable file as a frame in list order. Progress and completion go to the listener
 * on the running thread.
 */
package com.zennovia.mediaserver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.AnimatedGif.AnimatedGifEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AnimatedGIFCreator implements Runnable{
    private static final String TAG = AnimatedGIFCreator.class.getSimpleName();

    /**
     * Resolution levels for the constructor; configure turns them into a target long side of 320,
     * 500 or 640 pixels, and a square source gets that value on both sides.
     */
    public static final int LOW_RESOLUTION = 0;
    public static final int MEDIUM_RESOLUTION = 1;
    public static final int HIGH_RESOLUTION = 2;

    private static final int LOW_WIDTH = 320;
    private static final int MEDIUM_WIDTH = 500;
    private static final int HIGH_WIDTH = 640;


    private List<String> mMedias;
    private int mWidth;
    private int mHeight;
    private AnimatedGIFListener mListener;
    private int mDelay;
    private File mOutputFile;
    private int mResolution;
    private Matrix mMatrix;
    private int mOriginalWidth;
    private int mOriginalHeight;

    public AnimatedGIFCreator(List<String> medias, File outputFile, int delay, int resolution) {
        mMedias = medias;
        mOutputFile = outputFile;
        mDelay = delay;
        mResolution = resolution;
    }

    /**
     * configure overwrites both values when the resolution is one of the three levels, so these
     * only take effect for other values.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Must be set to non-zero sizes before run, because configure compares them to choose
     * landscape or portrait and divides by them.
     */
    public void setOriginalSize(int width, int height) {
        mOriginalWidth = width;
        mOriginalHeight = height;
    }

    public void setListener (AnimatedGIFListener listener){
        mListener = listener;
    }

    public interface AnimatedGIFListener{
        void onGIFComplete();
        void onGIFProgress(int progress);
    }


    /**
     * Fixes the long side to the level's value and scales the short side by integer division, e.g.
     * 1920x1080 at LOW gives 320 wide and 1080*320/1920 = 180 high.
     */
    private void configure() {
        boolean landscape;
        if(mOriginalWidth > mOriginalHeight){
            landscape = true;
        }else{
            landscape = false;
        }
        switch (mResolution){
            case LOW_RESOLUTION:
                if(landscape){
                    mWidth = LOW_WIDTH;
                    mHeight = mOriginalHeight * LOW_WIDTH / mOriginalWidth;
                }else{
                    mHeight = LOW_WIDTH;
                    mWidth = mOriginalWidth * LOW_WIDTH / mOriginalHeight;
                }
                break;
            case MEDIUM_RESOLUTION:
                if(landscape){
                    mWidth = MEDIUM_WIDTH;
                    mHeight = mOriginalHeight * MEDIUM_WIDTH / mOriginalWidth;
                }else{
                    mHeight = MEDIUM_WIDTH;
                    mWidth = mOriginalWidth * MEDIUM_WIDTH / mOriginalHeight;
                }
                break;
            case HIGH_RESOLUTION:
                if(landscape){
                    mWidth = HIGH_WIDTH;
                    mHeight = mOriginalHeight * HIGH_WIDTH / mOriginalWidth;
                }else{
                    mHeight = HIGH_WIDTH;
                    mWidth = mOriginalWidth * HIGH_WIDTH / mOriginalHeight;
                }
                break;
        }
        // One factor from the widths is used on both axes to keep the aspect, also in portrait:
        // 1080x1920 at MEDIUM gives width 281, factor about 0.26, so the height comes out near
        // 500.
        float scale_factor = (float) mWidth / (float) mOriginalWidth;
        mMatrix = new Matrix();
        mMatrix.postScale(scale_factor, scale_factor);
    }

    public Bitmap scaleBitmap(Bitmap bitmap){

        // Uses the matrix from configure, so it fails if called before run; every frame gets the
        // factor computed from the original size, whatever its own size.
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                mMatrix, true);

        return scaled;
    }

    /**
     * Frames are written in list order. Files that fail to decode are skipped but still count in
     * the progress divisor, so progress can end below 100. Returns false when the output file
     * could not be opened.
     */
    private boolean createGif() {
        long start = System.currentTimeMillis();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mOutputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fos != null) {
            AnimatedGifEncoder animatedGifEncoder = new AnimatedGifEncoder();
            animatedGifEncoder.setDelay(mDelay);
            animatedGifEncoder.setSize(mWidth, mHeight);
            // Delay and size must be set before start, since they apply to the frames added after
            // it.
            animatedGifEncoder.start(fos);
            int count = 0;
            for (String media : mMedias) {
                Bitmap orig = BitmapFactory.decodeFile(media);
                if(orig != null){
                    Bitmap bitmap = scaleBitmap(orig);
                    animatedGifEncoder.addFrame(bitmap);
                    count++;
                    if(mListener != null){
                        // Counts only decoded frames against the full list size, e.g. with 3 files
                        // the listener gets 33, 66 and then 100.
                        mListener.onGIFProgress(count*100/mMedias.size());
                    }
                    orig.recycle();
                }
            }
            // finish completes the GIF in the stream, so it has to come before the stream is
            // closed.
            animatedGifEncoder.finish();
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FJLog.debug(TAG, "gif created", start);
        }
        return fos != null;
    }


    @Override
    public void run() {
        // configure must run first, because createGif and scaleBitmap depend on the size and
        // matrix it sets.
        configure();
        boolean created = createGif();
        if(created && mListener != null){
            mListener.onGIFComplete();
        }
    }
}
