/*
 * Mixes two stereo 16-bit buffers into the first. Same-sign samples are combined as a + b - a·b /
 * limit, which bends loud overlaps toward full scale instead of cutting them off. Levels and the
 * 4-byte frame layout are handled as in the plain mixer.
 */
package com.zennovia.fjrender.audioprocessors;

import java.nio.ByteBuffer;

public class AudioProcessorMixerAnalog extends BaseAudioProcessor {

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
            if (Math.abs(mPrimaryLevel - 1.0f) > 0.001) {
                l1 = (short) (l1 * mPrimaryLevel);
                r1 = (short) (r1 * mPrimaryLevel);
            }

            short l2 = secondary.getShort(i);
            short r2 = secondary.getShort(i + 2);
            if (Math.abs(mSecondaryLevel - 1.0f) > 0.001) {
                l2 = (short) (l2 * mSecondaryLevel);
                r2 = (short) (r2 * mSecondaryLevel);
            }
            // calculate mixed left and right channels for stereo stream
            int l = ((l1 < 0) & (l2 < 0)) ? (l1 + l2 - l1 * l2 / Short.MIN_VALUE) :
                    (((l1 > 0) & (l2 > 0)) ? (l1 + l2 - l1 * l2 / Short.MAX_VALUE) : (l1 + l2));
            int r = ((r1 < 0) & (r2 < 0)) ? (r1 + r2 - r1 * r2 / Short.MIN_VALUE) :
                    (((r1 > 0) & (r2 > 0)) ? (r1 + r2 - r1 * r2 / Short.MAX_VALUE) : (r1 + r2));
            // Example: 16384 and 16384 give 32768 - 268435456 / 32767 = 32768 - 8192 = 24576, and
            // two -16384 give -24576 through the division by -32768. Opposite signs are simply
            // added, and every product fits in an int.
            primary.putShort(i, clamp(l));
            primary.putShort(i + 2, clamp(r));

            i += 4;
            primary.position(i);
        }
        primary.position(0);

        return primary.limit();

    }
}
