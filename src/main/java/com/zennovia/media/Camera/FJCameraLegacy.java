/*
 * Drives one android.hardware.Camera through the lifecycle the base class expects. init picks the
 * camera id for the requested position, opens it and turns its Camera.Parameters into the shared
 * support, mode, size and range collections; open then marks it opened; startPreview pushes the
 * sizes and current settings and starts frames on the surface view. Later changes go through
 * applySettings, which rebuilds parameters with fillParameters, and applyRegions, which maps
 * normalized rectangles into the camera's -1000..1000 area space. mCamera is the shared handle:
 * close releases and nulls it, and the methods that use it return early or report failure while it
 * is null. Progress is kept in mStates, and callbacks reach mCameraCallback through post.
 */
package com.zennovia.media.Camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceHolder;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraEffectEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraFocusEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraFocusStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPositionEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraSupportEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTypeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraVideoSizeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraVideoSpeedEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraWBalanceEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.PhotoCameraFlashModeEnum;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The android.hardware.Camera engine for legacy-level devices: preview on a SurfaceView,
 * takePicture for stills and MediaRecorder on the unlocked camera for video. The camera calls
 * back on the main thread, which opens it.
 */
public class FJCameraLegacy extends FJCameraBase {
    /**
     * Index given to Camera.open and CamcorderProfile; chosen in init, and stays 0 when no camera
     * faces the requested way.
     */
    private int mCameraId;
    /**
     * The opened camera, or null before connect succeeds and after close.
     */
    private Camera mCamera;
    /**
     * Focus areas from the last applyRegions, in camera coordinates -1000..1000; null is passed on
     * as is when the region is cleared.
     */
    private List<Camera.Area> mFocusAreas;
    private List<Camera.Area> mMeteringAreas;
    /**
     * Zero means the camera takes no focus areas, so fillParameters leaves them unset; the
     * metering count below works the same way.
     */
    private int mMaxFocusAreas;
    private int mMaxMeteringAreas;
    /**
     * The preview fps range with the highest maximum, in frames per second times 1000, e.g.
     * {15000, 30000}; null when the camera lists none.
     */
    private int[] mFastestFps;

    public FJCameraLegacy(Context context) {
        super(context);
    }

    @Override
    public boolean usingLegacyApi() {
        return true;
    }

    /** The parameter name of a setting, e.g. CLOUDY_DAYLIGHT is "cloudy-daylight". */
    private static String name(Enum<?> value) {
        // Locale.US keeps the lowercasing the same whatever the device language is.
        return value.name().toLowerCase(Locale.US).replace('_', '-');
    }

    /**
     * A null list means the camera does not offer the setting at all, so nothing matches.
     */
    private static boolean listed(List<String> values, String value) {
        return values != null && values.contains(value);
    }

