package com.zennovia.media.Camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.RenderScript;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.camera.Helpers.SettingsHelper;
import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraEffectEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraFocusEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraFocusStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraSupportEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTypeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraVideoSizeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraVideoSpeedEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraWBalanceEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.PhotoCameraFlashModeEnum;
import com.zennovia.media.Camera.Recorder.Histogram;
import com.zennovia.media.Camera.Recorder.HistogramCalculator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The camera2 engine: preview on a TextureView, JPEG stills through an ImageReader, video
 * through MediaRecorder, and a RenderScript histogram of the photo preview. The device calls
 * back on the camera's own thread.
 */
public class FJCamera extends FJCameraBase {
    private static final long OPEN_TIMEOUT = 2500;
    private static final long PRECAPTURE_TIMEOUT = 1000;
    private static final long FRAME_INFO_INTERVAL = 250;
    private static final int[] AWB_MODES = {CameraMetadata.CONTROL_AWB_MODE_AUTO, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
            CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT};

    private CameraManager mManager;
    private String mCameraId;
    private CameraCharacteristics mCharacteristics;
    private HandlerThread mThread;
    Handler mHandler;
    private volatile CameraDevice mDevice;
    private volatile CameraCaptureSession mSession;
    CaptureRequest.Builder mPreviewBuilder;
    ImageReader mImageReader;
    private Surface mPreviewSurface;
    private RenderScript mRenderScript;
    private HistogramCalculator mHistogram;
    private MeteringRectangle[] mAfRegions;
    private MeteringRectangle[] mAeRegions;
    private int mMaxAfRegions;
    private int mMaxAeRegions;
    private Range<Integer> mFastestFps;
    /** The frame rate range of the preview request's template, which normal speed keeps. */
    private Range<Integer> mNormalFps;
    private boolean mStabilizationSupported;
    /** 1 while the flash metering has not started, 2 while it runs. */
    private volatile int mPrecapture;
    private long mLastFrameInfo;

    public FJCamera(Context context) {
        super(context);
    }

    @Override
    public boolean usingLegacyApi() {
        return false;
    }

