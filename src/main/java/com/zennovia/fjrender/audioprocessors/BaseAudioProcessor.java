/*
 * Base for audio processors: it holds primary and secondary mix levels and a sampling rate that
 * stays 44100 until set, and subclasses implement process on the given buffers.
 */
package com.zennovia.fjrender.audioprocessors;

import java.nio.ByteBuffer;

public abstract class BaseAudioProcessor {

	protected float mPrimaryLevel;
	protected float mSecondaryLevel;
	protected int mSamplingRate = 44100;

	public void setPrimaryLevel(float primaryLevel) {
		mPrimaryLevel = primaryLevel;
	}

	public void setSecondaryLevel(float secondaryLevel) {
		mSecondaryLevel = secondaryLevel;
	}

	public void setSamplingRate(int samplingRate) {
		mSamplingRate = samplingRate;
	}

	public int getSamplingRate() {
		return mSamplingRate;
	}

	public abstract int process(ByteBuffer buffer1, ByteBuffer buffer2);
}
