/*
 * Draws an animated focus ring over the camera preview and passes touches on it to the preview and
 * the camera. setState can be called from any thread. It posts to the UI thread, stores the latest
 * focus state, passive flag and rectangle, moves and resizes the view through its margin layout
 * params, and resets the animation values. onDraw reads that shared state and keeps invalidating
 * itself, one frame at a time, until the current fade or growth settles. A passive focus fades the
 * ring in and out, while an active focus grows it from the centre. A single tap starts focusing at
 * the tapped point, and a move during active focus can start dragging this view.
 */
package com.zennovia.camera.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraFocusStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTypeEnum;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.ui.Fragments.FJUICameraFragment;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJUICameraComponent;
import com.zennovia.ui.Interfaces.FJUICameraPreviewCamera;

public class FocusImageView extends ImageView implements FJUICameraComponent, View.OnTouchListener {
    public static final String NAME = FocusImageView.class.getSimpleName();

    /**
     * Lowest alpha the INACTIVE state fades to, so the ring dims but stays visible.
     */
    private static final int INACTIVE_ALPHA = 127;
    /**
     * Per-frame alpha step for slow fades: a fade from 255 to 0 takes 16 frames.
     */
    private static final int SLOW_SPEED_ALPHA = 16;
    /**
     * Per-frame growth of mSizeFactor once it reaches 0.8, so the last part of the growth eases in
     * over roughly 8 frames after roughly 16 fast ones.
     */
    private static final float SLOW_SPEED_FACTOR = 0.025f;
    private static final float HIGH_SPEED_ALPHA = 32f;
    private static final float HIGH_SPEED_FACTOR = 0.05f;
    private Paint mPainter;
    private Paint mPainterText;
    private String mTemplateID;
    private Class<? extends IFJCameraBase> mCameraClass;
    private FJUICameraFragment mCameraFragment;
    private FJUICameraPreviewCamera mCameraPreview;
    /**
     * Fraction of the full radius drawn in active mode, from 0 to 1. It is reset to 0 on an active
     * STARTING or UPDATE and on CLOSE.
     */
    private float mSizeFactor = 0;
    /**
     * Volatile because setDragMode uses postInvalidate and so may run off the UI thread, while
     * onDraw reads this on the UI thread.
     */
    private volatile boolean mDragMode = false;
    private GestureDetector mGestureDetector;

    /**
     * Focus area in parent coordinates. It is updated in place with set, drives the layout margins
     * and size, and gives onDraw its centre and radius.
     */
    private volatile Rect mLastRectangle = new Rect(0, 0, 0, 0);
    /**
     * Stays null until the first setState, and onDraw draws nothing until then.
     */
    private volatile CameraFocusStateEnum mLastState;
    private volatile boolean mLastIsPassive = false;


