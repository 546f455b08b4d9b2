/*
 * Scales a stereo 16-bit buffer by a volume that falls from 1 toward 0 over the given duration in
 * microseconds. mIterations keeps the time left across calls, so successive buffers continue one
 * fade, and only a new instance starts another.
 */
package com.zennovia.fjrender.audioprocessors;

import java.nio.ByteBuffer;

public class AudioProcessorFadeOut extends BaseAudioProcessor {

    private long mDuration = 2000000; // 2 sec.
    private long mIterations = mDuration;

    public AudioProcessorFadeOut(long duration) {
        mDuration = duration;
        mIterations = mDuration;
    }

    @Override
    public int process(ByteBuffer primary, ByteBuffer secondary) {

        int i = 0;
        primary.position(i);

        while (primary.remaining() > 0) {

            short l1 = primary.getShort(i);
            short r1 = primary.getShort(i + 2);

            // Halfway through, mIterations is half of mDuration, so each sample is multiplied by
            // 0.5.
            float vol = mIterations / (float) mDuration;

            l1 = (short) ((float) l1 * vol);
            r1 = (short) ((float) r1 * vol);

            primary.putShort(i, l1);
            primary.putShort(i + 2, r1);

            i += 4;
            primary.position(i);
            if (mIterations > 0) {
                // Each frame subtracts its length in microseconds plus 10 percent, so the fade
                // ends slightly before the full duration.
                mIterations = (long) (mIterations - (1000000 / mSamplingRate) * 1.1);
            }
        }
        primary.position(0);

        return primary.limit();

    }
}
