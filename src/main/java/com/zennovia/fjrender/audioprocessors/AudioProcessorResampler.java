/*
 * Resamples each block of interleaved 16-bit PCM to 48 kHz stereo and writes the result back into
 * the first buffer. process converts the block to floats and runs one windowed-sinc Interpolator
 * per channel on a shared two-thread pool. It waits for both channels, then writes the floats back
 * as stereo shorts, copying the left channel to the right when the source is mono.
 * setSourceSampleRate and setChannelCount must be called before configure, because configure
 * builds the interpolators and binds them to fixed per-channel arrays from those values.
 */
package com.zennovia.fjrender.audioprocessors;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AudioProcessorResampler extends BaseAudioProcessor {
	private static final int TARGET_SAMPLE_RATE = 48000;

	private int mSourceSampleRate;
	private int mChannelCount;

	private Interpolator mLeftInterpolator;
	private Interpolator mRightInterpolator;
	private Future<?> mLeftFuture;
	private Future<?> mRightFuture;

    /**
     * Output frames per input frame, for example 48000/44100 ≈ 1.0884.
     */
    private float mRatio;
	private int mIteration;
	private int mDivider;
	/**
	 * Static, so all resampler instances share these two threads.
	 */
	private static final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

	/**
	 * The fixed array sizes limit a block to 1152 input frames and 1728 output frames.
	 */
	private float[] x_left;
	private float[] x_right;
	private float[] y_left;
	private float[] y_right;

	public void configure() {
		x_left = new float[1152];
		x_right = new float[1152];

		y_left = new float[1728];
		y_right = new float[1728];

		mLeftInterpolator = new Interpolator(TARGET_SAMPLE_RATE, mSourceSampleRate);
		mLeftInterpolator.setX(x_left);
		mLeftInterpolator.setY(y_left);

		mRightInterpolator = new Interpolator(TARGET_SAMPLE_RATE, mSourceSampleRate);
		mRightInterpolator.setX(x_right);
		mRightInterpolator.setY(y_right);

		// Bytes per input frame: 4 for stereo and 2 for mono.
		mDivider = mChannelCount << 1;
		mIteration = 0;
	}

	public void setSourceSampleRate(int sourceSampleRate) {
		mSourceSampleRate = sourceSampleRate;
		mRatio = (float) TARGET_SAMPLE_RATE / mSourceSampleRate;
	}

	private float shortToFloat(short s) {
		float res;
		// Negative values are divided by Short.MIN_VALUE and positive ones by Short.MAX_VALUE, so
		// -32768 maps to exactly -1 and 32767 to exactly 1.
		res = s < 0 ? (-(float) s) / Short.MIN_VALUE : (float) s / Short.MAX_VALUE;
		return res;
	}

	private short floatToShort(float f) {
		short res;
		res = f < 0 ? (short) (-(((float) Short.MIN_VALUE) * f)) : (short) (((float) Short.MAX_VALUE) * f);
		return res;
	}

	@Override
	public int process(ByteBuffer buffer1, ByteBuffer buffer2) {
		int i = 0;
		// For example, stereo input with a 4096-byte limit at 44100 Hz gives xlength 1024 and
		// ylength round(1024 × 1.0884) = 1115.
		int xlength = buffer1.limit() / mDivider;
		int ylength = Math.round((float)xlength * mRatio);

		((Buffer) buffer1).position(0);
		// Reads use absolute offsets at i, and position moves only to drive remaining(), so the
		// limit must be a whole number of frames.
		while (buffer1.remaining() > 0) {
			x_left[i / mDivider] = shortToFloat(buffer1.getShort(i));
			if (mChannelCount == 2) {
				x_right[i / mDivider] = shortToFloat(buffer1.getShort(i + 2));
			}
			i += mDivider;
			((Buffer) buffer1).position(i);
		}

		// Left
		mLeftInterpolator.setXLength(xlength);
		mLeftInterpolator.setYLength(ylength);
		mLeftFuture = mExecutor.submit(mLeftInterpolator);

		// Right
		if (mChannelCount == 2) {
			mRightInterpolator.setXLength(xlength);
			mRightInterpolator.setYLength(ylength);
			mRightFuture = mExecutor.submit(mRightInterpolator);
		}

		try {
			// A failure is only printed, and the output below is still written from whatever y
			// holds.
			mLeftFuture.get();
			// Wait for right
			if (mChannelCount == 2) {
				mRightFuture.get();
			}
		}catch (InterruptedException e) {
			e.printStackTrace();
		}catch (ExecutionException e) {
			e.printStackTrace();
		}
		((Buffer) buffer1).limit(ylength*4);
		i = 0;
		((Buffer) buffer1).position(i);
		while (buffer1.remaining() > 0) {
			buffer1.putShort(i, this.floatToShort(y_left[i / 4]));
			if (mChannelCount == 2) {
				buffer1.putShort(i + 2, this.floatToShort(y_right[i / 4]));
			} else {
				buffer1.putShort(i + 2, this.floatToShort(y_left[i / 4]));
			}
			i += 4;
			((Buffer) buffer1).position(i);
		}
		mIteration++;
		((Buffer) buffer1).position(0);
		return buffer1.limit();
	}

	public void setChannelCount(int channelCount) {
		mChannelCount = channelCount;
	}

	/**
	 * Windowed-sinc resampler for one channel, reused for every block.
	 */
	private class Interpolator implements Runnable {
		// Filter constants
		private static final int L = 512;
		private static final int Nh = 6656;

		private float rho;
		private float[] h;
		private float[] hb;
		private float[] mX;
		private float[] mY;

		private int mXLength;
		private int mYLength;

		public Interpolator(int targetSampleRate, int sampleRate) {
			this.rho = (float) targetSampleRate / sampleRate;
			this.initInterpolator();
		}

		public void setX(float[] x) {
			this.mX = x;
		}

		public void setY(float[] y) {
			this.mY = y;
		}

		@Override
		public void run() {
			this.interpolate(this.mX, this.mY);
		}

		public void initInterpolator() {
			h = new float[Nh + 1];
			hb = new float[Nh + 1];
			for (int i = 0; i <= Nh; i++) {
				float x = i / (float) L;
				// The sinc value at x = 0 is set to 1 and multiplied by a Blackman window that
				// reaches 0 at i = Nh, which is 13 × L.
				float sincX = (x == 0.0f ? 1 : (float) (Math.sin(Math.PI * x) / (Math.PI * x)));
				float win = (float) (0.42f + 0.5 * Math.cos(Math.PI * i / Nh) + 0.08f * Math.cos(2.0 * Math.PI * i / Nh));
				h[i] = sincX * win;
			}
			// The slopes are scaled by 2^-16, so h[l] + eta × hb[l] interpolates linearly between
			// table entries for a 16-bit eta.
			float scale = 1.0f / 65536;
			for (int i = 0; i < Nh; i++) {
				hb[i] = (h[i + 1] - h[i]) * scale;
			}
			hb[Nh] = 0.0f;
		}

		// Interpolate one channel
		private void interpolate(float[] x, float[] y) {
			final int Nz = 13;
			final int MAX_TIME_BITS = 64;
			final int nl = 9;
			final int ne = 16;
			final int nn = 32;
			// t has 25 fractional bits: its integer part is the input index, the top 9 fraction
			// bits index the table at L = 512 entries per sample, and the low 16 bits are eta.
			final long nMask = ((1L << nn) - 1L) << (ne + nl);
			final int nP = nl + ne;
			final long eMask = (1 << ne) - 1L;
			int lenX = mXLength;
			long n;
			float v;
			long t = 0;
			// dt advances 1/rho input samples per output, about 0.919 × 2^25 at 44.1 kHz. When
			// downsampling, dP shrinks by rho, which widens the filter to lower its cutoff, and v
			// *= rho below cancels the added gain.
			long dt = (long) ((1L << nP) / this.rho);
			long P;
			long dP = 1L << nP;

			if (this.rho < 1.0) {
				dP *= this.rho;
			}

			n = lenX - 1;
			n = n << nP;
			int lenY = mYLength;
			// t restarts at 0 on every call, so each block is resampled independently.
			for (int cycle = 0; cycle < lenY; cycle++) {
				n = (nMask & t) >> nP;
				v = 0.0f;
				P = t & ~(nMask);
				if (this.rho < 1.0) {
					P *= this.rho;
				}
				// The left wing sums x[n], x[n-1], and so on, and the right wing below sums x[n+1]
				// onward from phase 1 − fraction; each wing stops at the block edge or at the end
				// of the table.
				for (int i = 0; n >= i; i++) {
					long l = P >> ne;
					if (l > Nh) {
						break;
					}
					long eta = P & eMask;
					v += x[(int) (n - i)] * (h[(int) l] + eta * hb[(int) l]);
					P += dP;
				}

				P = t & ~(nMask);
				P = (1L << nP) - P;
				if (this.rho < 1.0) {
					P *= this.rho;
				}
				for (int i = 0; 1 + n + i < lenX; i++) {
					long l = P >> ne;
					if (l > Nh) {
						break;
					}
					long eta = P & eMask;
					v += x[(int) (1 + n + i)] * (h[(int) l] + eta * hb[(int) l]);
					P += dP;
				}
				if (this.rho < 1.0) {
					v *= this.rho;
				}
				y[cycle] = v;
				t += dt;
			}
		}

		public void setXLength(int XLength) {
			mXLength = XLength;
		}

		public void setYLength(int YLength) {
			mYLength = YLength;
		}
	}

	/**
	 * Cubic alternative that steps by the source/target rate and counts neighbours outside the
	 * block as 0.
	 */
	private class HermiteInterpolator implements Runnable {

		private float rho;

		private float rate;

		private float[] mX;
		private float[] mY;

		private int mXLength;

		public HermiteInterpolator(int targetSampleRate, int sampleRate) {
			this.rho = (float)targetSampleRate / sampleRate;
			this.rate = (float)sampleRate / targetSampleRate;
		}

		public void setX(float[] x) {
			this.mX = x;
		}

		public void setY(float[] y) {
			this.mY = y;
		}

		public void setXLength(int XLength) {
			mXLength = XLength;
		}

		@Override
		public void run() {
			this.interpolate();
		}

		private void interpolate() {
			float idx = 0;
			int lenX = mXLength;
			int lenY = Math.round((float) lenX * this.rho);
			for (int i = 0; i < lenY; i++) {
				float before = ((int) idx >= 1) ? mX[(int) idx - 1] : 0;
				float y0 = mX[(int) (idx)];
				float after = (((int) idx + 1 < lenX)) ? mX[(int) idx + 1] : 0;
				float after2 = (((int) idx + 2 < lenX)) ? mX[(int) idx + 2] : 0;
				mY[i] = interpolateHermite4pt3oX(before, y0, after, after2,idx - (int)idx);
				idx += this.rate;
			}
		}

		/**
		 * Four-point cubic Hermite that passes through x at t = 0 and y at t = 1, takes its slopes
		 * from x0 and y2, and is evaluated in Horner form.
		 */
		private float interpolateHermite4pt3oX(float x0, float x,
											   float y, float y2, float t) {
			float c0 = x;
			float c1 = .5F * (y - x0);
			float c2 = x0 - 2.5F * x + 2F * y - .5F * y2;
			float c3 = 1.5F * (x - y) + .5F * (y2 - x0);
			return ((c3 * t + (c2)) * t + c1) * t + c0;
		}
	}

}
