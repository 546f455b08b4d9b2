/*
 * Builds and runs the camera screen's overlay controls for a photo or a video camera: option
 * buttons, flash and camera-position buttons, shutter and record buttons, timers, histogram and a
 * thirds grid drawn over the preview. The fragment reports camera events through updateInterface,
 * which dispatches each status to a method that shows or hides groups of registered controls by
 * kind. UI_OPEN sizes the controls to the preview and then builds them in one posted runnable.
 * UI_START registers the active components and schedules a first rotation. rotateInterface turns
 * the controls with the device and moves them to the opposite corners when the device is held the
 * other way. mLastDegrees and mLastRotation carry that orientation to capture calls and to later
 * positioning.
 */
package com.zennovia.camera.Layouts;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.zennovia.base.FJSensorActivity;
import com.zennovia.base.Helpers.FJLog;
import com.zennovia.base.Listeners.VolumeKeyListener;
import com.zennovia.camera.Fragments.CameraFragment;
import com.zennovia.camera.Helpers.SettingsHelper;
import com.zennovia.camera.R;
import com.zennovia.camera.Views.BurstCounterView;
import com.zennovia.camera.Views.CameraOptionsButton;
import com.zennovia.camera.Views.ChooseOptionAutoExposureButton;
import com.zennovia.camera.Views.ChooseOptionButton;
import com.zennovia.camera.Views.CompensationImageView;
import com.zennovia.camera.Views.ExposureImageView;
import com.zennovia.camera.Views.ExposureSeekBar;
import com.zennovia.camera.Views.FocusImageView;
import com.zennovia.camera.Views.GalleryPreviewImageView;
import com.zennovia.camera.Views.HistogramView;
import com.zennovia.camera.Views.MainMenuButton;
import com.zennovia.camera.Views.PhotoButton;
import com.zennovia.camera.Views.PreviewZoomImageView;
import com.zennovia.camera.Views.RecordButton;
import com.zennovia.camera.Views.RecordPauseButton;
import com.zennovia.camera.Views.RecordTimer;
import com.zennovia.camera.Views.ShutterSeekBar;
import com.zennovia.camera.Views.TimerView;
import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.media.Camera.Interfaces.IFJVideoCamera;
import com.zennovia.media.Camera.Recorder.Histogram;
import com.zennovia.ui.Fragments.FJUICameraFragment;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJUICameraComponent;
import com.zennovia.ui.Interfaces.FJUICameraPreviewCamera;
import com.zennovia.ui.Interfaces.FJView;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;

public class CameraInterfaceLayout extends CoordinatorLayout implements FJUICameraComponent, VolumeKeyListener {

    /**
     * Used as the tag in the FJLog.debug timing calls of beginInterface and setupInterface.
     */
    public final static String NAME = CameraInterfaceLayout.class.getSimpleName();

    /**
     * Given with setId to option buttons that are built in code rather than inflated from the
     * layout.
     */
    public static final int CND_BUTTON_ID = 9995;
    public static final int WB_BUTTON_ID = 9996;
    public static final int MIC_BUTTON_ID = 9997;
    public static final int MOTION_BUTTON_ID = 9998;
    public static final int BURST_BUTTON_ID = 9993;
    public static final int HDR_BUTTON_ID = 9994;

    /**
     * rotateInterface looks these ids up and rotates a panel only when findViewById returns it. Of
     * the three, only WHITEBALANCE_PANEL_ID is handed to setParent in this class, and only when
     * the white balance option is built.
     */
    private static final int COMPENSATION_PANEL_ID = 9990;
    private static final int VIDEOSIZE_PANEL_ID = 9991;
    private static final int WHITEBALANCE_PANEL_ID = 9992;

    /**
     * Status codes accepted by updateInterface. Any value outside this set makes it throw a
     * RuntimeException.
     */
    public final static int UI_CLOSE = 0;
    public final static int UI_START = 1;
    public final static int UI_BEFORE_TAKE_PHOTO = 2;
    public final static int UI_AFTER_TAKE_PHOTO = 3;
    public final static int UI_BEGIN_RECORD_VIDEO = 4;
    public final static int UI_END_RECORD_VIDEO = 5;
    public final static int UI_HIDE_REVEALS = 6;
    public final static int UI_OPTION_CHANGED = 7;
    public final static int UI_PAUSE_RECORD_VIDEO = 8;
    public final static int UI_RESUME_RECORD_VIDEO = 9;
    public final static int UI_RESET_RECORDING = 10;
    public final static int UI_UPDATE_RECORDING_TIME = 11;
    public final static int UI_BEFORE_PAUSE_RECORD_VIDEO = 12;
    public final static int UI_BEFORE_RESUME_RECORD_VIDEO = 13;
    public final static int UI_BEFORE_BEGIN_RECORD_VIDEO = 14;
    public final static int UI_BEFORE_END_RECORD_VIDEO = 15;
    public final static int UI_UPDATE_COUNTDOWN_TIMER = 16;
    public final static int UI_START_COUNTDOWN_TIMER = 17;
    public final static int UI_UPDATE_HISTOGRAM = 18;
    public final static int UI_END_COUNTDOWN_TIMER = 19;
    public final static int UI_OPEN = 20;
    public final static int UI_UPDATE_BEFORE_SCAN = 21;
    public final static int UI_TAKE_BURST_PHOTO = 22;
    public final static int UI_UPDATE_SCAN_COMPLETED = 23;
    public final static int UI_UPDATE_THUMB_COMPLETED = 24;

    /**
     * Shared with PreviewGrid.onDraw. init makes it a 1 dp white stroke at alpha 96 of 255, with
     * rounded caps and joins and antialiasing.
     */
    private Paint mGridPainter;

    /**
     * Filled lazily on the first real resize in setupInterfaceSize. The width difference between
     * the real size and the usable size is added to right margins so the controls clear the
     * navigation keys.
     */
    private Size mScreenSize;
    private Size mScreenRealSize;


    /**
     * Set by setTemplate when the camera class or template id changes, and by setupInterface when
     * the camera position or preview size changes. setupInterface clears it as soon as it starts
     * rebuilding the controls.
     */
    private boolean mMustSetupInterface = false;

    /**
     * Preview size last applied by setupInterfaceSize. Both values at zero mark the first layout,
     * when the main panel is placed by margin instead of being animated.
     */
    private int mLastPreviewSizeWidth = 0;
    private int mLastPreviewSizeHeight = 0;

    private FJUICameraFragment mCameraFragment;
    private FJUICameraPreviewCamera mCameraPreview;
    private FJCameraHelper.CameraPositionEnum mLastPosition;

    /**
     * Orientation last handled by rotateInterface, starting at 90. It is passed to takePhoto,
     * takePhotoBurst and startRecording, and isGravityOpposite reads it.
     */
    private int mLastDegrees = 90;
    /**
     * Accumulated angle that rotateInterface last applied to the rotated views. The next rotation
     * starts from it, and the timers, histogram and burst counter are positioned with it.
     */
    private int mLastRotation = 0;
    /**
     * True after a rotation to an orientation other than 90 or 0. The flash buttons then take
     * their offset as a bottom margin instead of a top margin.
     */
    private boolean mLastOpposite = false;
    /**
     * When set, updateInterface returns at once and ignores every status.
     */
    private boolean mDisableEvents = false;
    /**
     * When set, rotateInterface returns before computing any angle.
     */
    private boolean mDisableRotations = false;
    /**
     * Preview size object seen at the last rebuild. setupInterface compares it with !=, so a
     * different object from the camera forces a rebuild.
     */
    private Size mLastPreviewSize;

    /**
     * Whether the next recording captures sound; startRecording receives its negation as the mute
     * flag. setupOptionsForVideoPanel resets it to true on every rebuild.
     */
    public boolean mRecAudio = true;

    /**
     * Option buttons tied to no camera property, such as the exposure button. closePopups closes
     * their popups.
     */
    private ArrayList<ChooseOptionButton> mOptionViews;
    /**
     * Option buttons paired with the camera property they edit. updateOptions re-enables every
     * button whose property matches, and closePopups walks the whole list.
     */
    private ArrayList<Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton>> mOptionPropertyViews;
    /**
     * Views animated to the full device rotation.
     */
    private ArrayList<View> mRotatedViews;
    /**
     * Views inside the options panel. They are animated to the in-panel angle, which differs from
     * the device rotation.
     */
    private ArrayList<View> mRotatedInPanelViews;

    /**
     * Overlay that draws the grid, added under the inflated controls.
     */
    private PreviewGrid mGridLayout;

    /**
     * Button that opens the exposure panel. setExposureOption creates it, and updateExposurePanel
     * refreshes its popup position after resizing the panel.
     */
    private ChooseOptionButton<Object> mExposureOptionButton;

    /**
     * Template id and camera class stored by setTemplate. The class alone decides getCameraType.
     */
    private String mTemplateID;
    private Class<? extends IFJCameraBase> mCameraClass;

    /**
     * Obtained in beginInterface. The capture listeners and onVolumeKeyClick read it, so they rely
     * on UI_START having run first.
     */
    private SettingsHelper mSettingsHelper;

    public CameraInterfaceLayout(final Context context) {
        super(context);
        init(context);
    }

    public CameraInterfaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraInterfaceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds the view stack in z-order, because addView appends on top: first the saved screenshot
     * if one exists, then the grid overlay, then the inflated camera layout. The grid paint is
     * prepared here, before any grid can draw.
     */
    private void init(final Context context) {
        // Setup layout parameters
        setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Show the saved screenshot, if any, behind the interface
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The screenshot is looked up as screenshot.jpg under the .screenshots folder of the media
        // storage directory. If the folder or file is missing, no image view is added.
        File tootFolder = new File(FJSysMedia.getMediaStorageDir(), ".screenshots");

        if (tootFolder.exists() && tootFolder.canRead() && tootFolder.isDirectory()) {
            File ss = new File(tootFolder, "screenshot.jpg");
            if (ss.exists()) {
                ImageView iv = new ImageView(getContext());
                iv.setLayoutParams(new MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Glide loads the file through a BitmapTransformation that turns it 270 degrees.
                // getId returns the key Glide uses to tell this transformation's cached results
                // apart.
                Glide.with(getContext()).load(Uri.fromFile(ss)).transform(new BitmapTransformation(getContext()) {
                    @Override
                    public String getId() {
                        return "rotateSS";
                    }

                    @Override
                    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                        Matrix matrix = new Matrix();

                        matrix.postRotate(270);

                        // Rotating by 270 swaps the dimensions, so a 1080 x 1920 input comes back
                        // 1920 x 1080. The filter flag smooths the resampling.
                        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(),
                                matrix, true); // rotating bitmap
                    }
                }).into(iv);
                addView(iv);
            }

        }


        // Setup layout that will contains Grid and Drawings
        mGridLayout = new PreviewGrid(getContext());
        // Added before the layout is inflated so the grid lines draw beneath every control.
        addView(mGridLayout);

        // Setup layout that will contains Camera Interface
        View v = inflater.inflate(R.layout.camera_main_layout, this, true);

        mGridPainter = new Paint();
        mGridPainter.setColor(getResources().getColor(android.R.color.white));
        mGridPainter.setStrokeWidth(FJSysUI.DipToPixels(context, 1));
        mGridPainter.setAlpha(96);
        mGridPainter.setStrokeCap(Paint.Cap.ROUND);
        mGridPainter.setStrokeJoin(Paint.Join.ROUND);
        mGridPainter.setStyle(Paint.Style.STROKE);
        mGridPainter.setAntiAlias(true);

