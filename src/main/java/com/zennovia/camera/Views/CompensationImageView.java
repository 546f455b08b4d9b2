/*
 * Draws an exposure-compensation marker: a filled dot with eight short tick rays that slides along
 * the view's height according to the camera's current exposure gain within its gain range,
 * optionally with faded guide lines above and below it. setState runs on the UI thread, where it
 * stores a focus state and rectangle, shows or hides the view, and moves the view beside the
 * rectangle through updateSize when the rectangle has changed. onDraw then animates the paint
 * alpha for the stored state and keeps invalidating until the target alpha is reached. Drawing and
 * non-passive setState read the camera through the fragment given to setCameraFragment.
 */
package com.zennovia.camera.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennovia.camera.Layouts.RotationContainer;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.ui.Fragments.FJUICameraFragment;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJUICameraComponent;
import com.zennovia.ui.Interfaces.FJUICameraPreviewCamera;

public class CompensationImageView extends ImageView implements FJUICameraComponent {

    public static final int LEFT_POSITION = 0;
    public static final int RIGHT_POSITION = 1;
    /**
     * Alpha added per frame while fading in; the compound assignment narrows the float sum back to
     * int, so from 0 the alpha reaches 256, clamped to 255, after 8 frames.
     */
    private static final float HIGH_SPEED_ALPHA = 32f;
    /**
     * Alpha removed per frame while fading out; from 255 it takes 8 steps of 16 to land exactly on
     * INACTIVE_ALPHA (255 - 128 = 127).
     */
    private static final int SLOW_SPEED_ALPHA = 16;
    private static final int INACTIVE_ALPHA = 127;

    public static final String NAME = CompensationImageView.class.getSimpleName();
    private String mTemplateID;
    private Class<? extends IFJCameraBase> mCameraClass;
    private FJUICameraPreviewCamera mCameraPreview;
    private FJUICameraFragment mCameraFragment;

    private Paint mPainter;
    private volatile FJCameraHelper.CameraFocusStateEnum mLastState;
    /**
     * Rectangle from the latest setState call; a null rectangle keeps the previous one, and
     * rotateInterface pivots around its centre.
     */
    private volatile Rect mLastRectangle = new Rect(0, 0, 0, 0);
    /**
     * Copy of the rectangle the layout was last sized for, so that an unchanged rectangle skips
     * updateSize and the relayout it requests.
     */
    private volatile Rect mLastSizeRectangle = new Rect(0, 0, 0, 0);
    /**
     * Dot radius of 6dp and tick length of 2dp, converted to pixels once here and reused by every
     * draw.
     */
    private int mEvcRadius;
    private int mEvcRay;
    private boolean mDrawLine = false;

    public CompensationImageView(Context context) {
        super(context);
        init();
    }

    public CompensationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompensationImageView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPainter = new Paint();
        mPainter.setColor(getResources().getColor(android.R.color.white));
        mPainter.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        mPainter.setStrokeCap(Paint.Cap.ROUND);
        mPainter.setStrokeJoin(Paint.Join.ROUND);
        mPainter.setStyle(Paint.Style.STROKE);
        mPainter.setAntiAlias(true);
        mEvcRadius = FJSysUI.DipToPixels(getContext(), 6);
        mEvcRay = FJSysUI.DipToPixels(getContext(), 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before any setState call there is no state, so nothing is drawn.
        if (mLastState == null)
            return;
        boolean mustInvalidate = false;
        // The animation's progress lives in the painter's alpha between frames, so each frame
        // continues from the value the previous one left.
        int alpha = mPainter.getAlpha();

        switch (mLastState) {
            case SUCCEED:
            case FAILED:
                if (alpha < 255)
                    alpha += HIGH_SPEED_ALPHA;
                alpha = Math.min(alpha, 255);
                mPainter.setAlpha(alpha);
                this.drawCompensation(canvas, mDrawLine);
                // Schedule another frame only while the fade-in is unfinished, which ends the
                // invalidate loop at full opacity.
                mustInvalidate = alpha < 255;
                break;
            case INACTIVE:
                if (alpha > INACTIVE_ALPHA)
                    alpha -= SLOW_SPEED_ALPHA;
                alpha = Math.max(alpha, INACTIVE_ALPHA);
                mPainter.setAlpha(alpha);
                this.drawCompensation(canvas, mDrawLine);
                // Redraw
                mustInvalidate = alpha > INACTIVE_ALPHA;
                break;
            case CLOSE:
                // GONE stops further draws, and clearing the guide-line flag keeps later frames
                // from reusing it.
                mDrawLine = false;
                this.setVisibility(View.GONE);
                break;
            case COMPENSATION_CHANGE:
                // A gain change draws immediately at full opacity with guide lines, with no fade
                // animation.
                mDrawLine = true;
                // Full alpha
                mPainter.setAlpha(255);
                this.drawCompensation(canvas, mDrawLine);
                break;
            default:
                // Do nothing
                break;
        }
        if (mustInvalidate) {
            invalidate();
        }

    }

