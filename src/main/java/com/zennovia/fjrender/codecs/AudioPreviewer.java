/*
 * Drains the decoder's frame queue without encoding anything. It reports a null format, then takes
 * frames so the decoder's put can return, and calls stop on the frame marked -2.
 */
package com.zennovia.fjrender.codecs;

import com.zennovia.base.Helpers.FJLog;

import java.util.concurrent.SynchronousQueue;

public class AudioPreviewer extends BaseAudioEncoder {

	public AudioPreviewer(SynchronousQueue<AudioOutput> syncQueue) {
		super(syncQueue);
	}

	@Override
	public void run() {
		super.run();
		this.encodeFile();
	}

	@Override
	public void stop() {
		super.stop();
		FJLog.debug( FJLog.DEBUG_RENDERER_CODECS,TAG, "Audio encoded frames: " + mEncodedFrames);
		if (mAudioEncoderListerner != null) {
			mAudioEncoderListerner.onAudioEncoderStop();
		}
	}

	private void encodeFile() {
		AudioOutput audioOutput = null;
		boolean EOS = false;
		if (mAudioEncoderListerner != null) {
			// Passes null because no codec output format exists here.
			mAudioEncoderListerner.onAudioFormatChanged(null);
		}
		while (!mStopped) {
			if (!EOS) {
				try {
					audioOutput = mSyncQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (audioOutput.getEOS() == -2) {
				// -2 marks end of stream
				FJLog.debug( FJLog.DEBUG_RENDERER_CODECS,TAG, "Took from queue -2");
				EOS = true;
				stop();
			}
		}
	}
}
