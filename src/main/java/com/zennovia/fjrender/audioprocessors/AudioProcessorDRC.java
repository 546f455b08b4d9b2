/*
 * Mixes two stereo 16-bit buffers into the first and compresses loud peaks instead of clipping
 * them. Each sample is scaled to about -1..1, multiplied by its level and added to its partner
 * from the other buffer. The sum goes through a log or a linear curve that leaves magnitudes up to
 * 0.6 untouched, and the result is written back.
 */
package com.zennovia.fjrender.audioprocessors;

import java.nio.ByteBuffer;

public class AudioProcessorDRC extends BaseAudioProcessor {

    public enum Method {
        Linear,
        Log
    }
    private final float threshold = 0.6f;
    private final float gain = 7.48338f;
    private final Method mMethod;

    public AudioProcessorDRC(Method method){
        mMethod = method;
    }

    private float shortToFloat(short value){
        // Negative samples are divided by 32768 and positive ones by 32767, so both extremes map
        // to exactly -1 and 1.
        return (value < 0) ? (-1.0f*value / -32768) : (( value / 32767.0f));
    }

    private short floatToShort(float value){
        return  (value < 0) ? ((short) (32768*value)) : (short) (32767*value);
    }

    @Override
    public int process(ByteBuffer primary, ByteBuffer secondary){
        int i = 0;
        primary.position(i);

        // Frames are 4 bytes, left at i and right at i+2, read by absolute index; the limit should
        // be a multiple of 4, and the secondary buffer must hold at least as many bytes.
        while (primary.remaining() > 0) {

            float fl1 = shortToFloat(primary.getShort(i));
            float fr1 = shortToFloat(primary.getShort(i + 2));
            fl1 = fl1 * mPrimaryLevel;
            fr1 = fr1 * mPrimaryLevel;

            float fl2 = shortToFloat(secondary.getShort(i));
            float fr2 = shortToFloat(secondary.getShort(i + 2));
            fl2 = fl2 * mSecondaryLevel;
            fr2 = fr2 * mSecondaryLevel;


            float fm1;
            float fm2;
            if(mMethod == Method.Log) {
                fm1 = compressLog(fl1 + fl2);
                fm2 = compressLog(fr1 + fr2);
            }
            else{
                fm1 = compressLinear(fl1 + fl2);
                fm2 = compressLinear(fr1 + fr2);
            }
            primary.putShort(i, floatToShort(fm1));
            primary.putShort(i + 2, floatToShort(fm2));
            i += 4;
            primary.position(i);
        }
        primary.position(0);

        return primary.limit();

    }

    // Samples above the threshold are compressed from [threshold, 2] into [threshold, 1]
    private float compressLog(float x){
        // Example: x = 1.3 gives (0.7 / 1.4) = 0.5 and log(4.74) / log(8.48) ≈ 0.73, so the output
        // is 0.6 + 0.4 × 0.73 ≈ 0.89; x = 2 gives exactly 1, and x / absX restores the sign.
        if (!(x >= -threshold) || !(x <= threshold)) {
            float absX = Math.abs(x);
            float compressed = (float) Math.log(1 + gain * ((absX - threshold) / (2.0f - threshold))) / (float) Math.log(1.0f + gain);
            return (x / absX) * (threshold + (1.0f - threshold) * compressed);
        }
        return x;
    }

    private float compressLinear(float x){
        if (!(x >= -threshold) || !(x <= threshold)) {
            float absX = Math.abs(x);
            // This is a straight line from (0.6, 0.6) to (2, 1), so x = 1.3 gives 0.4 / 1.4 × 0.7
            // + 0.6 = 0.8.
            return (x / absX) * ((1.0f - threshold) / (2.0f - threshold) * (absX - threshold) + threshold);
        }
        return x;
    }

}
