/*
 * Shows the camera preview in a SurfaceView, sizes and places that view to match the camera's
 * preview aspect ratio on the screen, and turns touches into pinch zoom, tap-to-focus and
 * swipe-driven exposure-gain steps. The first handled surfaceChanged opens and initializes the
 * camera if needed, computes the preview and button-panel rectangles, and applies them as layout
 * margins and size. A later surfaceChanged that reports exactly the computed size starts the
 * camera once. The flags mGotSecondCallback and mCameraStarted carry this two-step handshake and
 * are cleared by surfaceCreated and restartPreview. setCameraFragment must be called before any
 * surface callback or touch, because every camera access goes through the fragment.
 */
package com.zennovia.camera.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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

public class CameraPreviewSurfaceView extends SurfaceView implements FJUICameraPreviewCamera, View.OnTouchListener {
    private static final String TAG = CameraPreviewSurfaceView.class.getSimpleName();
    // ################################
    //  Constructors
    // ################################
    public CameraPreviewSurfaceView(Context context) {
        super(context);
        init();
    }

    public CameraPreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraPreviewSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // ################################
    //  Fields
    // ################################
    private FJUICameraFragment mCameraFragment;
    private String mTemplateID;
    private Class<? extends IFJCameraBase> mCameraClass;
    /**
     * Where the preview is placed on screen; when the preview overflows the screen, left and top
     * turn negative so it stays centered.
     */
    private Rect mPreviewSize = new Rect(0,0,1,1);
    /**
     * Visible part of the preview: equal to mPreviewSize when the preview fits, otherwise spanning
     * to the full real screen size. It is changed in place, so callers of getPreviewSize see later
     * updates.
     */
    private Rect mPreviewSizeExt = new Rect(0,0,1,1);
    private Rect mMainButtonPosition;
    private Size mCameraPreviewSize = new Size(0,0);
    /**
     * True once a surfaceChanged has done the sizing step; set back to false when the camera is
     * not yet initialized, so the next surfaceChanged tries again.
     */
    private volatile boolean mGotSecondCallback; //hack for setFixedSize
    private volatile boolean mCameraStarted;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    // ################################
    //  Private methods
    // ################################
    private void init(){
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mGestureDetector = new GestureDetector(getContext(),new GestureListener());
        getHolder().addCallback(mSurfaceHolderCallback);
        setOnTouchListener(this);
        setKeepScreenOn(true);
    }

