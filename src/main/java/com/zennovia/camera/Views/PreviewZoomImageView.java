/*
 * A seek bar that sets the camera's zoom from its progress and fades itself out once the zoom is
 * back at 1. show runs on the UI thread. It positions the bar and, when the bar was GONE, sets its
 * range from the camera's maximum zoom and resets the applied progress. Progress changes are
 * queued through the fragment under one request key with a 50 ms delay, then applied one zoom
 * level at a time. Releasing the thumb calls hide, which schedules the fade. mIsHidden is shared
 * by these paths and blocks zoom requests while the bar is hidden.
 */
package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.ui.Fragments.FJUICameraFragment;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJUICameraComponent;
import com.zennovia.ui.Interfaces.FJUICameraPreviewCamera;

public class PreviewZoomImageView extends SeekBar implements FJUICameraComponent {
    public static final String NAME = PreviewZoomImageView.class.getSimpleName();
    /**
     * Divides each computed zoom and multiplies the maximum progress; at 1 it has no effect.
     */
    public static final int ZOOM_FACTOR = 1;

    private String mTemplateID;
    private Class<? extends IFJCameraBase> mCameraClass;
    private FJUICameraFragment mCameraFragment;
    private FJUICameraPreviewCamera mCameraPreview;
    /**
     * Set by the fade action and by GONE, and cleared by show. Volatile because it is read in the
     * progress callback and written in several places.
     */
    private volatile boolean mIsHidden;
    private int mRotation;
    /**
     * Marks the bar hidden before fading, so progress changes during the fade are ignored. The
     * view stays VISIBLE at alpha 0, so the next show keeps the range and mLastProgress.
     */
    private Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            mIsHidden = true;
            animate().alpha(0).start();
        }
    };
    /**
     * Progress whose zoom was last applied, and the start point of the stepping loop.
     */
    private int mLastProgress = 0;

    public PreviewZoomImageView(Context context) {
        super(context);
        init();
    }

    public PreviewZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreviewZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setVisibility(View.GONE);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // Any pending fade is cancelled while the user changes the zoom.
                if (!mIsHidden) {
                    removeCallbacks(hideAction);
                    // Earlier queued requests under the same key are cleared before the new one is
                    // posted, so a burst of changes leaves only the newest progress pending.
                    getCameraFragment().clearRequests("START_ZOOM_REQUEST");
                    getCameraFragment().sendPostRequest("START_ZOOM_REQUEST", new Runnable() {
                        @Override
                        public void run() {
                            // Step the zoom one level at a time towards the new progress
                            if (mLastProgress > progress) {
                                // Steps one level at a time, with zoom = (i + 10) / 10. Going from
                                // 2 to 5 sets 1.3, 1.4 and 1.5; going from 5 to 3 sets 1.4 and
                                // 1.3; equal values set nothing.
                                for (int i = mLastProgress - 1; i >= progress; i--) {
                                    float zoom = ((float) (i + 10) / 10.0f) / ((float) ZOOM_FACTOR);
                                    getCamera().setZoom(zoom);
                                    FJLog.debug(NAME, "Progress - : " + zoom);
                                }
                            } else if (mLastProgress < progress) {
                                for (int i = mLastProgress + 1; i <= progress; i++) {
                                    float zoom = ((float) (i + 10) / 10.0f) / ((float) ZOOM_FACTOR);
                                    getCamera().setZoom(zoom);
                                    FJLog.debug(NAME, "Progress + : " + zoom);
                                }
                            }
                            mLastProgress = progress;
                        }
                    }, 50L);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hide();
            }
        });
    }

    public void show() {
        // Posted so the work runs on the UI thread after any pending layout.
        post(new Runnable() {
            @Override
            public void run() {
                updateSize();
                if (getVisibility() == View.GONE) {
                    mLastProgress = 0;
                    // One step per 0.1 of zoom above 1: a maximum zoom of 4.0 gives 30 steps.
                    setMax(((int) ((getCamera().getMaxZoom() - 1.0f) * 10)) * ZOOM_FACTOR);
                    // Alpha is set to 0 before the view becomes visible, so the animation below
                    // fades it in.
                    setAlpha(0);
                    setVisibility(View.VISIBLE);
                }
                mIsHidden = false;
                removeCallbacks(hideAction);
                animate().alpha(1.0f).start();
            }
        });
    }

    public void hide() {
        removeCallbacks(hideAction);
        // The fade is scheduled 2 s later only when the zoom is back at 1 (within 1e-6); otherwise
        // the bar stays visible.
        if (Math.abs(1.0f - getCamera().getZoom()) < 0.000001) {
            postDelayed(hideAction, 2000);
        }
    }

    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);
        // Keeps mIsHidden true whenever the view is GONE, including the call from init.
        if (v == View.GONE) {
            mIsHidden = true;
        }
    }

    public void updateRotation(int rotation) {
        mRotation = rotation;
        updateSize();
    }

    private void updateSize() {
        // The 160 × 32 dp bar is centred horizontally on the preview. For example, a 1080 px
        // preview and a 480 px bar give a left margin of 300. Rotations 0 and 90 place it 8 dp
        // above the preview bottom, and 180 and 270 place it 8 dp below the top. Any other value
        // leaves the top margin and rotation unchanged.
        Rect mRectSize = getCameraPreview().getPreviewSize();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        lp.width = FJSysUI.DipToPixels(getContext(), 160);
        lp.height = FJSysUI.DipToPixels(getContext(), 32);
        lp.leftMargin = mRectSize.width() / 2 - lp.width / 2;
        switch (mRotation) {
            case 0: {
                lp.topMargin = mRectSize.bottom - lp.height - FJSysUI.DipToPixels(getContext(), 8);
                setRotation(180);
                break;
            }
            case 90: {
                lp.topMargin = mRectSize.bottom - lp.height - FJSysUI.DipToPixels(getContext(), 8);
                setRotation(0);
                break;
            }
            case 180: {
                lp.topMargin = FJSysUI.DipToPixels(getContext(), 8);
                setRotation(0);
                break;
            }
            case 270: {
                lp.topMargin = FJSysUI.DipToPixels(getContext(), 8);
                setRotation(180);
                break;
            }
        }
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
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
        // Asks the fragment instead of deriving the type from the camera class.
        return getCameraFragment().getCameraType();
    }

}