    @Override
    public void init() {
        mManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            mCameraId = FJCameraHelper.GetCameraId(mManager, mPosition);
            if (mCameraId == null)
                throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "No camera");
            mCharacteristics = mManager.getCameraCharacteristics(mCameraId);
        } catch (CameraAccessException e) {
            postAccessError(e);
            return;
        }
        readCharacteristics();
        onDeviceKnown();
        mStates.add(CameraStateEnum.INITIALIZED);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null)
                    mCameraCallback.onInit(mManager);
            }
        });
    }

    private <T> T get(CameraCharacteristics.Key<T> key, T def) {
        T value = mCharacteristics.get(key);
        return value != null ? value : def;
    }

    private static boolean contains(int[] values, int value) {
        if (values != null)
            for (int v : values)
                if (v == value)
                    return true;
        return false;
    }

    private void readCharacteristics() {
        mSupport.clear();
        mFocusModes.clear();
        mWBalanceModes.clear();
        mEffects.clear();
        mPhotoFlashModes.clear();
        mPhotoSizes.clear();
        mPreviewSizes.clear();
        mVideoSizes.clear();
        mFrontFacing = get(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK) == CameraCharacteristics.LENS_FACING_FRONT;
        mSensorOrientation = get(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        mActiveArray = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, -1) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
            mSupport.add(CameraSupportEnum.LEGACY_DEVICE);
        if (get(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)) {
            mSupport.add(CameraSupportEnum.FLASH);
            mPhotoFlashModes.add(PhotoCameraFlashModeEnum.OFF);
            mPhotoFlashModes.add(PhotoCameraFlashModeEnum.ON);
            if (contains(mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES), CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH))
                mPhotoFlashModes.add(PhotoCameraFlashModeEnum.AUTO);
        }
        if (contains(mCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES), CameraMetadata.CONTROL_SCENE_MODE_HDR))
            mSupport.add(CameraSupportEnum.HDR);
        mCompensationRange = get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(0, 0));
        mCompensationStep = get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational.ZERO).doubleValue();
        if (mCompensationRange.getLower() < mCompensationRange.getUpper())
            mSupport.add(CameraSupportEnum.COMPENSATION_EXPOSURE);
        boolean manualSensor = contains(mCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES),
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
        mIsoRange = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        mExposureTimeRange = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        if (manualSensor && mIsoRange != null && mExposureTimeRange != null)
            mSupport.add(CameraSupportEnum.MANUAL_EXPOSURE);
        float minFocus = get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f);
        mFocusDistanceRange = manualSensor && minFocus > 0 ? new Range<>(0f, minFocus) : null;
        if (mFocusDistanceRange != null) {
            mSupport.add(CameraSupportEnum.MANUAL_FOCUS);
            mFocusModes.add(CameraFocusEnum.MANUAL);
        }
        for (int mode : get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0])) {
            if (mode == CameraMetadata.CONTROL_AF_MODE_AUTO)
                mFocusModes.add(CameraFocusEnum.AUTO);
            else if (mode == CameraMetadata.CONTROL_AF_MODE_MACRO)
                mFocusModes.add(CameraFocusEnum.MACRO);
            else if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE || mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                mFocusModes.add(CameraFocusEnum.CONTINUOUS);
        }
        int[] awb = get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[0]);
        for (CameraWBalanceEnum mode : CameraWBalanceEnum.values())
            if (contains(awb, AWB_MODES[mode.ordinal()]))
                mWBalanceModes.add(mode);
        for (int effect : get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[0]))
            if (effect < CameraEffectEnum.values().length)
                mEffects.add(CameraEffectEnum.values()[effect]);
        mMaxZoom = Math.max(1f, get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f));
        mMaxAfRegions = get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        mMaxAeRegions = get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0);
        mStabilizationSupported = contains(mCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES),
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        mFastestFps = null;
        for (Range<Integer> fps : get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[0]))
            if (mFastestFps == null || fps.getUpper() > mFastestFps.getUpper())
                mFastestFps = fps;
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            Collections.addAll(mPhotoSizes, map.getOutputSizes(ImageFormat.JPEG));
            Collections.addAll(mPreviewSizes, map.getOutputSizes(SurfaceTexture.class));
            List<Size> recorderSizes = Arrays.asList(map.getOutputSizes(MediaRecorder.class));
            for (CameraVideoSizeEnum size : CameraVideoSizeEnum.values())
                if (recorderSizes.contains(size.getSize()) && CamcorderProfile.hasProfile(getCameraNumber(), size.getQuality()))
                    mVideoSizes.put(size, size.getSize());
        }
    }

    private int getCameraNumber() {
        try {
            return Integer.parseInt(mCameraId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void postAccessError(final CameraAccessException e) {
        FJLog.error(TAG, "Camera access", e);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null)
                    mCameraCallback.onAccessError(e, mPosition);
            }
        });
    }

    /**
     * Opens the device and waits for it, so that OPENED is known when this returns.
     */
    @Override
    public void open() {
        if (mStates.contains(CameraStateEnum.OPENED))
            return;
        if (!mStates.contains(CameraStateEnum.INITIALIZED))
            init();
        if (!mStates.contains(CameraStateEnum.INITIALIZED) || !checkPermissions())
            return;
        if (mThread == null) {
            mThread = new HandlerThread("FJCamera");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
        final CountDownLatch opened = new CountDownLatch(1);
        try {
            mManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mDevice = camera;
                    opened.countDown();
                }

                @Override
                public void onDisconnected(final CameraDevice camera) {
                    opened.countDown();
                    deviceLost(camera, new Runnable() {
                        @Override
                        public void run() {
                            mCameraCallback.onDisconnectError(camera);
                        }
                    });
                }

                @Override
                public void onError(final CameraDevice camera, final int error) {
                    opened.countDown();
                    deviceLost(camera, new Runnable() {
                        @Override
                        public void run() {
                            mCameraCallback.onOpenError(camera, error);
                        }
                    });
                }
            }, mHandler);
            if (!opened.await(OPEN_TIMEOUT, TimeUnit.MILLISECONDS))
                FJLog.error(TAG, "Camera " + mCameraId + " did not open");
        } catch (CameraAccessException e) {
            postAccessError(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        final CameraDevice device = mDevice;
        if (device == null)
            return;
        mStates.add(CameraStateEnum.OPENED);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null)
                    mCameraCallback.onOpened(device);
            }
        });
    }

    private void deviceLost(CameraDevice camera, final Runnable report) {
        camera.close();
        post(new Runnable() {
            @Override
            public void run() {
                close();
                if (mCameraCallback != null)
                    report.run();
            }
        });
    }

    @Override
    public void startPreview() {
        SurfaceTexture texture = mTextureView != null ? mTextureView.getSurfaceTexture() : null;
        if (mDevice == null || texture == null || mPreviewSize == null)
            return;
        closeSession();
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(texture);
        List<Surface> outputs = new ArrayList<>();
        outputs.add(mPreviewSurface);
        if (mCameraType == CameraTypeEnum.PHOTO_CAMERA && mPhotoSize != null) {
            mImageReader = ImageReader.newInstance(mPhotoSize.getWidth(), mPhotoSize.getHeight(), ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailable, mHandler);
            Surface histogram = SettingsHelper.getInstance(mContext).getPhotoShowHistogram() ? createHistogram() : null;
            if (histogram != null)
                outputs.add(histogram);
        }
        onPreviewStarting();
        createSession(outputs, false);
    }

    /**
     * The photo preview's histogram, computed by RenderScript on a small YUV stream while the
     * settings show it; none where RenderScript is not available.
     */
    private Surface createHistogram() {
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map != null ? map.getOutputSizes(ImageFormat.YUV_420_888) : null;
        Size size = null;
        if (sizes != null)
            for (Size s : sizes)
                if (s.getWidth() >= 320 && (size == null || s.getWidth() < size.getWidth()))
                    size = s;
        if (size == null)
            return null;
        try {
            if (mRenderScript == null)
                mRenderScript = RenderScript.create(mContext);
            mHistogram = new HistogramCalculator(mRenderScript, size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, true, mHandler);
            mHistogram.setListener(new HistogramCalculator.OnHistogramAvailableListener() {
                @Override
                public void onHistogramAvailable(final Histogram histogram) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPhotoCallback != null)
                                mPhotoCallback.onHistogramAvailable(histogram);
                        }
                    });
                }
            });
            return mHistogram.getSurface();
        } catch (RuntimeException e) {
            FJLog.error(TAG, "No histogram", e);
            mHistogram = null;
            return null;
        }
    }

    /**
     * A session over outputs; all but the still reader take the repeating preview (or record)
     * request. A record session starts the recorder once configured.
     */
    private void createSession(final List<Surface> outputs, final boolean record) {
        List<Surface> all = new ArrayList<>(outputs);
        if (mImageReader != null)
            all.add(mImageReader.getSurface());
        try {
            mDevice.createCaptureSession(all, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(final CameraCaptureSession session) {
                    if (mDevice == null) {
                        session.close();
                        return;
                    }
                    mSession = session;
                    try {
                        mPreviewBuilder = mDevice.createCaptureRequest(record ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                        mNormalFps = mPreviewBuilder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
                        for (Surface surface : outputs)
                            mPreviewBuilder.addTarget(surface);
                        fillRequest(mPreviewBuilder);
                        session.setRepeatingRequest(mPreviewBuilder.build(), mCaptureCallback, mHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        FJLog.error(TAG, "Preview request", e);
                        onConfigureFailed(session);
                        return;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSession != session)
                                return;
                            mStates.add(CameraStateEnum.PREVIEW);
                            if (mCameraCallback != null) {
                                mCameraCallback.onPreviewConfigured(session);
                                mCameraCallback.onPreviewStarted(session);
                            }
                            if (record && mRecorder != null)
                                startRecorder();
                        }
                    });
                }

                @Override
                public void onConfigureFailed(final CameraCaptureSession session) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCameraCallback != null)
                                mCameraCallback.onPreviewConfigureFailed(session);
                            if (record && mRecorder != null) {
                                mRecorder.release();
                                mRecorder = null;
                                recorderError(ERROR_START, new IllegalStateException("Record session failed"));
                                endRecording();
                            }
                        }
                    });
                }
            }, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            FJLog.error(TAG, "Session", e);
            if (record && mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
                recorderError(ERROR_START, new IllegalStateException("Record session failed", e));
                endRecording();
            }
        }
    }

    private void closeSession() {
        mStates.remove(CameraStateEnum.PREVIEW);
        mPrecapture = 0;
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        mPreviewBuilder = null;
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mHistogram != null) {
            mHistogram.release();
            mHistogram = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    @Override
    public void close() {
        if (mDevice == null && !mStates.contains(CameraStateEnum.OPENED))
            return;
        mStates.add(CameraStateEnum.CLOSING);
        closeCapture();
        closeSession();
        if (mDevice != null) {
            mDevice.close();
            mDevice = null;
        }
        mStates.remove(CameraStateEnum.OPENED);
        mStates.remove(CameraStateEnum.CLOSING);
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
        if (mRenderScript != null) {
            mRenderScript.destroy();
            mRenderScript = null;
        }
        if (mThread != null) {
            mThread.quitSafely();
            mThread = null;
            mHandler = null;
        }
        mStates.clear();
    }

    /** The settings as camera2 request keys. */
    private void fillRequest(CaptureRequest.Builder builder) {
        if (mHdr) {
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_HDR);
        } else {
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        }
        if (isFocusActive() && mFocusModes.contains(CameraFocusEnum.AUTO)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        } else if (mFocus == CameraFocusEnum.MANUAL) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mFocusDistance);
        } else if (mFocus != null) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, mFocus == CameraFocusEnum.AUTO ? CameraMetadata.CONTROL_AF_MODE_AUTO :
                    mFocus == CameraFocusEnum.MACRO ? CameraMetadata.CONTROL_AF_MODE_MACRO :
                            mCameraType == CameraTypeEnum.PHOTO_CAMERA ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE :
                                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        }
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, mAfRegions);
        if (mAutoExposure) {
            PhotoCameraFlashModeEnum flash = mCameraType == CameraTypeEnum.PHOTO_CAMERA ? getShotFlashMode() : PhotoCameraFlashModeEnum.OFF;
            builder.set(CaptureRequest.CONTROL_AE_MODE, flash == PhotoCameraFlashModeEnum.ON ? CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH :
                    flash == PhotoCameraFlashModeEnum.AUTO ? CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH : CameraMetadata.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mCompensation);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, mAutoExposureLock);
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, mAeRegions);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, getGainedIso());
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mExposureTime);
        }
        builder.set(CaptureRequest.FLASH_MODE, getTorch() ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, AWB_MODES[mWBalance.ordinal()]);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, mAutoWBalanceLock);
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, mEffect.ordinal());
        if (mActiveArray != null) {
            int w = (int) (mActiveArray.width() / mZoom);
            int h = (int) (mActiveArray.height() / mZoom);
            int x = mActiveArray.left + (mActiveArray.width() - w) / 2;
            int y = mActiveArray.top + (mActiveArray.height() - h) / 2;
            builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(x, y, x + w, y + h));
        }
        if (mCameraType == CameraTypeEnum.VIDEO_CAMERA) {
            if (mStabilizationSupported)
                builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, mStabilization ?
                        CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON : CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            if (mFastestFps != null)
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mVideoSpeed == CameraVideoSpeedEnum.SPEED_LOW ? mFastestFps : mNormalFps);
        }
    }

    @Override
    protected void applySettings() {
        CameraCaptureSession session = mSession;
        CaptureRequest.Builder builder = mPreviewBuilder;
        if (session == null || builder == null)
            return;
        fillRequest(builder);
        try {
            session.setRepeatingRequest(builder.build(), mCaptureCallback, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            FJLog.error(TAG, "Settings not applied", e);
        }
    }

    private MeteringRectangle toMetering(RectF region) {
        int weight = Math.max(1, (int) (FJCameraConsts.getMeteringRegionWeight() * MeteringRectangle.METERING_WEIGHT_MAX));
        Rect area = mActiveArray != null ? mActiveArray : new Rect(0, 0, 1, 1);
        return new MeteringRectangle(new Rect(area.left + (int) (region.left * area.width()), area.top + (int) (region.top * area.height()),
                area.left + (int) (region.right * area.width()), area.top + (int) (region.bottom * area.height())), weight);
    }

    @Override
    protected void applyRegions(RectF focus, RectF metering, boolean trigger) {
        mAfRegions = focus != null && mMaxAfRegions > 0 ? new MeteringRectangle[]{toMetering(focus)} : null;
        mAeRegions = metering != null && mMaxAeRegions > 0 ? new MeteringRectangle[]{toMetering(metering)} : null;
        CameraCaptureSession session = mSession;
        CaptureRequest.Builder builder = mPreviewBuilder;
        if (session == null || builder == null)
            return;
        fillRequest(builder);
        try {
            if (trigger || focus == null) {
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, focus == null ? CameraMetadata.CONTROL_AF_TRIGGER_CANCEL : CameraMetadata.CONTROL_AF_TRIGGER_START);
                session.capture(builder.build(), mCaptureCallback, mHandler);
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            }
            session.setRepeatingRequest(builder.build(), mCaptureCallback, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            FJLog.error(TAG, "Regions not applied", e);
        }
    }

    /** Frames of the preview: focus states, flash metering and the exposure the sensor used. */
    final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            onPreviewFrame();
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
            if (af != null) {
                switch (af) {
                    case CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN:
                        reportFocus(CameraFocusStateEnum.PROGRESS, false);
                        break;
                    case CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED:
                        reportFocus(CameraFocusStateEnum.SUCCEED, false);
                        break;
                    case CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                        reportFocus(CameraFocusStateEnum.FAILED, false);
                        break;
                    case CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN:
                        reportFocus(CameraFocusStateEnum.PROGRESS, true);
                        break;
                    case CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                        reportFocus(CameraFocusStateEnum.SUCCEED, true);
                        break;
                    case CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                        reportFocus(CameraFocusStateEnum.FAILED, true);
                        break;
                }
            }
            if (mPrecapture != 0) {
                Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                if (mPrecapture == 1 && (ae == null || ae == CameraMetadata.CONTROL_AE_STATE_PRECAPTURE
                        || ae == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED))
                    mPrecapture = 2;
                if (mPrecapture == 2 && (ae == null || ae != CameraMetadata.CONTROL_AE_STATE_PRECAPTURE))
                    mStillCapture.run();
            }
            long now = System.currentTimeMillis();
            Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            Long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Float aperture = result.get(CaptureResult.LENS_APERTURE);
            if (iso != null && exposure != null && now - mLastFrameInfo >= FRAME_INFO_INTERVAL) {
                mLastFrameInfo = now;
                final int i = iso;
                final long e = exposure;
                final float a = aperture != null ? aperture : 0f;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCameraCallback != null)
                            mCameraCallback.onCamera2FrameResult(i, e, a);
                    }
                });
            }
        }
    };

    /**
     * A still to the JPEG reader; with flash the exposure is metered first.
     */
    @Override
    protected void capturePhoto() {
        CameraCaptureSession session = mSession;
        CaptureRequest.Builder builder = mPreviewBuilder;
        if (session == null || builder == null || mImageReader == null) {
            onPictureFailed(new IllegalStateException("No preview"));
            return;
        }
        if (getShotFlashMode() == PhotoCameraFlashModeEnum.OFF || mBurstActive) {
            captureStill();
            return;
        }
        try {
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            mPrecapture = 1;
            session.capture(builder.build(), mCaptureCallback, mHandler);
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            mHandler.postDelayed(mStillCapture, PRECAPTURE_TIMEOUT);
        } catch (CameraAccessException | IllegalStateException e) {
            mPrecapture = 0;
            onPictureFailed(e);
        }
    }

    private final Runnable mStillCapture = new Runnable() {
        @Override
        public void run() {
            if (mPrecapture == 0)
                return;
            mPrecapture = 0;
            mHandler.removeCallbacks(this);
            captureStill();
        }
    };

    private void captureStill() {
        try {
            CaptureRequest.Builder builder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            fillRequest(builder);
            mSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    onPictureFailed(new IllegalStateException("Capture failed, reason " + failure.getReason()));
                }
            }, mHandler);
        } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
            onPictureFailed(e);
        }
    }

    private final ImageReader.OnImageAvailableListener mOnImageAvailable = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            if (image == null)
                return;
            try {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                onPictureTaken(data);
            } finally {
                image.close();
            }
        }
    };

    /** Records from the recorder's surface in a session shared with the preview. */
    @Override
    protected void beginRecording() {
        if (mDevice == null || mPreviewSurface == null)
            return;
        MediaRecorder recorder = new MediaRecorder();
        int fastest = mFastestFps != null ? mFastestFps.getUpper() : 0;
        if (!prepareRecorder(recorder, MediaRecorder.VideoSource.SURFACE, getCameraNumber(), fastest, null))
            return;
        mRecorder = recorder;
        Surface preview = mPreviewSurface;
        mPreviewSurface = null;
        closeSession();
        mPreviewSurface = preview;
        createSession(Arrays.asList(preview, recorder.getSurface()), true);
    }

    @Override
    protected void endRecording() {
        if (mDevice != null && !mStates.contains(CameraStateEnum.CLOSING))
            startPreview();
    }
}