    /**
     * Precondition: mCameraPreviewSize must already hold the camera's preview size, because the
     * 0x0 starting value would cause division by zero below.
     */
    private void calculatePreviewSize(){
        Size rss = FJSysUI.GetScreenRealSize((Activity) getContext());
        Size ss = FJSysUI.GetScreenSize((Activity) getContext());
        // The real size includes the navigation bar and the usable size leaves it out, so any
        // difference means on-screen navigation buttons take up space.
        boolean hasSoftwareButtons = (rss.getWidth()!=ss.getWidth() || rss.getHeight()!=ss.getHeight());
        int mainButtonPanel =  getResources().getDimensionPixelSize(R.dimen.main_camera_button_panel_size);
        if (!hasSoftwareButtons){
            mainButtonPanel = getResources().getDimensionPixelSize(R.dimen.main_camera_button_panel_size_hk);
        }
        int width = View.MeasureSpec.getSize(rss.getWidth());
        int height = View.MeasureSpec.getSize(rss.getHeight());
        int fw = width;
        int fh = height;
        // Fits the preview inside the real screen. Example: screen 2160x1080 with preview
        // 1920x1080 gives 1920*1080/1080 = 1920, which is not above 2160, so fw = 1920 and fh =
        // 1080.
        if (width < mCameraPreviewSize.getWidth() * height / mCameraPreviewSize.getHeight()){
            fh = mCameraPreviewSize.getHeight() * width / mCameraPreviewSize.getWidth();
        }
        else{
            fw = mCameraPreviewSize.getWidth() * height / mCameraPreviewSize.getHeight();
        }

        mMainButtonPosition = null;
        int left = 0;
        boolean mSameAspectRatio;
        boolean mOverScreen = false;
        // Ratios within 0.15 count as the same. In the example above 2160/1080 = 2.0 and 1920/1080
        // ≈ 1.78 differ by 0.22, so the aspect ratios are treated as different.
        mSameAspectRatio = (Math.abs(((float)rss.getWidth() / (float)rss.getHeight()) - ((float)fw /(float)fh)) < 0.15 );
        if(!mSameAspectRatio){
            // diff is the horizontal space the fitted preview leaves in the usable width. The
            // branches below split it between a left offset and the main button panel on the
            // right.
            int diff =(ss.getWidth() - fw);
            //Nav bar in black
            if (diff/2 >= mainButtonPanel){
                // With software buttons the panel takes the extra half gap; without them the
                // preview is centered by shifting it right by half the gap.
                if(hasSoftwareButtons){
                    mainButtonPanel += (ss.getWidth() - fw)/2;
                }
                else{
                    left = (ss.getWidth() - fw) / 2;
                }
            }
            //Preview scrolled
            else if(diff < mainButtonPanel) {
                // The gap is too narrow for the panel, so the preview is scaled to cover the full
                // width, or the full height if that still leaves it short, and is flagged as
                // running past the screen.
                fw = width;
                fh = mCameraPreviewSize.getHeight() * width / mCameraPreviewSize.getWidth();
                if (fh < rss.getHeight()){
                    fh = height;
                    fw = mCameraPreviewSize.getWidth() * height / mCameraPreviewSize.getHeight();
                }
                mOverScreen = true;
            }
            else{
                // Gap between one and two panel widths: without software buttons and with at least
                // 56dp to spare, the preview is shifted so its right edge meets the panel.
                // Otherwise the panel grows to fill the whole gap.
                if (!hasSoftwareButtons && ((diff - mainButtonPanel) >= FJSysUI.DipToPixels(getContext(),56))){
                    left = ss.getWidth() - fw - mainButtonPanel;
                }
                else{
                    mainButtonPanel += ss.getWidth() - fw - mainButtonPanel;
                }
            }
        }
        else { //Same aspect ratio
            //part will be out of the screen, take full width.
            if (width != fw){
                fw = width;
                fh = mCameraPreviewSize.getHeight() * width / mCameraPreviewSize.getWidth();
                mOverScreen = true;
            }
            //part will be out of the screen, take full height.
            else if(height != fh){
                fh = height;
                fw = mCameraPreviewSize.getWidth() * height / mCameraPreviewSize.getHeight();
                mOverScreen = true;
            }
        }
        mPreviewSize = new Rect(left, 0, left + fw, fh);
        //Normal case -> inside the screen
        if(!mOverScreen) {
            mPreviewSizeExt.set(mPreviewSize.left, mPreviewSize.top, mPreviewSize.right, mPreviewSize.bottom);
        }
        else{
            // Overflow case: each overflowing axis is centered with a negative offset. Example:
            // 1920x1080 scaled to 2160x1215 on a 2160x1080 screen gives tp = (1080 - 1215) / 2 =
            // -67.
            mPreviewSizeExt.set(mPreviewSize.left, mPreviewSize.top, width,height);
            int lft = 0;
            int tp = 0;
            if(mPreviewSize.width()>rss.getWidth()){
                lft = (rss.getWidth() - mPreviewSize.width())/2;
            }
            if(mPreviewSize.height()>rss.getHeight()){
                tp = (rss.getHeight() - mPreviewSize.height()) / 2;
            }
            mPreviewSize.set(lft, tp, lft + mPreviewSize.width(), tp+ mPreviewSize.height());
        }

        // When the preview fills the screen, the panel sits at the right edge of the usable width
        // and is clipped to the screen height. Otherwise it fills the space from the preview's
        // right edge to the usable width.
        if(mSameAspectRatio || mOverScreen) {
            mMainButtonPosition = new Rect(
                    ss.getWidth() - mainButtonPanel,
                    mPreviewSize.top,
                    ss.getWidth(),
                    Math.min(mPreviewSize.bottom,rss.getHeight())
            );
        }
        else{
            mMainButtonPosition = new Rect(mPreviewSize.right, mPreviewSize.top, ss.getWidth(), mPreviewSize.bottom);
        }
    }