        // Registering rotation container for Histogram
        RotationContainer.CreateContainer(getContext(), v.findViewById(R.id.camera_histogram), this);

    }

    /**
     * The shorter overloads fill the unused arguments with null or 0 and forward to the
     * four-argument form.
     */
    public void updateInterface(int status, FJCameraHelper.CameraPropertyEnum property) {
        updateInterface(status, property, 0, null);
    }

    public void updateInterface(int status, long time) {
        updateInterface(status, null, time, null);
    }

    public void updateInterface(int status, long time, Object param) {
        updateInterface(status, null, time, param);
    }

    public void updateInterface(int status, Object param) {
        updateInterface(status, null, 0, param);
    }

    public void updateInterface(int status) {
        updateInterface(status, null, 0, null);
    }

    /**
     * Ignores everything while events are disabled or no camera is open. The type of param depends
     * on status: a Boolean for UI_BEFORE_TAKE_PHOTO and UI_END_COUNTDOWN_TIMER, which is unboxed
     * and so must not be null, a Histogram, an Integer burst count, or a String thumbnail path.
     */
    public void updateInterface(int status, FJCameraHelper.CameraPropertyEnum property, long time, Object param) {
        if (mDisableEvents)
            return;

        if (getCamera() == null) {
            return;
        }

        switch (status) {
            case UI_CLOSE:
                finalizeActiveComponents();
                break;
            case UI_START:
                beginInterface();
                break;
            case UI_BEFORE_TAKE_PHOTO:
                beforeTakePhoto((Boolean) param);
                break;
            case UI_AFTER_TAKE_PHOTO:
                afterTakePhoto();
                break;
            case UI_BEFORE_BEGIN_RECORD_VIDEO:
                beforeStartRecordingUI();
                break;
            case UI_BEGIN_RECORD_VIDEO:
                startRecordingUI();
                break;
            case UI_BEFORE_PAUSE_RECORD_VIDEO:
                // The two BEFORE states (0 and 2) are set when pause or resume is requested.
                // States 1 and 3 follow once the camera reports it has actually paused or resumed.
                getRecordPauseButton().setState(0);
                break;
            case UI_BEFORE_RESUME_RECORD_VIDEO:
                getRecordPauseButton().setState(2);
                break;
            case UI_PAUSE_RECORD_VIDEO:
                getRecordPauseButton().setState(1);
                // The recording timer stops counting at pause and continues at resume, so it shows
                // recorded time only.
                getRecordTimer().pauseTimer();
                break;
            case UI_RESUME_RECORD_VIDEO:
                getRecordTimer().resumeTimer();
                getRecordPauseButton().setState(3);
                break;
            case UI_BEFORE_END_RECORD_VIDEO:
                beforeStopRecordingUI();
                break;
            case UI_END_RECORD_VIDEO:
                stopRecordingUI(false);
                break;
            case UI_RESET_RECORDING:
                stopRecordingUI(true);
                break;
            case UI_UPDATE_RECORDING_TIME:
                getRecordTimer().updateTimer(time);
                break;
            case UI_UPDATE_COUNTDOWN_TIMER:
                // time arrives in milliseconds and is shown in whole seconds by integer division,
                // so 4500 becomes 4.
                getCountdownTimer().updateTimer(time / 1000);
                break;
            case UI_START_COUNTDOWN_TIMER:
                startCountdownTimer();
                break;
            case UI_END_COUNTDOWN_TIMER:
                expireCountdownTimer((Boolean) param);
                break;
            case UI_HIDE_REVEALS:
                closePopups(true);
                break;
            case UI_OPTION_CHANGED:
                updateOptions(property);
                break;
            case UI_UPDATE_HISTOGRAM:
                getHistogram().setHistogram((Histogram) param);
                break;
            case UI_OPEN:
                initInterface();
                break;
            case UI_UPDATE_BEFORE_SCAN:
                getGalleryPreview().waitForMedia();
                break;
            case UI_TAKE_BURST_PHOTO:
                // The counter is placed over the main button strip at the current rotation before
                // it is shown, so the first count already appears in place.
                getBurstCounter().setPosition(getCameraPreview().getMainButtonPosition(), mLastRotation);
                getBurstCounter().show(true);
                getBurstCounter().updateCounter((Integer) param);
                break;
            case UI_UPDATE_SCAN_COMPLETED:
                getGalleryPreview().loadLastScannedMedia();
                break;
            case UI_UPDATE_THUMB_COMPLETED:
                getGalleryPreview().loadLastThumbMedia((String) param);
                break;
            default:
                // Any status without a case here is treated as a programming error.
                throw new RuntimeException("UI Status is not valid");
        }
    }

    /**
     * Computes three angles with FJSysUI.GetRotationDegrees from mLastRotation. The options panels
     * aim at 270 for orientations other than 90 or 0 and at 90 otherwise. In-panel views aim at 90
     * for 90 or 270 and at 0 otherwise. All other rotated views aim at the orientation itself.
     */
    public void rotateInterface(final int degrees) {
        if (mDisableRotations)
            return;

        // The view lists exist only after setupInterface has built the controls, so a rotation
        // before that is dropped.
        if (mRotatedViews == null)
            return;

        if (mRotatedInPanelViews == null)
            return;

        if (getCamera() == null)
            return;

        int panelRotation;
        if ((degrees == 90) || (degrees == 0))
            panelRotation = FJSysUI.GetRotationDegrees(mLastRotation, 90);
        else
            panelRotation = FJSysUI.GetRotationDegrees(mLastRotation, 270);

        int inPanelRotation;
        if ((degrees == 90) || (degrees == 270))
            inPanelRotation = FJSysUI.GetRotationDegrees(mLastRotation, 90);
        else
            inPanelRotation = FJSysUI.GetRotationDegrees(mLastRotation, 0);

        final int viewsRotation = FJSysUI.GetRotationDegrees(mLastRotation, degrees);
        final int panelViewsRotation = inPanelRotation;
        final int optionsPanelRotation = panelRotation;

        // All view changes run on a later pass of the UI thread, and the camera is checked again
        // because it may close in between. mLastRotation changes only at the end of the runnable,
        // so two calls queued back to back both start from the same previous angle.
        post(new Runnable() {
            @Override
            public void run() {
                if (getCamera() == null) {
                    return;
                }

                ObjectAnimator animator = null;

                for (View v : mRotatedViews) {
                    // Each view turns from its current angle to the target over 200 ms, easing in
                    // and out.
                    animator = ObjectAnimator.ofFloat(v, "rotation", v.getRotation(), viewsRotation);
                    animator.setDuration(200);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();
                }

                for (View v : mRotatedInPanelViews) {
                    animator = ObjectAnimator.ofFloat(v, "rotation", v.getRotation(), panelViewsRotation);
                    animator.setDuration(200);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();
                }

                // The panels are set straight to their angle without animation, because they are
                // usually hidden when a rotation happens.
                getRelativeLayout(R.id.camera_options_panel).setRotation(optionsPanelRotation);
                getRelativeLayout(R.id.camera_options_panel_exposure).setRotation(optionsPanelRotation);

                // Option popup panels exist only when their options were created
                if (getRelativeLayout(WHITEBALANCE_PANEL_ID) != null)
                    getRelativeLayout(WHITEBALANCE_PANEL_ID).setRotation(optionsPanelRotation);
                if (getRelativeLayout(VIDEOSIZE_PANEL_ID) != null)
                    getRelativeLayout(VIDEOSIZE_PANEL_ID).setRotation(optionsPanelRotation);
                if (getRelativeLayout(COMPENSATION_PANEL_ID) != null)
                    getRelativeLayout(COMPENSATION_PANEL_ID).setRotation(optionsPanelRotation);


                // Any orientation other than 90 or 0 counts as opposite. The position, info, flash
                // and options controls move from TOP|RIGHT|END to END|BOTTOM, and the gallery
                // preview moves from the bottom to the top.
                if ((degrees != 90) && (degrees != 0)) {
                    mLastOpposite = true;
                    // UI needs to be reversed
                    getChangePositionButton().setGravity(Gravity.END | Gravity.BOTTOM);
                    getCameraOptionsInfoPanel().setGravity(Gravity.END | Gravity.BOTTOM);
                    if (getCameraType() == FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA) {
                        getVideoFlashMode().setGravity(Gravity.END | Gravity.BOTTOM);
                    } else {
                        getPhotoFlashMode().setGravity(Gravity.END | Gravity.BOTTOM);
                    }
                    // changeActionButtonGravity also swaps the top and bottom margins when the
                    // button changes vertical edge, so its gap stays against the edge it is
                    // anchored to.
                    changeActionButtonGravity(R.id.camera_options_button, Gravity.END | Gravity.BOTTOM);
                    getRecordPauseButton().setTopMargin(mLastOpposite);

                    getGalleryPreview().setGravity(Gravity.END | Gravity.TOP);

                } else {
                    mLastOpposite = false;
                    getChangePositionButton().setGravity(Gravity.TOP | Gravity.RIGHT | Gravity.END);
                    getCameraOptionsInfoPanel().setGravity(Gravity.TOP | Gravity.RIGHT | Gravity.END);
                    if (getCameraType() == FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA) {
                        getVideoFlashMode().setGravity(Gravity.TOP | Gravity.RIGHT | Gravity.END);
                    } else {
                        getPhotoFlashMode().setGravity(Gravity.TOP | Gravity.RIGHT | Gravity.END);
                    }
                    changeActionButtonGravity(R.id.camera_options_button, Gravity.TOP | Gravity.RIGHT | Gravity.END);
                    getRecordPauseButton().setTopMargin(mLastOpposite);

                    getGalleryPreview().setGravity(Gravity.END | Gravity.BOTTOM);

                }

                // Rotating preview zoom control
                PreviewZoomImageView zoomView = (PreviewZoomImageView) getCameraFragment()
                        .getRegisteredComponents().get(PreviewZoomImageView.NAME);
                zoomView.updateRotation(degrees);

                // Rotating compensation view
                CompensationImageView compensationView = (CompensationImageView)
                        getCameraFragment().getRegisteredComponents()
                                .get(CompensationImageView.NAME);
                compensationView.rotateInterface(viewsRotation);

                // Histogram only for photo camera
                if (getCameraType() == FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA)
                    getHistogram().rotateParent(panelViewsRotation, ((degrees != 90) && (degrees != 0)));

                // Info views
                getCameraOptionsInfoPanel().rotateOptions(viewsRotation, true);

                // Stored last so every step above worked from the previous orientation.
                mLastDegrees = degrees;
                mLastRotation = viewsRotation;
            }
        });
    }

    /**
     * The info panel always receives the live ISO and shutter values. The sliders follow them only
     * when a manual-exposure camera without compensation is in auto mode, so they track what auto
     * exposure chose.
     */
    public void updateCamera2Info(int iso, long shutter, float aperture) {
        getCameraOptionsInfoPanel().setIsoInfo(iso);
        getCameraOptionsInfoPanel().setShutterSpeedInfo(shutter);
        if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.MANUAL_EXPOSURE) &&
                !getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.COMPENSATION_EXPOSURE) &&
                getCamera().getAutoExposure()) {
            getExposureSeekBar().setProgressDelayed(iso);
            getShutterSeekBar().refreshShutterText(shutter);
        }
    }

    /**
     * Does nothing without manual exposure or legacy manual ISO support. The exposure panel is
     * resized only when compensation is also supported, since that is the only case where its
     * width depends on auto or manual mode.
     */
    public void updateManualExposure(boolean auto) {
        if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.MANUAL_EXPOSURE) ||
                getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.LEGACY_MANUAL_ISO)) {
            // The camera mode is set first so that the seek bar refreshes read the new mode.
            getCamera().setAutoExposure(auto);
            getExposureSeekBar().refresh(auto);
            // The legacy engine's manual exposure is its ISO alone
            if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.MANUAL_EXPOSURE))
                getShutterSeekBar().refreshShutter();
            if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.COMPENSATION_EXPOSURE)) {
                updateExposurePanel(auto, false);
            }
        }
    }

    /**
     * The capture mode the info panel shows: HDR, else BURST, else SINGLE (HDR turns burst off).
     */
    private String getCaptureMode() {
        IFJPhotoCamera camera = getCamera();
        return camera.getHDREnable() ? "HDR" : camera.getBurstEnable() ? "BURST" : "SINGLE";
    }

    @Override
    public <T extends IFJCameraBase> void setTemplate(Class<T> clazz, String template) {
        // A null-aware comparison. A change of class, null to "a", "a" to null, or "a" to "b" each
        // require a rebuild, while null to null or "a" to "a" do not.
        mMustSetupInterface = ((mCameraClass != clazz) ||
                (mTemplateID == null && template != null) ||
                (template == null && mTemplateID != null) ||
                (mTemplateID != null && !mTemplateID.equals(template)));

        mCameraClass = clazz;
        mTemplateID = template;
        // The info panel is kept on the same template as this layout.
        getCameraOptionsInfoPanel().setTemplate(clazz, template);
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
     * Delegates to the fragment, so setCameraFragment must be called before any method that checks
     * the camera.
     */
    @Override
    public <T extends IFJCameraBase> T getCamera() {
        return getCameraFragment().<T>getCamera();
    }

    @Override
    public void setCameraFragment(FJUICameraFragment fragment) {
        mCameraFragment = fragment;
        getCameraOptionsInfoPanel().setCameraFragment(fragment);
    }

    @Override
    public FJUICameraFragment getCameraFragment() {
        return mCameraFragment;
    }

    @Override
    public void setCameraPreview(final FJUICameraPreviewCamera preview) {
        mCameraPreview = preview;
        getCameraOptionsInfoPanel().setCameraPreview(mCameraPreview);
    }

    @Override
    public FJUICameraPreviewCamera getCameraPreview() {
        return mCameraPreview;
    }

    @Override
    public FJCameraHelper.CameraTypeEnum getCameraType() {
        // Every class other than IFJPhotoCamera, including null before setTemplate, counts as a
        // video camera.
        return mCameraClass == IFJPhotoCamera.class ?
                FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA :
                FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA;
    }

    /**
     * Sizing and building run together in one posted runnable, sizing first, so the margins set by
     * setupInterfaceSize are in place when setupInterface wires the controls.
     */
    private void initInterface() {
        if (getCamera() == null) {
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                setupInterfaceSize();
                setupInterface();
            }
        });
    }

    /**
     * Registers each control with a kind. PERMANENT controls stay visible through capture, PREVIEW
     * controls are hidden while capturing, counting down or recording, and RECORD controls are
     * shown only while recording. Video adds the record, pause and timer controls, photo adds the
     * photo button and an optional histogram, and the flash buttons are registered only when the
     * camera has a flash.
     */
    private void beginInterface() {
        if (getCamera() == null) {
            return;
        }

        long start = System.currentTimeMillis();

        // Cleared first so a repeated UI_START does not register the same control twice.
        mActiveComponents.clear();

        mSettingsHelper = SettingsHelper.getInstance(getContext());

        mActiveComponents.addControl(getMainMenuButton(), FJViewKind.PREVIEW_COMPONENT);
        mActiveComponents.addControl(getCountdownTimer(), FJViewKind.PREVIEW_COMPONENT);
        mActiveComponents.addControl(getCameraOptionsButton(), FJViewKind.PREVIEW_COMPONENT);
        mActiveComponents.addControl(getCameraOptionsInfoPanel(), FJViewKind.PREVIEW_COMPONENT);
        if (getCameraType() == FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA) {
            mActiveComponents.addControl(getGalleryPreview(), FJViewKind.PREVIEW_COMPONENT);
            mActiveComponents.addControl(getChangePositionButton(), FJViewKind.PREVIEW_COMPONENT);
            mActiveComponents.addControl(getChangeCameraButton(), FJViewKind.PREVIEW_COMPONENT);
            mActiveComponents.addControl(getRecordPauseButton(), FJViewKind.RECORD_COMPONENT);
            mActiveComponents.addControl(getRecordButton(), FJViewKind.PERMANENT_COMPONENT);
            mActiveComponents.addControl(getRecordTimer(), FJViewKind.RECORD_COMPONENT);
            if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.FLASH)) {
                mActiveComponents.addControl(getVideoFlashMode(), FJViewKind.PREVIEW_COMPONENT);
            }
        } else {
            mActiveComponents.addControl(getGalleryPreview(), FJViewKind.PREVIEW_COMPONENT);
            mActiveComponents.addControl(getChangePositionButton(), FJViewKind.PREVIEW_COMPONENT);
            mActiveComponents.addControl(getChangeCameraButton(), FJViewKind.PREVIEW_COMPONENT);
            mActiveComponents.addControl(getPhotoButton(), FJViewKind.PERMANENT_COMPONENT);
            if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.FLASH)) {
                mActiveComponents.addControl(getPhotoFlashMode(), FJViewKind.PREVIEW_COMPONENT);
            }
            // The histogram is registered only when the setting is on, and it is positioned at the
            // current rotation before it is shown.
            if (mSettingsHelper.getPhotoShowHistogram()) {
                getHistogram().setPosition(getCameraPreview().getPreviewSize(), mLastRotation);
                mActiveComponents.addControl(getHistogram(), FJViewKind.PREVIEW_COMPONENT);
            }
        }

        // Shows the PREVIEW and PERMANENT controls and hides the RECORD ones.
        initActiveComponents();


        // The first rotation waits 100 ms and takes its angle from the fragment, which is cast to
        // CameraFragment.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                rotateInterface(((CameraFragment) getCameraFragment()).getOrientation());
            }
        }, 100);

        FJLog.debug(FJLog.DEBUG_CAMERA, NAME, "beginInterface", start);
    }

    private void setupInterface() {
        if (getCamera() == null) {
            return;
        }

        long start = System.currentTimeMillis();


        // Check for position or preview size changed
        if (mLastPosition != getCamera().getCameraPosition() && !mMustSetupInterface)
            mMustSetupInterface = true;
        // Position is an enum compared by identity. The preview size is compared with != too, so a
        // new size object counts as a change even when it holds the same values.
        if (mLastPreviewSize != getCamera().getPreviewSize() && !mMustSetupInterface)
            mMustSetupInterface = true;


        // Skips the whole rebuild while nothing relevant changed, leaving existing listeners and
        // option buttons in place.
        if (mMustSetupInterface) {
            mMustSetupInterface = false;

            // Fresh lists drop the previous camera's buttons. rotateInterface, closePopups and
            // updateOptions then see only the controls built below.
            mOptionPropertyViews = new ArrayList<Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton>>();
            mOptionViews = new ArrayList<>();
            mRotatedViews = new ArrayList<View>();
            mRotatedInPanelViews = new ArrayList<View>();

            if (getCameraType() == FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA) {
                getGalleryPreview().setCameraType(FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA);

                // Setup onClick Listener for VIDEO camera
                getRecordButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap stops a recording that is running or paused. Otherwise it cancels
                        // a running countdown or, failing that, starts recording with the last
                        // orientation, the location when geotagging is enabled, and the mute flag.
                        IFJVideoCamera videocamera = getCamera();

                        if (videocamera.isRecordingPaused() || videocamera.isRecording()) {
                            videocamera.stopRecording();
                        } else {
                            if (getCamera().activeCountdown())
                                getCamera().cancelCountdown();
                            else
                                videocamera.startRecording(mLastDegrees, mSettingsHelper.getGeoLocationEnable() ?
                                        ((CameraFragment) getCameraFragment()).getCurrentLocation() : null, !mRecAudio);
                        }
                    }
                });

                // Setup onClick Listener for PAUSE/RESUME RECORD
                getRecordPauseButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles only. The button's appearance changes later, when the camera
                        // reports the pause or resume through updateInterface.
                        IFJVideoCamera videocamera = getCamera();

                        if (videocamera.isRecordingPaused()) {
                            videocamera.resumeRecording();
                        } else {
                            videocamera.pauseRecording();
                        }

                    }
                });

                mRotatedViews.add(findViewById(R.id.camera_start_rec_button));
                mRotatedViews.add(findViewById(R.id.camera_pause_rec_button));
            } else {
                getGalleryPreview().setCameraType(FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA);

                getPhotoButton().setPhotoButtonClickListener(new PhotoButton.OnPhotoButtonClickListener() {
                    @Override
                    public void onLongClickStart() {
                        // A long press starts a burst. If a countdown or a burst is already
                        // running, the same press cancels it instead.
                        if (getCamera().activeCountdown())
                            getCamera().cancelCountdown();
                        else if (((IFJPhotoCamera) getCamera()).activeBurst()) {
                            ((IFJPhotoCamera) getCamera()).cancelBurst();
                        } else
                            ((IFJPhotoCamera) getCamera()).takePhotoBurst(mLastDegrees,
                                    mSettingsHelper.getGeoLocationEnable() ?
                                            ((CameraFragment) getCameraFragment()).getCurrentLocation() : null);
                    }

                    @Override
                    public void onLongClickEnd() {
                        // Releasing the long press stops a burst that is still running.
                        if (((IFJPhotoCamera) getCamera()).activeBurst()) {
                            ((IFJPhotoCamera) getCamera()).cancelBurst();
                        }
                    }

                    @Override
                    public void onClick() {
                        // The checks run in order: a running countdown is cancelled first, then a
                        // running burst, and only then is a photo taken.
                        if (getCamera().activeCountdown())
                            getCamera().cancelCountdown();
                        else if (((IFJPhotoCamera) getCamera()).activeBurst()) {
                            ((IFJPhotoCamera) getCamera()).cancelBurst();
                        } else {
                            // Only a single immediate shot disables the button; afterTakePhoto
                            // re-enables it. With burst mode or a countdown the button stays
                            // enabled so a second tap can cancel.
                            if (!((IFJPhotoCamera) getCamera()).getBurstEnable() &&
                                    getCamera().getCountdown() == FJCameraHelper.CameraTimerEnum.OFF) {
                                getPhotoButton().setEnabled(false);
                            }
                            ((IFJPhotoCamera) getCamera()).takePhoto(mLastDegrees,
                                    mSettingsHelper.getGeoLocationEnable() ?
                                            ((CameraFragment) getCameraFragment()).getCurrentLocation() : null);

                        }
                    }
                });

                mRotatedViews.add(getPhotoButton());
            }

            // Setup change position button
            setChangePositionOption();

            // Setup change camera button
            setChangeCameraOption();

            // Setup Flash Mode Button
            setFlashOption();

            // Setup Options Panel and related buttons
            setupOptionsPanel();


            // The settings and paspartou buttons are looked up in the activity, not in this
            // layout, yet they still rotate with the controls.
            mRotatedViews.add(getMainSettingsButton());
            mRotatedViews.add(getMainPaspartouButton());

            mRotatedViews.add(getGalleryPreview());
            // The focus and exposure indicators come from the fragment's registered components,
            // looked up by NAME.
            mRotatedViews.add((FocusImageView) getCameraFragment().
                    getRegisteredComponents().get(FocusImageView.NAME));
            mRotatedViews.add((ExposureImageView) getCameraFragment().
                    getRegisteredComponents().get(ExposureImageView.NAME));
            mRotatedViews.add(getCountdownTimer());
            mRotatedViews.add(getBurstCounter());


            // Recorded after the rebuild so the next call can detect a change of position or
            // preview size.
            mLastPosition = getCamera().getCameraPosition();
            mLastPreviewSize = getCamera().getPreviewSize();

            FJLog.debug(FJLog.DEBUG_CAMERA, NAME, "setupInterface", start);
        }
    }

    /**
     * Runs only when the preview's width or height changed. navKeyWidth is the real screen width
     * minus the usable width; for example 2160 - 2016 gives 144 px. It is added to every right
     * margin so the controls clear the navigation keys.
     */
    private void setupInterfaceSize() {
        if (getCameraPreview().getPreviewSize().width() != mLastPreviewSizeWidth ||
                getCameraPreview().getPreviewSize().height() != mLastPreviewSizeHeight) {

            if (mScreenSize == null)
                mScreenSize = FJSysUI.GetScreenSize((FJSensorActivity) getContext());
            if (mScreenRealSize == null)
                mScreenRealSize = FJSysUI.GetScreenRealSize((FJSensorActivity) getContext());
            int navKeyWidth = mScreenRealSize.getWidth() - mScreenSize.getWidth();

            Rect previewBtnsPos = getCameraPreview().getMainButtonPosition();

            // Both stored sizes at zero means no layout has been applied yet. The main panel is
            // then placed directly instead of being animated.
            boolean isFirstTime = false;
            if (mLastPreviewSizeWidth == 0 && mLastPreviewSizeHeight == 0)
                isFirstTime = true;

            mLastPreviewSizeWidth = getCameraPreview().getPreviewSize().width();
            mLastPreviewSizeHeight = getCameraPreview().getPreviewSize().height();

            // Main View
            MarginLayoutParams mainlp = (MarginLayoutParams) getLayoutParams();
            // This layout is given the preview's height and top edge, so it covers exactly the
            // preview area.
            mainlp.height = getCameraPreview().getPreviewSize().height();
            mainlp.topMargin = getCameraPreview().getPreviewSize().top;


            // Main Menu Button
            FloatingActionButton menuBtn = getMainMenuButton();
            MarginLayoutParams lpmbtn = (MarginLayoutParams) menuBtn.getLayoutParams();
            // The top margin is the screen height minus the preview's bottom plus a small margin.
            // For example 1080 - 1000 + 8 gives 88 px.
            lpmbtn.topMargin = mScreenSize.getHeight() - getCameraPreview().getPreviewSize().bottom
                    + getResources().getDimensionPixelSize(R.dimen.fab_margin_XS);
            lpmbtn.leftMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_XS);

            // Settings Button
            FloatingActionButton settingdBtn = getMainSettingsButton();
            MarginLayoutParams lpsettbtn = (MarginLayoutParams) settingdBtn.getLayoutParams();
            lpsettbtn.topMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_XS);
            // The settings and options buttons sit left of the main button strip, its width plus a
            // margin plus the navigation width in from the right.
            lpsettbtn.rightMargin = previewBtnsPos.width() + getResources().getDimensionPixelSize(R.dimen.fab_margin_XS)
                    + navKeyWidth;

            // Options Button
            FloatingActionButton optionsBtn = getCameraOptionsButton();
            MarginLayoutParams lpobtn = (MarginLayoutParams) optionsBtn.getLayoutParams();
            lpobtn.topMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_XS);
            lpobtn.rightMargin = previewBtnsPos.width() + getResources().getDimensionPixelSize(R.dimen.fab_margin_XS)
                    + navKeyWidth;

            // Options Panel
            final RelativeLayout panel = getRelativeLayout(R.id.camera_options_panel);
            MarginLayoutParams lpopnl = (MarginLayoutParams) panel.getLayoutParams();
            lpopnl.topMargin = 0;
            // The panel's left margin is the strip's left edge minus the panel's own width, so its
            // right edge meets the strip.
            lpopnl.leftMargin = previewBtnsPos.left - lpopnl.width;

            // Options Info Panel
            CameraOptionsInfoPanel panelInfo = getCameraOptionsInfoPanel();
            MarginLayoutParams lpoipnl = (MarginLayoutParams) panelInfo.getLayoutParams();
            // The info panel copies the options button's margins and width so it lines up with it.
            lpoipnl.topMargin = lpobtn.topMargin;
            lpoipnl.bottomMargin = lpobtn.topMargin;
            lpoipnl.rightMargin = lpobtn.rightMargin;
            lpoipnl.width = lpobtn.width;

            // Camera Position Button
            ChooseOptionButton<FJCameraHelper.CameraPositionEnum> ccameraBtn = getChangePositionButton();
            MarginLayoutParams lpccbtn = (MarginLayoutParams) ccameraBtn.getLayoutParams();
            // Centres the button on the strip: (strip width - button width) / 2 + navigation
            // width. For example (200 - 56) / 2 + 144 gives 216.
            lpccbtn.rightMargin = (previewBtnsPos.width() - ccameraBtn.getWidth()) / 2 + navKeyWidth;
            lpccbtn.topMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_XS);

            // Flash Button for video camera
            ChooseOptionButton<FJCameraHelper.VideoCameraFlashModeEnum> flashBtn = getVideoFlashMode();
            MarginLayoutParams lpflbtn = (MarginLayoutParams) flashBtn.getLayoutParams();
            // Both flash buttons use the position button's width for centring, so they line up
            // with it.
            lpflbtn.rightMargin = (previewBtnsPos.width() - ccameraBtn.getWidth()) / 2 + navKeyWidth;
            // The flash offset depends on the current orientation, so a resize keeps the side
            // chosen by the last rotation.
            setVideoFlashTopMargin(mLastOpposite, false);

            // Flash Button for photo camera
            ChooseOptionButton<FJCameraHelper.PhotoCameraFlashModeEnum> pflashBtn = getPhotoFlashMode();
            MarginLayoutParams lppflbtn = (MarginLayoutParams) pflashBtn.getLayoutParams();
            lppflbtn.rightMargin = (previewBtnsPos.width() - ccameraBtn.getWidth()) / 2 + navKeyWidth;
            setPhotoFlashTopMargin(mLastOpposite);

            // Photo and Record Buttons
            PhotoButton takephotoBtn = getPhotoButton();
            RecordButton recBtn = getRecordButton();
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) takephotoBtn.getLayoutParams();
            // The photo and record buttons are centred with their layout widths, using the same
            // formula as the position button.
            lp.rightMargin = (previewBtnsPos.width() - lp.width) / 2 + navKeyWidth;
            CoordinatorLayout.LayoutParams lp1 = (CoordinatorLayout.LayoutParams) recBtn.getLayoutParams();
            lp1.rightMargin = (previewBtnsPos.width() - lp1.width) / 2 + navKeyWidth;

            RecordPauseButton pauserecBtn = getRecordPauseButton();
            MarginLayoutParams lppsbtn = (MarginLayoutParams) pauserecBtn.getLayoutParams();
            // The pause button is given a fixed small size before it is centred with that size.
            lppsbtn.width = getResources().getDimensionPixelSize(R.dimen.fab_btx_XS);
            lppsbtn.height = getResources().getDimensionPixelSize(R.dimen.fab_btx_XS);
            lppsbtn.rightMargin = (previewBtnsPos.width() - lppsbtn.width) / 2 + navKeyWidth;

            // Change Camera Button
            final ChooseOptionButton<Class<? extends IFJCameraBase>> changeBtn = getChangeCameraButton();
            MarginLayoutParams lpchangeBtn = (MarginLayoutParams) changeBtn.getLayoutParams();
            // The change camera and paspartou buttons share one spot right of the menu button: its
            // left margin plus its width plus a small gap, on the same row.
            lpchangeBtn.leftMargin = lpmbtn.leftMargin + lpmbtn.width +
                    getResources().getDimensionPixelSize(R.dimen.fab_margin_XXS);
            lpchangeBtn.topMargin = lpmbtn.topMargin;

            // Paspartou Button
            FloatingActionButton paspartouBtn = getMainPaspartouButton();
            MarginLayoutParams lppaspabtn = (MarginLayoutParams) paspartouBtn.getLayoutParams();
            lppaspabtn.leftMargin = lpmbtn.leftMargin + lpmbtn.width +
                    getResources().getDimensionPixelSize(R.dimen.fab_margin_XXS);
            lppaspabtn.topMargin = lpmbtn.topMargin;

            // Gallery Preview
            GalleryPreviewImageView galleryPreview = getGalleryPreview();
            MarginLayoutParams lpgal = (MarginLayoutParams) galleryPreview.getLayoutParams();
            lpgal.width = getResources().getDimensionPixelSize(R.dimen.fab_btx_M);
            lpgal.height = getResources().getDimensionPixelSize(R.dimen.fab_btx_M);
            // Centres the thumbnail on the strip: navigation width - half its width + half the
            // strip width. For example 144 - 48 + 100 gives 196.
            lpgal.rightMargin = navKeyWidth - lpgal.width / 2 + previewBtnsPos.width() / 2;
            lpgal.bottomMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_M);

            final RelativeLayout relativeLayout = getRelativeLayout(R.id.camera_main_panel_background);
            MarginLayoutParams lpmpnl = (MarginLayoutParams) relativeLayout.getLayoutParams();
            lpmpnl.width = previewBtnsPos.width();
            lpmpnl.height = previewBtnsPos.height();

            // The first layout sets the background's left margin. Later resizes slide it to the
            // strip's left edge over 400 ms.
            if (isFirstTime) {
                lpmpnl.leftMargin = previewBtnsPos.left;
            } else {
                relativeLayout.animate().x(previewBtnsPos.left).setDuration(400).start();
            }

            // Resizes the grid to the new preview rectangle.
            mGridLayout.refreshLayout();
        }
    }

    private void beforeStartRecordingUI() {
        // Preview controls vanish without animation before recording begins. The record button
        // shows its pending state until the camera confirms the start.
        hideActiveComponents(EnumSet.of(FJViewKind.PREVIEW_COMPONENT), false);

        getRecordButton().setState(0);
    }

    // Interface on record begin
    private void startRecordingUI() {

        // Recording has started, so the record and pause buttons switch to their active states and
        // the timer is placed at the current rotation before the RECORD controls appear.
        getRecordButton().setState(1);
        getRecordPauseButton().setState(3);

        // Position the timer
        getRecordTimer().setPosition(getCameraPreview().getPreviewSize(), mLastRotation);

        showActiveComponents(EnumSet.of(FJViewKind.RECORD_COMPONENT), true);

        // During recording the video flash stays visible with the smaller recording offset, as it
        // is no longer stacked under the position button.
        if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.FLASH)) {
            setVideoFlashTopMargin(mLastOpposite, true);
            getVideoFlashMode().show(true);
        }


    }

    private void beforeStopRecordingUI() {
        // Hides the recording controls at once and moves the flash back to its idle offset, where
        // it stays hidden until preview controls return.
        getRecordButton().setState(2);

        hideActiveComponents(EnumSet.of(FJViewKind.RECORD_COMPONENT), false);

        if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.FLASH)) {
            setVideoFlashTopMargin(mLastOpposite, false);
            getVideoFlashMode().hide(false);
        }
    }

    // Interface on record ends
    private void stopRecordingUI(boolean reset) {
        // A reset shows the preview controls at once. A normal end brings them back with
        // animation.
        getRecordButton().setState(3);

        showActiveComponents(EnumSet.of(FJViewKind.PREVIEW_COMPONENT), !reset);

    }

    /**
     * Clears the preview, places and shows the countdown, and shows the full time in seconds.
     * GetCountdown returns milliseconds, so 10000 shows 10.
     */
    private void startCountdownTimer() {
        hideActiveComponents(EnumSet.of(FJViewKind.PREVIEW_COMPONENT), false);

        getCountdownTimer().setPosition(getCameraPreview().getPreviewSize(), mLastRotation);

        getCountdownTimer().show(true);
        getCountdownTimer().updateTimer(FJCameraHelper.GetCountdown(getCamera().getCountdown()) / 1000);

        // Update UI
        if (getCameraType() == FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA) {
            getPhotoButton().setState(2);
        } else {
            getRecordButton().setState(4);
        }
    }

    private void expireCountdownTimer(boolean cancelled) {
        // Only a cancelled countdown restores the preview here. When it runs out, the controls
        // stay as startCountdownTimer left them while the capture proceeds.
        if (cancelled) {
            showActiveComponents(EnumSet.of(FJViewKind.PREVIEW_COMPONENT), true);

            // Update UI
            if (getCameraType() == FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA) {
                getPhotoButton().setState(1);
            } else {
                getRecordButton().setState(3);
            }

            // The gallery thumbnail is reloaded with a null path after a cancel.
            getGalleryPreview().loadLastThumbMedia(null);

        }
    }

    private void beforeTakePhoto(boolean burst) {
        // A burst uses state 3 and a single shot state 0. Preview controls hide instantly in both
        // cases.
        getPhotoButton().setState(!burst ? 0 : 3);
        hideActiveComponents(EnumSet.of(FJViewKind.PREVIEW_COMPONENT), false);
    }

    // Interface after take photo
    private void afterTakePhoto() {

        // Restores the idle button and the preview controls. Re-enabling is posted so it happens
        // after the state change is applied.
        getPhotoButton().setState(1);
        showActiveComponents(EnumSet.of(FJViewKind.PREVIEW_COMPONENT), true);

        post(new Runnable() {
            @Override
            public void run() {
                getPhotoButton().setEnabled(true);
            }
        });
    }

    private void setupOptionsPanel() {
        // On panel click close options panel
        final RelativeLayout panel = getRelativeLayout(R.id.camera_options_panel);
        // A tap on the panel's own background, outside any option, closes all popups through
        // UI_HIDE_REVEALS.
        panel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                updateInterface(UI_HIDE_REVEALS, null);
            }
        });

        // Removes the previous camera's option buttons before the new ones attach through
        // setParent.
        panel.removeAllViewsInLayout();

        // The info panel is set up once a camera is open: its capture modes are the camera's
        getCameraOptionsInfoPanel().setup(this);

        // Reset options info panel
        getCameraOptionsInfoPanel().hideAll();

        // Initial iso/shutter info on non legacy devices
        if (!getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.LEGACY_DEVICE)) {
            // Non-legacy devices start the ISO and shutter readouts at zero until the first live
            // values arrive.
            getCameraOptionsInfoPanel().setIsoInfo(0);
            getCameraOptionsInfoPanel().setShutterSpeedInfo(0L);
        }

        // Setup all option button in panel for both camera Photo and Video Camera
        if (getCameraType() == FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA) {
            setupOptionsForVideoPanel(panel);
        } else {
            setupOptionsForPhotoPanel(panel);
        }

        // Show the button only if options are available, in other cases hide it
        final FloatingActionButton optionsBtn = getCameraOptionsButton();
        // The options button appears only when at least one option was built. On a tap it hides
        // the info panel and itself, then reveals the panel from the button's vertical centre.
        // When the layout is opposite, that centre is measured from the bottom: with height 1080
        // and a centre at 100, the reveal starts at 980.
        if (mOptionPropertyViews.size() > 0 || mOptionViews.size() > 0) {
            optionsBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    getCameraOptionsInfoPanel().hide(false);

                    int[] loc = new int[2];
                    view.getLocationOnScreen(loc);
                    getCameraOptionsButton().hide(true);
                    int revealY = !isGravityOpposite() ? loc[1] + view.getHeight() / 2 :
                            getHeight() - (loc[1] + view.getHeight() / 2);
                    FJSysUI.ShowRevealView(panel.getWidth() / 2, revealY,
                            getRelativeLayout(R.id.camera_options_panel), null, 500);

                }
            });
            // Run after all options exist, so the info panel lays out only the entries that were
            // set.
            getCameraOptionsInfoPanel().relayoutOptions();
        } else {
            // With no options, both the button and the info panel stay out of view.
            optionsBtn.setVisibility(View.GONE);
            getCameraOptionsInfoPanel().hide(false);
        }
    }

    private void setupOptionsForVideoPanel(final ViewGroup panel) {
        // Setup all controls related to video camera
        final IFJVideoCamera videoCamera = getCamera();

        // Setup Grid option button
        setPreviewGrids(panel);

        // Setup Countdown Timer
        setCountdownTimerOption(panel);

        // Setup White Balance Mode
        setWBOption(panel);

        // Setup compensation/shutter/iso
        setExposureOption(panel);

        // The mic button is not added to mOptionPropertyViews, so updateOptions never re-enables
        // it and closePopups never checks it.
        final ChooseOptionButton<Boolean> micbtn = new ChooseOptionButton<>(getContext());
        micbtn.setId(MIC_BUTTON_ID);

        // Each rebuild starts with sound on, whatever was chosen for the previous camera.
        mRecAudio = true;

        micbtn.setParent(panel);
        micbtn.addOption(true, R.drawable.ic_mic_white_24dp, "Mic ON");
        micbtn.addOption(false, R.drawable.ic_mic_off_white_24dp, "Mic OFF");
        micbtn.setValue(mRecAudio);
        getCameraOptionsInfoPanel().setMicOption(mRecAudio, false);

        micbtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<Boolean>() {
            @Override
            public void onChooseOption(View view, Boolean option) {
                // The choice is stored, and startRecording reads it at the next start.
                mRecAudio = option;
                getCameraOptionsInfoPanel().setMicOption(option, true);
                micbtn.setEnable();
            }

            @Override
            public void onChooseOptionEnd(View view, Boolean option) {

            }
        });
        mRotatedInPanelViews.add(micbtn);

        final ChooseOptionButton<FJCameraHelper.CameraVideoSpeedEnum> smbtn = new ChooseOptionButton<>(getContext());
        smbtn.setId(MOTION_BUTTON_ID);

        smbtn.setParent(panel);
        smbtn.addOption(FJCameraHelper.CameraVideoSpeedEnum.SPEED_NORMAL, R.drawable.ic_av_timer_white_24dp, "Normal Motion");
        smbtn.addOption(FJCameraHelper.CameraVideoSpeedEnum.SPEED_LOW, R.drawable.ic_slow_motion_video_white_24dp, "Slow Motion");

        smbtn.setValue(videoCamera.getVideoSpeed());
        getCameraOptionsInfoPanel().setMotionOption(videoCamera.getVideoSpeed(), false);

        // Any speed other than normal shows the mic as off and disables it without writing
        // mRecAudio. Choosing normal again restores the earlier choice.
        if (videoCamera.getVideoSpeed() != FJCameraHelper.CameraVideoSpeedEnum.SPEED_NORMAL) {
            micbtn.setValue(false);
            micbtn.setDisable();
        } else {
            micbtn.setValue(mRecAudio);
            micbtn.setEnable();
        }
        smbtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<FJCameraHelper.CameraVideoSpeedEnum>() {
            @Override
            public void onChooseOption(View view, FJCameraHelper.CameraVideoSpeedEnum option) {
                // The speed goes to the camera first, then the mic button and the info panel
                // follow it.
                videoCamera.setVideoSpeed(option);

                if (option != FJCameraHelper.CameraVideoSpeedEnum.SPEED_NORMAL) {
                    micbtn.setValue(false);
                    micbtn.setDisable();
                } else {
                    micbtn.setValue(mRecAudio);
                    micbtn.setEnable();
                }

                getCameraOptionsInfoPanel().setMotionOption(option, true);

            }

            @Override
            public void onChooseOptionEnd(View view, FJCameraHelper.CameraVideoSpeedEnum option) {

            }
        });
        mRotatedInPanelViews.add(smbtn);
        // Paired with VIDEOSPEED so updateOptions can re-enable it after the camera reports the
        // change.
        mOptionPropertyViews.add(new Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton>(FJCameraHelper.CameraPropertyEnum.VIDEOSPEED, smbtn));

    }

    private void setupOptionsForPhotoPanel(ViewGroup panel) {
        // Setup all controls related to photo camera
        // Setup Grid option button
        setPreviewGrids(panel);

        // Setup Countdown Timer
        setCountdownTimerOption(panel);

        // Setup White Balance Mode
        setWBOption(panel);

        // Setup compensation/shutter/iso
        setExposureOption(panel);

        // Created before the HDR button so the HDR listener can already force burst off and
        // disable it.
        final ChooseOptionButton<Boolean> brstbtn = new ChooseOptionButton<Boolean>(getContext());
        brstbtn.setId(BURST_BUTTON_ID);


        // Setup HDR (High Dynamic Range) Button
        if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.HDR)) {
            // If HDR supported then we add a button to manage HDR Enable/Disable function
            final ChooseOptionButton<Boolean> hdrbtn = new ChooseOptionButton<Boolean>(getContext());
            hdrbtn.setId(HDR_BUTTON_ID);
            hdrbtn.setParent(panel);
            hdrbtn.addOption(true, R.drawable.ic_hdr_on_white_24dp, "HDR ON");
            hdrbtn.addOption(false, R.drawable.ic_hdr_off_white_24dp, "HDR OFF");
            hdrbtn.setValue(((IFJPhotoCamera) getCamera()).getHDREnable());
            getCameraOptionsInfoPanel().setCaptureModeOption(getCaptureMode(), false);

            // HDR forces the flash off and disables it. Without HDR the flash shows the camera's
            // stored mode and stays usable.
            if (((IFJPhotoCamera) getCamera()).getHDREnable()) {
                getPhotoFlashMode().setValue(FJCameraHelper.PhotoCameraFlashModeEnum.OFF);
                getPhotoFlashMode().setDisable();
            } else {
                getPhotoFlashMode().setValue(((IFJPhotoCamera) getCamera()).getPhotoFlashMode());
                getPhotoFlashMode().setEnable();
            }

            hdrbtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<Boolean>() {
                @Override
                public void onChooseOption(View view, Boolean option) {
                    ((IFJPhotoCamera) getCamera()).setHDREnable(option);

                    // Turning HDR on also forces burst off. Turning it off restores burst from the
                    // camera, which matches getCaptureMode ranking HDR over BURST.
                    if (option) {
                        getPhotoFlashMode().setValue(FJCameraHelper.PhotoCameraFlashModeEnum.OFF);
                        getPhotoFlashMode().setDisable();

                        brstbtn.setValue(false);
                        brstbtn.setDisable();
                        getCameraOptionsInfoPanel().setCaptureModeOption(getCaptureMode(), false);

                    } else {
                        getPhotoFlashMode().setValue(((IFJPhotoCamera) getCamera()).getPhotoFlashMode());
                        getPhotoFlashMode().setEnable();

                        brstbtn.setValue(((IFJPhotoCamera) getCamera()).getBurstEnable());
                        brstbtn.setEnable();
                        getCameraOptionsInfoPanel().setCaptureModeOption(getCaptureMode(), false);

                    }

                    getCameraOptionsInfoPanel().setCaptureModeOption(getCaptureMode(), true);

                }

                @Override
                public void onChooseOptionEnd(View view, Boolean option) {

                }
            });
            mRotatedInPanelViews.add(hdrbtn);
            mOptionPropertyViews.add(new Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton>(FJCameraHelper.CameraPropertyEnum.HDR, hdrbtn));
        }

        // Setup Burst Mode
        brstbtn.setParent(panel);
        brstbtn.addOption(true, R.drawable.ic_burst_mode_white_24dp, "Burst Mode");
        brstbtn.addOption(false, R.drawable.ic_camera_white_24dp, "Single Photo");

        // The initial burst state follows HDR in the same way as the HDR listener.
        if (((IFJPhotoCamera) getCamera()).getHDREnable()) {
            brstbtn.setValue(false);
            brstbtn.setDisable();
            getCameraOptionsInfoPanel().setCaptureModeOption(getCaptureMode(), false);
        } else {
            brstbtn.setValue(((IFJPhotoCamera) getCamera()).getBurstEnable());
            brstbtn.setEnable();
            getCameraOptionsInfoPanel().setCaptureModeOption(getCaptureMode(), false);
        }

        brstbtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<Boolean>() {
            @Override
            public void onChooseOption(View view, Boolean option) {
                ((IFJPhotoCamera) getCamera()).setBurstEnable(option);
                getCameraOptionsInfoPanel().setCaptureModeOption(getCaptureMode(), true);
            }

            @Override
            public void onChooseOptionEnd(View view, Boolean option) {

            }
        });
        mRotatedInPanelViews.add(brstbtn);
        mOptionPropertyViews.add(new Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton>(FJCameraHelper.CameraPropertyEnum.BURST, brstbtn));
    }

    private void setChangePositionOption() {
        // Setup Camera Position
        ChooseOptionButton<FJCameraHelper.CameraPositionEnum> ccameraBtn = getChangePositionButton();
        // The position options carry no label text, only icons.
        ccameraBtn.addOption(FJCameraHelper.CameraPositionEnum.BACK_CAMERA, R.drawable.ic_camera_rear_white_24dp, null);
        ccameraBtn.addOption(FJCameraHelper.CameraPositionEnum.FRONT_CAMERA, R.drawable.ic_camera_front_white_24dp, null);
        ccameraBtn.setValue(getCamera().getCameraPosition());
        ccameraBtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<FJCameraHelper.CameraPositionEnum>() {
            @Override
            public void onChooseOption(View view, FJCameraHelper.CameraPositionEnum option) {

            }

            @Override
            public void onChooseOptionEnd(View view, final FJCameraHelper.CameraPositionEnum option) {
                // Hides every registered control, then covers the screen with a reveal centred on
                // the button. When the layout is opposite, X is the button's left edge minus half
                // its width instead of its centre. The fragment switches position with the value
                // 50, and the callback re-enables the button.
                finalizeActiveComponents();

                int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                int revealX = !isGravityOpposite() ? loc[0] + view.getWidth() / 2 :
                        loc[0] - view.getWidth() / 2;
                int revealY = view.getTop() + view.getHeight() / 2;
                FJSysUI.ShowRevealView(revealX, revealY,
                        getCameraFragment().getCoverLayout(), null, 500);

                getCameraFragment().changeCameraPosition(option, 50, new Runnable() {
                    @Override
                    public void run() {
                        getChangePositionButton().setEnable();
                    }
                });

            }
        });
        mRotatedViews.add(ccameraBtn);
    }

    // Setup Camera Action Button (change camera button)
    private void setChangeCameraOption() {
        // Add button for change camera action
        final ChooseOptionButton<Class<? extends IFJCameraBase>> ccameraBtn = getChangeCameraButton();
        // Each class is paired with the icon of the other mode, so the photo camera shows a video
        // icon as the way to switch.
        ccameraBtn.addOption(IFJPhotoCamera.class, R.drawable.ic_videocam_white_24dp, null);
        ccameraBtn.addOption(IFJVideoCamera.class, R.drawable.ic_photo_camera_white_24dp, null);
        ccameraBtn.setValue(getCameraClass());
        ccameraBtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<Class<? extends IFJCameraBase>>() {
            @Override
            public void onChooseOption(View view, Class<? extends IFJCameraBase> option) {

            }

            @Override
            public void onChooseOptionEnd(View view, final Class<? extends IFJCameraBase> option) {
                finalizeActiveComponents();

                int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                int revealX = !isGravityOpposite() ? loc[0] + view.getWidth() / 2 :
                        loc[0] - view.getWidth() / 2;
                int cy = view.getTop() + view.getHeight() / 2;
                FJSysUI.ShowRevealView(revealX, cy,
                        getCameraFragment().getCoverLayout(), null, 500);

                // The switch always loads the default template id of the chosen class, with the
                // same cover reveal and re-enable callback as the position button.
                getCameraFragment().
                        changeTemplate(option, option == IFJPhotoCamera.class ?
                                FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID : FJCameraConsts.DEFAULT_VIDEO_CAMERA_ID,
                                50, new Runnable() {
                                    @Override
                                    public void run() {
                                        getChangeCameraButton().setEnable();
                                    }
                                });
            }
        });
        mRotatedViews.add(ccameraBtn);
    }


    // Setup Camera Flash mode button
    private void setFlashOption() {
        // Nothing is set up without flash support. With it, only the button matching the camera
        // type gets options and a listener.
        if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.FLASH)) {
            if (getCameraType() == FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA) {
                ChooseOptionButton<FJCameraHelper.VideoCameraFlashModeEnum> flashBtn = getVideoFlashMode();
                flashBtn.addOption(FJCameraHelper.VideoCameraFlashModeEnum.ON, R.drawable.ic_flash_on_white_24dp, null);
                flashBtn.addOption(FJCameraHelper.VideoCameraFlashModeEnum.OFF, R.drawable.ic_flash_off_white_24dp, null);
                flashBtn.setValue(((IFJVideoCamera) getCamera()).getVideoFlashMode());
                flashBtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<FJCameraHelper.VideoCameraFlashModeEnum>() {
                    @Override
                    public void onChooseOption(View view, FJCameraHelper.VideoCameraFlashModeEnum option) {
                        ((IFJVideoCamera) getCamera()).setVideoFlashMode(option);
                    }

                    @Override
                    public void onChooseOptionEnd(View view, FJCameraHelper.VideoCameraFlashModeEnum option) {

                    }
                });
            } else {
                ChooseOptionButton<FJCameraHelper.PhotoCameraFlashModeEnum> flashBtn = getPhotoFlashMode();
                flashBtn.addOption(FJCameraHelper.PhotoCameraFlashModeEnum.ON, R.drawable.ic_flash_on_white_24dp, null);
                flashBtn.addOption(FJCameraHelper.PhotoCameraFlashModeEnum.OFF, R.drawable.ic_flash_off_white_24dp, null);
                // AUTO is offered only when the camera lists it among its photo flash modes. ON
                // and OFF are always offered.
                if (((IFJPhotoCamera) getCamera()).getAvailablePhotoFlashModes().contains(FJCameraHelper.PhotoCameraFlashModeEnum.AUTO))
                    flashBtn.addOption(FJCameraHelper.PhotoCameraFlashModeEnum.AUTO, R.drawable.ic_flash_auto_white_24dp, null);
                flashBtn.setValue(((IFJPhotoCamera) getCamera()).getPhotoFlashMode());
                flashBtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<FJCameraHelper.PhotoCameraFlashModeEnum>() {
                    @Override
                    public void onChooseOption(View view, FJCameraHelper.PhotoCameraFlashModeEnum option) {
                        ((IFJPhotoCamera) getCamera()).setPhotoFlashMode(option);
                    }

                    @Override
                    public void onChooseOptionEnd(View view, FJCameraHelper.PhotoCameraFlashModeEnum option) {

                    }
                });
            }
            // Both flash buttons join the rotated views, whichever camera type is active.
            mRotatedViews.add(getVideoFlashMode());
            mRotatedViews.add(getPhotoFlashMode());
        }
    }

    private void setWBOption(ViewGroup panel) {
        // Built only when the camera lists any white balance mode. Options are added in a fixed
        // order, each only if listed. The popup is prepared after the options and value are set,
        // and its option views also join the in-panel rotation.
        if (getCamera().getAvailableWBalanceModes().size() > 0) {
            // Setup only if WB modes are presents
            final ChooseOptionButton<FJCameraHelper.CameraWBalanceEnum> wbbtn = new ChooseOptionButton<FJCameraHelper.CameraWBalanceEnum>(getContext());
            wbbtn.setId(WB_BUTTON_ID);

            wbbtn.setBackgroundText(getContext().getString(R.string.wb_option_caption));
            wbbtn.setParent(panel, WHITEBALANCE_PANEL_ID, true);

            if (getCamera().getAvailableWBalanceModes().contains(FJCameraHelper.CameraWBalanceEnum.AUTO))
                wbbtn.addOption(FJCameraHelper.CameraWBalanceEnum.AUTO, R.drawable.ic_wb_auto_white_24dp, "auto");
            if (getCamera().getAvailableWBalanceModes().contains(FJCameraHelper.CameraWBalanceEnum.CLOUDY_DAYLIGHT))
                wbbtn.addOption(FJCameraHelper.CameraWBalanceEnum.CLOUDY_DAYLIGHT, R.drawable.ic_wb_cloudy_white_24dp, "cloudy");
            if (getCamera().getAvailableWBalanceModes().contains(FJCameraHelper.CameraWBalanceEnum.DAYLIGHT))
                wbbtn.addOption(FJCameraHelper.CameraWBalanceEnum.DAYLIGHT, R.drawable.ic_wb_sunny_white_24dp, "daylight");
            if (getCamera().getAvailableWBalanceModes().contains(FJCameraHelper.CameraWBalanceEnum.FLUORESCENT))
                wbbtn.addOption(FJCameraHelper.CameraWBalanceEnum.FLUORESCENT, R.drawable.ic_wb_iridescent_white_24dp, "fluorescent");
            if (getCamera().getAvailableWBalanceModes().contains(FJCameraHelper.CameraWBalanceEnum.INCANDESCENT))
                wbbtn.addOption(FJCameraHelper.CameraWBalanceEnum.INCANDESCENT, R.drawable.ic_wb_incandescent_white_24dp, "incandescent");

            // The info panel shows the current mode without animation, while choices made later
            // animate it.
            getCameraOptionsInfoPanel().setWhiteBalanceOption(getCamera().getWBalance(), false);
            wbbtn.setValue(getCamera().getWBalance());
            wbbtn.preparePopup();

            wbbtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<FJCameraHelper.CameraWBalanceEnum>() {
                @Override
                public void onChooseOption(View view, FJCameraHelper.CameraWBalanceEnum option) {
                    getCamera().setWBalance(option);
                    getCameraOptionsInfoPanel().setWhiteBalanceOption(option, true);
                }

                @Override
                public void onChooseOptionEnd(View view, FJCameraHelper.CameraWBalanceEnum option) {

                }
            });
            mRotatedInPanelViews.add(wbbtn);
            mRotatedInPanelViews.addAll(wbbtn.getOptionViews());
            mOptionPropertyViews.add(new Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton>(FJCameraHelper.CameraPropertyEnum.WBALANCEMODE, wbbtn));
        }
    }

    private void setCountdownTimerOption(ViewGroup panel) {
        // Offers a fixed set of four countdown values no matter what the camera supports. The
        // chosen value is written to the camera and read back at the next capture.
        final ChooseOptionButton<FJCameraHelper.CameraTimerEnum> tmbtn = new ChooseOptionButton<>(getContext());
        tmbtn.setId(CND_BUTTON_ID);

        tmbtn.setParent(panel);
        tmbtn.addOption(FJCameraHelper.CameraTimerEnum.OFF, R.drawable.ic_timer_off_white_24dp, "Disabled");
        tmbtn.addOption(FJCameraHelper.CameraTimerEnum.SEC_3, R.drawable.ic_timer_3_white_24dp, "Countdown");
        tmbtn.addOption(FJCameraHelper.CameraTimerEnum.SEC_5, R.drawable.ic_timer_5_white_24dp, "Countdown");
        tmbtn.addOption(FJCameraHelper.CameraTimerEnum.SEC_10, R.drawable.ic_timer_10_white_24dp, "Countdown");

        tmbtn.setValue(getCamera().getCountdown());
        getCameraOptionsInfoPanel().setCountdownOption(getCamera().getCountdown(), false);

        tmbtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<FJCameraHelper.CameraTimerEnum>() {
            @Override
            public void onChooseOption(View view, FJCameraHelper.CameraTimerEnum option) {
                getCamera().setCountdown(option);
                getCameraOptionsInfoPanel().setCountdownOption(option, true);
            }

            @Override
            public void onChooseOptionEnd(View view, FJCameraHelper.CameraTimerEnum option) {

            }
        });
        mRotatedInPanelViews.add(tmbtn);
        mOptionPropertyViews.add(new Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton>(FJCameraHelper.CameraPropertyEnum.TIMER, tmbtn));
    }

    // Setup Compensation Exposure
    private void setExposureOption(ViewGroup panel) {
        // The exposure panel is built in one of two ways. With compensation, it gets a slider and,
        // on cameras with manual exposure or legacy manual ISO, an auto/manual switch. Without
        // compensation but with manual exposure, it gets the switch and both sliders. Otherwise no
        // exposure option exists.
        if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.COMPENSATION_EXPOSURE)) {
            // Exposure option button, opening the exposure panel
            mExposureOptionButton = new ChooseOptionButton(getContext());
            mExposureOptionButton.setParent(panel,
                    R.id.camera_options_panel_exposure, false);
            mExposureOptionButton.setImageResource(R.drawable.ic_iso_white_24dp);
            mExposureOptionButton.setBackgroundText(getContext().getString(R.string.exposure_option_caption));
            mRotatedInPanelViews.add(mExposureOptionButton);

            mOptionViews.add(mExposureOptionButton);

            ChooseOptionAutoExposureButton manbtn = (ChooseOptionAutoExposureButton) findViewById(R.id.camera_options_panel_exposure_switch_id);
            if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.MANUAL_EXPOSURE) ||
                    getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.LEGACY_MANUAL_ISO)) {
                // The shown value is the compensation index times the step, so index 2 with a step
                // of 0.5 shows 1.0. The manual flag is the inverse of auto exposure.
                getCameraOptionsInfoPanel().setExposureInfo(
                        getCamera().getCompensation() * getCamera().getCompensationStep(),
                        !getCamera().getAutoExposure(), false);

                manbtn.setVisibility(View.VISIBLE);
                // Setup manual exposure button
                manbtn.addOption(true, R.drawable.ic_brightness_auto_white_24dp, "Auto");
                manbtn.addOption(false, R.drawable.ic_brightness_low_white_24dp, "Manual");
                manbtn.setValue(getCamera().getAutoExposure());
                getCameraOptionsInfoPanel().setManualExposureOption(getCamera().getAutoExposure() ? false : true, false);

                manbtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<Boolean>() {
                    @Override
                    public void onChooseOption(View view, Boolean option) {
                        updateManualExposure(option);
                        getCameraOptionsInfoPanel().setManualExposureOption(!option, true);
                    }

                    @Override
                    public void onChooseOptionEnd(View view, Boolean option) {

                    }
                });
                mRotatedInPanelViews.add(manbtn);
                mOptionPropertyViews.add(new Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton>(FJCameraHelper.CameraPropertyEnum.AUTOEXPOSURE, manbtn));

                // The shutter slider needs full manual exposure. Legacy manual ISO gets only the
                // exposure slider.
                if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.MANUAL_EXPOSURE)) {
                    getShutterSeekBar().setupShutterSeekBar(getCamera());
                    getShutterSeekBar().refreshShutter();
                    mRotatedInPanelViews.add(getShutterSeekBar());
                }
            } else {
                // Without manual control the switch is hidden and the info panel shows
                // compensation as automatic.
                manbtn.setVisibility(View.GONE);
                getCameraOptionsInfoPanel().setExposureInfo(
                        getCamera().getCompensation() * getCamera().getCompensationStep(),
                        false, false);
            }

            getExposureSeekBar().setupExposureSeekBar(getCamera());
            getExposureSeekBar().refresh(getCamera().getAutoExposure());
            mRotatedInPanelViews.add(getExposureSeekBar());
            // Sizes the panel for the current mode without animation.
            updateExposurePanel(getCamera().getAutoExposure(), false);
        } else if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.MANUAL_EXPOSURE)) {
            mExposureOptionButton = new ChooseOptionButton(getContext());
            mExposureOptionButton.setParent(panel,
                    R.id.camera_options_panel_exposure, false);
            mExposureOptionButton.setImageResource(R.drawable.ic_iso_white_24dp);
            mExposureOptionButton.setBackgroundText(getContext().getString(R.string.exposure_option_caption));
            mRotatedInPanelViews.add(mExposureOptionButton);

            mOptionViews.add(mExposureOptionButton);

            ChooseOptionAutoExposureButton manbtn = (ChooseOptionAutoExposureButton) findViewById(R.id.camera_options_panel_exposure_switch_id);
            manbtn.setVisibility(View.VISIBLE);
            // Setup manual exposure button
            manbtn.addOption(true, R.drawable.ic_brightness_auto_white_24dp, "Auto");
            manbtn.addOption(false, R.drawable.ic_brightness_low_white_24dp, "Manual");
            manbtn.setValue(getCamera().getAutoExposure());
            getCameraOptionsInfoPanel().setManualExposureOption(getCamera().getAutoExposure() ? false : true, false);

            manbtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<Boolean>() {
                @Override
                public void onChooseOption(View view, Boolean option) {
                    updateManualExposure(option);
                    getCameraOptionsInfoPanel().setManualExposureOption(!option, true);
                }

                @Override
                public void onChooseOptionEnd(View view, Boolean option) {

                }
            });
            mRotatedInPanelViews.add(manbtn);
            mOptionPropertyViews.add(new Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton>(FJCameraHelper.CameraPropertyEnum.AUTOEXPOSURE, manbtn));

            // In this branch updateExposurePanel is not called, so the panel keeps the width it
            // has in the layout.
            getShutterSeekBar().setupShutterSeekBar(getCamera());
            getShutterSeekBar().refreshShutter();
            mRotatedInPanelViews.add(getShutterSeekBar());

            getExposureSeekBar().setupExposureSeekBar(getCamera());
            getExposureSeekBar().refresh(getCamera().getAutoExposure());
            mRotatedInPanelViews.add(getExposureSeekBar());
        }

    }

    private void setPreviewGrids(ViewGroup panel) {
        // The grid choice goes both to the camera, which stores it, and to the overlay, which
        // draws it at once.
        final ChooseOptionButton<FJCameraHelper.CameraPreviewGridEnum> grdbtn = new ChooseOptionButton<FJCameraHelper.CameraPreviewGridEnum>(getContext());

        grdbtn.setParent(panel);
        grdbtn.addOption(FJCameraHelper.CameraPreviewGridEnum.NONE, R.drawable.ic_grid_off_white_24dp, "Grid Disabled");
        grdbtn.addOption(FJCameraHelper.CameraPreviewGridEnum.NORMAL, R.drawable.ic_grid_on_white_24dp, "Grid Enabled");
        grdbtn.setValue(getCamera().getGrid());

        grdbtn.setChooseOptionButtonListener(new ChooseOptionButton.ChooseOptionButtonListener<FJCameraHelper.CameraPreviewGridEnum>() {
            @Override
            public void onChooseOption(View view, FJCameraHelper.CameraPreviewGridEnum option) {
                getCamera().setGrid(option);
                mGridLayout.setGrid(option);
            }

            @Override
            public void onChooseOptionEnd(View view, FJCameraHelper.CameraPreviewGridEnum option) {

            }
        });
        mRotatedInPanelViews.add(grdbtn);
        mOptionPropertyViews.add(new Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton>(FJCameraHelper.CameraPropertyEnum.GRID, grdbtn));
    }

    private void updateExposurePanel(boolean auto, boolean animation) {
        int w;
        // The shutter controls are there with manual exposure only (legacy manual ISO has none)
        if (auto || !getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.MANUAL_EXPOSURE)) {
            w = getResources().getDimensionPixelSize(R.dimen.min_camera_options_panel_exposure_size);
            if (!animation) {
                findViewById(R.id.shutter_seekbar_id).setVisibility(View.GONE);
                findViewById(R.id.shutter_seekbar_img_id).setVisibility(View.GONE);
                findViewById(R.id.shutter_seekbar_text_id).setVisibility(View.GONE);
                findViewById(R.id.shutter_seekbar_text_type_id).setVisibility(View.GONE);

            }
        } else {
            w = getResources().getDimensionPixelSize(R.dimen.max_camera_options_panel_exposure_size);
            if (!animation) {
                findViewById(R.id.shutter_seekbar_id).setVisibility(View.VISIBLE);
                findViewById(R.id.shutter_seekbar_img_id).setVisibility(View.VISIBLE);
                findViewById(R.id.shutter_seekbar_text_id).setVisibility(View.VISIBLE);
                findViewById(R.id.shutter_seekbar_text_type_id).setVisibility(View.VISIBLE);
            }
        }

        // Without animation the new width is applied through layout params. The popup is
        // repositioned afterwards, which needs mExposureOptionButton to have been created by
        // setExposureOption.
        if (!animation) {
            getRelativeLayout(R.id.camera_options_panel_exposure).getLayoutParams().width = w;
            getRelativeLayout(R.id.camera_options_panel_exposure).requestLayout();
            mExposureOptionButton.refreshPopupPosition();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(
                    getRelativeLayout(R.id.camera_options_panel_exposure),
                    "width",
                    getRelativeLayout(R.id.camera_options_panel_exposure).getWidth(), w);
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }


    private void updateOptions(FJCameraHelper.CameraPropertyEnum property) {
        // Flash properties re-enable their own button first. Every paired button whose property
        // matches is then re-enabled, and other properties simply reach that loop. The list must
        // exist, so setupInterface has to have run.
        switch (property) {
            case VIDEOFLASHMODE:
                getVideoFlashMode().setEnable();
                break;
            case PHOTOFLASHMODE:
                getPhotoFlashMode().setEnable();
                break;
        }

        for (Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton> opt : mOptionPropertyViews) {
            if (opt.first == property)
                opt.second.setEnable();
        }
    }


    /**
     * These getters search the whole activity window, while the getters further down search only
     * inside this layout.
     */
    private FloatingActionButton getActionButton(int id) {
        return (FloatingActionButton) ((FJSensorActivity) getContext()).findViewById(id);
    }

    private MainMenuButton getMainMenuButton() {
        return (MainMenuButton) ((FJSensorActivity) getContext()).findViewById(R.id.main_menu_button);
    }

    private FloatingActionButton getMainSettingsButton() {
        return (FloatingActionButton) ((FJSensorActivity) getContext()).findViewById(R.id.settings_button);
    }

    private FloatingActionButton getMainPaspartouButton() {
        return (FloatingActionButton) ((FJSensorActivity) getContext()).findViewById(R.id.paspartou_button);
    }


    private CameraOptionsButton getCameraOptionsButton() {
        return (CameraOptionsButton) ((FJSensorActivity) getContext()).findViewById(R.id.camera_options_button);
    }

    private CameraOptionsInfoPanel getCameraOptionsInfoPanel() {
        return (CameraOptionsInfoPanel) ((FJSensorActivity) getContext()).findViewById(R.id.camera_options_info_panel);
    }


    private PhotoButton getPhotoButton() {
        return (PhotoButton) ((FJSensorActivity) getContext()).findViewById(R.id.camera_take_photo_button);
    }

    private RecordButton getRecordButton() {
        return (RecordButton) ((FJSensorActivity) getContext()).findViewById(R.id.camera_start_rec_button);
    }

    private RecordPauseButton getRecordPauseButton() {
        return (RecordPauseButton) ((FJSensorActivity) getContext()).findViewById(R.id.camera_pause_rec_button);
    }

    private RecordTimer getRecordTimer() {
        return ((RecordTimer) ((FJSensorActivity) getContext()).findViewById(R.id.camera_rec_timer));
    }

    private TimerView getCountdownTimer() {
        return ((TimerView) ((FJSensorActivity) getContext()).findViewById(R.id.camera_timer));
    }

    private HistogramView getHistogram() {
        return ((HistogramView) ((FJSensorActivity) getContext()).findViewById(R.id.camera_histogram));
    }

    private GalleryPreviewImageView getGalleryPreview() {
        return ((GalleryPreviewImageView) ((FJSensorActivity) getContext()).findViewById(R.id.gallery_preview_view));
    }

    private BurstCounterView getBurstCounter() {
        return ((BurstCounterView) ((FJSensorActivity) getContext()).findViewById(R.id.camera_burst_counter));
    }


    private ChooseOptionButton<Class<? extends IFJCameraBase>> getChangeCameraButton() {
        return (ChooseOptionButton<Class<? extends IFJCameraBase>>) findViewById(R.id.camera_change_camera_button);
    }

    private ChooseOptionButton<FJCameraHelper.CameraPositionEnum> getChangePositionButton() {
        return (ChooseOptionButton<FJCameraHelper.CameraPositionEnum>) findViewById(R.id.camera_change_position_button);
    }

    private ChooseOptionButton<FJCameraHelper.VideoCameraFlashModeEnum> getVideoFlashMode() {
        return (ChooseOptionButton<FJCameraHelper.VideoCameraFlashModeEnum>) findViewById(R.id.camera_video_flash_button);
    }

    private ChooseOptionButton<FJCameraHelper.PhotoCameraFlashModeEnum> getPhotoFlashMode() {
        return (ChooseOptionButton<FJCameraHelper.PhotoCameraFlashModeEnum>) findViewById(R.id.camera_photo_flash_button);
    }

    private ExposureSeekBar getExposureSeekBar() {
        return (ExposureSeekBar) findViewById(R.id.compensation_seekbar_id);
    }

    private ShutterSeekBar getShutterSeekBar() {
        return (ShutterSeekBar) findViewById(R.id.shutter_seekbar_id);
    }

    private RelativeLayout getRelativeLayout(int id) {
        return (RelativeLayout) findViewById(id);
    }

    private void changeActionButtonGravity(int id, int gravity) {
        // No-op when the gravity already matches. When the vertical edge changes, top and bottom
        // margins swap: going from TOP|RIGHT|END to END|BOTTOM turns top 8 / bottom 0 into top 0 /
        // bottom 8, keeping the gap against the anchored edge.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) getActionButton(id).getLayoutParams();

        if (lp.gravity != gravity) {
            boolean currentTop = (lp.gravity & Gravity.TOP) == Gravity.TOP;
            boolean futureTop = (gravity & Gravity.TOP) == Gravity.TOP;

            if (currentTop != futureTop) {
                int m = lp.topMargin;
                lp.topMargin = lp.bottomMargin;
                lp.bottomMargin = m;
            }

            lp.gravity = gravity;
            getActionButton(id).requestLayout();
        }
    }

    private void setVideoFlashTopMargin(boolean opposite, boolean recording) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getVideoFlashMode().getLayoutParams();
        // Both margins are cleared first so switching sides leaves no stale offset. Idle, the
        // flash sits a small button plus two margins from its edge, for example 40 + 2 x 8 = 56
        // px. While recording it sits a single margin away.
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        if (!recording) {
            if (opposite) {
                lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.fab_btx_S) +
                        getResources().getDimensionPixelSize(R.dimen.fab_margin_XS) * 2;

            } else {
                lp.topMargin = getResources().getDimensionPixelSize(R.dimen.fab_btx_S) +
                        getResources().getDimensionPixelSize(R.dimen.fab_margin_XS) * 2;

            }
        } else {
            if (opposite)
                lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_XS);
            else
                lp.topMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_XS);
        }

    }

    private void setPhotoFlashTopMargin(boolean opposite) {
        // Same offsets as the idle video flash. Photo capture has no recording state, so there is
        // only one case.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getPhotoFlashMode().getLayoutParams();
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        if (opposite) {
            lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.fab_btx_S) +
                    getResources().getDimensionPixelSize(R.dimen.fab_margin_XS) * 2;

        } else {
            lp.topMargin = getResources().getDimensionPixelSize(R.dimen.fab_btx_S) +
                    getResources().getDimensionPixelSize(R.dimen.fab_margin_XS) * 2;

        }
    }


    @Override
    public void onVolumeKeyClick(int position) {
        // Setting 1 makes the keys act as the shutter, setting 2 makes them step the zoom, and any
        // other value ignores them. The photo path calls the listener's onClick directly, while
        // video goes through performClick on the record button.
        switch (mSettingsHelper.getVolumeKeysFunction()) {
            case 1:
                // Volume keys act as shutter
                if (getCameraType() == FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA) {
                    getPhotoButton().getPhotoButtonClickListener().onClick();
                } else {
                    getRecordButton().performClick();
                }
                break;
            case 2:
                // Volume keys act as zoom
                final PreviewZoomImageView zoom = ((PreviewZoomImageView) getCameraFragment()
                        .getRegisteredComponents().get(PreviewZoomImageView.NAME));
                zoom.show();
                // show() is posted, and a hidden slider ignores a step, so the step follows it.
                zoom.post(new Runnable() {
                    @Override
                    public void run() {
                        // position is added to the current zoom progress, so progress 30 with a
                        // step of -1 becomes 29.
                        zoom.setProgress(zoom.getProgress() + position);
                    }
                });

                // The zoom slider is hidden again 200 ms after each key press.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        zoom.hide();
                    }
                }, 200);
                break;
            default:
                break;
        }
    }

    /**
     * The camera's shutter key does what the shutter does: a photo (with the same countdown,
     * burst and cancel rules as a tap) or starting and stopping a recording.
     */
    public void onShutterKey() {
        if (getCameraType() == FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA) {
            getPhotoButton().getPhotoButtonClickListener().onClick();
        } else {
            getRecordButton().performClick();
        }
    }

    public void onLeftBirdShowing() {
        // Closes popups, then hides the change camera and options buttons. onLeftBirdHiding shows
        // the same two buttons again.
        closePopups(true);
        getChangeCameraButton().hide(true);
        getCameraOptionsButton().hide(true);

    }

    public void onLeftBirdHiding() {
        getChangeCameraButton().show(true);
        getCameraOptionsButton().show(true);

    }

    private void closePopups(boolean animation) {
        // Closes every open option popup. The panel is then hidden on a posted runnable when there
        // is no animation, or hidden with a reveal only while it is visible.
        if (mOptionPropertyViews != null) {
            for (Pair<FJCameraHelper.CameraPropertyEnum, ChooseOptionButton> ov : mOptionPropertyViews) {
                if (ov.second.hasPopups())
                    ov.second.closePopup(animation);
            }
        }

        if (mOptionViews != null) {
            for (ChooseOptionButton btn : mOptionViews) {
                if (btn.hasPopups())
                    btn.closePopup(animation);
            }
        }

        final RelativeLayout panel = getRelativeLayout(R.id.camera_options_panel);
        if (!animation) {
            post(new Runnable() {
                @Override
                public void run() {
                    panel.setVisibility(View.GONE);
                }
            });
        } else {
            if (panel.getVisibility() == View.VISIBLE) {
                // With compensation support, the info panel's exposure readout is refreshed as the
                // panel closes, because the slider may have changed it.
                if (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.COMPENSATION_EXPOSURE)) {
                    getCameraOptionsInfoPanel().setExposureInfo(
                            getCamera().getCompensation() * getCamera().getCompensationStep(),
                            !getCamera().getAutoExposure(), true);
                }
                final FloatingActionButton btn = getCameraOptionsButton();
                int[] loc = new int[2];
                btn.getLocationOnScreen(loc);
                // The hide reveal aims at the options button's top. When opposite, it is measured
                // from the bottom: with a top at 120 and a height of 1080, it aims at 960. The
                // button and info panel return when it finishes.
                int i = !isGravityOpposite() ? loc[1] : getHeight() - loc[1];
                FJSysUI.HideRevealView(panel.getWidth() / 2, i, panel,
                        new Runnable() {
                            @Override
                            public void run() {
                                btn.show();
                                getCameraOptionsInfoPanel().show(true);
                            }
                        }, 200);
            }
        }
    }

    private boolean isGravityOpposite() {
        // Same rule as rotateInterface: any last orientation other than 90 or 0 counts as
        // opposite.
        return (mLastDegrees != 90 && mLastDegrees != 0);
    }

    /**
     * PERMANENT controls are never matched by the show or hide by kind calls; only
     * finalizeActiveComponents hides them.
     */
    private enum FJViewKind {
        PERMANENT_COMPONENT,
        PREVIEW_COMPONENT,
        RECORD_COMPONENT
    }

    /**
     * Pairs a registered view with its kind. The show and hide helpers select on the kind.
     */
    private class FJViewAttitude {
        public FJViewKind mKind;
        public FJView mView;
    }

    private class FJViewAttitudes extends ArrayList<FJViewAttitude> {

        public void addControl(FJView view, FJViewKind kind) {
            FJViewAttitude attitude = new FJViewAttitude();
            attitude.mKind = kind;
            attitude.mView = view;
            add(attitude);
        }
    }

    /**
     * Filled by beginInterface and walked by the init, finalize, show and hide helpers.
     */
    private FJViewAttitudes mActiveComponents = new FJViewAttitudes();

    private void initActiveComponents() {
        // Popups are closed and the grid is restored to the camera's stored choice before the
        // controls appear.
        closePopups(false);
        mGridLayout.setGrid(getCamera().getGrid());

        for (FJViewAttitude viewAtd : mActiveComponents) {
            if (viewAtd.mKind == FJViewKind.PREVIEW_COMPONENT || viewAtd.mKind == FJViewKind.PERMANENT_COMPONENT) {
                viewAtd.mView.show(true);
            } else {
                viewAtd.mView.hide(false);
            }
        }
    }

    private void finalizeActiveComponents() {

        // The two options panels disappear on a posted runnable, while popups, the grid and every
        // registered control, permanent ones included, are hidden at once.
        post(new Runnable() {
            @Override
            public void run() {
                getRelativeLayout(R.id.camera_options_panel_exposure).setVisibility(View.GONE);
                getRelativeLayout(R.id.camera_options_panel).setVisibility(View.GONE);
            }
        });

        closePopups(false);
        mGridLayout.close();
        for (FJViewAttitude viewAtd : mActiveComponents) {
            viewAtd.mView.hide(false);
        }
    }

    private void showActiveComponents(EnumSet<FJViewKind> kind, boolean animated) {
        // Popups close with the same animation choice. Kinds are handled in enum order, and within
        // a kind in registration order.
        closePopups(animated);
        for (FJViewKind k : kind) {
            for (FJViewAttitude viewAtd : mActiveComponents) {
                if (viewAtd.mKind == k) {
                    viewAtd.mView.show(animated);
                }
            }
        }
    }

    private void hideActiveComponents(EnumSet<FJViewKind> kind, boolean animated) {
        // Mirror of showActiveComponents, with popups closed first using the same animation
        // choice.
        closePopups(animated);
        for (FJViewKind k : kind) {
            for (FJViewAttitude viewAtd : mActiveComponents) {
                if (viewAtd.mKind == k) {
                    viewAtd.mView.hide(animated);
                }
            }
        }
    }

    /**
     * Overlay sized to the preview that draws the grid chosen through setGrid.
     */
    private class PreviewGrid extends ImageView {
        FJCameraHelper.CameraPreviewGridEnum mCurrentGrid;

        public PreviewGrid(Context context) {
            super(context);
        }

        public void setGrid(final FJCameraHelper.CameraPreviewGridEnum grid) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The grid is stored inside the posted runnable, so onDraw sees a new choice
                    // only after it runs. NONE shrinks the overlay toward its centre, and NORMAL
                    // grows it from the centre, over 200 ms.
                    mCurrentGrid = grid;
                    switch (grid) {
                        case NONE:
                            // Zoom OUT overlay panel
                            ScaleAnimation animationHide = new ScaleAnimation(1.0f, 0.0f,
                                    1.0f, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            animationHide.setDuration(200);
                            mGridLayout.clearAnimation();
                            mGridLayout.startAnimation(animationHide);
                            mGridLayout.setVisibility(View.GONE);
                            break;

                        case NORMAL:
                            // Zoom IN overlay panel
                            ScaleAnimation animationNormal = new ScaleAnimation(0.0f, 1.0f,
                                    0.0f, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            animationNormal.setDuration(200);
                            mGridLayout.clearAnimation();
                            mGridLayout.startAnimation(animationNormal);
                            mGridLayout.setVisibility(View.VISIBLE);
                            break;

                    }
                }
            });
        }

        public void close() {
            post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.GONE);
                }
            });
        }

        public void refreshLayout() {
            Rect pr = getCameraPreview().getPreviewSize();
            // Placed at the preview's left edge with top 0, because this layout already starts at
            // the preview's top. The new params are applied on a posted runnable.
            setViewLayout(this, pr.left, 0, pr.width(), pr.height());
        }

        private void setViewLayout(final View v, int l, int t, int width, int height) {
            final CoordinatorLayout.LayoutParams lp = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = t;
            lp.leftMargin = l;
            lp.width = width;
            lp.height = height;

            post(new Runnable() {
                @Override
                public void run() {
                    v.setLayoutParams(lp);
                }
            });

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Nothing is drawn until setGrid has run once. NORMAL divides with integers: a height
            // of 1000 gives horizontal lines at 333 and 666, and a width of 1500 gives vertical
            // lines at 500 and 1000.
            if (mCurrentGrid != null) {
                switch (mCurrentGrid) {
                    case NORMAL:
                        canvas.drawLine(0, getHeight() / 3,
                                getWidth(), getHeight() / 3, mGridPainter);
                        canvas.drawLine(0, getHeight() / 3 * 2,
                                getWidth(), getHeight() / 3 * 2, mGridPainter);

                        canvas.drawLine(getWidth() / 3, 0,
                                getWidth() / 3, getHeight(), mGridPainter);
                        canvas.drawLine(getWidth() / 3 * 2, 0,
                                getWidth() / 3 * 2, getHeight(), mGridPainter);

                        break;
                }
            }
        }
    }
}
