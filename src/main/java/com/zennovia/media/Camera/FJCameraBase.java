/*
 * An abstract base that holds the camera logic shared by both platform camera APIs, leaving five
 * hooks to the subclasses: applySettings, applyRegions, capturePhoto, beginRecording and
 * endRecording. Template settings are read from SharedPreferences in Get and written back by each
 * setter through setProperty; once init has filled the capability fields, onDeviceKnown brings
 * every setting back into what the device offers and picks the photo and preview sizes. A photo
 * goes takePhoto, startCountdown, capturePhoto, then back through onPictureTaken or
 * onPictureFailed to savePhoto. A video goes startRecording, beginRecording, prepareRecorder,
 * startRecorder, then stopRecording and endRecording. Touch focus maps screen points to sensor
 * fractions for applyRegions, and a delayed mFocusReset on mMainHandler undoes it.
 */
package com.zennovia.media.Camera;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.WindowManager;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Callbacks.CameraCallback;
import com.zennovia.media.Camera.Callbacks.PhotoCallback;
import com.zennovia.media.Camera.Callbacks.VideoRecorderCallback;
import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraEffectEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraExposureStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraFocusEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraFocusStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPositionEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPreviewGridEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPropertyEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraSupportEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTimerEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTypeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraVideoSizeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraVideoSpeedEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraWBalanceEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.PhotoCameraFlashModeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.VideoCameraFlashModeEnum;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.media.Camera.Interfaces.IFJVideoCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What FJCamera (camera2) and FJCameraLegacy (android.hardware.Camera) do alike: the template
 * settings and their persistence, the countdown, photo and burst bookkeeping with the files,
 * EXIF and media server notice, the recorder set-up and timer, and the focus/metering regions.
 * Every callback reaches the UI on the main thread.
 */
abstract class FJCameraBase implements IFJPhotoCamera, IFJVideoCamera {
    /**
     * Built from the runtime class, so log lines name the concrete subclass and not this base.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * onPictureTaken ends a burst once this many frames are saved, and also reports it to
     * onTakeBurstPhoto as the burst's total.
     */
    protected static final int BURST_MAX_ITEMS = 30;
    /** Milliseconds between burst shots, also handed to the media server for the burst group. */
    protected static final int BURST_INTERVAL = 200;
    /**
     * Error codes passed to onTakePhotoError and onRecorderError; ERROR_STORAGE serves both paths
     * whenever no output file could be had or the photo could not be written.
     */
    protected static final int ERROR_STORAGE = 1000;
    protected static final int ERROR_START = 1001;
    protected static final int ERROR_STOP = 1002;
    protected static final int ERROR_RECORDER = 1003;
    protected static final int ERROR_PAUSE = 1004;
    protected static final int ERROR_RESUME = 1005;
    /**
     * choosePreviewSize skips any preview size wider or taller than these bounds.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    protected final Context mContext;
    /**
     * Every UI callback, countdown tick, burst shot, record-time tick and focus reset is posted
     * here, so they all run on the main thread; the removeCallbacks calls work only because this
     * same handler posts them.
     */
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * INITIALIZED means the capability fields belong to mPosition and is dropped whenever the
     * position changes; PREVIEW gates photos, recording and touch focus; OPENED decides whether
     * setCameraPosition reopens the camera.
     */
    protected final EnumSet<CameraStateEnum> mStates = EnumSet.noneOf(CameraStateEnum.class);
    protected CameraCallback mCameraCallback;
    protected PhotoCallback mPhotoCallback;
    protected VideoRecorderCallback mRecorderCallback;
    protected TextureView mTextureView;
    protected SurfaceView mSurfaceView;

    // Template settings
    private boolean mTemplateLoaded;
    /**
     * The template whose stored values are loaded; it goes with every read and write of a setting,
     * so each template keeps its own values.
     */
    private String mTemplateId;
    /**
     * Decides which size the preview must match in choosePreviewSize, whether RECORD_AUDIO is
     * asked for, and whether the torch may be lit.
     */
    protected CameraTypeEnum mCameraType = CameraTypeEnum.VIDEO_CAMERA;
    protected CameraPositionEnum mPosition = CameraPositionEnum.BACK_CAMERA;
    protected CameraTimerEnum mCountdown = CameraTimerEnum.OFF;
    protected CameraPreviewGridEnum mGrid = CameraPreviewGridEnum.NONE;
    protected boolean mHdr;
    protected boolean mBurst;
    protected boolean mAutoExposure = true;
    protected boolean mAutoExposureLock;
    protected boolean mAutoWBalanceLock;
    protected boolean mStabilization;
    protected PhotoCameraFlashModeEnum mPhotoFlash = PhotoCameraFlashModeEnum.OFF;
    protected VideoCameraFlashModeEnum mVideoFlash = VideoCameraFlashModeEnum.OFF;
    protected CameraWBalanceEnum mWBalance = CameraWBalanceEnum.AUTO;
    protected CameraEffectEnum mEffect = CameraEffectEnum.NONE;
    protected CameraVideoSpeedEnum mVideoSpeed = CameraVideoSpeedEnum.SPEED_NORMAL;
    /**
     * Null until a template is loaded, or when the device offers no video size; startRecording
     * then refuses to record.
     */
    protected CameraVideoSizeEnum mVideoSize;
    /**
     * Never read from a template; onDeviceKnown picks CONTINUOUS, then AUTO, then null when the
     * current mode is not offered.
     */
    protected CameraFocusEnum mFocus;
    /**
     * Null means no manual distance; otherwise it is clamped into mFocusDistanceRange.
     */
    protected Float mFocusDistance;
    /**
     * Always within mCompensationRange after onDeviceKnown and every setter, so 0 when the device
     * offers no compensation.
     */
    protected int mCompensation;
    protected int mExposureIso;
    /**
     * Kept inside mExposureTimeRange; onDeviceKnown replaces a value outside it with the range's
     * value nearest 33333333.
     */
    protected long mExposureTime;
    /**
     * Touch-focus brightness in compensation steps for manual exposure, turned into an ISO by
     * getGainedIso; every setAutoExposure call puts it back to 0.
     */
    protected int mManualGain;
    /**
     * Always between 1 and mMaxZoom after onDeviceKnown or setZoom.
     */
    protected float mZoom = 1f;
    protected Size mPhotoSize;
    /**
     * The photo size reduced by its greatest common divisor, e.g. 4x3 for 4000x3000; it is the key
     * into mPhotoRatios and is what the PHOTORATIO setting stores.
     */
    protected Size mPhotoRatio;
    protected Size mPreviewSize;

    // What the device offers, filled by init()
    protected final EnumSet<CameraSupportEnum> mSupport = EnumSet.noneOf(CameraSupportEnum.class);
    /**
     * Filled by init(); setters for focus, white balance, effect, photo flash and video size
     * ignore any value that is not in these collections.
     */
    protected final HashSet<CameraFocusEnum> mFocusModes = new HashSet<>();
    protected final HashSet<CameraWBalanceEnum> mWBalanceModes = new HashSet<>();
    protected final HashSet<CameraEffectEnum> mEffects = new HashSet<>();
    protected final HashSet<PhotoCameraFlashModeEnum> mPhotoFlashModes = new HashSet<>();
    protected final List<Size> mPhotoSizes = new ArrayList<>();
    protected final List<Size> mPreviewSizes = new ArrayList<>();
    /**
     * Reduced ratio to the largest offered photo size of that ratio, rebuilt by onDeviceKnown from
     * mPhotoSizes.
     */
    protected final Map<Size, Size> mPhotoRatios = new HashMap<>();
    /**
     * A TreeMap in enum order, so lastKey() yields the greatest enum constant offered, which
     * onDeviceKnown uses as the fallback video size.
     */
    protected final TreeMap<CameraVideoSizeEnum, Size> mVideoSizes = new TreeMap<>();
    /**
     * Null when the device gives no range; setExposureTime then does nothing, and the same holds
     * for mIsoRange with setExposureIso.
     */
    protected Range<Long> mExposureTimeRange;
    protected Range<Integer> mIsoRange;
    protected final List<String> mIsoValues = new ArrayList<>();
    /**
     * Starts at 0..0, so clamping keeps the compensation at 0 until a device range is set, and
     * getFocusExposureGainRange falls back to its own range.
     */
    protected Range<Integer> mCompensationRange = new Range<>(0, 0);
    /**
     * Size of one compensation step; getGainedIso uses it as a power of two per step and takes 1/3
     * when it is not positive.
     */
    protected double mCompensationStep;
    protected Range<Float> mFocusDistanceRange;
    /**
     * Upper bound for mZoom; the lower bound is always 1.
     */
    protected float mMaxZoom = 1f;
    protected Rect mActiveArray;
    /**
     * Used with the display rotation by getPreviewRotation and with the device rotation by
     * getCaptureOrientation.
     */
    protected int mSensorOrientation;
    /**
     * Flips the sign of the rotation in both orientation methods and mirrors the x axis in
     * regionOnSensor.
     */
    protected boolean mFrontFacing;