    /**
     * Reads this view's own layout params, so the parent must supply MarginLayoutParams or the
     * cast fails. They are then applied to v, which is only ever this view.
     */
    private void setViewLayout(View v, int l, int t, int width, int height) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
        lp.topMargin = t;
        lp.leftMargin = l;
        lp.width = width;
        lp.height = height;
        v.setLayoutParams(lp);
        v.requestLayout();
    }

    // ################################
    //  Compensation methods
    // ################################
    private VelocityTracker  mVelocityTracker = null;
    private int mExposureGainVelocityTrackerSum = 0;
    private boolean mActionInMove = false;

    /**
     * Runs on ACTION_DOWN; obtains the tracker the first time only and clears it after that, so
     * each gesture starts with no velocity history.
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

    /**
     * Rotations 0 and 90 subtract the step and the others add it. Clearing the sum afterwards
     * means each further step needs a new build-up past the threshold.
     */
    private void moveCompensation(int rotation, int step) {
        if ((rotation == 0) || (rotation == 90))
            getCamera().setFocusExposureGain(getCamera().getFocusExposureGain() - step);
        else
            getCamera().setFocusExposureGain(getCamera().getFocusExposureGain() + step);
        mExposureGainVelocityTrackerSum = 0;
    }

    /**
     * The fragment must be a CameraFragment for the orientation cast. Velocity is measured in
     * pixels per 50 ms.
     */
    private void doCompensationActionMove(MotionEvent e, int pointerId, boolean stopCompensation) {
        int rotation = ((CameraFragment)getCameraFragment()).getOrientation();
        boolean landscape = ((rotation == 90) || (rotation == 270));
        final int velocity = 50;
        final int velocitySum = 300;
        final int velocityMin = 20;
        mVelocityTracker.addMovement(e);
        mVelocityTracker.computeCurrentVelocity(velocity);
        // In landscape the Y velocity drives the gain, and in portrait the X velocity does.
        // Example: three moves at Y velocity 120 add up to 360 > 300, so one step of +1 is
        // applied.
        if (landscape) {
            //detect entry action
            if ((!mActionInMove) && (Math.abs(mVelocityTracker.getXVelocity(pointerId) - mVelocityTracker.getYVelocity(pointerId)) > velocityMin)) {
                mActionInMove = true;
            }
            //Do compensation action
            if (mActionInMove && getCamera().getFocusExposureGainActive() && !stopCompensation) {
                mExposureGainVelocityTrackerSum += mVelocityTracker.getYVelocity(pointerId);
                if (mExposureGainVelocityTrackerSum > velocitySum) {
                    moveCompensation(rotation, 1);
                } else if (mExposureGainVelocityTrackerSum < -velocitySum) {
                    moveCompensation(rotation, -1);
                }
                //If all opposite forces or no forces - reset
                if (Math.abs(mVelocityTracker.getYVelocity(pointerId)) < velocityMin) {
                    mExposureGainVelocityTrackerSum = 0;
                }

            }
        } else {
            //detect entry action
            if ((!mActionInMove) && (Math.abs(mVelocityTracker.getYVelocity(pointerId) - mVelocityTracker.getXVelocity(pointerId)) > velocityMin)) {
                mActionInMove = true;
            }
            //Do compensation action
            if (mActionInMove && getCamera().getFocusExposureGainActive() && !stopCompensation) {
                mExposureGainVelocityTrackerSum += mVelocityTracker.getXVelocity(pointerId);
                if (mExposureGainVelocityTrackerSum > velocitySum) {
                    moveCompensation(rotation, 1);
                } else if (mExposureGainVelocityTrackerSum < -velocitySum) {
                    moveCompensation(rotation, -1);
                }
                //If all opposite forces or no forces - reset
                if (Math.abs(mVelocityTracker.getXVelocity(pointerId)) < velocityMin) {
                    mExposureGainVelocityTrackerSum = 0;
                }
            }
        }
    }

    // ################################
    //  Touch gestures
    // ################################
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Fetched once from the fragment's registered components by simple class name and then
         * cached.
         */
        private PreviewZoomImageView mZoom = null;
        private float mDefaultZoom;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if(mZoom==null) {
                mZoom = (PreviewZoomImageView)getCameraFragment().getRegisteredComponents().get(PreviewZoomImageView.class.getSimpleName());
            }
            mZoom.show();
            // Progress p maps to zoom (p + 10) / 10, so progress 0 is 1.0x and progress 10 is
            // 2.0x.
            mDefaultZoom = (mZoom.getProgress()+10)/10.0f;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float lowerScale = 1 * 1.0f;
            float upperScale = getCamera().getMaxZoom() * 1.0f;
            double deltaScale = detector.getScaleFactor();
            // Scales the zoom by the pinch factor and clamps it to [1, max zoom]. Example: 2.0 *
            // 1.25 = 2.5 becomes progress 15; the int cast truncates any fraction.
            mDefaultZoom *= deltaScale;
            if(mDefaultZoom > upperScale) {
                mDefaultZoom = upperScale;
            } else if(mDefaultZoom < lowerScale) {
                mDefaultZoom = lowerScale;
            }
            mZoom.setProgress((int)(10*mDefaultZoom-10));
            return true;

        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            mZoom.hide();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Raw screen coordinates, not view-local ones, are passed to the camera's focus call.
            PointF mPressPoint = new PointF(e.getRawX(), e.getRawY());
            getCamera().startFocus(mPressPoint, false);
            return super.onSingleTapUp(e);
        }
    }

    // ################################
    //  Public methods
    // ################################

    public boolean isActionInMove(){return mActionInMove;}
    /**
     * Called for every touch event. ACTION_MOVE reports action index 0, so the first pointer
     * drives compensation. Up and cancel events return false and leave the swipe state in place
     * until the next ACTION_DOWN resets it.
     */
    public boolean translateFocusTouch(MotionEvent e, boolean stopCompensation) {
        boolean handled = false;
        int index = e.getActionIndex();
        int action = e.getActionMasked();
        int pointerId = e.getPointerId(index);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                resetCompensationActionMove(e);
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                doCompensationActionMove(e, pointerId, stopCompensation);
                handled = true;
                break;
        }
        return handled;
    }

    // ################################
    //  Callback listeners
    // ################################
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // A new surface needs the sizing and start steps again, so both flags are cleared.
            mCameraStarted = false;
            mGotSecondCallback = false;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            if(getCamera()!=null)
            {
                // Drops queued fragment requests first. The legacy API stops the camera right
                // away; otherwise the stop is queued as a named request.
                getCameraFragment().clearRequests(null);
                if(getCamera().usingLegacyApi()) {
                    getCameraFragment().stopCamera();
                }else{
                    getCameraFragment().sendPostRequest("STOP_CAMERA_REQUEST", new Runnable() {
                        @Override
                        public void run() {
                            getCameraFragment().stopCamera();
                        }
                    });
                }
            }
        }

        @Override
        public void surfaceChanged(final SurfaceHolder surfaceHolder, int i, int width, int height) {
            // Only the first surfaceChanged after creation or restart resizes the view and sets
            // the surface buffer to the camera preview resolution.
            if (!mGotSecondCallback) {
                mGotSecondCallback = true;
                if (!getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.OPENED))
                    getCamera().init();
                if (getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.INITIALIZED)) {
                    mCameraPreviewSize = getCamera().getPreviewSize();
                    calculatePreviewSize();
                    setViewLayout(CameraPreviewSurfaceView.this, mPreviewSize.left, mPreviewSize.top, mPreviewSize.width(), mPreviewSize.height());
                    setMeasuredDimension(mPreviewSize.width(), mPreviewSize.height());
                    surfaceHolder.setFixedSize(mCameraPreviewSize.getWidth(), mCameraPreviewSize.getHeight());
                    //Apply current holder size
                    surfaceHolder.setSizeFromLayout();
                } else{
                    // The camera is not initialized yet, so this call is abandoned and the next
                    // surfaceChanged repeats the sizing step.
                    mGotSecondCallback = false;
                    return;
                }
            }
            //Start preview after this last part is available
            if(mCameraStarted == false && mPreviewSize.width() == width && mPreviewSize.height() == height){
                mCameraStarted = true;
                if(!getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.PREVIEW)) {
                    getCameraFragment().clearRequests(null);
                    getCameraFragment().startCamera(true);
                }
                else if(getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.CLOSING)){
                    getCameraFragment().clearRequests(null);
                    CameraPreviewSurfaceView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(View.GONE);
                            setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        }
    };

    // ################################
    //  FJUICameraPreviewCamera overrides
    // ################################
    public void resume(){
        // Makes the view visible only if it is not visible already, so a visible surface is not
        // recreated.
        if(getVisibility()!=View.VISIBLE){
            setVisibility(View.VISIBLE);
        }
    }

    public void restartPreview() {
        // Clearing the flags and toggling visibility recreates the surface, which runs the full
        // sizing and start sequence again.
        mCameraStarted = false;
        mGotSecondCallback = false;
        setVisibility(View.GONE);
        setVisibility(View.VISIBLE);

    }
    /**
     * Returns the internal rectangle itself, not a copy.
     */
    public Rect getPreviewSize(){
        return mPreviewSizeExt;
    }
    public Rect getPreviewRect(){
        return mPreviewSize;
    }
    public void updatePreviewSize(){
    }
    public Rect getMainButtonPosition(){
        return mMainButtonPosition;
    }

    public <T extends IFJCameraBase> void setTemplate(Class<T> cameraClass, String templateid){
        mCameraClass = cameraClass;
        mTemplateID = templateid;
    }
    public String getTemplateID(){
        return mTemplateID;
    }
    public Class<? extends IFJCameraBase>  getCameraClass(){
        return mCameraClass;
    }
    public <T extends IFJCameraBase> T getCamera(){
        // Unchecked cast of the fragment's camera to whatever type the caller expects; the
        // fragment must already be set.
        return (T)(getCameraFragment().getCamera());
    }
    public void setCameraFragment(FJUICameraFragment fragment){
        mCameraFragment = fragment;
    }
    public FJUICameraFragment getCameraFragment(){
        return mCameraFragment;
    }
    public void setCameraPreview(FJUICameraPreviewCamera preview){
        //Nothing
    }
    public FJUICameraPreviewCamera getCameraPreview(){
        return this;
    }
    public FJCameraHelper.CameraTypeEnum getCameraType(){
        // Compares the class exactly: only IFJPhotoCamera.class gives PHOTO_CAMERA, and any other
        // class, or null, gives VIDEO_CAMERA.
        return (mCameraClass== IFJPhotoCamera.class) ? FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA : FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are handled only while the camera is in PREVIEW. Each event then hides the
        // reveal UI and goes to the zoom, tap and compensation handlers before being consumed;
        // otherwise it is passed on.
        if(getCamera()!=null && getCamera().getStates().contains(FJCameraHelper.CameraStateEnum.PREVIEW)) {
            ((CameraFragment) getCameraFragment()).getCameraInterfaceLayout().updateInterface(CameraInterfaceLayout.UI_HIDE_REVEALS, null);
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
            translateFocusTouch(event, false);
            return (true);
        }
        return false;
    }
}
