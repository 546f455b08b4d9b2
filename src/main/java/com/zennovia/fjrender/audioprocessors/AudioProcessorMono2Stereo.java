/*
 * Turns a mono 16-bit buffer into stereo in place by writing each sample twice, which doubles its
 * limit. The samples are first copied into a little-endian scratch buffer that grows to twice the
 * input when needed, then written back into the primary buffer.
 */
package com.zennovia.fjrender.audioprocessors;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioProcessorMono2Stereo extends BaseAudioProcessor {

    /**
     * Starts at 4096 bytes and is replaced with a larger one when a block needs more.
     */
    private ByteBuffer tempBuffer = ByteBuffer.allocate(4096);
    public AudioProcessorMono2Stereo() {
        tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public int process(ByteBuffer primary, ByteBuffer secondary) {

        int count = 0;
        int limit = primary.limit();
        // A limit of exactly 4096 or 4608 bytes returns 0 and leaves the buffer as it was.
        if (limit == 4096 || limit == 4096 + 512) return count;
        if (tempBuffer.capacity() < limit * 2) {
            tempBuffer = ByteBuffer.allocate(limit * 2);
            tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        tempBuffer.position(0);
        primary.position(0);

        while (primary.remaining() > 0) {
            short v = primary.getShort();
            tempBuffer.putShort(v);
            tempBuffer.putShort(v);
        }

        tempBuffer.position(0);
        primary.position(0);
        // The primary buffer needs a capacity of at least twice its old limit, or this call throws
        // IllegalArgumentException.
        primary.limit(limit * 2);

        while (primary.remaining() > 0) {
            primary.putShort(tempBuffer.getShort());
        }
        primary.position(0);
        count = primary.limit();
        return count;

    }
}
