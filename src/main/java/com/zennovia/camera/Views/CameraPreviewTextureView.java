/*
 * A TextureView that shows the camera preview, sizes and places itself on screen next to a button
 * panel, and turns touches into zoom, tap-to-focus and exposure-gain steps. Every camera call goes
 * through the fragment given to setCameraFragment, so that must be set before surface or touch
 * callbacks run. When the surface appears, the camera is initialized and the preview is started
 * through the fragment; when it is destroyed, a stop request is queued. updatePreviewSize reads
 * the camera's preview size, computes the layout rectangles and the button panel area, lays out
 * the view and applies a rotate-and-scale transform.
 */
package com.zennovia.camera.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.zennovia.camera.Fragments.CameraFragment;
import com.zennovia.camera.Layouts.CameraInterfaceLayout;
import com.zennovia.camera.R;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.ui.Fragments.FJUICameraFragment;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJUICameraPreviewCamera;

public class CameraPreviewTextureView extends TextureView implements FJUICameraPreviewCamera, View.OnTouchListener,
		TextureView.SurfaceTextureListener{

	public static final String NAME = CameraPreviewSurfaceView.class.getSimpleName();
	private FJUICameraFragment mCameraFragment;

	/**
	 * Rectangle the view is laid out in. Left and top go negative when an oversized preview is
	 * centered. It starts at 1x1 so it is never empty before the first calculation.
	 */
	private Rect mPreviewSize = new Rect(0, 0, 1, 1);
	/**
	 * Matches mPreviewSize, except when the preview overflows the screen; then its right and
	 * bottom are set to the full screen size. getPreviewSize returns it.
	 */
	private Rect mPreviewSizeExt = new Rect(0, 0, 1, 1);
	/**
	 * Camera buffer size, used only as a width:height ratio. It stays 0x0 until updatePreviewSize
	 * reads it, and calculatePreviewSize divides by it, so that read must come first.
	 */
	private Size mCameraPreviewSize = new Size(0, 0);

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	private VelocityTracker mVelocityTracker = null;
	/**
	 * Running sum of drag velocity along the gain axis. Crossing +300 or -300 triggers one gain
	 * step.
	 */
	private int mExposureGainVelocityTrackerSum = 0;
	/**
	 * Set once a drag is fast enough to count as movement, and cleared on ACTION_DOWN.
	 */
	private boolean mActionInMove = false;
	private Rect mMainButtonPosition;
	private String mTemplateID;
	private Class<? extends IFJCameraBase> mCameraClass;

	/**
	 * Maps a pinch to the zoom slider, where progress p means a zoom factor of (p + 10) / 10:
	 * progress 0 is 1x and progress 10 is 2x.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private PreviewZoomImageView mZoom = null;
		private float mDefaultZoom;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (mZoom == null) {
				// The slider is looked up once, by simple class name, among the fragment's
				// registered components, then cached.
				mZoom = (PreviewZoomImageView) getCameraFragment().getRegisteredComponents().get(PreviewZoomImageView.class.getSimpleName());
			}
			mZoom.show();
			// For example, progress 15 gives a starting factor of 2.5.
			mDefaultZoom = (float) (mZoom.getProgress() + 10) / 10;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float mMinScale = 1f;
			float mMaxScale = mMinScale * (getCamera().getMaxZoom());
			double scale = detector.getScaleFactor();
			// Scale factors multiply, so 2.0 times a pinch factor of 1.1 gives 2.2. That is
			// clamped to between 1 and the camera's max zoom, then cast to progress 12, truncating
			// any fraction.
			mDefaultZoom *= scale;
			if (mDefaultZoom > mMaxScale) {
				mDefaultZoom = mMaxScale;
			} else if (mDefaultZoom < mMinScale) {
				mDefaultZoom = mMinScale;
			}
			mZoom.setProgress((int)(mDefaultZoom * 10 - 10));
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			mZoom.hide();
		}

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Raw screen coordinates are passed, not coordinates relative to this view.
			PointF mPressPoint = new PointF(e.getRawX(), e.getRawY());
			getCamera().startFocus(mPressPoint, false);
			return super.onSingleTapUp(e);
		}

	}

	public CameraPreviewTextureView(Context context) {
		super(context);
		init();
	}

	public CameraPreviewTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraPreviewTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all constructors. It registers this view as its own surface and touch listener.
	 */
	private void init() {
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		mGestureDetector = new GestureDetector(getContext(), new GestureListener());
		setSurfaceTextureListener(this);
		setOnTouchListener(this);
		setKeepScreenOn(true);
	}

	/**
	 * Picks the largest preview that keeps the camera aspect ratio and fits the real screen size,
	 * then places it beside the button panel. For example, with a 2000x1000 screen and a 1600x1200
	 * camera, 2000 is not below 1000*1600/1200 = 1333, so the preview is 1333x1000. Software
	 * buttons are assumed when real and usable screen sizes differ.
	 */
	private void calculatePreviewSize() {
		Size rss = FJSysUI.GetScreenRealSize((Activity) getContext());
		Size ss = FJSysUI.GetScreenSize((Activity) getContext());
		boolean hasSoftwareButtons = rss.getWidth() != ss.getWidth() || rss.getHeight() != ss.getHeight();
		int mainButtonPanelSize = getResources().getDimensionPixelSize(R.dimen.main_camera_button_panel_size);
		if (!hasSoftwareButtons) {
			mainButtonPanelSize = getResources().getDimensionPixelSize(R.dimen.main_camera_button_panel_size_hk);
		}
		// MeasureSpec.getSize only masks off mode bits, so ordinary pixel sizes pass through
		// unchanged.
		int maxWidth = MeasureSpec.getSize(rss.getWidth());
		int maxHeight = MeasureSpec.getSize(rss.getHeight());
		int originalWidth = maxWidth;
		int originalHeight = maxHeight;
		if (originalWidth < (maxHeight * mCameraPreviewSize.getWidth() / mCameraPreviewSize.getHeight())) {
			originalHeight = originalWidth * mCameraPreviewSize.getHeight() / mCameraPreviewSize.getWidth();
		} else {
			originalWidth = maxHeight * mCameraPreviewSize.getWidth() / mCameraPreviewSize.getHeight();
		}
		mMainButtonPosition = null;
		int left = 0;
		boolean mOverScreen = false;
		// Aspect ratios within 0.15 count as the same. In the example, 2.0 against 1.333 does not.
		boolean mSameAspectRatio = Math.abs((float) rss.getWidth() / rss.getHeight() - (float) originalWidth / originalHeight) < 0.15;
		if (!mSameAspectRatio) {
			// If each side margin can hold the panel: with software buttons the panel absorbs the
			// margin, otherwise the preview is centered. A 2000-wide screen with a 200 px panel
			// gets left = 333.
			if ((ss.getWidth() - originalWidth) / 2 >= mainButtonPanelSize) {
				if (hasSoftwareButtons) {
					mainButtonPanelSize = mainButtonPanelSize + (ss.getWidth() - originalWidth) / 2;
				} else {
					left = (ss.getWidth() - originalWidth) / 2;
				}
			} else {
				// When even the whole free width cannot hold the panel, the preview is scaled up
				// to cover the screen and is cropped.
				if ((ss.getWidth() - originalWidth) < mainButtonPanelSize) {
					originalWidth = maxWidth;
					originalHeight = originalWidth * mCameraPreviewSize.getHeight() / mCameraPreviewSize.getWidth();
					if (originalHeight < rss.getHeight()) {
						originalHeight = maxHeight;
						originalWidth = originalHeight * mCameraPreviewSize.getWidth() / mCameraPreviewSize.getHeight();
					}
					mOverScreen = true;
				} else {
					// Without software buttons, if at least 56dp is left after the panel, the
					// preview shifts right by that leftover so the panel sits at the right edge.
					// Otherwise the panel is widened to take the leftover.
					if (!hasSoftwareButtons && ss.getWidth() - originalWidth - mainButtonPanelSize >= FJSysUI.DipToPixels(getContext(), 56)) {
						left = (ss.getWidth() - originalWidth - mainButtonPanelSize);
					} else {
						mainButtonPanelSize = mainButtonPanelSize + (ss.getWidth() - originalWidth - mainButtonPanelSize);
					}
				}
			}
		} else {
			// With a near-matching ratio, the preview is stretched to fill the full width, or else
			// the full height, overflowing the other side.
			if (maxWidth != originalWidth) {
				originalWidth = maxWidth;
				originalHeight = originalWidth * mCameraPreviewSize.getHeight() / mCameraPreviewSize.getWidth();
				mOverScreen = true;
			} else if (maxHeight != originalHeight) {
				originalHeight = maxHeight;
				originalWidth = originalHeight * mCameraPreviewSize.getWidth() / mCameraPreviewSize.getHeight();
				mOverScreen = true;
			}
		}
		mPreviewSize = new Rect(left, 0, left + originalWidth, originalHeight);
		if (!mOverScreen) {
			mPreviewSizeExt.set(mPreviewSize.left, mPreviewSize.top, mPreviewSize.right, mPreviewSize.bottom);
		} else {
			mPreviewSizeExt.set(mPreviewSize.left, mPreviewSize.top, maxWidth, maxHeight);
			// Center view
			int lft = 0;
			int tp = 0;
			// Centering an oversized preview gives a negative offset: width 2200 on a 2000-wide
			// screen gives lft = -100.
			if (mPreviewSize.width() > rss.getWidth()) {
				lft = (rss.getWidth() - mPreviewSize.width()) / 2;
			}
			if (mPreviewSize.height() > rss.getHeight()) {
				tp = (rss.getHeight() - mPreviewSize.height()) / 2;
			}

			mPreviewSize.set(lft, tp, lft + mPreviewSize.width(), tp + mPreviewSize.height());
		}
		if (!mSameAspectRatio && !mOverScreen) {
			mMainButtonPosition = new Rect(mPreviewSize.right, mPreviewSize.top, ss.getWidth(), mPreviewSize.bottom);
		} else {
			// Outside the side-margin case, the panel is a strip of panel width at the right edge,
			// its bottom clamped to the screen height.
			mMainButtonPosition = new Rect(ss.getWidth() - mainButtonPanelSize, mPreviewSize.top, ss.getWidth(), Math.min(mPreviewSize.bottom, rss.getHeight()));
		}

	}

	/**
	 * Width and height are swapped in the buffer rectangle to match the -90 degree rotation
	 * applied last. The larger of the two ratios is used so the buffer covers the whole view and
	 * any excess is cropped. With a 1333x1000 view and a 1600x1200 buffer, both ratios are about
	 * 0.833.
	 */
	private void configureTransform(int w, int h) {
		Matrix matrix = new Matrix();
		RectF viewRect = new RectF(0, 0, w, h);
		RectF bufferRect = new RectF(0, 0, mCameraPreviewSize.getHeight(), mCameraPreviewSize.getWidth());
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();
		bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
		matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
		float scale = Math.max((float) h / mCameraPreviewSize.getHeight(), (float) w / mCameraPreviewSize.getWidth());
		matrix.postScale(scale, scale, centerX, centerY);
		matrix.postRotate(-90f, centerX, centerY);
		setTransform(matrix);
	}

	private void setViewLayout(View v, int l, int t, int width, int height) {
		// This view's own params are reused and must be MarginLayoutParams, or the cast throws.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		lp.topMargin = t;
		lp.leftMargin = l;
		lp.width = width;
		lp.height = height;
		v.setLayoutParams(lp);
		v.requestLayout();
	}

	/**
	 * Runs on ACTION_DOWN. The tracker is obtained the first time and cleared and reused
	 * afterwards.
	 */
	private void resetCompensationActionMove(MotionEvent e) {
		mActionInMove = false;
		mExposureGainVelocityTrackerSum = 0;
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(e);
	}

	private void moveCompensation(int rotation, int step) {
		// At rotation 0 or 90 a positive step lowers the gain; at other rotations it raises it.
		// Resetting the sum means another full 300 must build up before the next step.
		if (rotation == 0 || rotation == 90) {
			getCamera().setFocusExposureGain(getCamera().getFocusExposureGain() - step);
		} else {
			getCamera().setFocusExposureGain(getCamera().getFocusExposureGain() + step);
		}
		mExposureGainVelocityTrackerSum = 0;
	}

	/**
	 * Velocities are per 50 ms. The gain axis is Y in landscape and X in portrait. Movement starts
	 * once the absolute difference between the X and Y velocities exceeds 20. For example, a sum
	 * of 250 plus a velocity of 80 reaches 330, so moveCompensation(rotation, 1) runs, which
	 * lowers the gain by one at rotation 90. Any sample slower than 20 on the axis resets the sum.
	 */
	private void doCompensationActionMove(MotionEvent e, int pointerId, boolean stopCompensation) {
		int rotation = ((CameraFragment)getCameraFragment()).getOrientation();
		boolean landscape = rotation == 90 || rotation == 270;
		int VELOCITY_TRACKER_UNIT = 50;
		int VELOCITY_TRACKER_SUM = 300;
		int VELOCITY_TRACKER_MIN = 20;

		mVelocityTracker.addMovement(e);
		mVelocityTracker.computeCurrentVelocity(VELOCITY_TRACKER_UNIT);
		if (landscape) {
			if (!mActionInMove) {
				mActionInMove = Math.abs(mVelocityTracker.getXVelocity(pointerId) - mVelocityTracker.getYVelocity(pointerId)) > VELOCITY_TRACKER_MIN;
			}
			if (mActionInMove && getCamera().getFocusExposureGainActive() && !stopCompensation) {
				mExposureGainVelocityTrackerSum += mVelocityTracker.getYVelocity(pointerId);
				if (mExposureGainVelocityTrackerSum > VELOCITY_TRACKER_SUM) {
					moveCompensation(rotation, 1);
				} else if (mExposureGainVelocityTrackerSum < (-VELOCITY_TRACKER_SUM)) {
					moveCompensation(rotation, -1);
				}
				if (Math.abs(mVelocityTracker.getYVelocity(pointerId)) < VELOCITY_TRACKER_MIN) {
					mExposureGainVelocityTrackerSum = 0;
				}
			}
		} else {
			if (!mActionInMove) {
				mActionInMove = Math.abs(mVelocityTracker.getYVelocity(pointerId) - mVelocityTracker.getXVelocity(pointerId)) > VELOCITY_TRACKER_MIN;
			}
			if (mActionInMove && getCamera().getFocusExposureGainActive() && !stopCompensation) {
				mExposureGainVelocityTrackerSum += mVelocityTracker.getXVelocity(pointerId);
				if (mExposureGainVelocityTrackerSum > VELOCITY_TRACKER_SUM) {
					moveCompensation(rotation, 1);
				} else if (mExposureGainVelocityTrackerSum < (-VELOCITY_TRACKER_SUM)) {
					moveCompensation(rotation, -1);
				}
				if (Math.abs(mVelocityTracker.getXVelocity(pointerId)) < VELOCITY_TRACKER_MIN) {
					mExposureGainVelocityTrackerSum = 0;
				}
			}
		}
	}

	@Override
	public boolean isActionInMove() {
		return mActionInMove;
	}

	@Override
	public boolean translateFocusTouch(MotionEvent e, boolean stopCompensation) {
		boolean handled = false;
		// For ACTION_MOVE the action index is 0, so the first pointer is tracked.
		int actionIndex = e.getActionIndex();
		int action = e.getActionMasked();
		int actionPointerId = e.getPointerId(actionIndex);

		// Only down and move are handled and reported. Other actions return false and leave the
		// tracker state as it is.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			handled = true;
			resetCompensationActionMove(e);
			break;
		case MotionEvent.ACTION_MOVE:
			handled = true;
			doCompensationActionMove(e, actionPointerId, stopCompensation);
			break;
		}
		return handled;

	}

	@Override
	public void resume() {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void restartPreview() {
		getCameraFragment().startCamera();
	}

	@Override
	public Rect getPreviewSize() {
		return mPreviewSizeExt;
	}
	
	@Override
	public Rect getPreviewRect() {
		return mPreviewSize;
	}

	@Override
	public void updatePreviewSize() {
		// Nothing changes until the camera reports INITIALIZED. The camera size is read before
		// calculating, and the transform uses the freshly computed size.
		if (getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.INITIALIZED)) {
			mCameraPreviewSize = getCamera().getPreviewSize();
			calculatePreviewSize();
			setViewLayout(this, mPreviewSize.left, mPreviewSize.top, mPreviewSize.width(), mPreviewSize.height());
			configureTransform(mPreviewSize.width(), mPreviewSize.height());
			setMeasuredDimension(mPreviewSize.width(), mPreviewSize.height());
		}
	}
	
	@Override
	public Rect getMainButtonPosition(){
		return mMainButtonPosition;
	}

	@Override
	public <T extends IFJCameraBase> void setTemplate(Class<T> type,String templateid) {
		mCameraClass = type;
		mTemplateID = templateid;
	}

	@Override
	public String getTemplateID() {
		return mTemplateID;
	}
	
	@Override
	public Class<? extends IFJCameraBase> getCameraClass() {
		return mCameraClass;
	}
	
	/**
	 * Unchecked cast to whatever camera type the caller expects.
	 */
	@Override
	public <T extends IFJCameraBase> T getCamera() {
		return (T) getCameraFragment().getCamera();
	}

	@Override
	public void setCameraFragment(FJUICameraFragment mCameraFragment) {
		this.mCameraFragment = mCameraFragment;
	}

	@Override
	public FJUICameraFragment getCameraFragment() {
		return mCameraFragment;
	}

	@Override
	public void setCameraPreview(FJUICameraPreviewCamera cameraPreview) {
	}

	@Override
	public FJUICameraPreviewCamera getCameraPreview() {
		return this;
	}

	@Override
	public FJCameraHelper.CameraTypeEnum getCameraType() {
		// Only a camera class exactly equal to IFJPhotoCamera counts as photo; any other value,
		// including null, gives VIDEO_CAMERA.
		return mCameraClass == IFJPhotoCamera.class ? FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA : FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		boolean ret = false;
		// Touches are consumed only while the camera is previewing. The same event then goes to
		// the scale detector, the tap detector and the exposure tracker, in that order.
		if (getCamera() != null && getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.PREVIEW)) {
			((CameraFragment)getCameraFragment()).getCameraInterfaceLayout().updateInterface(CameraInterfaceLayout.UI_HIDE_REVEALS, null);
			mScaleDetector.onTouchEvent(e);
			mGestureDetector.onTouchEvent(e);
			translateFocusTouch(e, false);
			ret = true;
		}
		return ret;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Initializes the camera unless it is already opened. The preview starts only once the
		// camera reports INITIALIZED and is not yet previewing; queued requests are cleared first.
		if(!getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.OPENED)){
			getCamera().init();
		}
		if(getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.INITIALIZED)){
			if (!getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.PREVIEW)) {
				getCameraFragment().clearRequests(null);
				getCameraFragment().startCamera(true);
			} else if(getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.CLOSING)) {
				//Closing in progress, toggle visibility after a delay to recreate the surface
				getCameraFragment().clearRequests(null);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// Hiding and then showing the view in one runnable, 200 ms later, makes
						// TextureView recreate its surface.
						CameraPreviewTextureView.this.setVisibility(View.GONE);
						CameraPreviewTextureView.this.setVisibility(View.VISIBLE);
					}
				}, 200);
				
			}
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The stop is queued as a named post request after pending requests are cleared. Returning
		// false tells TextureView not to release the SurfaceTexture itself.
		if (getCamera() != null) {
			getCameraFragment().clearRequests(null);
			getCameraFragment().sendPostRequest("STOP_CAMERA_REQUEST", new Runnable(){
				@Override
				public void run() {
					getCameraFragment().stopCamera();
				}
			});
		}
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

}
