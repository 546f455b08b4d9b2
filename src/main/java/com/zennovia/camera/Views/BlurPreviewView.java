/*
 * Shows the camera preview on a SurfaceView laid out over the screen layout's preview rectangle,
 * and covers it with a blurred still frame during mode changes. Surface callbacks lay out the
 * surface once the camera is open, then hand this view to the camera factory only after the
 * camera's preview size matches the surface; each later surface change retries until then. A blur
 * command captures the current frame (PixelCopy from API 24, the drawing cache below it), adds an
 * ImageView overlay, and animates that frame's blur upward. A photo-mode property change refreshes
 * the preview and animates the blur back down while fading the overlay out. The snapshot, overlay
 * and running animator are shared by these steps and cleared on detach or when the fade-out ends.
 */
package com.zennovia.camera.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Size;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.c_2;
import com.bumptech.glide.g.a.h;
import com.bumptech.glide.g.f;
import com.bumptech.glide.load.b.j;
import com.zennovia.base.settings.CameraSettings;
import com.zennovia.base.listeners.EventListener;
import com.zennovia.events.CameraCommand;
import com.zennovia.events.CameraStickyEvent;
import com.zennovia.engine.camera.common.CameraTypes;
import com.zennovia.engine.camera.control.CameraController;
import com.zennovia.camera.App;
import com.zennovia.camera.CameraActivity;
import com.zennovia.camera.R;
import com.zennovia.camera.Factories.CameraStateManager;
import com.zennovia.camera.Views.ViewFinder.ChangePositionButton;
import com.zennovia.camera.Views.ViewFinder.ViewFinderOverlay;
import com.zennovia.camera.transforms.BlurTransformation;
import com.zennovia.utils.ui.ViewUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlurPreviewView extends SurfaceView implements View.OnTouchListener, EventListener, CameraStateManager.CameraStateListener {
    /**
     * True once surfaceChanged has laid out the current surface with the camera open; cleared on
     * surface creation and whenever the camera turns out to be closed.
     */
    private boolean setupDone;
    /**
     * True once the camera preview size has matched the surface and this view has been handed to
     * the camera factory.
     */
    private boolean sizeMatched;
    /**
     * Frame captured when the blur starts; every blur step loads from it, and the fade-out only
     * runs while it is set and not recycled.
     */
    private Bitmap snapshot;
    private ImageView blurImageView;
    /**
     * Blur-in or fade-out animator last started, kept so a new animation or detaching can end it
     * first.
     */
    private Animator runningAnimator;

    public BlurPreviewView(Context context) {
        super(context);
        setUp();
    }

    private void setUp() {
        setKeepScreenOn(true);
        getHolder().addCallback(surfaceCallback);
        setOnTouchListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        App.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.unregister(this);
        if (runningAnimator != null) {
            // Ending the set fires its end listener, so a fade-out still in progress removes the
            // overlay before the steps below run.
            runningAnimator.end();
        }
        FrameLayout parent = (FrameLayout) getParent();
        if (parent != null) {
            parent.removeView(blurImageView);
        }
        blurImageView = null;
        snapshot = null;
    }

    private CameraController getCamera() {
        return App.getCameraFactory().getCameraController();
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A new surface must be laid out and size-matched again, so both flags start over.
            sizeMatched = false;
            setupDone = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if(!setupDone) {
                // Set before the open check; if the camera is closed it is cleared again, so the
                // next surfaceChanged retries the whole setup.
                setupDone = true;
                App.getCameraFactory().updateSurfaceState();
                if (!App.getCameraFactory().isCameraOpen()) {
                    setupDone = false;
                    return;
                }
                // Cached for the size comparison below and kept for later surface changes.
                sensorRotated = App.getDeviceProfile().getOrientationInfo().isSensorRotated();
                setupHolder(holder);
            }
            if(!sizeMatched) {
                if (!App.getCameraFactory().isCameraOpen()) {
                    sizeMatched = false;
                    return;
                }
                Size cameraSize = getCamera().getPreviewSize();
                // Swaps width and height unless the sensor is rotated, then compares with a 0.005
                // tolerance; e.g. a 1080x1920 surface with an unrotated sensor is compared as
                // 1920x1080 against a 1920x1080 preview size and matches.
                if (CameraTypes.sizesMatch(cameraSize, sensorRotated ? new Size(width, height) : new Size(height, width), 0.005f)) {
                    sizeMatched = true;
                    App.getCameraFactory().setPreviewView(BlurPreviewView.this);
                } else if (cameraSize == null) {
                    String cameraStr = App.getCameraFactory().getCameraFacing() == CameraTypes.CameraFacing.BACK_CAMERA ? getResources().getString(R.string.back_camera) : getResources().getString(R.string.front_camera);
                    Toast.makeText(BlurPreviewView.this.getContext(), String.format(BlurPreviewView.this.getResources().getString(R.string.size_error_load), cameraStr), Toast.LENGTH_SHORT).show();
                    // Command 0 is sent to the position button and the view finder
                    App.postEvent(CameraCommand.create(0, ChangePositionButton.class));
                    App.postEvent(CameraCommand.create(0, ViewFinderOverlay.class));
                    // Resetting the camera after the error toast leaves sizeMatched false, so a
                    // later surface change runs the match again.
                    getCamera().reset();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            App.getCameraFactory().updateSurfaceState();
            // The copy bitmap has the old surface's size, so it is freed here and startBlurIn
            // allocates a new one at the next surface's size.
            if(pixelCopyBitmap !=null) {
                pixelCopyBitmap.recycle();
                pixelCopyBitmap = null;
            }
        }
    };

    private boolean sensorRotated;

    private void layoutSurface(SurfaceHolder holder, Rect rect) {
        ViewUtils.setLayout(this, rect.left, rect.top, rect.width(), rect.height(), true);
        // Sets the measured size directly so the new size applies without waiting for a measure
        // pass.
        setMeasuredDimension(rect.width(), rect.height());
        // Makes the surface buffer follow the view's new layout size instead of a fixed size.
        holder.setSizeFromLayout();
        applyMargins(rect);
    }

    // Lays the surface out over the current preview rectangle
    private void setupHolder(SurfaceHolder holder) {
        layoutSurface(holder, App.getScreenLayout().getPreviewRect());
    }

    private void applyMargins(Rect rect) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        lp.leftMargin = rect.left;
        lp.topMargin = rect.top;
    }

    private void applyPreviewRect() {
        applyMargins(App.getScreenLayout().getPreviewRect());
    }

    @Override
    public void onPreviewResumed() {
    }

    @Override
    public void onPreviewPaused() {
    }

    @Override
    public void onPreviewReleased() {

    }

    @Override
    public void onCameraStateChanged(CameraStateManager stateManager, CameraSettings oldState, CameraSettings newState) {
        // Layout only changes while the camera reports the PREVIEW state; otherwise nothing is
        // touched.
        if (getCamera().getStates().contains(CameraTypes.CameraState.PREVIEW)) {
            getCamera().updatePreview();
            setupHolder(getHolder());
        }
    }

    public void refreshPreview() {
        if (getCamera().getStates().contains(CameraTypes.CameraState.PREVIEW)) {
            getCamera().updatePreview();
            setupHolder(getHolder());
        }
    }


    public void showFlash() {
        FrameLayout parent = (FrameLayout) getParent();
        if (parent != null) {
            // The surface stays invisible until the second posted runnable fades it in.
            setAlpha(0f);

            ViewUtils.setWindowBrightness((CameraActivity) this.getContext(), 1f);
            parent.setBackgroundColor(getResources().getColor(R.color.colorFrontFlashWarm));
            // Shrinks the surface to a centred quarter-size rectangle; for a preview rect of
            // (0,0,1080,1920) the width is 270, height 480, left 405 and top 720, giving
            // (405,720,675,1200).
            post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = App.getScreenLayout().getPreviewRect();
                    int width = rect.width() / 4;
                    int height = rect.height() / 4;
                    int left = rect.left + rect.width() / 2 - width / 2;
                    int top = rect.top + rect.height() / 2 - height / 2;
                    layoutSurface(getHolder(), new Rect(left, top, left + width, top + height));
                }
            });
            // Posted runnables run in order, so the fade-in starts only after the shrunken layout
            // is applied.
            post(new Runnable() {
                @Override
                public void run() {
                    animate()
                            .setDuration(200L)
                            .alpha(1f)
                            .setInterpolator(new AccelerateInterpolator())
                            .start();
                }
            });
        }
    }

    public void showFlashBrightness() {
        FrameLayout parent = (FrameLayout) getParent();
        if(parent!=null) {
            setAlpha(0f);
            // Restores the full preview rectangle right away while the surface is still
            // transparent.
            post(new Runnable() {
                @Override
                public void run() {
                    setupHolder(getHolder());
                }
            });
            // After 200 ms the brightness and black background are restored and the surface fades
            // back in over another 200 ms.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setWindowBrightness((CameraActivity) getContext(), App.getSettings().getMaxBrightness() ? 1f : -1f);
                    parent.setBackgroundColor(getResources().getColor(android.R.color.black));
                    animate()
                            .setDuration(200L)
                            .alpha(1f)
                            .setInterpolator(new AccelerateInterpolator())
                            .start();
                }
            }, 200L);
        }

    }

    private Bitmap pixelCopyBitmap;
    /**
     * From API 24 this returns the bitmap filled by PixelCopy in startBlurIn; below that it builds
     * the drawing cache and makes a bitmap from it before the cache is destroyed.
     */
    private Bitmap getBitmap() {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return pixelCopyBitmap;
        } else {
            setDrawingCacheEnabled(true);
            buildDrawingCache(true);

            Bitmap ret = getDrawingCache();
            if (ret != null) {
                ret = Bitmap.createBitmap(ret);
            }
            setDrawingCacheEnabled(false);
            destroyDrawingCache();
            return ret;
        }
    }

    /**
     * Called through reflection by the ObjectAnimators for the "bluredImage" property, once per
     * animation frame with the current value (1 to 25), which is passed to BlurTransformation
     * together with 10.
     */
    public void setBluredImage(int index) {
        f requestOptions = new f()
                .b(true)
                .a(j.b)
                ;
        requestOptions = requestOptions.a(new BlurTransformation(index, 10));

        c_2.b(getContext())
                .h()
                .a(snapshot)
                .a(requestOptions)
                .a(new h<Bitmap>() {
                    @Override
                    public void a(Bitmap resource, com.bumptech.glide.g.b.b<? super Bitmap> transition) {
                        // The load finishes later, and the fade-out's end listener may already
                        // have cleared the overlay.
                        if (BlurPreviewView.this.blurImageView != null) {
                            BlurPreviewView.this.blurImageView.setImageBitmap(resource);
                        }
                    }
                    @Override
                    public void b(Drawable placeholder) {
                        BlurPreviewView.this.postInvalidate();
                    }
                });
    }

    private void startBlurIn() {
        if (this.runningAnimator != null) {
            this.runningAnimator.end();
        }
        FrameLayout parent = (FrameLayout) getParent();
        if (parent != null) {
            // The set is built here but only started once a frame is available, either at once or
            // from the PixelCopy callback.
            final AnimatorSet set = new AnimatorSet();
            set.setDuration(200);

            if (this.blurImageView == null) {
                this.blurImageView = new ImageView(getContext());
            }
            // Shares this view's layout params so the overlay covers the same rectangle.
            this.blurImageView.setLayoutParams(getLayoutParams());
            this.blurImageView.setImageAlpha(255);
            this.blurImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (blurImageView.getParent() != null) {
                ((ViewGroup) blurImageView.getParent()).removeView(blurImageView);
            }
            // Index 1 puts the overlay directly above the child at index 0 in the parent.
            parent.addView(this.blurImageView, 1);
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Reused across blurs; it is created at the view's current size and only freed
                // when the surface is destroyed.
                if (pixelCopyBitmap == null) {
                    pixelCopyBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                }
                // The callback runs on this view's handler, so the animation starts on the UI
                // thread.
                PixelCopy.request(this, pixelCopyBitmap, result -> onPixelCopyResult(set, result), getHandler());
            } else {
                playBlurAnimation(set);
            }
        }
    }

    private void onPixelCopyResult(AnimatorSet set, int copyResult) {
        // On any failed copy no animation starts, and the overlay stays without an image.
        if(copyResult == PixelCopy.SUCCESS) {
            playBlurAnimation(set);
        }
    }

    private void playBlurAnimation(final AnimatorSet set) {
        // Taken once here; every blur step and the later fade-out work from this same frame.
        snapshot = getBitmap();
        // Goes from blur value 1 to 25 over the set's 200 ms.
        final ObjectAnimator blurAnimator = ObjectAnimator.ofInt(BlurPreviewView.this, "bluredImage", 1, 25);
        blurAnimator.setInterpolator(new LinearInterpolator());
        set.play(blurAnimator);
        BlurPreviewView.this.invalidate();
        set.start();
        runningAnimator = set;
    }

    private void endBlurAnimation() {
        // Requires a blur to have run; without an overlay and a live snapshot there is nothing to
        // fade.
        if (blurImageView != null && snapshot != null && !snapshot.isRecycled()) {
            if (runningAnimator != null) {
                runningAnimator.end();
            }
            final FrameLayout parent = (FrameLayout) getParent();
            if (parent != null) {
                AnimatorSet set = new AnimatorSet();
                set.setDuration(300);

                // Reverses the blur from 25 to 1 over 300 ms while the overlay's alpha drops from
                // 255 to 0.
                ObjectAnimator blurAnimator = ObjectAnimator.ofInt(this, "bluredImage", 25, 1);
                blurAnimator.setInterpolator(new LinearInterpolator());
                ObjectAnimator backAlphaAnimator = ObjectAnimator.ofInt(blurImageView, "imageAlpha", 255, 0);
                backAlphaAnimator.setInterpolator(new LinearInterpolator());
                set.play(blurAnimator).with(backAlphaAnimator);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only once the fade is finished are the overlay and snapshot released, so
                        // the next blur-in creates a new overlay.
                        parent.removeView(blurImageView);
                        blurImageView = null;
                        snapshot = null;
                    }
                });
                BlurPreviewView.this.invalidate();
                set.start();
                runningAnimator = set;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        App.getTouchHandler().handleTouch(motionEvent);
        // Consumes every touch after passing it to the shared touch handler.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleCameraEvents(CameraStickyEvent event) {
        switch (event.getType()) {
            case CB_PROPERTYCHANGED:
                if (event.getArgs().length > 0 && event.getArgs()[0] == CameraTypes.CameraProperty.PHOTOMODE) {
                    // This handler runs on a background thread, so the view work is posted to the
                    // UI thread.
                    post(()->{restoreFromBlur();});
                }
                break;
        }
    }

    private void restoreFromBlur() {
        // Same guard as endBlurAnimation, so the preview is refreshed only when there is a blur to
        // remove.
        if (snapshot != null && blurImageView != null && !snapshot.isRecycled()) {
            refreshPreview();
            endBlurAnimation();
        }
    }

    // Command 2 starts the blur-in animation
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUIEvents(CameraCommand event) {
        if (event.getCommand() == 2) {
            startBlurIn();
        }
    }
}
