/*
 * Carries one decoded frame from decoder to encoder: a private copy of the PCM, its buffer info
 * with the rewritten time, and a status that consumers compare only with -2.
 */
package com.zennovia.fjrender.codecs;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class AudioOutput {

    // Decoded audio data
    private ByteBuffer mOutputBuffer;
    // Buffer info of the decoded data
    private MediaCodec.BufferInfo mBufferInfo;
    // Decoder status, -2 marks end of stream
    private int mEOS;

    public void setOutputBuffer(ByteBuffer outputBuffer) {
        this.mOutputBuffer = outputBuffer;
    }

    public ByteBuffer getOutputBuffer() {
        return this.mOutputBuffer;
    }

    public void setBufferInfo(MediaCodec.BufferInfo bufferInfo) {
        this.mBufferInfo = bufferInfo;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return this.mBufferInfo;
    }

    /**
     * The decoder passes its output buffer index here, or -2 for the last frame.
     */
    public void setEOS(int decoderStatus) {
        this.mEOS = decoderStatus;
    }

    public int getEOS() {
        return this.mEOS;
    }

}