    public FocusImageView(Context context) {
        super(context);
        init();
    }

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FocusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Starts hidden; setState makes the view visible only for a passive PROGRESS or an active
        // STARTING or UPDATE.
        setVisibility(View.GONE);
        setOnTouchListener(this);
        // The ring's alpha is also its animation state: onDraw reads the current alpha, steps it
        // and writes it back each frame.
        mPainter = new Paint();
        mPainter.setColor(getResources().getColor(android.R.color.white));
        mPainter.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 2));
        mPainter.setStrokeCap(Paint.Cap.ROUND);
        mPainter.setStrokeJoin(Paint.Join.ROUND);
        mPainter.setStyle(Paint.Style.STROKE);
        mPainter.setAntiAlias(true);
        mPainterText = new Paint();
        mPainterText.setColor(getResources().getColor(android.R.color.white));
        mPainterText.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        mPainterText.setStrokeCap(Paint.Cap.ROUND);
        mPainterText.setStrokeJoin(Paint.Join.ROUND);
        mPainterText.setStyle(Paint.Style.FILL);
        mPainterText.setAntiAlias(true);
        mPainterText.setTextSize(FJSysUI.DipToPixels(getContext(), 14));
        mPainterText.setElegantTextHeight(true);
        mPainterText.setTextAlign(Paint.Align.CENTER);


        // Fed every event from onTouch, so single taps are detected next to the manual handling
        // there.
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @Override
    public <T extends IFJCameraBase> void setTemplate(Class<T> cameraClass, String templateid) {
        mCameraClass = cameraClass;
        mTemplateID = templateid;
    }

    @Override
    public String getTemplateID(){
        return mTemplateID;
    }

    @Override
    public Class<? extends IFJCameraBase> getCameraClass() {
        return mCameraClass;
    }

    /**
     * Unchecked cast: the caller's expected type decides T. A fragment must have been set first.
     */
    @Override
    public <T extends IFJCameraBase> T getCamera(){
        return (T)getCameraFragment().getCamera();
    }

    @Override
    public void setCameraFragment(FJUICameraFragment fragment){
        mCameraFragment = fragment;
    }

    @Override
    public FJUICameraFragment getCameraFragment() {
        return mCameraFragment;
    }

    @Override
    public void setCameraPreview(FJUICameraPreviewCamera preview){
        mCameraPreview = preview;
    }

    @Override
    public FJUICameraPreviewCamera getCameraPreview() {
        return mCameraPreview;
    }

    @Override
    public CameraTypeEnum getCameraType() {
        // Photo only when the class is exactly IFJPhotoCamera; any other class, or null, counts as
        // video.
        return isPhotoCameraView() ? CameraTypeEnum.PHOTO_CAMERA : CameraTypeEnum.VIDEO_CAMERA;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float Radius;
        float x;
        float y;
        if (mLastState != null) {

            boolean mustInvalidate = false;
            int alpha = mPainter.getAlpha();
            // Coordinates are local to the view, whose size equals the rectangle, so the centre is
            // half its size. The radius leaves room for the stroke: a 200 px width with a 4 px
            // stroke gives a centre x of 100 and a radius of 96.
            x = mLastRectangle.width() / 2f;
            y = mLastRectangle.height() / 2f;
            Radius = mLastRectangle.width() / 2f - mPainter.getStrokeWidth();
            // In passive mode only PROGRESS, SUCCEED, FAILED and CLOSE are handled; any other
            // state draws nothing.
            if (mLastIsPassive) {
                switch (mLastState) {
                    case PROGRESS:
                        if (alpha < 255) {
                            // setState sets alpha to 0, so the fade-in reaches 255 after 8 frames
                            // (8 × 32 = 256, clamped).
                            alpha += HIGH_SPEED_ALPHA;
                        }
                        alpha = Math.min(alpha, 255);
                        mPainter.setAlpha(alpha);
                        canvas.drawCircle(x, y, Radius, mPainter);
                        // Requesting another frame only while the fade is unfinished ends the
                        // animation loop.
                        mustInvalidate = alpha < 255;
                        break;
                    case SUCCEED:
                    case FAILED:
                        if (alpha > 0) {
                            alpha -= SLOW_SPEED_ALPHA;
                        }
                        alpha = Math.max(alpha, 0);
                        mPainter.setAlpha(alpha);
                        canvas.drawCircle(x, y, Radius, mPainter);
                        mustInvalidate = alpha > 0;
                        break;
                    case CLOSE:
                        setVisibility(View.GONE);
                        break;

                }
            } else {
                // Active states grow the ring at a fixed full opacity: 0.05 per frame up to 0.8,
                // then 0.025 up to the clamp at 1.
                switch (mLastState) {
                    case PROGRESS:
                    case SUCCEED:
                    case FAILED:
                    case STARTING:
                    case UPDATE: {
                        mPainter.setAlpha(255);
                        if (mSizeFactor < 1) {
                            if (mSizeFactor >= 0.8) {
                                mSizeFactor += SLOW_SPEED_FACTOR;
                            } else {
                                mSizeFactor += HIGH_SPEED_FACTOR;
                            }
                        }
                        mSizeFactor = Math.min(mSizeFactor, 1);
                        canvas.drawCircle(x, y, mSizeFactor * Radius, mPainter);
                        mustInvalidate = mSizeFactor < 1;
                        break;
                    }

                    case CLOSE: {
                        mSizeFactor = 0;
                        setVisibility(View.GONE);
                        break;
                    }
                    case INACTIVE: {
                        // Dims the ring by 16 per frame down to INACTIVE_ALPHA while keeping its
                        // current size.
                        if (alpha > INACTIVE_ALPHA) {
                            alpha -= SLOW_SPEED_ALPHA;
                        }
                        alpha = Math.max(alpha, INACTIVE_ALPHA);
                        mPainter.setAlpha(alpha);
                        canvas.drawCircle(x, y, mSizeFactor * Radius, mPainter);
                        mustInvalidate = alpha > INACTIVE_ALPHA;
                        break;
                    }
                    case COMPENSATION_CHANGE:
                        // Redrawn once at full opacity and its current size, with no further
                        // frames requested.
                        mPainter.setAlpha(255);
                        canvas.drawCircle(x, y, mSizeFactor * Radius, mPainter);
                        break;
                }
                // The label fades in only after the ring is fully grown. It sits a sixth of the
                // rectangle's height above the centre.
                if (mDragMode && mSizeFactor >= 1) {
                    alpha = mPainterText.getAlpha();
                    if (alpha < 255) {
                        alpha += SLOW_SPEED_ALPHA;
                    }
                    alpha = Math.min(alpha, 255);
                    mPainterText.setAlpha(alpha);
                    canvas.drawText("focus", x, y - mLastRectangle.height() / 6f, mPainterText);
                    mustInvalidate = mustInvalidate || alpha < 255;
                }
            }
            // The animation loop continues only while some fade or growth step is still moving.
            if (mustInvalidate) {
                invalidate();
            }
        }
    }

    private boolean isPhotoCameraView(){
        return mCameraClass == IFJPhotoCamera.class;
    }

    /**
     * The context must be an Activity, and the layout params must be MarginLayoutParams. A null
     * rectangle keeps the previous one, and a null isPassive counts as false.
     */
    public void setState(final CameraFocusStateEnum state, final Boolean isPassive, final Rect rectangle){
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rectangle != null) {
                    mLastRectangle.set(rectangle);
                }
                mLastIsPassive = isPassive == null ? false : isPassive;
                mLastState = state;
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                // Layout is requested only when the position or size actually changed, so repeated
                // updates with the same rectangle cost no layout pass.
                if ((mLastRectangle.top != lp.topMargin) || (mLastRectangle.left != lp.leftMargin)
                        || (mLastRectangle.width() != lp.width) || (mLastRectangle.height() != lp.height)) {
                    lp.width = mLastRectangle.width();
                    lp.topMargin = mLastRectangle.top;
                    lp.height = mLastRectangle.height();
                    lp.leftMargin = mLastRectangle.left;
                    requestLayout();
                }
                if (mLastState == CameraFocusStateEnum.STARTING) {
                    // A new focus sequence always leaves drag mode.
                    mDragMode = false;
                }
                if (mLastIsPassive && (mLastState == CameraFocusStateEnum.PROGRESS)) {
                    // Starts the passive fade-in from fully transparent.
                    mPainter.setAlpha(0);
                    setVisibility(View.VISIBLE);
                }
                if (!mLastIsPassive && ((mLastState == CameraFocusStateEnum.STARTING) || (mLastState == CameraFocusStateEnum.UPDATE))) {
                    // Restarts the growth from zero and hides the label, so both animate again.
                    mSizeFactor = 0;
                    mPainterText.setAlpha(0);
                    setVisibility(View.VISIBLE);
                }
                invalidate();
            }
        });
    }

    /**
     * Acts only on a change. It resets the label alpha so the label fades in again, and uses
     * postInvalidate so it can run off the UI thread.
     */
    public void setDragMode(boolean enable){
        if (enable != mDragMode) {
            mPainterText.setAlpha(0);
            mDragMode = enable;
            postInvalidate();
        }
    }

    /**
     * Builds a drag shadow the size of the view's rotated and scaled bounding box: width = w·|cos|
     * + h·|sin|. For example, a 100×50 view rotated 90° gives a 50×100 shadow.
     */
    private DragShadowBuilder getNewShadowBuilder(View view){
        // Bounding box of the scaled and rotated view
        double rotationRad = Math.toRadians(view.getRotation());
        int w = (int)(view.getWidth() * view.getScaleX());
        int h = (int)(view.getHeight() * view.getScaleY());
        double s = Math.abs(Math.sin(rotationRad));
        double c = Math.abs(Math.cos(rotationRad));
        final int width = (int) (w * c + h * s);
        final int height = (int)(w * s + h * c);

        return new View.DragShadowBuilder(view) {
            @Override
            public void onDrawShadow(Canvas canvas) {
                // Scale Canvas
                canvas.scale(view.getScaleX(), view.getScaleY(), width / 2, height / 2);
                // Rotate Canvas
                canvas.rotate(view.getRotation(), width / 2, height / 2);
                // Translate Canvas
                canvas.translate((width - view.getWidth()) / 2, (height - view.getHeight()) / 2);
                // Forward onDrawShadow
                super.onDrawShadow(canvas);
            }

            @Override
            public void onProvideShadowMetrics(final Point shadowSize, final Point shadowTouchPoint) {
                // The shadow is held at its centre under the finger.
                shadowSize.set(width, height);
                shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event reaches the gesture detector first, whatever the switch below does.
        mGestureDetector.onTouchEvent(event);
                boolean ret = true;
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                // For DOWN and UP the preview's result becomes this listener's return value.
                ret = getCameraPreview().translateFocusTouch(event, true);
                break;
            }
            case MotionEvent.ACTION_UP: {
                ret = getCameraPreview().translateFocusTouch(event, true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Dragging is possible only during an active focus, and only once the preview
                // reports that a move action is in progress.
                if (!mLastIsPassive) {// Start Drag
                    getCameraPreview().translateFocusTouch(event, true);
                    if (getCameraPreview().isActionInMove()) {
                        DragShadowBuilder shadowBuilder = getNewShadowBuilder(v);
                        // The view itself is passed as the drag's local state. The compensation
                        // and exposure components are looked up by simple class name and must be
                        // registered, or the casts and calls fail.
                        v.startDrag(null, shadowBuilder, v, 0);
                        ((CompensationImageView)getCameraFragment().getRegisteredComponents().get(CompensationImageView.class.getSimpleName())).setVisibility(GONE);
                        v.setVisibility(View.GONE);
                        ((ExposureImageView)getCameraFragment().getRegisteredComponents().get(ExposureImageView.class.getSimpleName())).setOnDragListener(null);
                        // Returns false after starting the drag; any other move event leaves the
                        // result true.
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }


    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private PointF mPressPoint;

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Uses raw screen coordinates, not view-local ones.
            mPressPoint = new PointF(e.getRawX(), e.getRawY());
            getCamera().startFocus(mPressPoint, false);
            return super.onSingleTapUp(e);
        }
    }
}