    // Capture state
    private Runnable mCountdownAction;
    /**
     * SystemClock.uptimeMillis() at which the countdown action runs; each tick measures the time
     * left against it.
     */
    private long mCountdownEnd;
    /**
     * Set when a capture or recording starts, then read by savePhoto for EXIF and by
     * prepareRecorder for the orientation hint.
     */
    protected int mCaptureOrientation;
    protected Location mCaptureLocation;
    /**
     * Volatile, like mBurstActive, so a flag written on one thread is seen by capture results that
     * come in on another.
     */
    protected volatile boolean mPhotoPending;
    protected volatile boolean mBurstActive;
    /**
     * Frames of the current burst delivered so far; it numbers the files from 1 and is reset by
     * beginBurst.
     */
    private int mBurstCount;
    /**
     * Folder name shared by all frames of one burst, built from the local date and time to the
     * second.
     */
    private String mBurstFolder;
    /**
     * Non-null from the subclass's set-up until stopRecording or a failed start releases it; while
     * non-null, startRecording does nothing.
     */
    protected MediaRecorder mRecorder;
    protected File mVideoFile;
    /**
     * Set from startRecording's argument for prepareRecorder, which then leaves out the audio
     * source.
     */
    private boolean mMute;
    /**
     * True only after MediaRecorder.start() succeeded; stopRecording calls stop() only in that
     * case.
     */
    private boolean mRecording;
    private boolean mRecordingPaused;
    /**
     * Milliseconds recorded in segments already closed by pause; the running segment is measured
     * from mSegmentStart.
     */
    private long mRecordedMs;
    private long mSegmentStart;
    /**
     * Preview frames since the last onPreviewStarting, counted by onPreviewFrame.
     */
    protected int mFrames;

    // Focus and metering
    private volatile Rect mScreenPreview;
    /**
     * Screen rectangles shown to the UI, sized with the active region widths; the focus and
     * metering regions sent to the device are rebuilt around their centres with the plain widths.
     */
    private Rect mFocusRect;
    private Rect mExposureRect;
    /**
     * True from startFocus until mFocusReset runs; reportFocus and the update methods check it.
     */
    private boolean mFocusActive;
    /**
     * While true, scheduleFocusReset posts nothing, so a touch focus stays until resumeTriggers.
     */
    private boolean mTriggersSuspended;
    /**
     * The last focus state passed on, used to drop repeats and by getFocusLock; cleared wherever
     * the next state must be reported even when it repeats.
     */
    private volatile CameraFocusStateEnum mLastFocusState;

    protected FJCameraBase(Context context) {
        mContext = context;
    }

    // API specific parts

    /** Pushes the current settings to the device. */
    protected abstract void applySettings();

    /** Regions as fractions of the sensor's field of view, null for the default; trigger starts an auto focus. */
    protected abstract void applyRegions(RectF focus, RectF metering, boolean trigger);

    /** Captures one still; the JPEG comes back through onPictureTaken. */
    protected abstract void capturePhoto();

    /** Prepares mRecorder (through prepareRecorder) and starts it (through startRecorder). */
    protected abstract void beginRecording();

    /** Gives the camera back to the preview once mRecorder is released. */
    protected abstract void endRecording();

    @Override
    public Context getContext() {
        return mContext;
    }

    // Template

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IFJCameraBase> T Get(String templateId, Class<?> cameraClass) {
        // Only IFJPhotoCamera.class gives a photo camera; any other class, IFJVideoCamera or not,
        // gives a video camera.
        CameraTypeEnum type = cameraClass == IFJPhotoCamera.class ? CameraTypeEnum.PHOTO_CAMERA : CameraTypeEnum.VIDEO_CAMERA;
        // The template is read again on the first call, or when the type or the template id
        // changes; a repeated call with the same pair keeps the settings in memory.
        if (!mTemplateLoaded || type != mCameraType || !TextUtils.equals(templateId, mTemplateId)) {
            mTemplateLoaded = true;
            mTemplateId = templateId;
            mCameraType = type;
            loadTemplate();
        }
        // Returns this same instance cast to whatever type the caller asks for; a wrong type fails
        // only at the caller's assignment.
        return (T) this;
    }

