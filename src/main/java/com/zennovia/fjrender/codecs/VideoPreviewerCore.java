/*
 * Used in preview mode instead of a real encoder. It hands out a Surface backed by a RenderScript
 * IO-input allocation of the profile's frame size; each frame drawn into it is received and then
 * discarded. Meanwhile start takes presentation times off the shared queue, so the producers'
 * blocking puts complete. It returns when it takes the end marker -2.
 */
package com.zennovia.fjrender.codecs;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.view.Surface;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.RenderRequest;

import java.util.concurrent.SynchronousQueue;

public class VideoPreviewerCore extends BaseVideoEncoderCore {
    public static final String TAG = VideoPreviewerCore.class.getSimpleName();
    private Allocation mOutputAllocation;
    private Surface mSurface;

    public VideoPreviewerCore(SynchronousQueue<Long> syncQueue, RenderScript rs, RenderRequest request) {
        super(syncQueue, rs, request);
        Type.Builder tp = new Type.Builder(mRs, Element.RGBA_8888(mRs));
        tp.setX(request.getCamcorderProfile().videoFrameWidth);
        tp.setY(request.getCamcorderProfile().videoFrameHeight);
        // USAGE_IO_INPUT is what gives this allocation a consumer Surface for getSurface.
        mOutputAllocation = Allocation.createTyped(mRs, tp.create(), Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
        mSurface = mOutputAllocation.getSurface();
        mOutputAllocation.setOnBufferAvailableListener(new Allocation.OnBufferAvailableListener() {
            @Override
            public void onBufferAvailable(Allocation allocation) {
                // Receiving the buffer frees the surface for the next frame; the pixels are not
                // used further.
                allocation.ioReceive();
                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, " received preview frame");
            }
        });
    }

    public Surface getInputSurface() {
        return mSurface;
    }

    @Override
    public void start() {
        super.start();
        if (onEncoderListener != null) {
            // There is no codec, so a null format tells the listener that output is ready.
            onEncoderListener.onVideoFormatChanged(null);
        }
        boolean interrupted = false;
        // Runs on the caller's thread and blocks it until -2 is taken or mStopped becomes true.
        while (!mStopped) {
            try {
                mPresentationTime = mSyncQueue.take();
                if (mPresentationTime == -2) {
                    if (interrupted) {
                        // Restores an interrupt that was swallowed earlier in the loop before
                        // returning.
                        Thread.currentThread().interrupt();
                    }
                    return;
                }
            } catch (InterruptedException e) {
                // The producers still put their times, so taking goes on until -2.
                e.printStackTrace();
                interrupted = true;
                continue;
            }
            // Counts every time taken except the -2 marker.
            mEncodedFrames++;
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Got presentation time " + mPresentationTime);
        }
    }

    @Override
    public void stop() {
        super.stop();
        this.release();
    }

    @Override
    public void release() {
        super.release();
        if (mOutputAllocation != null) {
            mOutputAllocation.destroy();
            mOutputAllocation = null;
        }
    }

}