    private void drawCompensation(Canvas canvas, boolean drawline) {
        int radius = mEvcRadius;
        int ray = mEvcRay;
        // rdist is the gap from the dot edge to the start of the axial ticks; minbound and
        // maxbound keep the whole marker inside the view height. Example: radius 6, ray 2, stroke
        // 1 gives rdist 3 and minbound 11, and a height of 100 gives maxbound 89.
        int kdist = (int) mPainter.getStrokeWidth();
        int rdist = kdist + mEvcRay;
        int minbound = radius + rdist + ray;
        int maxbound = this.getHeight() - (radius + rdist + ray);
        // The gain is shifted so the range's lower end maps to 0, and cy moves from maxbound up
        // toward minbound as the gain rises. Example: range -12..12 gives rang 24, gain 6 gives
        // evc 18, and with the bounds above cy = (int)(89 - 78 * 0.75) = 30. A zero range centres
        // the dot.
        int rang = Math.abs(getCamera().getFocusExposureGainRange().getLower()) + Math.abs(getCamera().getFocusExposureGainRange().getUpper());
        int evc = getCamera().getFocusExposureGain() + Math.abs(getCamera().getFocusExposureGainRange().getLower());
        int cx = this.getWidth() / 2;
        int cy = (int) (maxbound - ((maxbound - minbound) * (rang == 0 ? 0.5f : (float) evc / (float) rang)));
        
        // The dot is filled, then the style goes back to stroke for the ticks; the painter is left
        // in stroke style as init set it.
        mPainter.setStyle(Paint.Style.FILL);
        // Draw EVC
        canvas.drawCircle(cx, cy, radius, mPainter);
        mPainter.setStyle(Paint.Style.STROKE);
        // The four axial ticks run from rdist to rdist + ray beyond the dot edge, left, right, up
        // and down.
        canvas.drawLine(cx - radius - rdist - ray, cy, cx - radius - rdist, cy, mPainter);
        canvas.drawLine(cx + radius + rdist + ray, cy, cx + radius + rdist, cy, mPainter);
        canvas.drawLine(cx, cy - radius - rdist - ray, cx, cy - radius - rdist, mPainter);
        canvas.drawLine(cx, cy + radius + rdist + ray, cx, cy + radius + rdist, mPainter);
        // The four diagonal ticks run from kdist to ray past the dot's bounding box in both x and
        // y, one toward each corner.
        canvas.drawLine(cx - radius - ray, cy - radius - ray, cx - radius - kdist, cy - radius - kdist, mPainter);
        canvas.drawLine(cx + radius + ray, cy + radius + ray, cx + radius + kdist, cy + radius + kdist, mPainter);
        canvas.drawLine(cx + radius + ray, cy - radius - ray, cx + radius + kdist, cy - radius - kdist, mPainter);
        canvas.drawLine(cx - radius - ray, cy + radius + ray, cx - radius - kdist, cy + radius + kdist, mPainter);

        // The guide lines are drawn at half alpha from minbound to just above the marker and from
        // just below it to maxbound. The max and min clamp a line to zero length when the marker
        // nears an end, and the alpha is restored so the fade state in the painter is unchanged.
        if (drawline) {
            int alpha = mPainter.getAlpha();
            mPainter.setAlpha(alpha / 2);
            canvas.drawLine(cx, minbound, cx, Math.max(cy - radius - rdist - ray - kdist - 5, minbound), mPainter);
            canvas.drawLine(cx, Math.min(cy + radius + rdist + ray + kdist + 5, maxbound), cx, maxbound, mPainter);
            mPainter.setAlpha(alpha);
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
        // The cast is unchecked: the caller's T decides the type, and a mismatch only fails at the
        // caller's assignment.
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
        // Only the exact IFJPhotoCamera class counts as a photo camera; any other class, including
        // null, reports a video camera.
        return mCameraClass == IFJPhotoCamera.class ? FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA : FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA;
    }

    /**
     * Any thread may call this, because the work is posted to the UI thread; the context must
     * therefore be an Activity. A null or true isPassive hides the marker. For an active SUCCEED
     * or FAILED the alpha is reset to 0 so onDraw fades in, and guide lines are shown only when
     * the gain is non-zero.
     */
    public void setState(final FJCameraHelper.CameraFocusStateEnum state, final Boolean isPassive, final Rect rectangle) {

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rectangle != null)
                    mLastRectangle.set(rectangle);

                mLastState = state;
                if (isPassive != null && !isPassive) {
                    // Not passive
                    if (state == FJCameraHelper.CameraFocusStateEnum.FAILED || state == FJCameraHelper.CameraFocusStateEnum.SUCCEED) {
                        mDrawLine = (getCamera().getFocusExposureGain() != 0);
                        mPainter.setAlpha(0);
                        setVisibility(View.VISIBLE);
                    }
                    if (mLastRectangle.top != mLastSizeRectangle.top ||
                            mLastRectangle.left != mLastSizeRectangle.left ||
                            mLastRectangle.width() != mLastSizeRectangle.width() ||
                            mLastRectangle.height() != mLastSizeRectangle.height()) {
                        updateSize();
                    }
                    invalidate();
                } else {
                    // Passive or unknown
                    setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateSize() {
        mLastSizeRectangle.set(mLastRectangle);
        // The view needs RelativeLayout params and a RotationContainer parent; the casts throw
        // otherwise.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        // The view is half the rectangle's width less 8dp, and 1.5 times its height, raised by a
        // quarter so both share a vertical centre. Example: top 200 and height 80 give topMargin
        // 180 and height 120, spanning 180–300 around the rectangle's 200–280, both centred at
        // 240.
        lp.width = mLastRectangle.width() / 2 -
                FJSysUI.DipToPixels(getContext(), 8);
        lp.topMargin = mLastRectangle.top -
                mLastRectangle.height() / 4;
        lp.height = mLastRectangle.height() +
                mLastRectangle.height() / 2;
        ((RotationContainer) this.getParent()).setPivotPoint(new Point(mLastRectangle.centerX(), mLastRectangle.centerY()));

        // Place right of the rectangle, or left of it if it would overflow the preview
        if (getCameraPreview().getRight() < mLastRectangle.right + lp.width)
            lp.leftMargin = mLastRectangle.left - lp.width;
        else
            lp.leftMargin = mLastRectangle.right;

        // Margins and size change only after the layout pass this requests.
        requestLayout();
    }

    /**
     * The pivot is reset to the current rectangle's centre before the rotation is applied, so the
     * container turns around the focus area.
     */
    public void rotateInterface(int orientation) {
        ((RotationContainer) this.getParent()).setPivotPoint(new Point(this.mLastRectangle.centerX(), this.mLastRectangle.centerY()));
        ((RotationContainer) this.getParent()).setRotation(orientation);
        invalidate();
    }
}
