/*
 * Encodes PCM frames taken from a SynchronousQueue into AAC at 48 kHz, stereo and 192 kbit/s, and
 * writes the encoded samples to a MediaMuxer track. configure creates and starts the codec. run
 * then loops in encodeFile, and each pass feeds at most one queued frame into a codec input buffer
 * and drains at most one output buffer. A frame with status -2 queues the end-of-stream flag, and
 * when that flag comes out, stop() stops the codec, notifies the listener and releases it.
 * setMuxer and setTrackIndex must be set before the first encoded sample.
 */
package com.zennovia.fjrender.codecs;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.zennovia.base.Helpers.FJLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.SynchronousQueue;

/**
 * Encodes realtime audio stream. Passes data to muxer specified in {@link #setMuxer(MediaMuxer)}.
 * Uses {@link AudioEncoderListerner} to notify about format changes and stop
 */
public class AudioEncoder extends BaseAudioEncoder {
	private static final String TAG = AudioEncoder.class.getSimpleName();
	// Audio encoder parameters
	private static final String MIME_TYPE_AUDIO = "audio/mp4a-latm";
	private static final int CHANNEL_COUNT = 2;
	private static final int BIT_RATE_AUDIO = 192000;
	private static final int TIMEOUT_USEC = 10000;
	private static final int SAMPLE_RATE = 48000;
	// Encoder
	private MediaCodec mAudioEncoder;

	private MediaFormat mAudioFormat;
	private MediaCodec.BufferInfo mAudioBufferInfo;
	private MediaMuxer mMuxer;
	private int mAudioTrackIndex;

	/**
	 * Init audio encoder in realtime with decoder frame sync queue
	 *
	 * @param syncQueue
	 */
	public AudioEncoder(SynchronousQueue<AudioOutput> syncQueue) {
		super(syncQueue);
	}

	public void setMuxer(MediaMuxer muxer) {
		mMuxer = muxer;
	}

	private void encodeFile() {
		AudioOutput audioOutput = null;
		// EOS stops new takes after -2, pending keeps the current frame for a retry when no input
		// buffer was free, and eosQueued stops feeding once the end flag is in.
		boolean EOS = false;
		boolean eosQueued = false;
		boolean pending = false;
		while (!mStopped) {
			if (!EOS && !pending) {
				try {
					// Blocks until the decoder puts a frame.
					audioOutput = mSyncQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (audioOutput.getEOS() == -2) {
				// -2 marks end of stream
				FJLog.debug( FJLog.DEBUG_RENDERER_CODECS,TAG, "Took from queue -2");
				EOS = true;
			}
			// Once the end flag is queued, no further input buffer is dequeued, since nothing more
			// would be queued into it.
			int encoderInputBufferIndex = eosQueued ? MediaCodec.INFO_TRY_AGAIN_LATER : mAudioEncoder.dequeueInputBuffer(TIMEOUT_USEC);
			if (eosQueued) {
				// end of stream already queued, only drain output
			} else if (encoderInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				FJLog.debug( FJLog.DEBUG_RENDERER_CODECS,TAG, "no input buffer");
				pending = true;
			} else {
				pending = false;
				ByteBuffer inputBuf = mAudioEncoder.getInputBuffer(encoderInputBufferIndex);
				if (audioOutput.getEOS() == -2  ) {
					this.mAudioEncoder.queueInputBuffer(encoderInputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					eosQueued = true;
				} else {
					// The queued size is the frame's limit while put copies from its position, so
					// the frame is expected at position 0.
					int size = audioOutput.getOutputBuffer().limit();
					if(size>=0) {
						long presentationTime = audioOutput.getBufferInfo().presentationTimeUs;
						assert inputBuf != null;
						((Buffer) inputBuf).position(0);
						inputBuf.put(audioOutput.getOutputBuffer());
						mAudioEncoder.queueInputBuffer(encoderInputBufferIndex, 0, size, presentationTime, 0);
					}
				}
			}

			// Output is drained on every pass, waiting up to 10 ms.
			int encoderOutputBufferIndex = mAudioEncoder.dequeueOutputBuffer(mAudioBufferInfo, TIMEOUT_USEC);
			if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				FJLog.debug( FJLog.DEBUG_RENDERER_CODECS,TAG, "no output buffer");
			} else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The listener receives the codec's actual output format here.
				MediaFormat audioFormat = mAudioEncoder.getOutputFormat();
				if (mAudioEncoderListerner != null) {
					mAudioEncoderListerner.onAudioFormatChanged(audioFormat);
				}
			} else {
				// get encoded data
				ByteBuffer outputData = mAudioEncoder.getOutputBuffer(encoderOutputBufferIndex);
				// process data
				if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					mAudioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
					continue;
				}
				if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					// handle EOS
					mAudioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
					FJLog.debug( FJLog.DEBUG_RENDERER_CODECS,TAG, "End Of Stream");
					// stop() releases the codec, so nothing may use mAudioEncoder after this.
					stop();
				} else {
					if (mAudioBufferInfo.size !=0 && outputData != null) {
						FJLog.debug( FJLog.DEBUG_RENDERER_CODECS,TAG,"Returned buffer for time: " + mAudioBufferInfo.presentationTimeUs);
						this.mMuxer.writeSampleData(mAudioTrackIndex, outputData, mAudioBufferInfo);
					}
					// All we have to do is release output buffer
					mAudioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
					// Counts every released output buffer, including empty ones.
					mEncodedFrames++;
				}
			}
		}
	}

	private void initCodec() throws IOException {
		this.mAudioBufferInfo = new MediaCodec.BufferInfo();
		mAudioFormat = new MediaFormat();
		mAudioFormat.setString(MediaFormat.KEY_MIME, MIME_TYPE_AUDIO);
		mAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
		mAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
		mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE_AUDIO);
		mAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 9216);
		// Picks an encoder from the regular codec list that supports this format.
		MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		String encoderName = mcl.findEncoderForFormat(mAudioFormat);
		this.mAudioEncoder = MediaCodec.createByCodecName(encoderName);
		this.mAudioEncoder.configure(mAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	/**
	 * Returns the requested format, not the codec's output format delivered through
	 * onAudioFormatChanged.
	 */
	public MediaFormat getAudioFormat() {
		return mAudioFormat;
	}

	@Override
	public void stop() {
		super.stop();
		mAudioEncoder.stop();
		FJLog.debug( FJLog.DEBUG_RENDERER_CODECS,TAG, "Audio encoded frames: " + mEncodedFrames);
		if (mAudioEncoderListerner != null) {
			mAudioEncoderListerner.onAudioEncoderStop();
		}
		this.release();
	}

	@Override
	public void run() {
		super.run();
		encodeFile();
	}


	@Override
	public void configure() {
		// The codec is started here so encodeFile can dequeue buffers straight away.
		super.configure();
		try {
			initCodec();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.mAudioEncoder.start();
	}

	public void release() {
		// Setting the field to null makes a second release a no-op.
		if (this.mAudioEncoder != null) {
			this.mAudioEncoder.release();
			this.mAudioEncoder = null;
		}
	}

	public void setTrackIndex(int trackIndex) {
		mAudioTrackIndex =  trackIndex;
	}
}