    /**
     * Finds the camera of the position and reads what it offers; the parameters are only known
     * to an opened camera, so it stays open for open().
     */
    @Override
    public void init() {
        int facing = mPosition == CameraPositionEnum.FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        mCameraId = 0;
        // Scanning downward lets the lowest matching id win: back cameras at 0 and 2 leave
        // mCameraId at 0.
        for (int i = count - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                mCameraId = i;
        }
        // Without a camera or a connection, INITIALIZED is not added, so open will stop too.
        if (count == 0 || !connect())
            return;
        // After the loop, info holds camera 0, not necessarily the chosen one, so it is read
        // again.
        Camera.getCameraInfo(mCameraId, info);
        mFrontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        mSensorOrientation = info.orientation;
        readParameters(mCamera.getParameters());
        // Runs only after readParameters has filled the collections and the orientation fields.
        onDeviceKnown();
        mStates.add(CameraStateEnum.INITIALIZED);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null)
                    mCameraCallback.onInit(null);
            }
        });
    }

    private boolean connect() {
        // Reuses the camera init already opened, so open does not open it a second time.
        if (mCamera != null)
            return true;
        // A missing permission returns false with no callback posted.
        if (!hasPermission(android.Manifest.permission.CAMERA))
            return false;
        try {
            mCamera = Camera.open(mCameraId);
            return true;
        } catch (RuntimeException e) {
            FJLog.error(TAG, "Camera " + mCameraId + " not opened", e);
            // Every open failure is reported as CAMERA_IN_USE, whatever its cause.
            final CameraAccessException error = new CameraAccessException(CameraAccessException.CAMERA_IN_USE, e.getMessage(), e);
            post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraCallback != null)
                        mCameraCallback.onAccessError(error, mPosition);
                }
            });
            return false;
        }
    }

    private void readParameters(Camera.Parameters p) {
        // Emptied first so a repeated init does not add duplicates.
        mSupport.clear();
        mFocusModes.clear();
        mWBalanceModes.clear();
        mEffects.clear();
        mPhotoFlashModes.clear();
        mPhotoSizes.clear();
        mPreviewSizes.clear();
        mVideoSizes.clear();
        mSupport.add(CameraSupportEnum.LEGACY_DEVICE);
        List<String> flash = p.getSupportedFlashModes();
        // Flash counts as supported if it can either fire for a shot or stay on as a torch.
        if (listed(flash, Camera.Parameters.FLASH_MODE_ON) || listed(flash, Camera.Parameters.FLASH_MODE_TORCH))
            mSupport.add(CameraSupportEnum.FLASH);
        for (PhotoCameraFlashModeEnum mode : PhotoCameraFlashModeEnum.values())
            if (listed(flash, name(mode)))
                mPhotoFlashModes.add(mode);
        if (listed(p.getSupportedSceneModes(), Camera.Parameters.SCENE_MODE_HDR))
            mSupport.add(CameraSupportEnum.HDR);
        // Exposure compensation is an index range in steps of mCompensationStep; equal bounds such
        // as 0..0 mean no compensation.
        mCompensationRange = new Range<>(p.getMinExposureCompensation(), p.getMaxExposureCompensation());
        mCompensationStep = p.getExposureCompensationStep();
        if (mCompensationRange.getLower() < mCompensationRange.getUpper())
            mSupport.add(CameraSupportEnum.COMPENSATION_EXPOSURE);
        // Manual ISO where the parameters list ISO values ("auto" and other names are no value)
        mIsoValues.clear();
        mIsoRange = null;
        // A list like "auto,100,200,400" gives the values 100, 200 and 400 and the range 100..400;
        // without any number, manual ISO is not offered.
        String isoValues = p.get("iso-values");
        if (isoValues != null)
            for (String iso : isoValues.split(","))
                if (iso.matches("\\d+")) {
                    mIsoValues.add(iso);
                    int value = Integer.parseInt(iso);
                    mIsoRange = mIsoRange == null ? new Range<>(value, value) : mIsoRange.extend(value);
                }
        if (mIsoRange != null)
            mSupport.add(CameraSupportEnum.LEGACY_MANUAL_ISO);
        List<String> focus = p.getSupportedFocusModes();
        if (listed(focus, Camera.Parameters.FOCUS_MODE_AUTO))
            mFocusModes.add(CameraFocusEnum.AUTO);
        if (listed(focus, Camera.Parameters.FOCUS_MODE_MACRO))
            mFocusModes.add(CameraFocusEnum.MACRO);
        if (listed(focus, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || listed(focus, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            mFocusModes.add(CameraFocusEnum.CONTINUOUS);
        for (CameraWBalanceEnum mode : CameraWBalanceEnum.values())
            if (listed(p.getSupportedWhiteBalance(), name(mode)))
                mWBalanceModes.add(mode);
        for (CameraEffectEnum effect : CameraEffectEnum.values())
            if (listed(p.getSupportedColorEffects(), name(effect)))
                mEffects.add(effect);
        // Zoom ratios are percentages and the entry at getMaxZoom is the largest, so 400 becomes
        // 4.0; the result is never below 1.
        mMaxZoom = p.isZoomSupported() ? Math.max(1f, p.getZoomRatios().get(p.getMaxZoom()) / 100f) : 1f;
        mMaxFocusAreas = p.getMaxNumFocusAreas();
        mMaxMeteringAreas = p.getMaxNumMeteringAreas();
        // Legacy focus and metering areas always use -1000..1000 whatever the sensor size.
        mActiveArray = new Rect(-1000, -1000, 1000, 1000);
        mFastestFps = null;
        List<int[]> fpsRanges = p.getSupportedPreviewFpsRange();
        if (fpsRanges != null)
            for (int[] fps : fpsRanges)
                if (mFastestFps == null || fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > mFastestFps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])
                    mFastestFps = fps;
        for (Camera.Size size : p.getSupportedPictureSizes())
            mPhotoSizes.add(new Size(size.width, size.height));
        for (Camera.Size size : p.getSupportedPreviewSizes())
            mPreviewSizes.add(new Size(size.width, size.height));
        // A null video size list means video uses the preview sizes.
        List<Camera.Size> videoSizes = p.getSupportedVideoSizes() != null ? p.getSupportedVideoSizes() : p.getSupportedPreviewSizes();
        for (CameraVideoSizeEnum size : CameraVideoSizeEnum.values())
            for (Camera.Size s : videoSizes)
                if (s.width == size.getSize().getWidth() && s.height == size.getSize().getHeight()
                        && CamcorderProfile.hasProfile(mCameraId, size.getQuality()))
                    mVideoSizes.put(size, size.getSize());
    }

    @Override
    public void open() {
        // Already opened: nothing more happens and onOpened is not posted again.
        if (mStates.contains(CameraStateEnum.OPENED))
            return;
        if (!checkPermissions())
            return;
        // init is retried here, e.g. when it failed earlier for lack of a camera connection.
        if (!mStates.contains(CameraStateEnum.INITIALIZED))
            init();
        // connect runs again because close may have released the camera while INITIALIZED stayed
        // set.
        if (!mStates.contains(CameraStateEnum.INITIALIZED) || !connect())
            return;
        mStates.add(CameraStateEnum.OPENED);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null)
                    mCameraCallback.onOpened(null);
            }
        });
    }

    @Override
    public void startPreview() {
        // Without a surface view or a chosen preview size the call returns silently and PREVIEW is
        // not set.
        if (mCamera == null || !mStates.contains(CameraStateEnum.OPENED) || mSurfaceView == null || mPreviewSize == null)
            return;
        try {
            // The preview is stopped before its size is changed.
            mCamera.stopPreview();
            mStates.remove(CameraStateEnum.PREVIEW);
            Camera.Parameters p = mCamera.getParameters();
            p.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            if (mPhotoSize != null)
                p.setPictureSize(mPhotoSize.getWidth(), mPhotoSize.getHeight());
            fillParameters(p);
            mCamera.setParameters(p);
            int rotation = getPreviewRotation();
            // The front camera is mirrored, so rotation 90 becomes 270 and 0 stays 0.
            mCamera.setDisplayOrientation(mFrontFacing ? (360 - rotation) % 360 : rotation);
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            // Called before frames can arrive through the callbacks set next.
            onPreviewStarting();
            mCamera.setPreviewCallback(mFrameCounter);
            mCamera.setAutoFocusMoveCallback(mFocusMove);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            FJLog.error(TAG, "Preview not started", e);
            post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraCallback != null)
                        mCameraCallback.onPreviewConfigureFailed(null);
                }
            });
            return;
        }
        mStates.add(CameraStateEnum.PREVIEW);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null) {
                    mCameraCallback.onPreviewConfigured(null);
                    mCameraCallback.onPreviewStarted(null);
                }
            }
        });
    }

    /** Counts the first frames, then stops receiving them. */
    private final Camera.PreviewCallback mFrameCounter = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            FJCameraLegacy.this.onPreviewFrame();
            // Once three frames have been counted the callback is removed, so no more frame
            // buffers arrive.
            if (mFrames >= 3 && mCamera != null)
                mCamera.setPreviewCallback(null);
        }
    };

    private final Camera.AutoFocusMoveCallback mFocusMove = new Camera.AutoFocusMoveCallback() {
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
            // Continuous focus movement: starting reports PROGRESS and stopping reports SUCCEED,
            // flagged true unlike the focus run in applyRegions.
            reportFocus(start ? CameraFocusStateEnum.PROGRESS : CameraFocusStateEnum.SUCCEED, true);
        }
    };

    @Override
    public void close() {
        if (mCamera == null)
            return;
        // Kept so onClosed is posted only for an opened camera; one held only since init is
        // released quietly.
        boolean opened = mStates.contains(CameraStateEnum.OPENED);
        mStates.add(CameraStateEnum.CLOSING);
        // The capture is closed before the preview is stopped and the camera released.
        closeCapture();
        try {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // A failed stop is only logged so release still frees the camera.
            FJLog.error(TAG, "Preview not stopped", e);
        }
        mCamera.release();
        mCamera = null;
        mStates.remove(CameraStateEnum.PREVIEW);
        mStates.remove(CameraStateEnum.OPENED);
        mStates.remove(CameraStateEnum.CLOSING);
        if (opened)
            post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraCallback != null)
                        mCameraCallback.onClosed();
                }
            });
    }

    @Override
    public void release() {
        close();
        // Clearing INITIALIZED too makes the next open run init and read the parameters again.
        mStates.clear();
    }

    /** The settings as camera parameters; only values the camera lists are set. */
    private void fillParameters(Camera.Parameters p) {
        // The scene mode is set only when the camera lists any scene modes.
        if (p.getSupportedSceneModes() != null)
            p.setSceneMode(mHdr ? Camera.Parameters.SCENE_MODE_HDR : Camera.Parameters.SCENE_MODE_AUTO);
        // Torch wins over everything; otherwise a photo camera uses its shot flash and a video
        // camera turns flash off. Each value is set only if listed.
        String flash = getTorch() ? Camera.Parameters.FLASH_MODE_TORCH :
                mCameraType == CameraTypeEnum.PHOTO_CAMERA ? name(getShotFlashMode()) : Camera.Parameters.FLASH_MODE_OFF;
        if (listed(p.getSupportedFlashModes(), flash))
            p.setFlashMode(flash);
        // Choice order: an active focus region with auto support, then macro, then auto for
        // anything not continuous, then continuous for pictures or video by camera type; e.g. a
        // video camera on CONTINUOUS with no active region gets continuous-video.
        String focus = isFocusActive() && mFocusModes.contains(CameraFocusEnum.AUTO) ? Camera.Parameters.FOCUS_MODE_AUTO :
                mFocus == CameraFocusEnum.MACRO ? Camera.Parameters.FOCUS_MODE_MACRO :
                        mFocus != CameraFocusEnum.CONTINUOUS ? Camera.Parameters.FOCUS_MODE_AUTO :
                                mCameraType == CameraTypeEnum.PHOTO_CAMERA ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE :
                                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        if (listed(p.getSupportedFocusModes(), focus))
            p.setFocusMode(focus);
        if (mMaxFocusAreas > 0)
            p.setFocusAreas(mFocusAreas);
        if (mMaxMeteringAreas > 0)
            p.setMeteringAreas(mMeteringAreas);
        // mCompensation is an index counted in compensation steps, not an EV value.
        p.setExposureCompensation(mCompensation);
        if (mSupport.contains(CameraSupportEnum.LEGACY_MANUAL_ISO))
            p.set("iso", mAutoExposure ? "auto" : String.valueOf(mExposureIso));
        if (p.isAutoExposureLockSupported())
            p.setAutoExposureLock(mAutoExposureLock);
        if (p.isAutoWhiteBalanceLockSupported())
            p.setAutoWhiteBalanceLock(mAutoWBalanceLock);
        if (listed(p.getSupportedWhiteBalance(), name(mWBalance)))
            p.setWhiteBalance(name(mWBalance));
        if (listed(p.getSupportedColorEffects(), name(mEffect)))
            p.setColorEffect(name(mEffect));
        if (p.isZoomSupported()) {
            List<Integer> ratios = p.getZoomRatios();
            int zoom = 0;
            // Picks the highest zoom index whose ratio is at most mZoom times 100: ratios 100,
            // 150, 200, 300 and mZoom 2.5 give index 2. Stopping at getMaxZoom keeps zoom + 1
            // inside the list.
            while (zoom < p.getMaxZoom() && ratios.get(zoom + 1) <= mZoom * 100)
                zoom++;
            p.setZoom(zoom);
        }
        if (mCameraType == CameraTypeEnum.VIDEO_CAMERA) {
            if (p.isVideoStabilizationSupported())
                p.setVideoStabilization(mStabilization);
            // Other speeds leave the preview fps range as the camera already has it.
            if (mVideoSpeed == CameraVideoSpeedEnum.SPEED_LOW && mFastestFps != null)
                p.setPreviewFpsRange(mFastestFps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], mFastestFps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
    }

    @Override
    protected void applySettings() {
        // Before open, settings only live in fields; startPreview applies them later through
        // fillParameters.
        if (mCamera == null || !mStates.contains(CameraStateEnum.OPENED))
            return;
        try {
            Camera.Parameters p = mCamera.getParameters();
            fillParameters(p);
            mCamera.setParameters(p);
        } catch (RuntimeException e) {
            FJLog.error(TAG, "Settings not applied", e);
        }
    }

    private static List<Camera.Area> toAreas(RectF region) {
        // The weight is at least 1 even when the constant scales to 0.
        int weight = Math.max(1, (int) (FJCameraConsts.getMeteringRegionWeight() * 1000));
        // Normalized 0..1 maps to -1000..1000 as value * 2000 - 1000, so 0.25 becomes -500 and
        // 0.75 becomes 500.
        return Collections.singletonList(new Camera.Area(new Rect((int) (region.left * 2000) - 1000, (int) (region.top * 2000) - 1000,
                (int) (region.right * 2000) - 1000, (int) (region.bottom * 2000) - 1000), weight));
    }

    @Override
    protected void applyRegions(RectF focus, RectF metering, boolean trigger) {
        mFocusAreas = focus != null ? toAreas(focus) : null;
        mMeteringAreas = metering != null ? toAreas(metering) : null;
        applySettings();
        // Focus runs when triggered, and also when focus is cleared so a running focus is
        // cancelled.
        if (mCamera == null || !(trigger || focus == null))
            return;
        try {
            mCamera.cancelAutoFocus();
            // Without auto focus mode no focus is started and no focus state is reported.
            if (focus != null && mFocusModes.contains(CameraFocusEnum.AUTO)) {
                reportFocus(CameraFocusStateEnum.PROGRESS, false);
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        reportFocus(success ? CameraFocusStateEnum.SUCCEED : CameraFocusStateEnum.FAILED, false);
                    }
                });
            }
        } catch (RuntimeException e) {
            FJLog.error(TAG, "Auto focus", e);
        }
    }

    @Override
    protected void capturePhoto() {
        if (mCamera == null) {
            // A missing camera is reported as a failed picture rather than ignored.
            onPictureFailed(new IllegalStateException("No camera"));
            return;
        }
        try {
            // No shutter or raw callback is given; only the JPEG data is received.
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The preview stops for a picture
                    if (mCamera != null)
                        mCamera.startPreview();
                    FJCameraLegacy.this.onPictureTaken(data);
                }
            });
        } catch (RuntimeException e) {
            onPictureFailed(e);
        }
    }

    /** Records from the camera, unlocked for the recorder. */
    @Override
    protected void beginRecording() {
        // Without a camera, recording silently does not start.
        if (mCamera == null)
            return;
        MediaRecorder recorder = new MediaRecorder();
        try {
            // The camera must be unlocked before MediaRecorder can use it; on failure the new
            // recorder is released here.
            mCamera.unlock();
        } catch (RuntimeException e) {
            recorder.release();
            recorderError(ERROR_START, e);
            return;
        }
        recorder.setCamera(mCamera);
        // The fps maximum is divided by 1000, e.g. 30000 becomes 30; 0 when no range was found.
        int fastest = mFastestFps != null ? mFastestFps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000 : 0;
        SurfaceHolder holder = mSurfaceView != null ? mSurfaceView.getHolder() : null;
        if (!prepareRecorder(recorder, MediaRecorder.VideoSource.CAMERA, mCameraId, fastest, holder != null ? holder.getSurface() : null)) {
            // A recorder that failed to prepare leads to endRecording, which locks the camera
            // again.
            endRecording();
            return;
        }
        // mRecorder is set only once the recorder is prepared.
        mRecorder = recorder;
        startRecorder();
    }

    @Override
    protected void endRecording() {
        if (mCamera == null)
            return;
        try {
            // reconnect locks the camera for this process again after the recorder; a failure is
            // only logged.
            mCamera.reconnect();
        } catch (IOException | RuntimeException e) {
            FJLog.error(TAG, "Camera not locked again", e);
        }
    }
}
