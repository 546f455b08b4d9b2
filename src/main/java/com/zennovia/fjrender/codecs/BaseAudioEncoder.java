package com.zennovia.fjrender.codecs;

import android.media.MediaFormat;

import com.zennovia.fjrender.orchestrator.RenderOrchestrator;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base for audio encoders that take AudioOutput frames from a synchronous queue fed by
 * AudioProducer.
 */
public class BaseAudioEncoder implements Runnable {
    protected static final String TAG = BaseAudioEncoder.class.getSimpleName();
    protected AudioEncoderListener mAudioEncoderListerner;
    /**
     * Volatile so a stop from another thread is seen by the encoding loop.
     */
    protected volatile boolean mStopped;
    protected int mEncodedFrames;
    protected SynchronousQueue<AudioOutput> mSyncQueue;
    private RenderOrchestrator mOrchestrator;

    public BaseAudioEncoder(SynchronousQueue<AudioOutput> encoderSyncObject) {
        mSyncQueue = encoderSyncObject;
        mStopped = false;
    }

    public interface AudioEncoderListener {
        void onAudioFormatChanged(MediaFormat newFormat);

        void onAudioEncoderStop();


    }

    @Override
    public void run() {
        mEncodedFrames = 0;
    }

    public void setEncoderListener(AudioEncoderListener encoderListener) {
        this.mAudioEncoderListerner = encoderListener;
    }

    public boolean isStopped() {
        return mStopped;
    }

    public void stop() {
        mStopped = true;
    }

    public void configure() {
    }

    /**
     * Sends the same -2 end marker the producer uses, handed over once the consumer takes it. A
     * consumer that stopped on the producer's own marker takes no more, so the hand-over ends when
     * it stops. If interrupted, no marker is sent.
     */
    public void signalEndOfStream() {
        try {
            AudioOutput audioOutput = new AudioOutput();
            audioOutput.setEOS(-2);

            while (!mStopped && !mSyncQueue.offer(audioOutput, 10, TimeUnit.MILLISECONDS)) {
                // the consumer is still busy: try again
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setOrchestrator(RenderOrchestrator orchestrator) {
        mOrchestrator = orchestrator;
    }
}
