/*
 * Keeps a fixed pair of decoding slots and hands them out to clips. A slot is free when its thread
 * is null and can be reclaimed once it is marked stopping; getAvailableStream prefers a free slot,
 * then a stopping one, checking slot 1 before slot 2 each time. freeStreamForClip only marks a
 * slot stopping, while stopStream ends its decoder, waits for the thread and clears it.
 */
package com.zennovia.fjrender;

import com.zennovia.fjrender.codecs.BaseDecoder;
import com.zennovia.fjrender.orchestrator.Clip;

public class DecodingPool {

    DecodingStream mStream1;
    DecodingStream mStream2;

    public DecodingPool() {
        mStream1 = new DecodingStream();
        mStream2 = new DecodingStream();
    }

    public DecodingStream getAvailableStream() {

        // Returns null when both slots have a thread and neither is stopping, so callers must
        // handle that case.
        return mStream1.getThread() == null ? mStream1 : mStream2.getThread() == null ? mStream2 :
                (mStream1.isStopping() ? mStream1 : (mStream2.isStopping() ? mStream2 : null));
    }

    public DecodingStream getStreamForClip(Clip clip) {
        // Matches clips by reference, not by equals.
        return mStream1.getClip() == clip ? mStream1 :
                mStream2.getClip() == clip ? mStream2 : null;
    }

    public void freeStreamForClip(Clip clip) {

        DecodingStream stream = getStreamForClip(clip);

        if (stream != null) stream.setStopping(true);
    }

    public void freeStream(int streamNum) {
        // Any number other than 1 selects slot 2.
        DecodingStream stream = streamNum == 1 ? getStream1() : getStream2();
        if (stream != null) stream.setThread(null);
    }

    public DecodingStream getStream1() {
        return mStream1;
    }

    public DecodingStream getStream2() {
        return mStream2;
    }

    public synchronized void stopStream(int streamNumber) {
        DecodingStream decodingStream = streamNumber == 1 ? getStream1() : getStream2();
        if (decodingStream != null) {
            if (decodingStream.isStarted()) {
                ((BaseDecoder) decodingStream.getDecoder()).stop();
                decodingStream.setStarted(false);
                decodingStream.setStopping(true);
            }
            Thread thread = decodingStream.getThread();
            if (thread != null) {
                try {
                    if (thread.isAlive())
                        thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            decodingStream.setThread(null);
        }
    }
}
