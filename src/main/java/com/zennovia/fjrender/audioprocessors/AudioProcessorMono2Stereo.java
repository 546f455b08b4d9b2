package com.zennovia.fjrender.audioprocessors;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes each mono sample twice (left, right) in place, doubling the limit, so primary needs
 * capacity of twice its limit.
 */
public class AudioProcessorMono2Stereo extends BaseAudioProcessor {

    /**
     * Fixed 4096 bytes, so at most 2048 input bytes fit.
     */
    private ByteBuffer tempBuffer = ByteBuffer.allocate(4096);
    public AudioProcessorMono2Stereo() {
        tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public int process(ByteBuffer primary, ByteBuffer secondary) {

        int count = 0;
        int limit = primary.limit();
        // Buffers with these limits are left unchanged and 0 is returned.
        if (limit == 4096 || limit == 4096 + 512) return count;
        tempBuffer.position(0);
        primary.position(0);

        while (primary.remaining() > 0) {
            short v = primary.getShort();
            tempBuffer.putShort(v);
            tempBuffer.putShort(v);
        }

        tempBuffer.position(0);
        primary.position(0);
        primary.limit(limit * 2);

        while (primary.remaining() > 0) {
            primary.putShort(tempBuffer.getShort());
        }
        primary.position(0);
        count = primary.limit();
        return count;

    }
}
