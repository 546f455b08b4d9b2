/*
 * Turns a still image into a video clip. configure loads the clip's file, or a blank frame, into a
 * RenderScript allocation of the profile's frame size. decode then passes that same allocation to
 * the listener once per frame step. At each step it waits for the renderer, and for the primary
 * clip it also puts the frame's presentation time into the encoder queue. Time advances by the
 * orchestrator's frame duration until the end of the clip. Then the listener is told the clip has
 * finished and the orchestrator stops it.
 */
package com.zennovia.fjrender.codecs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.RenderRequest;
import com.zennovia.fjrender.helpers.Utils;
import com.zennovia.fjrender.orchestrator.Clip;
import com.zennovia.fjrender.orchestrator.VideoClip;

import java.util.concurrent.SynchronousQueue;

public class VideoProducer extends BaseDecoder {
    private static final String TAG = VideoProducer.class.getSimpleName();
    protected SynchronousQueue<Long> mSyncQueue;
    private RenderScript mRs;
    private long mDuration;
    private long mPresentationTime;
    private VideoDecoder.OnDecoderListener onDecoderListener;
    private boolean mPreview;
    private int mPreviewSkipFrames;
    private int mWidth;
    private int mHeight;
    private RenderRequest mRenderRequest;
    private Allocation mOutputAllocation;

    public VideoProducer(Clip clip, SynchronousQueue<Long> syncQueue, RenderScript rs, RenderRequest request) {
        super(clip);
        mSyncQueue = syncQueue;
        mRs = rs;
        mRenderRequest = request;
        mPreview = false;
        mPreviewSkipFrames = 4;
        mWidth = request.getCamcorderProfile().videoFrameWidth;
        mHeight = request.getCamcorderProfile().videoFrameHeight;
    }

    public void setPreview(boolean preview) {
        mPreview = preview;
    }

    public void setOnDecoderListener(VideoDecoder.OnDecoderListener onDecoderListener) {
        this.onDecoderListener = onDecoderListener;
    }

    @Override
    protected void preConfigure() {

    }

    @Override
    public void configure() {
        // Resetting the time to 0 makes each configure start the clip from its beginning.
        mDuration = mClip.getDuration();
        mPresentationTime = 0;

        initScripts();

    }

    @Override
    protected void release() {
        if (mOutputAllocation != null) {
            mOutputAllocation.destroy();
            mOutputAllocation = null;
        }
    }

    private void initScripts() {
        Type.Builder tp = new Type.Builder(mRs, Element.RGBA_8888(mRs));
        tp.setX(mWidth);
        tp.setY(mHeight);
        mOutputAllocation = Allocation.createTyped(mRs, tp.create(), Allocation.USAGE_SCRIPT);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        if (mClip.getFile() != null) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = conf;
            Bitmap bitmap = BitmapFactory.decodeFile(mClip.getFile().getAbsolutePath(), bmOptions);
            if (bitmap != null) {
                // Scaled with filtering to exactly the frame size; a file that fails to decode
                // gives a blank bitmap of that size.
                bitmap = Bitmap.createScaledBitmap(
                        bitmap, mWidth, mHeight, true);
            } else {
                bitmap = Bitmap.createBitmap(mWidth, mHeight, conf);
            }
            // Pixels are copied into the allocation, so the bitmap can be recycled at once.
            mOutputAllocation.copyFrom(bitmap);
            bitmap.recycle();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, conf);
            mOutputAllocation.copyFrom(bitmap);
            bitmap.recycle();
        }
    }

    @Override
    protected void decode() {
        // The last frame starts one frame duration before the clip ends, give or take the 2000
        // tolerance. For example, with duration 1000000 and frame duration 40000, frames start at
        // 0, 40000, ... up to 960000, which is 25 frames.
        while (!mStopped && Utils.lessOrEqualTolerance(mPresentationTime, mDuration - mOrchestrator.getFrameDuration(), 2000L)) {
            mDecodedFrames++;
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Decoded Frame " + mDecodedFrames);
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Buffer presentationTime: " + mPresentationTime);
            // Renderer and encoder get the time that the orchestrator returns for this clip and
            // local time, not the local time itself.
            long presentationTime = mOrchestrator.getVideoPresentationTime((VideoClip) mClip, mPresentationTime);
            onDecoderListener.onDecoderFrameAvailable(mClip.isPrimary(), mOutputAllocation);
            waitForRenderer(presentationTime);
            if (mClip.isPrimary()) {
                // Only the primary clip feeds the encoder. The put blocks until the encoder side
                // takes the time, which paces decoding to encoding.
                waitForEncoder(presentationTime);
            }
            mPresentationTime += mOrchestrator.getFrameDuration();
        }
        onDecoderListener.onDecoderFinished((VideoClip) mClip);
        mOrchestrator.stopVideoClip((VideoClip) mClip);
    }

    protected void waitForEncoder(Long presentationTime) {
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Put to queue frame no " + presentationTime);
        try {
            mSyncQueue.put(presentationTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Keeps the interrupt status and ends the decode loop after the current frame.
            Thread.currentThread().interrupt();
            mStopped = true;
        }
    }
}
