/*
 * Draws an orange ring over the exposure-metering area and lets the user drag it away. setState
 * runs on the UI thread, where it stores the state and rectangle, sizes and places the view
 * exactly over that rectangle, and on STARTING or UPDATE restarts a grow animation. onDraw grows
 * the ring by 5% of its radius per frame, fades it toward half alpha when INACTIVE, and in drag
 * mode, once the ring is full, fades in an "exposure" label. Touches go to the camera preview;
 * when the preview reports a move in progress, the view starts a platform drag with a
 * rotation-aware shadow and hides itself.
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

import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.ui.Fragments.FJUICameraFragment;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJUICameraComponent;
import com.zennovia.ui.Interfaces.FJUICameraPreviewCamera;

public class ExposureImageView
        extends ImageView
        implements FJUICameraComponent, View.OnTouchListener {

    private static final int INACTIVE_ALPHA = 127;
    /**
     * The ring radius grows by this fraction of its full size each frame, so it reaches full size
     * after about 20 frames, then Math.min clamps it.
     */
    private static final float HIGH_SPEED_FACTOR = .05f;
    private static final int SLOW_SPEED_ALPHA = 16;
    public static final String NAME = ExposureImageView.class.getSimpleName();

    private Class<? extends IFJCameraBase> mCameraClass;
    private String mTemplateID;
    private FJUICameraPreviewCamera mCameraPreview;
    private volatile FJCameraHelper.CameraExposureStateEnum mLastState;
    private volatile boolean mDragMode = false;
    private Paint mPainter;
    private Paint mPainterText;
    private FJUICameraFragment mCameraFragment;
    private GestureDetector mGestureDetector;
    /**
     * Fraction of the full radius currently drawn, from 0 to 1; STARTING, UPDATE and CLOSE reset
     * it to 0.
     */
    private float mSizeFactor = 0.f;
    /**
     * The latest rectangle from setState; its size is also applied as the view's size, so drawing
     * uses it as local bounds.
     */
    private volatile Rect mLastRectangle = new Rect(0, 0, 0, 0);

    public ExposureImageView(Context context) {
        super(context);
        init();
    }

    public ExposureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExposureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The view starts hidden and only a STARTING or UPDATE state makes it visible.
        this.setVisibility(View.GONE);
        this.setOnTouchListener(this);

        mPainter = new Paint();
        mPainter.setColor(getResources().getColor(android.R.color.holo_orange_light));
        mPainter.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 2));
        mPainter.setStrokeCap(Paint.Cap.ROUND);
        mPainter.setStrokeJoin(Paint.Join.ROUND);
        mPainter.setStyle(Paint.Style.STROKE);
        mPainter.setAntiAlias(true);

        mPainterText = new Paint();
        mPainterText.setColor(getResources().getColor(android.R.color.holo_orange_light));
        mPainterText.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        mPainterText.setStrokeCap(Paint.Cap.ROUND);
        mPainterText.setStrokeJoin(Paint.Join.ROUND);
        mPainterText.setStyle(Paint.Style.FILL);
        mPainterText.setAntiAlias(true);
        mPainterText.setTextSize(FJSysUI.DipToPixels(getContext(), 10));
        mPainterText.setElegantTextHeight(true);
        mPainterText.setTextAlign(Paint.Align.CENTER);
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLastState == null)
            return;
        boolean mustInvalidate = false;
        int alpha = mPainter.getAlpha();
        // The centre and radius come from the rectangle size, which matches the view size. The
        // stroke width is taken off the radius so the stroke stays inside the view.
        float cX = (float) mLastRectangle.width() / 2;
        float cY = (float) mLastRectangle.height() / 2;
        float radius = (float) mLastRectangle.width() / 2 - mPainter.getStrokeWidth();
        switch (mLastState) {
            case STARTING:
            case UPDATE:
                // These states set full opacity at once; only the radius animates.
                mPainter.setAlpha(255);
                if (mSizeFactor < 1)
                    mSizeFactor += HIGH_SPEED_FACTOR;
                mSizeFactor = Math.min(mSizeFactor, 1);
                canvas.drawCircle(cX, cY, mSizeFactor * radius, mPainter);
                mustInvalidate = (mSizeFactor < 1);
                break;
            case CLOSE:
                // The size and alpha are reset so the next appearance grows again from nothing.
                mSizeFactor = 0f;
                this.setVisibility(View.GONE);
                mPainter.setAlpha(0);
                break;
            case INACTIVE: // Old icon slow down
                // INACTIVE keeps the current radius and fades only the alpha, 16 per frame, down
                // to 127.
                if (alpha > INACTIVE_ALPHA)
                    alpha -= SLOW_SPEED_ALPHA;
                alpha = Math.max(alpha, INACTIVE_ALPHA);
                mPainter.setAlpha(alpha);
                canvas.drawCircle(cX, cY, mSizeFactor * radius, mPainter);
                // Redraw
                mustInvalidate = alpha > INACTIVE_ALPHA;
                break;
            case COMPENSATION_CHANGE:
                mPainter.setAlpha(255);
                canvas.drawCircle(cX, cY, mSizeFactor * radius, mPainter);
                break;
            default:
                break;
        }
        // The label appears only after the ring is full. Its alpha, reset to 0 by setState and
        // setDragMode, climbs 16 per frame to 255, and the |= keeps frames coming while either
        // animation runs.
        if (mDragMode && (mSizeFactor >= 1)) {
            int alphatxt = mPainterText.getAlpha();
            if (alphatxt < 255)
                alphatxt += SLOW_SPEED_ALPHA;
            alphatxt = Math.min(alphatxt, 255);
            mPainterText.setAlpha(alphatxt);
            canvas.drawText("exposure", cX, cY + (float) mLastRectangle.height() / 6, mPainterText);
            mustInvalidate |= (alphatxt < 255);
        }
        if (mustInvalidate) {
            invalidate();
        }

    }


    @Override
    public <T extends IFJCameraBase> void setTemplate(Class<T> cameraClass, String templateid) {
        mCameraClass = cameraClass;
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

    @Override
    public <T extends IFJCameraBase> T getCamera() {
        return (T) getCameraFragment().getCamera();
    }

    @Override
    public void setCameraFragment(FJUICameraFragment fragment) {
        mCameraFragment = fragment;
    }

    @Override
    public FJUICameraFragment getCameraFragment() {
        return mCameraFragment;
    }

    @Override
    public void setCameraPreview(FJUICameraPreviewCamera preview) {
        mCameraPreview = preview;
    }

    @Override
    public FJUICameraPreviewCamera getCameraPreview() {
        return mCameraPreview;
    }

    @Override
    public FJCameraHelper.CameraTypeEnum getCameraType() {
        return mCameraClass == IFJPhotoCamera.class ? FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA : FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA;
    }

    public void setState(final FJCameraHelper.CameraExposureStateEnum state, final Rect rectangle) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rectangle != null)
                    mLastRectangle.set(rectangle);

                mLastState = state;

                // The rectangle is compared with the current layout params rather than a cached
                // copy, so any external change to the layout is also corrected.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                if (mLastRectangle.top != lp.topMargin ||
                        mLastRectangle.left != lp.leftMargin ||
                        mLastRectangle.width() != lp.width ||
                        mLastRectangle.height() != lp.height) {

                    lp.width = mLastRectangle.width();
                    lp.topMargin = mLastRectangle.top;
                    lp.height = mLastRectangle.height();
                    lp.leftMargin = mLastRectangle.left;
                    requestLayout();
                }
                // A new STARTING session leaves drag mode so the label is hidden.
                if (mLastState == FJCameraHelper.CameraExposureStateEnum.STARTING) {
                    // Hide text
                    mDragMode = false;
                }
                // UPDATE and STARTING both hide the label and restart the grow from 0, so every
                // update replays the animation.
                if ((mLastState == FJCameraHelper.CameraExposureStateEnum.STARTING) || (mLastState == FJCameraHelper.CameraExposureStateEnum.UPDATE)) {
                    mPainterText.setAlpha(0);
                    setVisibility(View.VISIBLE);
                    mSizeFactor = 0;
                }

                invalidate();

            }
        });
    }

    /**
     * Acts only on a change. The label alpha is reset so it fades in again, and postInvalidate
     * allows a call from off the UI thread.
     */
    public void setDragMode(boolean enable) {
        if (enable != mDragMode) {
            mPainterText.setAlpha(0);
            mDragMode = enable;
            postInvalidate();
        }
    }

    /**
     * The shadow size is the bounding box of the scaled, rotated view: w|cos| + h|sin| by w|sin| +
     * h|cos|. Example: 100x60 at 90° gives 60x100, and at 45° about 113x113. The touch point is
     * the shadow's centre.
     */
    private View.DragShadowBuilder getNewShadowBuilder(final View view) {
        final double rotationRad = Math.toRadians(view.getRotation());
        final int w = (int) ((view.getWidth() * view.getScaleX()));
        final int h = (int) ((view.getHeight() * view.getScaleY()));
        final double s = Math.abs(Math.sin(rotationRad));
        final double c = Math.abs(Math.cos(rotationRad));
        final int width = (int) ((w * c) + (h * s));
        final int height = (int) ((w * s) + (h * c));

        return new View.DragShadowBuilder(view) {
            @Override
            public void onDrawShadow(Canvas canvas) {
                // Scale and rotate about the shadow centre, then shift the unrotated view so it is
                // centred in the larger box before the default drawing runs.
                canvas.scale(view.getScaleX(), view.getScaleY(), width / 2, height / 2);
                canvas.rotate(view.getRotation(), width / 2, height / 2);
                canvas.translate((width - view.getWidth()) / 2, (height - view.getHeight()) / 2);
                super.onDrawShadow(canvas);
            }

            @Override
            public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                shadowSize.set(width, height);
                shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);
            }
        };
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // The gesture detector sees every event before the switch, so taps are detected whatever
        // the result is.
        mGestureDetector.onTouchEvent(event);
        boolean result = true;
        // getAction is not masked, so multi-touch pointer actions match no case and return true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                result = getCameraPreview().translateFocusTouch(event, true);
                break;
            case MotionEvent.ACTION_UP:
                result = getCameraPreview().translateFocusTouch(event, true);
                break;
            case MotionEvent.ACTION_MOVE:
                getCameraPreview().translateFocusTouch(event, true);
                // When the preview reports movement, a drag starts with this view as local state.
                // The view hides itself, the FocusImageView from the fragment's registered
                // components loses its drag listener, and false is returned.
                if (getCameraPreview().isActionInMove()) { // Start drag mode
                    DragShadowBuilder shadowBuilder = getNewShadowBuilder(v);
                    v.startDrag(null, shadowBuilder, v, 0);
                    // Hide the view
                    v.setVisibility(View.GONE);
                    ((FocusImageView) getCameraFragment().getRegisteredComponents().get(FocusImageView.class.getSimpleName())).setOnDragListener(null);
                    result = false;
                }
                break;
        }

        return result;
    }


    /**
     * Handles gestures found by mGestureDetector; onLongPress only defers to the default.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private PointF mPressPoint;

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Raw coordinates are relative to the screen, not to this view.
            mPressPoint = new PointF(e.getRawX(), e.getRawY());
            getCamera().startFocus(mPressPoint, false);
            return super.onSingleTapUp(e);
        }
    }
}
