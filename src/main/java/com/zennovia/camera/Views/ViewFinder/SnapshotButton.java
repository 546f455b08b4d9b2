/*
 * Provides a round button that captures a still snapshot from the video camera while recording. It
 * starts disabled and GONE and is enabled when recording starts. It is shown only if the camera is
 * initialized, is a video camera and reports snapshots as available. It is disabled and hidden
 * before recording stops and hidden on error. A click passes the current orientation and, when
 * geolocation is enabled in settings, the last known location to takeSnapshot. When a snapshot is
 * taken, it posts a view-finder event carrying its on-screen centre, and press feedback recolours
 * the filled circle.
 */
package com.zennovia.camera.Views.ViewFinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.zennovia.camera.App;
import com.zennovia.camera.R;
import com.zennovia.core.camera.common.CameraTypes.CameraState;
import com.zennovia.core.camera.common.CameraTypes.CameraType;
import com.zennovia.core.camera.controllers.VideoCamera;
import com.zennovia.events.VideoEvent;
import com.zennovia.events.ViewFinderEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SnapshotButton extends ViewFinderButton implements ViewFinderButton.ClickListener, ViewFinderButton.PressListener {

    private Paint paint;

    public SnapshotButton(Context context) {
        super(context);
        init();
    }

    public SnapshotButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SnapshotButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setViewFinderButtonClickListener(this);
        setViewFinderButtonPressListener(this);
        this.paint = new Paint();
        this.paint.setColor(getResources().getColor(R.color.lighter_gray));
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
        this.defaultScale = 1f;
        // The pressed scale grows the button by 10% while held.
        this.pressedScale = 1.1f;
        this.scaleFactor = 1f;
        // The button stays disabled and hidden until a recording-start event arrives.
        setEnabled(false);
        setVisibility(View.GONE);
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onClick(View view) {
        // Does nothing unless the current camera type is VIDEO_CAMERA, which also guards the cast
        // that follows.
        if (App.getCameraManager().getCameraType() == CameraType.VIDEO_CAMERA)
            ((VideoCamera) App.getCameraManager().getCurrentCamera()).takeSnapshot(App.getStateManager().getOrientation().getValue(),
                    App.getSettings().getGeoLocationEnable() ? App
                            .getLocationHelper().getLastLocation()
                            : null);
    }

    @Override
    public void showRipple() {
        // Press feedback only changes the fill colour; hideRipple restores lighter_gray.
        this.paint.setColor(getResources().getColor(R.color.colorRippleTakePhotoButton));
        postInvalidate();
    }

    @Override
    public void hideRipple() {
        this.paint.setColor(getResources().getColor(R.color.lighter_gray));
        postInvalidate();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered from onCreate until onDestroy, so recording events are received even while
        // paused.
        App.register(this);
        this.paint.setColor(getResources().getColor(R.color.lighter_gray));
        this.setBackgroundResource(R.drawable.shutter_photo_button);
    }

    @Override
    public void onDestroy(Bundle bundle) {
        super.onDestroy(bundle);
        App.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleCameraEvents(VideoEvent event) {
        switch (event.getType()) {
            case CB_REC_START:
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        // The button is enabled on every recording start, but only becomes visible
                        // when the snapshot checks below all pass.
                        setEnabled(true);
                        // The type check comes before the cast to VideoCamera, and && stops
                        // evaluating at the first false condition.
                        if (App.getCameraManager().getCurrentCamera().getStates().contains(CameraState.INITIALIZED)
                                && App.getCameraManager().getCurrentCamera().getCameraType() == CameraType.VIDEO_CAMERA &&
                                !((VideoCamera) App.getCameraManager().getCurrentCamera()).isSnapshotUnavailable()) {
                            show(true);
                        }
                    }
                });
                break;
            case CB_REC_BEFORE_START:
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        // Disabled before recording starts so a click cannot call takeSnapshot
                        // before recording is running.
                        setEnabled(false);
                    }
                });
                break;
            case CB_REC_TAKE_SNAPSHOT:
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] location = new int[2];
                        // getLocationOnScreen fills the top-left corner; adding half the width and
                        // height gives the button's centre in screen coordinates.
                        getLocationOnScreen(location);
                        App.post(new ViewFinderEvent(6,
                                location[0] + getWidth() / 2,
                                location[1] + getHeight() / 2, 200L, 200L, -1));
                    }
                });
                break;
            case CB_REC_BEFORE_STOP:
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        setEnabled(false);
                        // Disabling before hiding blocks clicks while the hide runs and recording
                        // is ending.
                        hide(true);
                    }
                });
                break;
            case CB_REC_ERROR:
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        hide(true);
                    }
                });
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both centre coordinates come from the width, so the circle sits at (w/2, w/2). Example:
        // width 100 gives centre (50, 50) and radius 37.5.
        float offset = (float) getWidth() / 2;

        float radius = (float) 0.75 * offset;

        canvas.drawCircle(offset, (float) getWidth() / 2, radius, paint);
    }
}
