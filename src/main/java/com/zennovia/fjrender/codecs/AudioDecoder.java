/*
 * Decodes one clip's audio track and hands each decoded frame on. decode seeks to the crop start
 * and feeds compressed input until input is done. For each output buffer it maps the time through
 * the orchestrator, copies the data, notifies the listener and paces itself with waitForRenderer.
 * For the primary clip it then blocks in waitForEncoder until the encoder takes the frame.
 * setOrchestrator, setDecoderListener and configure must all run before decode.
 */
package com.zennovia.fjrender.codecs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.helpers.MediaHelper;
import com.zennovia.fjrender.orchestrator.AudioClip;
import com.zennovia.fjrender.orchestrator.Clip;
import com.zennovia.fjrender.orchestrator.RenderOrchestrator;

import java.nio.ByteBuffer;
import java.util.concurrent.SynchronousQueue;

public class AudioDecoder extends BaseFileDecoder {

	private static final String TAG = AudioDecoder.class.getSimpleName();
	private AudioDecoderListener mDecoderListener;

	// Queue handing decoded frames to the encoder
	private SynchronousQueue<AudioOutput> mSyncQueue;

	/**
	 * Initializes the real-time decoder
	 *
	 */
	public AudioDecoder(Clip clip, SynchronousQueue<AudioOutput> syncQueue) {
		super(clip);
		this.mSyncQueue = syncQueue;
	}

	@Override
	public void setOrchestrator(RenderOrchestrator orchestrator){
		mOrchestrator=orchestrator;
	}

	/**
	 * Configures the decoder with the track format
	 */
	@Override
	public void configure() {
		// super.configure runs first because the format logged and applied below is read from
		// mMediaFormat.
		super.configure();
		FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "audio format: ");
		FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG,
				"\tchannel-count " + mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
		FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG,
				"\tmime " + mMediaFormat.getString(MediaFormat.KEY_MIME));
		FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG,
				"\tsample-rate " + mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
		mDecoder.configure(mMediaFormat, null, null, 0);
	}

	/**
	 * Decodes audio content of the file
	 */
	@Override
	protected void decode() {
		// Setup
		boolean outputDone = false;
		boolean doRender;
		long presentationTime;
		AudioOutput audioOutput;
		ByteBuffer mAudioOutputBuffer;
		int decoderStatus;
		MediaCodec.BufferInfo bufferInfo;
		long audioCropStart = mClip.getCropStartTime();
		if (audioCropStart > 0) {
			// Seeks to the sync point closest to the crop start, which is in microseconds like
			// presentationTimeUs.
			mExtractor.seekTo(audioCropStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		}
		mDecoder.start();

		mInputDone = false;
		mExtractorDone = false;
		while (!outputDone && !mStopped) {
			if (!mInputDone) {
				extractQueueBuffer();
			}
			// A fresh BufferInfo is made on every pass because it is stored in the AudioOutput
			// handed to the encoder thread, and reusing it would let the next dequeue overwrite
			// it.
			bufferInfo = new MediaCodec.BufferInfo();
			// Negative statuses, such as the 10 ms timeout, go straight to the next pass.
			decoderStatus = mDecoder.dequeueOutputBuffer(bufferInfo, 10000L);
			if (decoderStatus >= 0) {
				// An end-of-stream buffer of size 0 ends the loop without queuing anything for the
				// encoder.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					outputDone = true;
				}
				mAudioOutputBuffer = mDecoder.getOutputBuffer(decoderStatus);
                doRender = bufferInfo.size != 0;
				// Presentation time is calculated by the orchestrator
				presentationTime = mOrchestrator.getAudioPresentationTime((AudioClip) mClip, bufferInfo.presentationTimeUs - audioCropStart);
				FJLog.debug( FJLog.DEBUG_RENDERER_CODECS, TAG, "Decoded Audio Frame " + mDecodedFrames);

				if (doRender) {
					if (!outputDone) {
						mDecodedFrames++;
					}
					bufferInfo.presentationTimeUs = presentationTime;
					audioOutput = new AudioOutput();
					audioOutput.setBufferInfo(bufferInfo);
					// The data is copied because the codec buffer is released and reused after
					// this pass.
					audioOutput.setOutputBuffer(MediaHelper.deepCopy(mAudioOutputBuffer));
					// -2 marks end of stream
					audioOutput.setEOS(decoderStatus);
					if (presentationTime != -1L) {
						// Tell that we decoded new audio frame
						mDecoderListener.onAudioDecoderFrameAvailable(audioOutput.getOutputBuffer(), mClip.isPrimary());
					}
					if (presentationTime == -1L){
						mInputDone=true;
						outputDone=true;
						audioOutput.setEOS(-2);
					} else {
						waitForRenderer(presentationTime);
					}
					if (mClip.isPrimary()) {
						// The encoder takes its input size from the buffer's limit, not from this
						// size field.
						audioOutput.getBufferInfo().size=4096;
						waitForEncoder(audioOutput);
					}

				}
				mDecoder.releaseOutputBuffer(decoderStatus, false);
			}
		}
		// Reached on end of stream, on a -1 time or on stop; the listener is told first, then the
		// orchestrator.
		mDecoderListener.onAudioDecoderFinished((AudioClip) mClip);
		mOrchestrator.stopAudioClip((AudioClip) mClip);
	}

	protected void waitForEncoder(AudioOutput audioOutput) {
		FJLog.debug( FJLog.DEBUG_RENDERER_CODECS,TAG,
				"Put to queue frame no " + audioOutput.getBufferInfo().presentationTimeUs);
		try {
			// put blocks until the encoder takes the frame, which paces decoding to encoding. If
			// interrupted, the frame is dropped and decoding stops.
			mSyncQueue.put(audioOutput);
		} catch (InterruptedException e) {
			e.printStackTrace();
			mStopped = true;
		}
	}

	public void setDecoderListener(AudioDecoderListener listener) {
		mDecoderListener = listener;
	}

	/**
	 * Gets notified when new frame of file content is decoded
	 */
	public interface AudioDecoderListener {
		/**
		 * Called only for frames with a valid time, with the copied PCM and whether the clip is
		 * primary.
		 */
		public void onAudioDecoderFrameAvailable(ByteBuffer buffer, boolean mainclip);

		public void onAudioDecoderFinished(AudioClip clip);
	}
}