    /**
     * Reads every stored template setting with its default and throws away the photo size, so
     * onDeviceKnown picks it again from the ratio.
     */
    private void loadTemplate() {
        // The preferences not bound to a position; onDeviceKnown writes device data to the
        // per-position preferences instead.
        SharedPreferences prefs = FJCameraHelper.GetCameraPreferences(mContext, null);
        String id = mTemplateId;
        CameraPositionEnum position = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.POSITION, CameraPositionEnum.BACK_CAMERA, id);
        // A different position makes the capabilities in memory belong to the wrong camera, so
        // INITIALIZED is dropped before the position is replaced.
        if (position != mPosition)
            mStates.remove(CameraStateEnum.INITIALIZED);
        mPosition = position;
        mCountdown = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.TIMER, CameraTimerEnum.OFF, id);
        mGrid = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.GRID, CameraPreviewGridEnum.NONE, id);
        mHdr = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.HDR, false, id);
        mBurst = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.BURST, false, id);
        mAutoExposure = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.AUTOEXPOSURE, true, id);
        mPhotoFlash = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.PHOTOFLASHMODE, PhotoCameraFlashModeEnum.OFF, id);
        mVideoFlash = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.VIDEOFLASHMODE, VideoCameraFlashModeEnum.OFF, id);
        mWBalance = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.WBALANCEMODE, CameraWBalanceEnum.AUTO, id);
        mEffect = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.EFFECT, CameraEffectEnum.NONE, id);
        mVideoSpeed = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.VIDEOSPEED, CameraVideoSpeedEnum.SPEED_NORMAL, id);
        mVideoSize = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.VIDEOSIZE, CameraVideoSizeEnum.CAM_SIZE_1080P, id);
        // The ratio is stored as text; Size.parseSize accepts a width and height joined by 'x' or
        // '*' and throws on anything else.
        String ratio = FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.PHOTORATIO, (String) null, id);
        mPhotoRatio = ratio != null ? Size.parseSize(ratio) : null;
        mPhotoSize = null;
        // With capabilities already known, the loaded values are brought into range now; otherwise
        // onDeviceKnown runs later, once init() has filled them.
        if (mStates.contains(CameraStateEnum.INITIALIZED))
            onDeviceKnown();
    }

    /**
     * Persists a template setting and tells the UI, which re-enables the option bound to it.
     */
    protected void setProperty(final CameraPropertyEnum property, final Object oldValue, final Object newValue) {
        // The value is stored at once on the calling thread; only the callback waits for the main
        // thread.
        FJCameraHelper.SetPropery(FJCameraHelper.GetCameraPreferences(mContext, null), property.name(), newValue, mTemplateId);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null)
                    mCameraCallback.onPropertyChanged(property, oldValue, newValue);
            }
        });
    }

    /**
     * Called by init() once the capabilities are filled: settings the device lacks fall back, the
     * photo ratios go to the position's preferences and the preview size is chosen.
     */
    protected void onDeviceKnown() {
        if (!mWBalanceModes.contains(mWBalance))
            mWBalance = CameraWBalanceEnum.AUTO;
        if (!mEffects.contains(mEffect))
            mEffect = CameraEffectEnum.NONE;
        if (!mSupport.contains(CameraSupportEnum.MANUAL_EXPOSURE) && !mSupport.contains(CameraSupportEnum.LEGACY_MANUAL_ISO))
            mAutoExposure = true;
        // Also catches a null mFocus, since the set holds no null; with neither CONTINUOUS nor
        // AUTO offered, mFocus stays null.
        if (!mFocusModes.contains(mFocus))
            mFocus = mFocusModes.contains(CameraFocusEnum.CONTINUOUS) ? CameraFocusEnum.CONTINUOUS :
                    mFocusModes.contains(CameraFocusEnum.AUTO) ? CameraFocusEnum.AUTO : null;
        // An unset or unsupported size becomes the greatest key offered, or null when the map is
        // empty.
        if (mVideoSize == null || !mVideoSizes.containsKey(mVideoSize))
            mVideoSize = mVideoSizes.isEmpty() ? null : mVideoSizes.lastKey();
        // An ISO outside the range drops to the range's lowest value.
        if (mIsoRange != null && !mIsoRange.contains(mExposureIso))
            mExposureIso = mIsoRange.getLower();
        if (mExposureTimeRange != null && !mExposureTimeRange.contains(mExposureTime))
            mExposureTime = mExposureTimeRange.clamp(33333333L);
        // Clamped even when unchanged, so a value from another camera cannot pass the new range.
        mCompensation = mCompensationRange.clamp(mCompensation);
        mZoom = Math.min(Math.max(mZoom, 1f), mMaxZoom);

        // Photo ratios, each with the largest size of that ratio; the largest size gives the default
        mPhotoRatios.clear();
        // Example: sizes 4000x3000, 1920x1080 and 3840x2160 give ratios 4x3 to 4000x3000 and 16x9
        // to 3840x2160, since 3840x2160 has the larger area; largest becomes 4000x3000.
        Size largest = null;
        for (Size size : mPhotoSizes) {
            Size ratio = ratioOf(size);
            Size known = mPhotoRatios.get(ratio);
            if (known == null || area(size) > area(known))
                mPhotoRatios.put(ratio, size);
            if (largest == null || area(size) > area(largest))
                largest = size;
        }
        // Each entry is kept as text such as "4x3:4000x3000", since Size.toString() writes width x
        // height.
        HashSet<String> ratios = new HashSet<>();
        for (Map.Entry<Size, Size> entry : mPhotoRatios.entrySet())
            ratios.add(entry.getKey() + ":" + entry.getValue());
        // These entries go to the preferences of the current position, not to the template.
        SharedPreferences camPrefs = FJCameraHelper.GetCameraPreferences(mContext, mPosition);
        FJCameraHelper.SetPropery(camPrefs, FJCameraHelper.PHOTO_RATIOS, ratios, null);
        // The largest size's ratio is written as the default, so a settings screen can show one
        // even before a ratio is chosen.
        if (largest != null)
            FJCameraHelper.SetPropery(camPrefs, CameraPropertyEnum.PHOTORATIO.name(), ratioOf(largest).toString(), FJCameraHelper.DEFAULT);
        // The settings screen's choice (PhotoRatioPreference) comes before the device default
        String chosen = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                mPosition == CameraPositionEnum.BACK_CAMERA ? "photoratio_back" : "photoratio_front", null);
        // The screen's choice is used only when the template gave no ratio and the device offers
        // the chosen one.
        if (mPhotoRatio == null && chosen != null && mPhotoRatios.containsKey(Size.parseSize(chosen)))
            mPhotoRatio = Size.parseSize(chosen);
        // A photo size still offered is kept; otherwise the largest size of the chosen ratio, or
        // the largest size of all when the ratio is unset or unknown.
        if (mPhotoSize == null || !mPhotoSizes.contains(mPhotoSize))
            mPhotoSize = mPhotoRatio != null && mPhotoRatios.containsKey(mPhotoRatio) ? mPhotoRatios.get(mPhotoRatio) : largest;
        // The ratio is always derived again from the size, so the two agree; both stay null when
        // the device offers no photo sizes.
        mPhotoRatio = mPhotoSize != null ? ratioOf(mPhotoSize) : null;
        // The preview is chosen last because it matches the photo or video size just settled.
        choosePreviewSize();
    }

    /** The largest preview size of the capture's ratio within 1920x1080. */
    protected void choosePreviewSize() {
        // The size the preview must match: the photo size for a photo camera, the video size's
        // Size for a video camera, or null when neither is set.
        Size target = mCameraType == CameraTypeEnum.PHOTO_CAMERA ? mPhotoSize :
                mVideoSize != null ? mVideoSize.getSize() : null;
        Size best = null;
        Size fallback = null;
        for (Size size : mPreviewSizes) {
            // Sizes over 1920x1080 in either dimension are never considered, even when they match
            // the ratio.
            if (size.getWidth() > MAX_PREVIEW_WIDTH || size.getHeight() > MAX_PREVIEW_HEIGHT)
                continue;
            if (fallback == null || area(size) > area(fallback))
                fallback = size;
            // Ratios are compared by cross multiplication in long, so no rounding and no int
            // overflow: 1440x1080 against 4000x3000 gives 1440*3000 = 1080*4000 = 4320000, a
            // match.
            if (target != null && (long) size.getWidth() * target.getHeight() == (long) size.getHeight() * target.getWidth()
                    && (best == null || area(size) > area(best)))
                best = size;
        }
        // Order of choice: the largest matching size, else the largest within bounds, else the
        // first listed size, else null when the list is empty.
        mPreviewSize = best != null ? best : fallback != null ? fallback : mPreviewSizes.isEmpty() ? null : mPreviewSizes.get(0);
    }

    /**
     * Reduces a size by the greatest common divisor, found by Euclid's loop below.
     */
    private static Size ratioOf(Size size) {
        int a = size.getWidth();
        int b = size.getHeight();
        // Example 1920x1080: remainders go 1080, 840, 240, 120, 0, leaving a = 120, so the ratio
        // is 16x9.
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        // a is 0 only when both sides are 0; the size is then returned as it is instead of
        // dividing by zero.
        return a == 0 ? size : new Size(size.getWidth() / a, size.getHeight() / a);
    }

    /**
     * Computed in long because a width times a height can exceed an int.
     */
    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    /**
     * True when the permissions the camera type needs (and storage for its files) are granted;
     * otherwise asks the UI for them.
     */
    protected boolean checkPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        if (!hasPermission(Manifest.permission.CAMERA))
            missing.add(Manifest.permission.CAMERA);
        if (mCameraType == CameraTypeEnum.VIDEO_CAMERA && !hasPermission(Manifest.permission.RECORD_AUDIO))
            missing.add(Manifest.permission.RECORD_AUDIO);
        // Storage is asked for both camera types, since photos and videos are written to files
        // alike.
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With nothing missing, true is returned and nothing is posted.
        if (missing.isEmpty())
            return true;
        // On a missing permission the request is only posted to the UI and false is returned at
        // once, so the caller has to try again after the grant.
        final String[] permissions = missing.toArray(new String[0]);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null)
                    mCameraCallback.onSecurityPermissionsNeeded(permissions);
            }
        });
        return false;
    }

    protected boolean hasPermission(String permission) {
        // Checked for this process's own pid and uid through the Context.
        return mContext.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    protected void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /** A new preview: its frames are counted again and its place on the screen is asked for. */
    protected void onPreviewStarting() {
        // Resetting the count lets onFirstFramesPassed fire again for each new preview, and
        // clearing the focus state lets its first report through.
        mFrames = 0;
        mLastFocusState = null;
        post(new Runnable() {
            @Override
            public void run() {
                // Posted, since updateScreenPreview asks the UI for its rectangle through the
                // callback.
                updateScreenPreview();
            }
        });
    }

    /** Counts preview frames; the UI's cover goes once the first frames have passed. */
    protected void onPreviewFrame() {
        // The pre-increment fires exactly on the third frame; the count only grows from there
        // until the next onPreviewStarting.
        if (++mFrames == 3)
            post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraCallback != null)
                        mCameraCallback.onFirstFramesPassed();
                }
            });
    }

    /** Rotation of the sensor image on the screen, the front camera's mirror left aside. */
    protected int getPreviewRotation() {
        // Display.getRotation() returns 0 to 3, so times 90 it is 0, 90, 180 or 270 degrees.
        int display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        // Example: back sensor at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0; front
        // sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0.
        return mFrontFacing ? (mSensorOrientation + display) % 360 : (mSensorOrientation - display + 360) % 360;
    }

    /** Orientation of a photo or video taken with the device turned by rotation degrees. */
    protected int getCaptureOrientation(int rotation) {
        // The app counts the device rotation counter-clockwise (FJSensorActivity); the sensor formula needs it clockwise.
        int degrees = (360 - ((rotation + 45) / 90 * 90) % 360) % 360;
        // The device rotation is first rounded to the nearest quarter: 80 becomes (80 + 45) / 90 *
        // 90 = 90, so degrees = 270, and a back sensor at 90 gives (90 + 270) % 360 = 0; 350
        // rounds to 360, giving degrees 0.
        return mFrontFacing ? (mSensorOrientation - degrees + 360) % 360 : (mSensorOrientation + degrees) % 360;
    }

    /**
     * Ends everything that could still be running when capture closes: the countdown, a burst, a
     * pending photo (the UI still gets onAfterTakePhoto), a recording, and a touch focus.
     */
    protected void closeCapture() {
        cancelCountdown();
        cancelBurst();
        if (mPhotoPending) {
            mPhotoPending = false;
            postAfterTakePhoto();
        }
        if (mRecorder != null)
            stopRecording();
        // The pending reset is dropped and run now, so the UI's focus and metering markers close
        // at once; it sends regions to the device only while PREVIEW is still set.
        mMainHandler.removeCallbacks(mFocusReset);
        mFocusReset.run();
    }

    // Getters and setters shared by both APIs

    @Override
    public void setCameraCallback(CameraCallback cameraCallback) {
        mCameraCallback = cameraCallback;
    }

    @Override
    public CameraCallback getCameraCallback() {
        return mCameraCallback;
    }

    @Override
    public void setPhotoCallback(PhotoCallback photoCallback) {
        mPhotoCallback = photoCallback;
    }

    @Override
    public PhotoCallback getPhotoCallback() {
        return mPhotoCallback;
    }

    @Override
    public void setRecorderCallback(VideoRecorderCallback recorderCallback) {
        mRecorderCallback = recorderCallback;
    }

    @Override
    public VideoRecorderCallback getRecorderCallback() {
        return mRecorderCallback;
    }

    @Override
    public TextureView getPreviewTexture() {
        return mTextureView;
    }

    @Override
    public SurfaceView getPreviewSurfaceView() {
        return mSurfaceView;
    }

    @Override
    public void setPreviewTexture(TextureView textureView) {
        mTextureView = textureView;
    }

    @Override
    public void setPreviewSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    @Override
    public EnumSet<CameraStateEnum> getStates() {
        // The live set is returned, not a copy, so a caller changing it changes the camera's own
        // state.
        return mStates;
    }

    @Override
    public CameraTypeEnum getCameraType() {
        return mCameraType;
    }

    @Override
    public CameraPositionEnum getCameraPosition() {
        return mPosition;
    }

    /**
     * An open camera is closed and opened again on the other position, with its preview.
     */
    @Override
    public void setCameraPosition(CameraPositionEnum cameraPosition) {
        // The states are captured before close(), which the flags show to be needed to reopen the
        // camera and restart the preview afterwards.
        if (cameraPosition == mPosition)
            return;
        boolean reopen = mStates.contains(CameraStateEnum.OPENED);
        boolean preview = mStates.contains(CameraStateEnum.PREVIEW);
        if (reopen)
            close();
        CameraPositionEnum old = mPosition;
        mPosition = cameraPosition;
        // The capabilities in memory belong to the old camera, and the photo size is cleared so
        // onDeviceKnown picks one from the new camera's list.
        mStates.remove(CameraStateEnum.INITIALIZED);
        mPhotoSize = null;
        setProperty(CameraPropertyEnum.POSITION, old, cameraPosition);
        if (reopen) {
            open();
            // The preview restarts only when it ran before and open() left the camera OPENED.
            if (preview && mStates.contains(CameraStateEnum.OPENED))
                startPreview();
        }
    }

    @Override
    public boolean hasSupport(CameraSupportEnum cameraSupport) {
        return mSupport.contains(cameraSupport);
    }

    @Override
    public HashSet<CameraFocusEnum> getAvailableFocusModes() {
        // The live set filled by init(), not a copy; the same holds for the other capability
        // getters below.
        return mFocusModes;
    }

    @Override
    public HashSet<CameraWBalanceEnum> getAvailableWBalanceModes() {
        return mWBalanceModes;
    }

    @Override
    public HashSet<CameraEffectEnum> getAvailableEffects() {
        return mEffects;
    }

    @Override
    public HashSet<PhotoCameraFlashModeEnum> getAvailablePhotoFlashModes() {
        return mPhotoFlashModes;
    }

    @Override
    public Range<Long> getExposureTimeRange() {
        return mExposureTimeRange;
    }

    @Override
    public Range<Integer> getExposureIsoRange() {
        return mIsoRange;
    }

    @Override
    public Range<Integer> getCompensationRange() {
        return mCompensationRange;
    }

    @Override
    public double getCompensationStep() {
        return mCompensationStep;
    }

    @Override
    public Range<Float> getFocusDistanceRange() {
        return mFocusDistanceRange;
    }

    @Override
    public float getMaxZoom() {
        return mMaxZoom;
    }

    @Override
    public Rect getActiveArraysize() {
        return mActiveArray;
    }

    @Override
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    @Override
    public FJCameraHelper.CameraFocusEnum getFocus() {
        return mFocus;
    }

    @Override
    public void setFocus(CameraFocusEnum focus) {
        // An unsupported mode is ignored; the focus mode is pushed to the device but not stored in
        // the template.
        if (!mFocusModes.contains(focus))
            return;
        mFocus = focus;
        applySettings();
    }

    @Override
    public Float getFocusDistance() {
        return mFocusDistance;
    }

    @Override
    public void setFocusDistance(Float focusDistance) {
        // Null clears the manual distance; with no range known, every value also clears it.
        mFocusDistance = focusDistance == null || mFocusDistanceRange == null ? null : mFocusDistanceRange.clamp(focusDistance);
        // A manual distance switches to MANUAL focus only when the device offers it; otherwise the
        // mode stays as it was.
        if (mFocusDistance != null && mFocusModes.contains(CameraFocusEnum.MANUAL))
            mFocus = CameraFocusEnum.MANUAL;
        applySettings();
    }

    @Override
    public boolean getAutoExposure() {
        return mAutoExposure;
    }

    @Override
    public void setAutoExposure(boolean autoExposure) {
        boolean old = mAutoExposure;
        // && binds tighter than ||, so a request for manual exposure is honoured only when
        // MANUAL_EXPOSURE or LEGACY_MANUAL_ISO is offered; otherwise mAutoExposure stays true.
        mAutoExposure = autoExposure || !mSupport.contains(CameraSupportEnum.MANUAL_EXPOSURE)
                && !mSupport.contains(CameraSupportEnum.LEGACY_MANUAL_ISO);
        mManualGain = 0;
        applySettings();
        // The stored and reported value is the one in effect, which may differ from the request.
        setProperty(CameraPropertyEnum.AUTOEXPOSURE, old, mAutoExposure);
    }

    @Override
    public int getExposureIso() {
        return mExposureIso;
    }

    @Override
    public List<String> getIsoValues() {
        return mIsoValues;
    }

    @Override
    public void setExposureIso(int exposureIso) {
        // Ignored when the device gave no ISO range; otherwise the value is clamped into it.
        if (mIsoRange == null)
            return;
        mExposureIso = mIsoRange.clamp(exposureIso);
        applySettings();
    }

    @Override
    public long getExposureTime() {
        return mExposureTime;
    }

    @Override
    public void setExposureTime(long exposureTime) {
        if (mExposureTimeRange == null)
            return;
        mExposureTime = mExposureTimeRange.clamp(exposureTime);
        applySettings();
    }

    @Override
    public int getCompensation() {
        return mCompensation;
    }

    @Override
    public void setCompensation(int compensation) {
        // Clamped, so with the default 0..0 range every value becomes 0.
        mCompensation = mCompensationRange.clamp(compensation);
        applySettings();
    }

    @Override
    public boolean getAutoExposureLock() {
        return mAutoExposureLock;
    }

    @Override
    public void setAutoExposureLock(boolean autoExposureLock) {
        mAutoExposureLock = autoExposureLock;
        applySettings();
    }

    @Override
    public boolean getAutoWBalanceLock() {
        return mAutoWBalanceLock;
    }

    @Override
    public void setAutoWBalanceLock(boolean autoWBalanceLock) {
        mAutoWBalanceLock = autoWBalanceLock;
        applySettings();
    }

    @Override
    public float getZoom() {
        return mZoom;
    }

    @Override
    public void setZoom(float zoom) {
        // Clamped to 1 at the low end and mMaxZoom at the high end.
        mZoom = Math.min(Math.max(zoom, 1f), mMaxZoom);
        applySettings();
    }

    @Override
    public CameraWBalanceEnum getWBalance() {
        return mWBalance;
    }

    @Override
    public void setWBalance(CameraWBalanceEnum wBalance) {
        // Unsupported modes are ignored and nothing is stored; the same rule holds for setEffect
        // and setPhotoFlashMode.
        if (!mWBalanceModes.contains(wBalance))
            return;
        CameraWBalanceEnum old = mWBalance;
        mWBalance = wBalance;
        applySettings();
        setProperty(CameraPropertyEnum.WBALANCEMODE, old, wBalance);
    }

    @Override
    public CameraEffectEnum getEffect() {
        return mEffect;
    }

    @Override
    public void setEffect(CameraEffectEnum effect) {
        if (!mEffects.contains(effect))
            return;
        CameraEffectEnum old = mEffect;
        mEffect = effect;
        applySettings();
        setProperty(CameraPropertyEnum.EFFECT, old, effect);
    }

    @Override
    public boolean getStabilization() {
        return mStabilization;
    }

    @Override
    public void setStabilization(boolean stabilization) {
        mStabilization = stabilization;
        applySettings();
    }

    @Override
    public CameraPreviewGridEnum getGrid() {
        return mGrid;
    }

    @Override
    public void setGrid(CameraPreviewGridEnum grid) {
        // The grid is not pushed to the device; it is only stored and reported.
        CameraPreviewGridEnum old = mGrid;
        mGrid = grid;
        setProperty(CameraPropertyEnum.GRID, old, grid);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(CameraPropertyEnum property) {
        // The default branch answers PHOTOFLASHMODE and any property not listed above, so an
        // unlisted property returns the photo flash mode.
        switch (property) {
            case POSITION:
                return (T) mPosition;
            case AUTOEXPOSURE:
                return (T) Boolean.valueOf(mAutoExposure);
            case BURST:
                return (T) Boolean.valueOf(mBurst);
            case GRID:
                return (T) mGrid;
            case HDR:
                return (T) Boolean.valueOf(mHdr);
            case PHOTORATIO:
                return (T) mPhotoRatio;
            case TIMER:
                return (T) mCountdown;
            case VIDEOSPEED:
                return (T) mVideoSpeed;
            case VIDEOSIZE:
                return (T) mVideoSize;
            case WBALANCEMODE:
                return (T) mWBalance;
            case EFFECT:
                return (T) mEffect;
            case VIDEOFLASHMODE:
                return (T) mVideoFlash;
            default:
                return (T) mPhotoFlash;
        }
    }

    // Photo settings

    @Override
    public boolean getHDREnable() {
        return mHdr;
    }

    /** HDR shoots without flash and single photos; the stored flash and burst come back without it. */
    @Override
    public void setHDREnable(boolean hdrEnable) {
        boolean old = mHdr;
        // A request is honoured only when the device supports HDR; the stored value is the one in
        // effect.
        mHdr = hdrEnable && mSupport.contains(CameraSupportEnum.HDR);
        applySettings();
        setProperty(CameraPropertyEnum.HDR, old, mHdr);
    }

    @Override
    public boolean getBurstEnable() {
        return mBurst;
    }

    @Override
    public void setBurstEnable(boolean burstEnable) {
        boolean old = mBurst;
        // Not pushed to the device; takePhoto reads mBurst when its countdown ends.
        mBurst = burstEnable;
        setProperty(CameraPropertyEnum.BURST, old, burstEnable);
    }

    @Override
    public PhotoCameraFlashModeEnum getPhotoFlashMode() {
        return mPhotoFlash;
    }

    @Override
    public void setPhotoFlashMode(PhotoCameraFlashModeEnum flashMode) {
        if (!mPhotoFlashModes.contains(flashMode))
            return;
        PhotoCameraFlashModeEnum old = mPhotoFlash;
        mPhotoFlash = flashMode;
        applySettings();
        setProperty(CameraPropertyEnum.PHOTOFLASHMODE, old, flashMode);
    }

    /** The flash mode a photo is taken with. */
    protected PhotoCameraFlashModeEnum getShotFlashMode() {
        // HDR or a device without flash always shoots with flash OFF, while mPhotoFlash itself
        // keeps the stored choice.
        return mHdr || !mSupport.contains(CameraSupportEnum.FLASH) ? PhotoCameraFlashModeEnum.OFF : mPhotoFlash;
    }

    /** True while the video torch is to be lit. */
    protected boolean getTorch() {
        // Lit only for a video camera with the video flash ON on a device with a flash.
        return mCameraType == CameraTypeEnum.VIDEO_CAMERA && mVideoFlash == VideoCameraFlashModeEnum.ON
                && mSupport.contains(CameraSupportEnum.FLASH);
    }

    @Override
    public Size getPhotoSize() {
        return mPhotoSize;
    }

    @Override
    public void setPhotoSize(Size photoSize) {
        // Only a size the device lists is taken; the PHOTORATIO change is reported with the old
        // and new ratios, not sizes.
        if (!mPhotoSizes.contains(photoSize))
            return;
        Size old = mPhotoRatio;
        mPhotoSize = photoSize;
        mPhotoRatio = ratioOf(photoSize);
        choosePreviewSize();
        setProperty(CameraPropertyEnum.PHOTORATIO, old, mPhotoRatio);
        // A running preview is restarted so it picks up the preview size just chosen for the new
        // ratio.
        if (mStates.contains(CameraStateEnum.PREVIEW))
            startPreview();
    }

    @Override
    public Size getPhotoRatio() {
        return mPhotoRatio;
    }

    @Override
    public void setPhotoRatio(Size photoRatio) {
        // A ratio becomes the largest size of that ratio; an unknown ratio is ignored.
        if (mPhotoRatios.containsKey(photoRatio))
            setPhotoSize(mPhotoRatios.get(photoRatio));
    }

    @Override
    public List<Size> getAvailablePhotoSizes() {
        return mPhotoSizes;
    }

    @Override
    public Map<Size, Size> getAvailablePhotoRatios() {
        return mPhotoRatios;
    }

    // Video settings

    @Override
    public CameraVideoSpeedEnum getVideoSpeed() {
        return mVideoSpeed;
    }

    /** Slow motion records at the camera's highest frame rate, without sound. */
    @Override
    public void setVideoSpeed(CameraVideoSpeedEnum videoSpeed) {
        CameraVideoSpeedEnum old = mVideoSpeed;
        // Not checked against the device; prepareRecorder reads it for the capture rate and the
        // sound.
        mVideoSpeed = videoSpeed;
        applySettings();
        setProperty(CameraPropertyEnum.VIDEOSPEED, old, videoSpeed);
    }

    @Override
    public CameraVideoSizeEnum getVideoSize() {
        return mVideoSize;
    }

    @Override
    public void setVideoSize(CameraVideoSizeEnum videoSize) {
        if (!mVideoSizes.containsKey(videoSize))
            return;
        CameraVideoSizeEnum old = mVideoSize;
        mVideoSize = videoSize;
        choosePreviewSize();
        setProperty(CameraPropertyEnum.VIDEOSIZE, old, videoSize);
        // A running preview is restarted to use the preview size matching the new video size.
        if (mStates.contains(CameraStateEnum.PREVIEW))
            startPreview();
    }

    @Override
    public Map<CameraVideoSizeEnum, Size> getAvailableVideoSizes() {
        return mVideoSizes;
    }

    @Override
    public VideoCameraFlashModeEnum getVideoFlashMode() {
        return mVideoFlash;
    }

    @Override
    public void setVideoFlashMode(VideoCameraFlashModeEnum videoFlashMode) {
        VideoCameraFlashModeEnum old = mVideoFlash;
        mVideoFlash = videoFlashMode;
        applySettings();
        setProperty(CameraPropertyEnum.VIDEOFLASHMODE, old, videoFlashMode);
    }

    // Countdown

    @Override
    public CameraTimerEnum getCountdown() {
        return mCountdown;
    }

    @Override
    public void setCountdown(CameraTimerEnum countdown) {
        CameraTimerEnum old = mCountdown;
        mCountdown = countdown;
        setProperty(CameraPropertyEnum.TIMER, old, countdown);
    }

    @Override
    public boolean activeCountdown() {
        return mCountdownAction != null;
    }

    @Override
    public void cancelCountdown() {
        if (mCountdownAction == null)
            return;
        mCountdownAction = null;
        mMainHandler.removeCallbacks(mCountdownTick);
        if (mCameraCallback != null)
            mCameraCallback.onCountdownExpired(true);
    }

    /** Runs action at once, or when the countdown set ends; ticks come once a second. */
    private void startCountdown(Runnable action) {
        // The helper's length is taken in milliseconds, as it is added to uptimeMillis; 0 means no
        // countdown, and the action then runs on the caller's thread.
        long length = FJCameraHelper.GetCountdown(mCountdown);
        if (length == 0) {
            action.run();
            return;
        }
        mCountdownAction = action;
        mCountdownEnd = SystemClock.uptimeMillis() + length;
        if (mCameraCallback != null)
            mCameraCallback.onCountdownStart();
        // The first tick runs at once on the caller's thread and reports the full length; later
        // ticks run on the main handler.
        mCountdownTick.run();
    }

    /**
     * One tick of the countdown: reports the time left, or, once it has run out, clears the action
     * and runs it.
     */
    private final Runnable mCountdownTick = new Runnable() {
        @Override
        public void run() {
            // Read into a local, since a cancel clears the field and a tick already posted must
            // then do nothing.
            Runnable action = mCountdownAction;
            if (action == null)
                return;
            long left = mCountdownEnd - SystemClock.uptimeMillis();
            if (left <= 0) {
                mCountdownAction = null;
                if (mCameraCallback != null)
                    mCameraCallback.onCountdownExpired(false);
                action.run();
            } else {
                if (mCameraCallback != null)
                    mCameraCallback.onCountdownTick(left);
                // Waits at most a second and never past the end: 2500 ms left ticks at 1500 and
                // 500, then fires the action after the last 500.
                mMainHandler.postDelayed(this, Math.min(1000, left));
            }
        }
    };

    // Photo

    /**
     * A single photo, or a burst when burst is on (and HDR off), after the countdown.
     */
    @Override
    public void takePhoto(final int rotation, final Location location) {
        // Ignored unless the preview runs and no photo, burst or countdown is already in progress.
        if (!mStates.contains(CameraStateEnum.PREVIEW) || mPhotoPending || mBurstActive || activeCountdown())
            return;
        startCountdown(new Runnable() {
            @Override
            public void run() {
                // Burst and HDR are read when the countdown ends, so a change during the countdown
                // counts.
                if (mBurst && !mHdr) {
                    beginBurst(rotation, location);
                } else {
                    mCaptureOrientation = getCaptureOrientation(rotation);
                    mCaptureLocation = location;
                    mPhotoPending = true;
                    postBeforeTakePhoto(false);
                    capturePhoto();
                }
            }
        });
    }

    @Override
    public void takePhotoBurst(int rotation, Location location) {
        // Takes a burst at once whatever mBurst says, under the same guards as takePhoto but
        // without a countdown.
        if (!mStates.contains(CameraStateEnum.PREVIEW) || mPhotoPending || mBurstActive || activeCountdown())
            return;
        beginBurst(rotation, location);
    }

    /**
     * Starts a burst: fixes the orientation and location for all its frames, resets the frame
     * count and names the folder.
     */
    private void beginBurst(int rotation, Location location) {
        mCaptureOrientation = getCaptureOrientation(rotation);
        mCaptureLocation = location;
        mBurstCount = 0;
        mBurstFolder = "BURST_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The media server reports a burst under its folder, so the folder is announced, once and
        // before its frames are written.
        File folder = FJSysMedia.getMediaStorageDir(mBurstFolder, true);
        if (folder != null)
            FJSysMedia.addMediaServerNotification(mContext, folder.getPath(), BURST_INTERVAL);
        // Set before capturePhoto, so onPictureTaken saves the returned JPEG as a burst frame and
        // not as a single photo.
        mBurstActive = true;
        postBeforeTakePhoto(true);
        capturePhoto();
    }

    @Override
    public boolean activeBurst() {
        return mBurstActive;
    }

    @Override
    public void cancelBurst() {
        if (!mBurstActive)
            return;
        mBurstActive = false;
        // Only a shot still waiting on the handler is dropped; a JPEG already in flight arrives
        // with both flags false and onPictureTaken ignores it.
        mMainHandler.removeCallbacks(mBurstShot);
        postAfterTakePhoto();
    }

    /**
     * The next burst frame, posted by onPictureTaken; it checks the flag again since a cancel may
     * come between the post and the run.
     */
    private final Runnable mBurstShot = new Runnable() {
        @Override
        public void run() {
            if (mBurstActive)
                capturePhoto();
        }
    };

    /**
     * Saves the JPEG the camera delivered: the pending photo, or the next burst frame (numbered
     * from 1 in the burst's folder), whose next shot then follows.
     */
    protected void onPictureTaken(byte[] data) {
        if (mBurstActive) {
            // The count is bumped before saving, so frames are numbered from 1.
            final int count = ++mBurstCount;
            boolean saved = savePhoto(data, FJSysMedia.GetOutputPhotoBurstFile(mBurstFolder, count), false);
            post(new Runnable() {
                @Override
                public void run() {
                    if (mPhotoCallback != null)
                        mPhotoCallback.onTakeBurstPhoto(count, BURST_MAX_ITEMS);
                }
            });
            // The burst stops on a failed save or once the count reaches 30; otherwise the next
            // shot waits 200 ms after this save. The stop is posted, so cancelBurst runs on the
            // main thread.
            if (!saved || count >= BURST_MAX_ITEMS)
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelBurst();
                    }
                });
            else
                mMainHandler.postDelayed(mBurstShot, BURST_INTERVAL);
        } else if (mPhotoPending) {
            // The flag is cleared before saving, so a second JPEG for the same shot is ignored.
            mPhotoPending = false;
            // The result is not needed here; savePhoto reports its own errors.
            savePhoto(data, FJSysMedia.GetOutputPhotoFile(), true);
            postAfterTakePhoto();
        }
    }

    /** Ends the pending photo after the device failed it. */
    protected void onPictureFailed(Exception e) {
        if (mBurstActive) {
            // A failed burst frame ends the burst without an error callback; the UI gets only
            // onAfterTakePhoto from cancelBurst.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cancelBurst();
                }
            });
        } else if (mPhotoPending) {
            mPhotoPending = false;
            postPhotoError(ERROR_START, e);
            postAfterTakePhoto();
        }
    }

    /**
     * Writes the JPEG with its orientation and location in EXIF; a photo (not a burst frame) is
     * announced to the media server first, so the server knows it as the camera's when it sees the
     * file written.
     */
    private boolean savePhoto(byte[] data, File file, boolean announce) {
        // No file means no media storage; this is reported as ERROR_STORAGE and the frame or photo
        // is lost.
        if (file == null) {
            postPhotoError(ERROR_STORAGE, new IOException("No media storage"));
            return false;
        }
        // Only single photos are announced per file; a burst's folder was already announced by
        // beginBurst.
        if (announce)
            FJSysMedia.addMediaServerNotification(mContext, file.getPath(), 0);
        // try-with-resources closes the stream whether or not the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            postPhotoError(ERROR_STORAGE, e);
            return false;
        }
        // The tags are collected first and written only after the JPEG is on disk, since
        // ExifInterface reads and rewrites an existing file.
        HashMap<String, String> exif = new HashMap<>();
        FJSysMedia.addPhotoOrientationToExif(exif, mCaptureOrientation);
        FJSysMedia.addGeoLocationToExif(exif, mCaptureLocation);
        try {
            ExifInterface exifInterface = new ExifInterface(file.getPath());
            for (Map.Entry<String, String> tag : exif.entrySet())
                exifInterface.setAttribute(tag.getKey(), tag.getValue());
            exifInterface.saveAttributes();
        } catch (IOException e) {
            // A failed EXIF write is only logged; the photo still counts as saved, so a burst goes
            // on.
            FJLog.error(TAG, "EXIF not written to " + file, e);
        }
        return true;
    }

    private void postBeforeTakePhoto(final boolean burst) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mPhotoCallback != null)
                    mPhotoCallback.onBeforeTakePhoto(burst);
            }
        });
    }

    private void postAfterTakePhoto() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mPhotoCallback != null)
                    mPhotoCallback.onAfterTakePhoto();
            }
        });
    }

    private void postPhotoError(final int what, final Exception e) {
        // Logged on the calling thread; the callback follows on the main thread.
        FJLog.error(TAG, "Photo failed " + what, e);
        post(new Runnable() {
            @Override
            public void run() {
                if (mPhotoCallback != null)
                    mPhotoCallback.onTakePhotoError(what, e);
            }
        });
    }

    // Video

    @Override
    public boolean isRecording() {
        // False while paused, even though the recording is still open.
        return mRecording && !mRecordingPaused;
    }

    @Override
    public boolean isRecordingPaused() {
        return mRecordingPaused;
    }

    /**
     * Records to a new video file after the countdown; mute (or slow motion) records no sound.
     */
    @Override
    public void startRecording(final int orientationHint, final Location location, final boolean mute) {
        // Ignored unless the preview runs, no recorder exists and no countdown is active.
        if (!mStates.contains(CameraStateEnum.PREVIEW) || mRecorder != null || activeCountdown())
            return;
        // A missing video size fails at once, before any countdown.
        if (mVideoSize == null) {
            recorderError(ERROR_START, new IllegalStateException("No recording profile"));
            return;
        }
        startCountdown(new Runnable() {
            @Override
            public void run() {
                mCaptureOrientation = getCaptureOrientation(orientationHint);
                mCaptureLocation = location;
                mMute = mute;
                postRecorder(new RecorderEvent() {
                    @Override
                    public void on(VideoRecorderCallback callback) {
                        callback.onBeforeStartRecording();
                    }
                });
                beginRecording();
            }
        });
    }

    /**
     * Configures the recorder for the chosen video size from the camera's CamcorderProfile.
     * previewDisplay is the legacy preview; captureRate the frame rate of slow motion.
     */
    protected boolean prepareRecorder(MediaRecorder recorder, int videoSource, int cameraId, int captureRate, Surface previewDisplay) {
        // The profile for this camera and the chosen size's quality gives the format, bit rates,
        // frame rate, codecs and frame size.
        CamcorderProfile profile = CamcorderProfile.get(cameraId, mVideoSize.getQuality());
        // The file is made to suit the profile's container format.
        mVideoFile = FJSysMedia.GetOutputVideoFile(profile.fileFormat);
        if (mVideoFile == null) {
            recorderError(ERROR_STORAGE, new IOException("No media storage"));
            return false;
        }
        // Sound is recorded only at normal speed, when not muted and with RECORD_AUDIO granted;
        // slow motion is always silent.
        boolean audio = !mMute && mVideoSpeed == CameraVideoSpeedEnum.SPEED_NORMAL && hasPermission(Manifest.permission.RECORD_AUDIO);
        // MediaRecorder needs its sources set before setOutputFormat and the sizes, rates and
        // encoders after it, all before prepare(); the order below follows that.
        try {
            if (audio)
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(videoSource);
            recorder.setOutputFormat(profile.fileFormat);
            recorder.setOutputFile(mVideoFile.getPath());
            recorder.setVideoEncodingBitRate(profile.videoBitRate);
            recorder.setVideoFrameRate(profile.videoFrameRate);
            // Frames are captured faster than the profile plays them, which slows the video: 120
            // captured against 30 played gives a quarter speed.
            if (mVideoSpeed == CameraVideoSpeedEnum.SPEED_LOW && captureRate > profile.videoFrameRate)
                recorder.setCaptureRate(captureRate);
            recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            recorder.setVideoEncoder(profile.videoCodec);
            if (audio) {
                recorder.setAudioEncodingBitRate(profile.audioBitRate);
                recorder.setAudioChannels(profile.audioChannels);
                recorder.setAudioSamplingRate(profile.audioSampleRate);
                recorder.setAudioEncoder(profile.audioCodec);
            }
            recorder.setOrientationHint(mCaptureOrientation);
            // MediaRecorder takes the location as floats, so the coordinates lose precision.
            if (mCaptureLocation != null)
                recorder.setLocation((float) mCaptureLocation.getLatitude(), (float) mCaptureLocation.getLongitude());
            if (previewDisplay != null)
                recorder.setPreviewDisplay(previewDisplay);
            // A recorder error during recording is reported and then ends the recording through
            // stopRecording, which keeps a file only if stop() succeeds.
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    recorderError(ERROR_RECORDER, new RuntimeException("Recorder error " + what + "/" + extra));
                    stopRecording();
                }
            });
            recorder.prepare();
            return true;
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorderError(ERROR_START, e);
            return false;
        }
    }

    /** Starts the prepared mRecorder; its file is announced to the media server before. */
    protected void startRecorder() {
        // Needs mRecorder prepared and mVideoFile set, both by prepareRecorder; the file is
        // announced before the first frame is written.
        FJSysMedia.addMediaServerNotification(mContext, mVideoFile.getPath(), 0);
        try {
            mRecorder.start();
        } catch (RuntimeException e) {
            // A failed start releases and forgets the recorder, then endRecording gives the camera
            // back to the preview.
            mRecorder.release();
            mRecorder = null;
            recorderError(ERROR_START, e);
            endRecording();
            return;
        }
        // The recording flags change only after start() succeeded, so stopRecording knows whether
        // there is anything to stop.
        mRecording = true;
        mRecordingPaused = false;
        mRecordedMs = 0;
        mSegmentStart = SystemClock.uptimeMillis();
        // The first tick runs as soon as the main thread gets to it and reports 0 seconds.
        mMainHandler.post(mRecordTick);
        postRecorder(new RecorderEvent() {
            @Override
            public void on(VideoRecorderCallback callback) {
                callback.onStartRecording();
            }
        });
    }

    @Override
    public void stopRecording() {
        if (mRecorder == null)
            return;
        postRecorder(new RecorderEvent() {
            @Override
            public void on(VideoRecorderCallback callback) {
                callback.onBeforeStopRecording();
            }
        });
        // The time ticks stop before the recorder does.
        mMainHandler.removeCallbacks(mRecordTick);
        boolean saved = true;
        try {
            // stop() is called only on a started recorder; MediaRecorder.stop() throws when it has
            // received no valid data, in which case the file is deleted and ERROR_STOP reported.
            if (mRecording)
                mRecorder.stop();
        } catch (RuntimeException e) {
            saved = false;
            mVideoFile.delete();
            recorderError(ERROR_STOP, e);
        }
        // Reset and release free the recorder, and nulling it lets startRecording run again.
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
        // Captured before the flag is cleared, so the stop callback can tell a started recording
        // from one that never began.
        boolean started = mRecording;
        mRecording = false;
        mRecordingPaused = false;
        // endRecording runs with mRecorder already null, after the recorder is released.
        endRecording();
        // onStopRecording comes only for a recording that started and ended with its file kept.
        if (saved && started) {
            postRecorder(new RecorderEvent() {
                @Override
                public void on(VideoRecorderCallback callback) {
                    callback.onStopRecording();
                }
            });
        }
    }

    @Override
    public void pauseRecording() {
        if (!mRecording || mRecordingPaused)
            return;
        postRecorder(new RecorderEvent() {
            @Override
            public void on(VideoRecorderCallback callback) {
                callback.onBeforePauseRecording();
            }
        });
        try {
            // MediaRecorder.pause() needs Android 7 (API 24); below that the exception takes the
            // same error path as a failed pause.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                throw new IllegalStateException("Pause needs Android 7");
            mRecorder.pause();
        } catch (RuntimeException e) {
            recorderError(ERROR_PAUSE, e);
            // After a failed pause the recording goes on and the flags stay unchanged.
            return;
        }
        mRecordingPaused = true;
        // The closed segment's time is added: a segment started at 10000 ms uptime and paused at
        // 25000 adds 15000.
        mRecordedMs += SystemClock.uptimeMillis() - mSegmentStart;
        // No ticks while paused; resumeRecording posts them again.
        mMainHandler.removeCallbacks(mRecordTick);
        postRecorder(new RecorderEvent() {
            @Override
            public void on(VideoRecorderCallback callback) {
                callback.onPauseRecording();
            }
        });
    }

    @Override
    public void resumeRecording() {
        if (!mRecordingPaused)
            return;
        postRecorder(new RecorderEvent() {
            @Override
            public void on(VideoRecorderCallback callback) {
                callback.onBeforeResumeRecording();
            }
        });
        try {
            mRecorder.resume();
        } catch (RuntimeException e) {
            recorderError(ERROR_RESUME, e);
            return;
        }
        mRecordingPaused = false;
        // A new segment starts here; the time already recorded stays in mRecordedMs.
        mSegmentStart = SystemClock.uptimeMillis();
        mMainHandler.post(mRecordTick);
        postRecorder(new RecorderEvent() {
            @Override
            public void on(VideoRecorderCallback callback) {
                callback.onResumeRecording();
            }
        });
    }

    /** Recorded seconds, once a second while recording. */
    private final Runnable mRecordTick = new Runnable() {
        @Override
        public void run() {
            // Example: 15000 ms from earlier segments plus 4500 ms of this one gives 19 seconds,
            // rounded down.
            final long seconds = (mRecordedMs + SystemClock.uptimeMillis() - mSegmentStart) / 1000;
            if (mRecorderCallback != null)
                mRecorderCallback.onUpdateRecordTime(seconds, 0);
            // Reposts itself every second until pause or stop removes it.
            mMainHandler.postDelayed(this, 1000);
        }
    };

    protected void recorderError(final int what, final Exception e) {
        FJLog.error(TAG, "Recorder error " + what, e);
        postRecorder(new RecorderEvent() {
            @Override
            public void on(VideoRecorderCallback callback) {
                callback.onRecorderError(what, e);
            }
        });
    }

    /**
     * Lets each recorder callback be posted through postRecorder with a single null check.
     */
    private interface RecorderEvent {
        void on(VideoRecorderCallback callback);
    }

    private void postRecorder(final RecorderEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the runnable runs, so one set or cleared in the
                // meantime is the one used.
                if (mRecorderCallback != null)
                    event.on(mRecorderCallback);
            }
        });
    }

    // Focus and metering

    /** The preview's place on the screen, asked of the UI when the preview starts. */
    protected void updateScreenPreview() {
        // Runs the UI callback on the caller's thread; without a callback the last rectangle
        // stays.
        if (mCameraCallback != null)
            mScreenPreview = mCameraCallback.onGetScreenPreviewSize();
    }

    /**
     * Focuses and meters on a point of the screen; the focus returns to the continuous mode
     * after FJCameraConsts.getAutoFocusResetDelay().
     */
    @Override
    public void startFocus(PointF point, boolean skipRegionChecks) {
        if (!mStates.contains(CameraStateEnum.PREVIEW))
            return;
        // The rectangle is asked for again, so a preview that moved or resized is used.
        updateScreenPreview();
        // A touch outside the preview is ignored unless skipRegionChecks; the point is truncated
        // to whole pixels.
        if (mScreenPreview == null || mScreenPreview.isEmpty() ||
                (!skipRegionChecks && !mScreenPreview.contains((int) point.x, (int) point.y)))
            return;
        mFocusActive = true;
        mLastFocusState = null;
        // The screen rectangles use the active widths for the UI's markers; the device regions
        // below use the plain widths around the same point.
        mFocusRect = regionOnScreen(point, FJCameraConsts.getActiveAutoFocusRegionWidth());
        mExposureRect = regionOnScreen(point, FJCameraConsts.getActiveMeteringRegionWidth());
        reportFocus(CameraFocusStateEnum.STARTING, false);
        reportExposure(CameraExposureStateEnum.STARTING);
        // The trigger starts an auto focus on the new region.
        applyRegions(regionOnSensor(regionOnScreen(point, FJCameraConsts.getAutoFocusRegionWidth())),
                regionOnSensor(regionOnScreen(point, FJCameraConsts.getMeteringRegionWidth())), true);
        scheduleFocusReset();
    }

    @Override
    public void updateFocusTriggers(PointF point) {
        // Updates only while a touch focus is active; the metering region stays where it was and
        // the focus is triggered again.
        if (!mFocusActive || mScreenPreview == null)
            return;
        mFocusRect = regionOnScreen(point, FJCameraConsts.getActiveAutoFocusRegionWidth());
        mLastFocusState = null;
        reportFocus(CameraFocusStateEnum.UPDATE, false);
        applyRegions(regionOnSensor(regionOnScreen(point, FJCameraConsts.getAutoFocusRegionWidth())),
                regionOnSensor(regionOnScreen(new PointF(mExposureRect.exactCenterX(), mExposureRect.exactCenterY()),
                        FJCameraConsts.getMeteringRegionWidth())), true);
        scheduleFocusReset();
    }

    @Override
    public void updateExposureTriggers(PointF point) {
        if (!mFocusActive || mScreenPreview == null)
            return;
        // Moves only the metering; the focus region is rebuilt from the current focus rectangle's
        // centre and no new focus is triggered.
        mExposureRect = regionOnScreen(point, FJCameraConsts.getActiveMeteringRegionWidth());
        reportExposure(CameraExposureStateEnum.UPDATE);
        applyRegions(regionOnSensor(regionOnScreen(new PointF(mFocusRect.exactCenterX(), mFocusRect.exactCenterY()),
                FJCameraConsts.getAutoFocusRegionWidth())),
                regionOnSensor(regionOnScreen(point, FJCameraConsts.getMeteringRegionWidth())), false);
        scheduleFocusReset();
    }

    @Override
    public void suspendTriggers() {
        // The pending reset is removed, so the touch focus lasts until resumeTriggers schedules it
        // again.
        mTriggersSuspended = true;
        mMainHandler.removeCallbacks(mFocusReset);
    }

    @Override
    public void resumeTriggers() {
        mTriggersSuspended = false;
        if (mFocusActive)
            scheduleFocusReset();
    }

    @Override
    public boolean getFocusLock() {
        // The focus counts as locked only while a touch focus is active and its last reported
        // state is SUCCEED or FAILED.
        return mFocusActive && (mLastFocusState == CameraFocusStateEnum.SUCCEED || mLastFocusState == CameraFocusStateEnum.FAILED);
    }

    private void scheduleFocusReset() {
        // Any earlier reset is dropped first, so each touch or change restarts the full delay.
        mMainHandler.removeCallbacks(mFocusReset);
        if (!mTriggersSuspended)
            mMainHandler.postDelayed(mFocusReset, FJCameraConsts.getAutoFocusResetDelay());
    }

    /**
     * Ends a touch focus: reports CLOSE for focus and exposure and gives the device its default
     * regions back.
     */
    private final Runnable mFocusReset = new Runnable() {
        @Override
        public void run() {
            if (!mFocusActive)
                return;
            mFocusActive = false;
            reportFocus(CameraFocusStateEnum.CLOSE, false);
            reportExposure(CameraExposureStateEnum.CLOSE);
            // Cleared after the CLOSE report, so the next state is passed on even if it is CLOSE
            // again.
            mLastFocusState = null;
            // Default regions are sent only while the preview runs.
            if (mStates.contains(CameraStateEnum.PREVIEW))
                applyRegions(null, null, false);
        }
    };

    protected boolean isFocusActive() {
        return mFocusActive;
    }

    /**
     * The auto focus state the device reports: the touched region while a touch focus runs,
     * otherwise the passive ring in the middle of the preview. A repeated state is not reported.
     */
    protected void reportFocus(final CameraFocusStateEnum state, boolean passive) {
        // Dropped: a repeat of the last state, a passive state during a touch focus, and an active
        // state other than CLOSE while no touch focus runs; CLOSE therefore gets through after
        // mFocusActive is cleared.
        if (state == mLastFocusState || (passive && mFocusActive) || (!passive && !mFocusActive && state != CameraFocusStateEnum.CLOSE))
            return;
        mLastFocusState = state;
        final boolean isPassive = passive;
        // Passive states point at a ring in the middle of the preview; active ones at a copy of
        // the focus rectangle, so a later touch cannot change what was posted.
        final Rect rect = passive ? (mScreenPreview == null ? null : regionOnScreen(
                new PointF(mScreenPreview.exactCenterX(), mScreenPreview.exactCenterY()), FJCameraConsts.getPassiveAutoFocusRegionWidth()))
                : mFocusRect == null ? null : new Rect(mFocusRect);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null)
                    mCameraCallback.onFocusStateChanged(state, isPassive, rect);
            }
        });
    }

    private void reportExposure(final CameraExposureStateEnum state) {
        // A copy, so later changes to mExposureRect do not reach a report already posted.
        final Rect rect = mExposureRect == null ? null : new Rect(mExposureRect);
        post(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null)
                    mCameraCallback.onExposureStateChanged(state, false, rect);
            }
        });
    }

    /** A square of width times the preview's shorter side around point, inside the preview. */
    private Rect regionOnScreen(PointF point, float width) {
        Rect preview = mScreenPreview;
        // Example: a preview 1080x1920 at (0,0) with width 0.2 gives side 216; a touch at (50,100)
        // gives left = max(0, min(-58, 864)) = 0 and top = max(0, min(-8, 1704)) = 0, keeping the
        // square inside the preview.
        int side = (int) (width * Math.min(preview.width(), preview.height()));
        int left = Math.max(preview.left, Math.min((int) point.x - side / 2, preview.right - side));
        int top = Math.max(preview.top, Math.min((int) point.y - side / 2, preview.bottom - side));
        return new Rect(left, top, left + side, top + side);
    }

    /** A region of the screen preview as fractions of the sensor's field of view. */
    private RectF regionOnSensor(Rect region) {
        Rect preview = mScreenPreview;
        // Each edge becomes a fraction of the preview, from 0 at its left or top to 1 at its right
        // or bottom.
        float l = (region.left - preview.left) / (float) preview.width();
        float t = (region.top - preview.top) / (float) preview.height();
        float r = (region.right - preview.left) / (float) preview.width();
        float b = (region.bottom - preview.top) / (float) preview.height();
        // The front camera's preview is mirrored, so the x fractions are flipped and swapped to
        // keep left below right.
        if (mFrontFacing) {
            float mirrored = 1 - r;
            r = 1 - l;
            l = mirrored;
        }
        // The screen fractions are rotated back into the sensor's frame; at 90, (0.1, 0.2, 0.3,
        // 0.4) becomes (0.2, 0.7, 0.4, 0.9).
        switch (getPreviewRotation()) {
            case 90:
                return new RectF(t, 1 - r, b, 1 - l);
            case 180:
                return new RectF(1 - r, 1 - b, 1 - l, 1 - t);
            case 270:
                return new RectF(1 - b, l, 1 - t, r);
            default:
                return new RectF(l, t, r, b);
        }
    }

    /** Touch focus brightness: the compensation in auto exposure, a gain on the ISO in manual. */
    @Override
    public boolean getFocusExposureGainActive() {
        // Active only during a touch focus, and only when the exposure mode has something to
        // adjust.
        return mFocusActive && (mAutoExposure ? mSupport.contains(CameraSupportEnum.COMPENSATION_EXPOSURE)
                : mSupport.contains(CameraSupportEnum.MANUAL_EXPOSURE));
    }

    @Override
    public Range<Integer> getFocusExposureGainRange() {
        // An empty compensation range, such as the default 0..0, is replaced by -6..6 for the
        // manual gain.
        return mCompensationRange.getLower() < mCompensationRange.getUpper() ? mCompensationRange : new Range<>(-6, 6);
    }

    @Override
    public int getFocusExposureGain() {
        // The compensation in auto exposure, the manual gain otherwise.
        return mAutoExposure ? mCompensation : mManualGain;
    }

    @Override
    public void setFocusExposureGain(int value) {
        if (!getFocusExposureGainActive())
            return;
        // Clamped into the same range that getFocusExposureGainRange reports.
        value = getFocusExposureGainRange().clamp(value);
        if (mAutoExposure)
            mCompensation = value;
        else
            mManualGain = value;
        applySettings();
        // Cleared so each COMPENSATION_CHANGE gets through even when the last state was one too.
        mLastFocusState = null;
        reportFocus(CameraFocusStateEnum.COMPENSATION_CHANGE, false);
        reportExposure(CameraExposureStateEnum.COMPENSATION_CHANGE);
        // A brightness change restarts the reset delay, keeping the touch focus open.
        scheduleFocusReset();
    }

    /** The manual ISO with the touch focus gain (in compensation steps) applied. */
    protected int getGainedIso() {
        // Takes 1/3 of a stop per step when the device gives no step.
        double step = mCompensationStep > 0 ? mCompensationStep : 1 / 3d;
        // Each step multiplies the ISO by 2 to the step size: ISO 100 with gain 3 and step 1/3
        // gives 200, gain -3 gives 50, then clamped into the range. mIsoRange must be non-null
        // here.
        return mIsoRange.clamp((int) Math.round(mExposureIso * Math.pow(2, mManualGain * step)));
    }
}
