/*
 * Mixes a second stereo 16-bit buffer into the first by scaling each sample by its level, adding
 * left to left and right to right, and clamping to the short range. Both buffers are read at the
 * same byte index, so the secondary must be at least as long as the primary's limit.
 */
package com.zennovia.fjrender.audioprocessors;

import java.nio.ByteBuffer;

public class AudioProcessorMixer extends BaseAudioProcessor {

    private short clamp(int value) {
        return (value > Short.MAX_VALUE) ? Short.MAX_VALUE : ((value < Short.MIN_VALUE) ? Short.MIN_VALUE : (short) value);
    }

    @Override
    public int process(ByteBuffer primary, ByteBuffer secondary) {

        int i = 0;
        primary.position(i);
        while (primary.remaining() > 0) {
            short l1 = primary.getShort(i);
            short r1 = primary.getShort(i + 2);
            // A level within 0.001 of 1 skips the scaling, so those samples pass through
            // unchanged.
            if (Math.abs(mPrimaryLevel - 1.0f) > 0.001) {
                l1 = (short)(l1 * mPrimaryLevel);
                r1 = (short)(r1 * mPrimaryLevel);
            }

            short l2 = secondary.getShort(i);
            short r2 = secondary.getShort(i + 2);
            if (Math.abs(mSecondaryLevel - 1.0f) > 0.001) {
                l2 = (short) (l2 * mSecondaryLevel);
                r2 = (short) (r2 * mSecondaryLevel);
            }

            // calculate mixed left and right channels for stereo stream
            short l = clamp(l1 + l2);
            // The sum is an int, so 30000 + 10000 = 40000 is clamped to 32767 instead of wrapping
            // to a negative value.
            primary.putShort(i, l);
            short r = clamp(r1 + r2);
            primary.putShort(i + 2, r);

            i += 4;
            primary.position(i);
        }
        primary.position(0);
        return primary.limit();
    }
}
