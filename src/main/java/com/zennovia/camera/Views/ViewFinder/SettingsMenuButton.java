/*
 * Draws a top-corner button with a close icon when the capture mode is IMAGE_CAPTURE or
 * VIDEO_CAPTURE and a settings icon otherwise. A click either finishes and removes the task or
 * asks the camera activity to open settings, depending on the same test. Event-bus handlers fade
 * it out while recording and back in on stop or error. They show it after the preview starts and
 * for certain view-finder event types, and they disable it during photo capture. Margins come from
 * the screen layout rectangle for the current orientation. setCameraActivity must be called before
 * onResume, because updateMargins reads resources through that activity.
 */
package com.zennovia.camera.Views.ViewFinder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.zennovia.base.BaseActivity;
import com.zennovia.base.listeners.EventListener;
import com.zennovia.base.settings.CameraSettings;
import com.zennovia.camera.App;
import com.zennovia.camera.Factories.CameraStateManager;
import com.zennovia.camera.Factories.CameraStateManager.CameraStateListener;
import com.zennovia.camera.Factories.ViewRegistry;
import com.zennovia.camera.Helpers.CameraActivityHelper.CameraActivity2;
import com.zennovia.camera.R;
import com.zennovia.core.camera.common.CameraTypes.CameraMode;
import com.zennovia.events.CameraEvent;
import com.zennovia.events.CameraStickyEvent;
import com.zennovia.events.VideoEvent;
import com.zennovia.events.ViewFinderEvent;
import com.zennovia.utils.ui.ViewUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsMenuButton extends ViewFinderButton implements View.OnClickListener, EventListener, CameraStateListener {
    /**
     * Icon edge length in pixels (24dp), used to centre the icon in onDraw.
     */
    private float iconSize;
    private Drawable closeIcon;
    private Drawable settingsIcon;
    /**
     * Stays null unless the activity passed in is a CameraActivity2; onClick checks for that.
     */
    private CameraActivity2 cameraActivity;
    /**
     * Kept for any activity type, because updateMargins only needs its resources.
     */
    private Activity activity;

    public SettingsMenuButton(Context context) {
        super(context);
        this.iconSize = ViewUtils.dpToPx(getContext(), 24);
        init();
    }

    public SettingsMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.iconSize = ViewUtils.dpToPx(getContext(), 24);
        init();
    }

    public SettingsMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.iconSize = ViewUtils.dpToPx(getContext(), 24);
        init();
    }


    private void init() {
        this.setClickable(true);
        this.setOnClickListener(this);
        this.setElevation(0f);
        this.setPadding(0, 0, 0, 0);
        this.setScaleType(ImageView.ScaleType.CENTER);
        this.closeIcon = getResources().getDrawable(R.drawable.ic_close_white_24px);
        this.settingsIcon = getResources().getDrawable(R.drawable.ic_outline_settings_24px);
        setEnabled(true);
        this.scaleFactor = 1f;
        ViewRegistry.register(this);
    }

    public void setCameraActivity(Activity activity) {
        if (activity instanceof CameraActivity2)
            this.cameraActivity = (CameraActivity2) activity;
        this.activity = activity;
    }

    /**
     * Sticky delivery hands over the last preview-started event when onResume registers, so the
     * button appears even if the preview started earlier.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleCameraStickyEvents(CameraStickyEvent event) {
        switch (event.getType()) {

            case CB_PREVIEWSTARTED:
                // Stops any running alpha animation so it cannot keep changing alpha after it is
                // set to 1 here.
                this.animate().cancel();
                this.setAlpha(1f);
                this.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * With no thread mode given, this runs on the poster's thread, so both branches post their
     * view changes to the UI thread.
     */
    @Subscribe
    public void handleViewFinderEvents(ViewFinderEvent event) {
        switch (event.getType()) {
            case 10:

                this.post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.VISIBLE);
                        animate().setDuration(200).alpha(1f).setInterpolator(new AccelerateInterpolator()).start();
                    }
                });
                break;
            case 2:
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        setAlpha(0f);
                        // INVISIBLE keeps the button's layout space, unlike the GONE used when
                        // recording starts.
                        setVisibility(View.INVISIBLE);
                    }
                });
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCameraEvents(CameraEvent event) {
        // The button is disabled from before a photo or burst until that photo is taken, the burst
        // is cancelled or an error occurs, so settings cannot be opened mid-capture.
        switch (event.getType()) {
            case CB_PH_AFTERTAKEPHOTO:
                this.setEnabled(true);
                break;
            case CB_PH_BEFORETAKEPHOTO:
                this.setEnabled(false);
                break;
            case CB_PH_CANCELBURST:
                this.setEnabled(true);
                break;
            case CB_PH_TAKEBURSTPHOTO:
                this.setEnabled(false);
                break;
            case CB_PH_TAKEPHOTOERROR:
                this.setEnabled(true);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleVideoEvents(VideoEvent event) {
        switch (event.getType()) {
            case CB_REC_BEFORE_START:
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        // After fading out the button becomes GONE, so it takes no space or
                        // touches while recording.
                        animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                setVisibility(View.GONE);
                            }
                        }).start();
                    }
                });
                break;
            case CB_REC_STOP:
            case CB_REC_ERROR:
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        // Alpha is forced to 0 first because the recording fade left it there and
                        // VISIBLE alone would show nothing; the fade then raises it to 1.
                        setAlpha(0f);
                        setVisibility(View.VISIBLE);
                        animate().alpha(1f).setDuration(200).start();
                    }
                });
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Half the height is used as both the x and y centre, so the icon is centred only when the
        // view is square. Example: height 144px and icon 72px give bounds 36 to 108.
        float offset = (float) getHeight() / 2;

        if (App.getCameraManager().getCaptureMode() == CameraMode.IMAGE_CAPTURE || App.getCameraManager().getCaptureMode() == CameraMode.VIDEO_CAPTURE) {
            closeIcon.setBounds((int) (offset - iconSize / 2), (int) (offset - iconSize / 2),
                    (int) (offset + iconSize / 2), (int) (offset + iconSize / 2));
            closeIcon.draw(canvas);
        } else {
            settingsIcon.setBounds((int) (offset - iconSize / 2), (int) (offset - iconSize / 2),
                    (int) (offset + iconSize / 2), (int) (offset + iconSize / 2));
            settingsIcon.draw(canvas);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateMargins();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onSettingsChanged(CameraStateManager manager, CameraSettings previousSettings, CameraSettings currentSettings) {
        updateMargins();
    }

    @Override
    public void onResume() {
        // Registration happens on resume and removal on pause, so no events or settings callbacks
        // reach the button while paused.
        App.register(this);
        App.getStateManager().addListener(this);
        updateMargins();
    }

    @Override
    public void onPause() {
        App.unregister(this);
        App.getStateManager().removeListener(this);
    }

    @Override
    public void onClick(View view) {
        // Uses the same capture-mode test as onDraw, so the action always matches the icon shown.
        if (App.getCameraManager().getCaptureMode() == CameraMode.IMAGE_CAPTURE || App.getCameraManager().getCaptureMode() == CameraMode.VIDEO_CAPTURE) {
            ((BaseActivity) this.getContext()).finishAndRemoveTask();
        } else {
            if (this.cameraActivity != null) {
                this.cameraActivity.openSettings();
            }
        }
    }

    private void updateMargins() {
        // Assumes the parent supplies margin layout params; the existing params object is changed
        // in place.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (App.getStateManager().isLandscape()) {
            // Offsets from the visible camera area's corner: its top plus the XS fab margin and
            // its left plus the S fab margin.
            params.topMargin = App.getScreenLayout().getLandscapeRect().top + this.activity.getResources().getDimensionPixelSize(R.dimen.fab_margin_XS);
            params.leftMargin = App.getScreenLayout().getLandscapeRect().left + this.activity.getResources().getDimensionPixelSize(R.dimen.fab_margin_S);

        } else {
            params.topMargin = App.getScreenLayout().getPortraitRect().top + this.activity.getResources().getDimensionPixelSize(R.dimen.fab_margin_XS);
            params.leftMargin = App.getScreenLayout().getPortraitRect().left + this.activity.getResources().getDimensionPixelSize(R.dimen.fab_margin_S);
        }

    }
}
