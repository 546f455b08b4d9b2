/*
 * Keeps one process-wide camera module together with the choices that shape it: capture mode,
 * template (photo or video), camera class and facing. The template, class and facing are restored
 * from settings when the controller is built. getCamera creates the module lazily and resolves it
 * against the template and class; changing the capture mode, the type, or a facing whose support
 * differs releases the module, so the next getCamera builds a new one. Mode changes go through
 * postModeChange, which debounces them onto a main-looper handler, and applyMode then rewrites
 * template preferences and switches the template. Preview start, close and resume are gated on the
 * module's state set, and template or facing switches open a UI switch that camera callbacks in
 * handleCameraEvents close.
 */
package com.zennovia.camera.Factories;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.zennovia.camera.App;
import com.zennovia.camera.Helpers.SettingsHelper;
import com.zennovia.common.lifecycle.EventListener;
import com.zennovia.common.logging.Logger2;
import com.zennovia.core.camera.FallbackCamera;
import com.zennovia.core.camera.PrimaryCamera;
import com.zennovia.core.camera.common.CameraTypes;
import com.zennovia.core.camera.common.TemplateIds;
import com.zennovia.core.camera.devices.BaseCamera;
import com.zennovia.core.camera.devices.PhotoCamera;
import com.zennovia.core.camera.devices.VideoCamera;
import com.zennovia.events.CameraStickyEvent;
import com.zennovia.events.ViewFinderEvent;

import org.greenrobot.eventbus.Subscribe;

import java.util.HashSet;
import java.util.concurrent.Callable;

public class CameraController implements EventListener {
    private static final String TAG = CameraController.class.getSimpleName();
    /**
     * Created once by getInstance from the application context, so it does not hold on to an
     * activity.
     */
    private static CameraController instance = null;
    private final Context appContext;
    /**
     * Guards module creation and template, position and mode changes in getCamera, applyMode,
     * getMode, switchCamera, setCameraPosition and setTemplate; releaseCamera, closeCamera and the
     * preview methods read cameraModule without it.
     */
    private final Object lock = new Object();
    /**
     * Used as the obj of queued mode-change messages, so postModeChange can remove a message that
     * is still pending before it posts the next one.
     */
    private final Object modeToken = new Object();
    private CameraTypes.CameraMode captureMode;
    private BaseCamera cameraModule;
    private String templateId;
    private Class<? extends BaseCamera> cameraClass;
    private CameraTypes.CameraFacing cameraPosition;
    private boolean restartPending;
    private final Handler handler;
    /**
     * Tri-state cache for isPositionSupported: -1 means not yet queried, 1 supported and 0
     * unsupported. It is filled on the first query for each facing and is not reset afterwards.
     */
    private short backCameraSupport = -1;
    private short frontCameraSupport = -1;
    /**
     * getExtras returns this bundle itself, and it is cleared in onStop and onPause.
     */
    private Bundle extras;

    private CameraController(Context context) {
        this.appContext = context;
        // Handles only what == 1234, whose data bundle carries a ModeType name, so applyMode runs
        // on the main thread; any other message returns false and is left to other handling.
        handler = new Handler(this.appContext.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what != 1234)
                    return false;
                Bundle bundle = msg.getData();
                // The name was written by postModeChange from mode.toString().
                applyMode(CameraTypes.ModeType.valueOf(bundle.getString("mode")));
                return true;
            }
        });
        App.register(this);
        ViewRegistry.register(this);
        // Capture mode always starts as NORMAL; only template, class and facing come back from
        // SettingsHelper.
        captureMode = CameraTypes.CameraMode.NORMAL;
        templateId = SettingsHelper.getInstance(appContext).getLastTemplateID();
        cameraClass = SettingsHelper.getInstance(appContext).getLastCameraClass();
        cameraPosition = SettingsHelper.getInstance(appContext).getLastCameraPosition();
        extras = new Bundle();
    }

    /**
     * Synchronized on the class, so concurrent first calls create a single instance; the context
     * passed by any later call is ignored.
     */
    public synchronized static CameraController getInstance(Context context) {
        if (instance == null)
            instance = new CameraController(context.getApplicationContext());
        return instance;
    }

    /**
     * Nulling after release makes the next getCamera build a fresh module for the current capture
     * mode and facing.
     */
    private void releaseCamera() {
        if (cameraModule != null) {
            cameraModule.release();
            cameraModule = null;
        }
    }


    /**
     * Maps 0 to NORMAL, 1 to SECURE, 2 to IMAGE_CAPTURE and 3 to VIDEO_CAPTURE, and is true only
     * when that is the current capture mode. For example, with captureMode SECURE, 1 gives true
     * and 0 gives false; any other number gives false.
     */
    public boolean isModeSupported(int mode) {
        return (mode == 0 && getCaptureMode() == CameraTypes.CameraMode.NORMAL ||
                mode == 1 && getCaptureMode() == CameraTypes.CameraMode.SECURE ||
                mode == 2 && getCaptureMode() == CameraTypes.CameraMode.IMAGE_CAPTURE ||
                mode == 3 && getCaptureMode() == CameraTypes.CameraMode.VIDEO_CAPTURE);
    }

    public Bundle getExtras() {
        return extras;
    }

    /**
     * Debounces: a call removes any still-queued mode message before posting its own with a 300 ms
     * delay, so in a burst only the last mode is applied. For example, PHOTO_BURST at 0 ms and
     * VIDEO_NORMAL at 100 ms give a single applyMode(VIDEO_NORMAL) at about 400 ms.
     */
    public void postModeChange(CameraTypes.ModeType mode) {
        handler.removeCallbacksAndMessages(modeToken);
        // Passing modeToken as obj is what lets removeCallbacksAndMessages(modeToken) find this
        // message later.
        Message msg = handler.obtainMessage(1234, modeToken);
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode.toString());
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, 300);
    }

    /**
     * Does nothing unless the module reports PREVIEW. Photo modes are set on the live module when
     * the photo template is active; otherwise PHOTOMODE is written into the photo template for the
     * current facing and the template switches. Video modes always write the three video flags
     * into the video template.
     */
    public void applyMode(CameraTypes.ModeType modeType) {
        synchronized (lock) {
            PhotoCamera module = (PhotoCamera) getCamera();
            if (!module.getStates().contains(CameraTypes.CameraState.PREVIEW))
                return;
            switch (modeType) {
                case PHOTO_SINGLE:
                    // The mode goes straight to the running module here, and no preference is
                    // written.
                    if (templateId.equals(TemplateIds.PHOTO)) {
                        module.setPhotoMode(CameraTypes.PhotoMode.SINGLE);
                    } else {
                        // The write comes before setTemplate so the photo template already holds
                        // the chosen mode when it is resolved.
                        setEnumSetting(CameraTypes.CameraProperty.PHOTOMODE, CameraTypes.PhotoMode.SINGLE, TemplateIds.PHOTO);
                        setTemplate(TemplateIds.PHOTO);
                    }
                    break;
                case PHOTO_BURST:
                    if (templateId.equals(TemplateIds.PHOTO)) {
                        module.setPhotoMode(CameraTypes.PhotoMode.BURST);
                    } else {
                        setEnumSetting(CameraTypes.CameraProperty.PHOTOMODE, CameraTypes.PhotoMode.BURST, TemplateIds.PHOTO);
                        setTemplate(TemplateIds.PHOTO);
                    }
                    break;
                case PHOTO_HDR:
                    if (templateId.equals(TemplateIds.PHOTO)) {
                        module.setPhotoMode(CameraTypes.PhotoMode.HDR);
                    } else {
                        setEnumSetting(CameraTypes.CameraProperty.PHOTOMODE, CameraTypes.PhotoMode.HDR, TemplateIds.PHOTO);
                        setTemplate(TemplateIds.PHOTO);
                    }
                    break;
                case PHOTO_HDR_PLUS:
                    if (templateId.equals(TemplateIds.PHOTO)) {
                        module.setPhotoMode(CameraTypes.PhotoMode.PIXEL_ZSL);
                    } else {
                        setEnumSetting(CameraTypes.CameraProperty.PHOTOMODE, CameraTypes.PhotoMode.PIXEL_ZSL, TemplateIds.PHOTO);
                        setTemplate(TemplateIds.PHOTO);
                    }
                    break;
                case PHOTO_DNG:
                    if (templateId.equals(TemplateIds.PHOTO)) {
                        module.setPhotoMode(CameraTypes.PhotoMode.DNG);
                    } else {
                        setEnumSetting(CameraTypes.CameraProperty.PHOTOMODE, CameraTypes.PhotoMode.DNG, TemplateIds.PHOTO);
                        setTemplate(TemplateIds.PHOTO);
                    }
                    break;
                case PHOTO_PANORAMA:
                    if (templateId.equals(TemplateIds.PHOTO)) {
                        module.setPhotoMode(CameraTypes.PhotoMode.PANORAMA);
                    } else {
                        setEnumSetting(CameraTypes.CameraProperty.PHOTOMODE, CameraTypes.PhotoMode.PANORAMA, TemplateIds.PHOTO);
                        setTemplate(TemplateIds.PHOTO);
                    }
                    break;
                case VIDEO_NORMAL:
                    // The three flags are written together so that one combination is stored per
                    // mode: slow motion sets VIDEOSPEED to SPEED_LOW, time-lapse sets TIMELAPSE,
                    // high speed sets HIGH_SPEED, and normal leaves all three at their defaults.
                    setEnumSetting(CameraTypes.CameraProperty.VIDEOSPEED, CameraTypes.VideoSpeed.SPEED_NORMAL, TemplateIds.VIDEO);
                    setEnumSetting(CameraTypes.CameraProperty.TIMELAPSE, false, TemplateIds.VIDEO);
                    setEnumSetting(CameraTypes.CameraProperty.HIGH_SPEED, false, TemplateIds.VIDEO);
                    // The template does not change here, so the module is closed and initialized
                    // again after the flags change; setTemplate still posts its switch events.
                    if (templateId.equals(TemplateIds.VIDEO)) {
                        getCamera().close();
                        getCamera().initialize();
                    }
                    setTemplate(TemplateIds.VIDEO);
                    break;
                case VIDEO_HS:
                    setEnumSetting(CameraTypes.CameraProperty.VIDEOSPEED, CameraTypes.VideoSpeed.SPEED_NORMAL, TemplateIds.VIDEO);
                    setEnumSetting(CameraTypes.CameraProperty.TIMELAPSE, false, TemplateIds.VIDEO);
                    setEnumSetting(CameraTypes.CameraProperty.HIGH_SPEED, true, TemplateIds.VIDEO);
                    if (templateId.equals(TemplateIds.VIDEO)) {
                        getCamera().close();
                        getCamera().initialize();
                    }
                    setTemplate(TemplateIds.VIDEO);
                    break;
                case VIDEO_SLOWMOTION:
                    setEnumSetting(CameraTypes.CameraProperty.VIDEOSPEED, CameraTypes.VideoSpeed.SPEED_LOW, TemplateIds.VIDEO);
                    setEnumSetting(CameraTypes.CameraProperty.TIMELAPSE, false, TemplateIds.VIDEO);
                    setEnumSetting(CameraTypes.CameraProperty.HIGH_SPEED, false, TemplateIds.VIDEO);
                    if (templateId.equals(TemplateIds.VIDEO)) {
                        getCamera().close();
                        getCamera().initialize();
                    }
                    setTemplate(TemplateIds.VIDEO);
                    break;
                case VIDEO_TIMELAPSE:
                    setEnumSetting(CameraTypes.CameraProperty.VIDEOSPEED, CameraTypes.VideoSpeed.SPEED_NORMAL, TemplateIds.VIDEO);
                    setEnumSetting(CameraTypes.CameraProperty.TIMELAPSE, true, TemplateIds.VIDEO);
                    setEnumSetting(CameraTypes.CameraProperty.HIGH_SPEED, false, TemplateIds.VIDEO);
                    if (templateId.equals(TemplateIds.VIDEO)) {
                        getCamera().close();
                        getCamera().initialize();
                    }
                    setTemplate(TemplateIds.VIDEO);
                    break;
            }
        }
    }

    /**
     * Derives the mode from stored preferences, not from the live module. For photo, PHOTOMODE
     * maps onto ModeType, and SINGLE or any unlisted value gives PHOTO_SINGLE. For video the
     * checks run in order: any speed other than SPEED_NORMAL, then TIMELAPSE, then HIGH_SPEED. For
     * example, SPEED_LOW together with TIMELAPSE true reports VIDEO_SLOWMOTION.
     */
    public CameraTypes.ModeType getMode() {
        synchronized (lock) {
            if (templateId.equals(TemplateIds.PHOTO)) {
                switch (getEnumSetting(CameraTypes.CameraProperty.PHOTOMODE, CameraTypes.PhotoMode.SINGLE)) {
                    case PIXEL_ZSL:
                        return CameraTypes.ModeType.PHOTO_HDR_PLUS;
                    case HDR:
                        return CameraTypes.ModeType.PHOTO_HDR;
                    case BURST:
                        return CameraTypes.ModeType.PHOTO_BURST;
                    case DNG:
                        return CameraTypes.ModeType.PHOTO_DNG;
                    case PANORAMA:
                        return CameraTypes.ModeType.PHOTO_PANORAMA;
                    default:
                        return CameraTypes.ModeType.PHOTO_SINGLE;
                }
            } else {
                CameraTypes.VideoSpeed speed = getEnumSetting(CameraTypes.CameraProperty.VIDEOSPEED, CameraTypes.VideoSpeed.SPEED_NORMAL);
                if (speed != CameraTypes.VideoSpeed.SPEED_NORMAL) {
                    return CameraTypes.ModeType.VIDEO_SLOWMOTION;

                } else if (getEnumSetting(CameraTypes.CameraProperty.TIMELAPSE, false)) {
                    return CameraTypes.ModeType.VIDEO_TIMELAPSE;
                } else if (getEnumSetting(CameraTypes.CameraProperty.HIGH_SPEED, false)) {
                    // If HIGH_SPEED is stored while the app setting disallows it, the flag is
                    // cleared in the video template as a side effect and VIDEO_NORMAL is returned.
                    if (App.getSettings().getUseHighspeedSessionSizeInSlowmotion()) {
                        return CameraTypes.ModeType.VIDEO_HS;
                    } else {
                        setEnumSetting(CameraTypes.CameraProperty.HIGH_SPEED, false, TemplateIds.VIDEO);
                    }
                }
                return CameraTypes.ModeType.VIDEO_NORMAL;
            }
        }
    }

    /**
     * All four must hold: normal capture mode, back facing, photo class and an available camera
     * UI.
     */
    public boolean isPhotoBackCameraReady() {
        return captureMode == CameraTypes.CameraMode.NORMAL &&
                cameraPosition == CameraTypes.CameraFacing.BACK_CAMERA &&
                cameraClass == PhotoCamera.class &&
                App.getCameraUi().isAvailable();
    }

    /**
     * Releases the module, writes template and class through App.getSettings, then reads both back
     * from SettingsHelper so the fields match what was saved. Unlike setTemplate, it posts no
     * view-finder events.
     */
    public void setCameraType(CameraTypes.CameraType type) {
        releaseCamera();
        if (type == CameraTypes.CameraType.PHOTO_CAMERA) {
            App.getSettings().setLastTemplateID(TemplateIds.PHOTO);
            App.getSettings().setLastCameraClass(PhotoCamera.class);
        } else {
            App.getSettings().setLastTemplateID(TemplateIds.VIDEO);
            App.getSettings().setLastCameraClass(VideoCamera.class);
        }
        templateId = SettingsHelper.getInstance(appContext).getLastTemplateID();
        cameraClass = SettingsHelper.getInstance(appContext).getLastCameraClass();
    }

    /**
     * Setting the current mode is a no-op. Otherwise a live module whose own mode differs is
     * released, so getCamera rebuilds it with the new mode.
     */
    public void setCaptureMode(CameraTypes.CameraMode mode) {
        if (captureMode == mode)
            return;
        captureMode = mode;
        if (cameraModule != null && cameraModule.getCameraMode() != captureMode)
            releaseCamera();
    }

    public CameraTypes.CameraMode getCaptureMode() {
        return captureMode;
    }

    /**
     * PrimaryCamera is built when the current facing is supported and FallbackCamera otherwise;
     * that choice holds until the module is released. resolve then selects by the current template
     * and class on each call.
     */
    public <T extends BaseCamera> T getCamera() {
        synchronized (lock) {
            if (cameraModule == null) {
                if (isCurrentPositionSupported())
                    cameraModule = new PrimaryCamera(appContext, captureMode);
                else
                    cameraModule = new FallbackCamera(appContext, captureMode);
            }
            return cameraModule.resolve(templateId, cameraClass);
        }
    }

    public boolean isCurrentPositionSupported() {
        return isPositionSupported(cameraPosition);
    }

    /**
     * Queries CameraTypes at most once per facing and then answers from the cache; any facing
     * other than BACK_CAMERA or FRONT_CAMERA gives false.
     */
    public boolean isPositionSupported(CameraTypes.CameraFacing facing) {
        if (facing == CameraTypes.CameraFacing.BACK_CAMERA && backCameraSupport == -1) {
            backCameraSupport = CameraTypes.isFacingSupported(appContext, facing) ? (short) 1 : (short) 0;
        } else if (facing == CameraTypes.CameraFacing.FRONT_CAMERA && frontCameraSupport == -1) {
            frontCameraSupport = CameraTypes.isFacingSupported(appContext, facing) ? (short) 1 : (short) 0;
        }
        boolean supported = false;
        if(facing == CameraTypes.CameraFacing.BACK_CAMERA) {
            supported = (backCameraSupport == 1);
        } else if(facing == CameraTypes.CameraFacing.FRONT_CAMERA) {
            supported = (frontCameraSupport == 1);
        }
        return supported;
    }

    @Override
    public void onStop() {
        // onStop only clears extras, while onPause also closes the camera.
        extras.clear();
    }

    @Override
    public void onPause() {
        extras.clear();
        closeCamera();
    }

    /**
     * Tries initialize only when INITIALIZED is missing; an exception is logged and gives false.
     * The state is then checked again, so an initialize that returns without reaching INITIALIZED
     * also gives false.
     */
    public boolean ensureCameraReady() {
        if (!getCamera().getStates().contains(CameraTypes.CameraState.INITIALIZED)) {
            try {
                getCamera().initialize();
            } catch (Exception ex) {
                Logger2.error(TAG, ex.getMessage(), ex);
                return false;
            }
        }
        boolean ready = getCamera().getStates().contains(CameraTypes.CameraState.INITIALIZED);

        return ready;
    }

    /**
     * After prepareRestart, this call schedules a close and startPreviewNow one second later on
     * the main looper and returns true at once, before the preview starts. The flag is cleared, so
     * only this one call is delayed.
     */
    public boolean startPreview(final View view) {
        if (restartPending) {
            new Handler(appContext.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                    startPreviewNow(view);
                }
            }, 1000);
            restartPending = false;
            return true;
        } else {
            return startPreviewNow(view);
        }
    }

    /**
     * Creates the module through getCamera when none exists yet, before its states are read.
     */
    private boolean startPreviewNow(final View view) {
        // Returns false while the app blocks preview. While the module is CLOSING, a retry is
        // posted every 100 ms. Otherwise, when not already in PREVIEW and initialization succeeds,
        // an OPENED module is closed, the view is handed over as the kind the module uses, and the
        // module is opened. The view must match usesSurfaceView, or the cast fails.
        if (App.getAppState().isPreviewBlocked())
            return false;
        if (getCamera().getStates().contains(CameraTypes.CameraState.CLOSING)) {
            // Passing null clears every message and runnable on this handler, including a pending
            // postModeChange, so earlier retries are dropped and only one stays queued.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPreviewNow(view);
                }
            }, 100);
            return false;
        } else if (!cameraModule.getStates().contains(CameraTypes.CameraState.PREVIEW) && ensureCameraReady()) {
            if (cameraModule.getStates().contains(CameraTypes.CameraState.OPENED)) {
                cameraModule.close();
            }
            // Both views are cleared before one is set, so the module keeps no view from an
            // earlier start.
            cameraModule.setSurfaceView((SurfaceView) null);
            cameraModule.setTextureView((TextureView) null);
            if (cameraModule.usesSurfaceView()) {
                cameraModule.setSurfaceView((SurfaceView) view);
            } else {
                cameraModule.setTextureView((TextureView) view);
            }
            cameraModule.open();
            return true;
        }
        return false;
    }

    /**
     * Consumed by the next startPreview call only.
     */
    public void prepareRestart() {
        restartPending = true;
    }

    /**
     * Resumes only a module that exists and is neither CLOSED nor CLOSING.
     */
    public void resumeCamera() {
        if (cameraModule != null && !cameraModule.getStates().contains(CameraTypes.CameraState.CLOSED) && !cameraModule.getStates().contains(CameraTypes.CameraState.CLOSING)) {
            cameraModule.resume();
        }
    }

    /**
     * Same guard as resumeCamera. After closing, the module's facing is set to the current
     * position, which carries a switchCamera change into the next open.
     */
    public void closeCamera() {
        if (cameraModule != null && !cameraModule.getStates().contains(CameraTypes.CameraState.CLOSED) && !cameraModule.getStates().contains(CameraTypes.CameraState.CLOSING)) {
            cameraModule.close();
            cameraModule.setFacing(cameraPosition);
        }
    }

    /**
     * Toggles between back and front (any other facing becomes BACK_CAMERA) and saves the choice.
     * The module is released only when the two facings differ in support, since that decides
     * PrimaryCamera versus FallbackCamera; otherwise it is kept. View-finder events with 0 bracket
     * the change, and handleCameraEvents ends the switch begun here.
     */
    public void switchCamera() {
        synchronized (lock) {
            App.getCameraUi().beginSwitch();
            App.postEvent(new ViewFinderEvent(0, true));
            CameraTypes.CameraFacing oldPosition = cameraPosition;
            if (cameraPosition == CameraTypes.CameraFacing.BACK_CAMERA)
                cameraPosition = CameraTypes.CameraFacing.FRONT_CAMERA;
            else
                cameraPosition = CameraTypes.CameraFacing.BACK_CAMERA;
            App.getSettings().setLastCameraPosition(cameraPosition);
            if (isPositionSupported(oldPosition) != isPositionSupported(cameraPosition) && cameraModule != null) {
                cameraModule.release();
                cameraModule = null;
            }
            App.postEvent(new ViewFinderEvent(0, false));
        }
    }

    /**
     * Unlike switchCamera, this does not release the module or post view-finder events.
     */
    public void setCameraPosition(CameraTypes.CameraFacing position) {
        synchronized (lock) {
            this.cameraPosition = position;
            App.getSettings().setLastCameraPosition(cameraPosition);
        }
    }

    /**
     * Any id other than PHOTO selects VideoCamera. The module is not released; the next getCamera
     * resolves the new template and class. Events with 1 bracket the change.
     */
    public void setTemplate(String templateId) {
        synchronized (lock) {
            App.getCameraUi().beginSwitch();
            App.postEvent(new ViewFinderEvent(1, true));
            this.templateId = templateId;
            if (templateId.equals(TemplateIds.PHOTO))
                cameraClass = PhotoCamera.class;
            else
                cameraClass = VideoCamera.class;
            App.getSettings().setLastCameraClass(cameraClass);
            App.getSettings().setLastTemplateID(this.templateId);
            App.postEvent(new ViewFinderEvent(1, false));
        }
    }

    /**
     * Any class other than VideoCamera, null included, reports PHOTO_CAMERA.
     */
    public CameraTypes.CameraType getCameraType() {
        return cameraClass == VideoCamera.class ? CameraTypes.CameraType.VIDEO_CAMERA : CameraTypes.CameraType.PHOTO_CAMERA;
    }

    public CameraTypes.CameraFacing getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Reads from the current template's preferences, using the facing name as the section, or no
     * section when the facing is null.
     */
    private <T extends Enum<T>> T getEnumSetting(CameraTypes.CameraProperty key, T defaultValue, CameraTypes.CameraFacing cameraFacing) {
        String section = cameraFacing != null ? cameraFacing.toString() : null;
        T result = CameraTypes.readSetting(CameraTypes.getTemplatePreferences(appContext, templateId), key, defaultValue, section);
        return result;
    }

    private <T> T getEnumSetting(CameraTypes.CameraProperty key, T defaultValue, CameraTypes.CameraFacing cameraFacing) {
        String section = cameraFacing != null ? cameraFacing.toString() : null;
        T result = CameraTypes.readSetting(CameraTypes.getTemplatePreferences(appContext, templateId), key, defaultValue, section);
        return result;
    }

    /**
     * POSITION is read without a facing section because it selects the facing; every other enum
     * key is stored per facing.
     */
    public <T extends Enum<T>> T getEnumSetting(CameraTypes.CameraProperty key, T defaultValue) {
        CameraTypes.CameraFacing cameraFacing = cameraPosition;
        if (key == CameraTypes.CameraProperty.POSITION)
            cameraFacing = null;
        return getEnumSetting(key, defaultValue, cameraFacing);
    }

    /**
     * Non-enum values, such as the booleans getMode reads, always use the current facing's
     * section.
     */
    public <T> T getEnumSetting(CameraTypes.CameraProperty key, T defaultValue) {
        return getEnumSetting(key, defaultValue, cameraPosition);
    }

    /**
     * Writes to the given template, not the current one, which lets applyMode prepare a template
     * before switching to it.
     */
    public <T extends Enum<T>> void setEnumSetting(CameraTypes.CameraProperty key, T value, CameraTypes.CameraFacing cameraFacing, String templateId) {
        String section = cameraFacing != null ? cameraFacing.toString() : null;
        CameraTypes.writeSetting(CameraTypes.getTemplatePreferences(appContext, templateId), key, value, section);
    }

    /**
     * As when reading, POSITION is written without a facing section.
     */
    public <T extends Enum<T>> void setEnumSetting(CameraTypes.CameraProperty key, T value, String templateId) {
        CameraTypes.CameraFacing cameraFacing = cameraPosition;
        if (key == CameraTypes.CameraProperty.POSITION)
            cameraFacing = null;
        setEnumSetting(key, value, cameraFacing, templateId);
    }

    public <T> void setEnumSetting(CameraTypes.CameraProperty key, T value, CameraTypes.CameraFacing cameraFacing, String templateId) {
        String section = cameraFacing != null ? cameraFacing.toString() : null;
        CameraTypes.writeSetting(CameraTypes.getTemplatePreferences(appContext, templateId), key, value, section);
    }

    /**
     * Unlike the enum overload, POSITION is not special-cased here, so a non-enum value for it
     * goes under the current facing.
     */
    public <T> void setEnumSetting(CameraTypes.CameraProperty key, T value, String templateId) {
        CameraTypes.CameraFacing cameraFacing = cameraPosition;
        setEnumSetting(key, value, cameraFacing, templateId);
    }

    public boolean isSupported(CameraTypes.FeatureKey key) {
        return isSupported(key, cameraPosition);
    }

    /**
     * Fetches the set of supported feature names for the facing under the key
     * "hasSupport.<facing>". On a miss the set is loaded from CAMERA_SUPPORT_INFO in that facing's
     * camera preferences, with an empty set as the default. A feature counts as supported when its
     * name is in the set. The facing must be non-null, since toString is called on it.
     */
    public boolean isSupported(final CameraTypes.FeatureKey key, final CameraTypes.CameraFacing facing) {
        // The supported feature set per camera facing is cached by the app
        HashSet<String> infoSet = (HashSet<String>) App.getCache().getOrLoad(String.format("%s.%s", "hasSupport", facing.toString()), new Callable<HashSet<String>>() {
            @Override
            public HashSet<String> call() {
                return querySupport();
            }

            public HashSet<String> querySupport() {
                return CameraTypes.readSetting(CameraTypes.getCameraPreferences(appContext, facing), "CAMERA_SUPPORT_INFO", new HashSet<String>(), null);
            }
        });
        return infoSet.contains(key.toString());
    }


    /**
     * endSwitch runs for success and error callbacks alike, so a switch begun by setTemplate or
     * switchCamera ends whether or not the preview comes up.
     */
    @Subscribe
    public void handleCameraEvents(CameraStickyEvent event) {
        CameraTypes.CallbackType type = event.getType();
        if (type == CameraTypes.CallbackType.CB_ENABLECONTROLS || type == CameraTypes.CallbackType.CB_DISABLECONTROLS
                || type == CameraTypes.CallbackType.CB_ACCESSERROR || type == CameraTypes.CallbackType.CB_OPENERROR
                || type == CameraTypes.CallbackType.CB_DISCONNECTEDERROR || type == CameraTypes.CallbackType.CB_PREVIEWFAILED
                || type == CameraTypes.CallbackType.CB_FIRSTFRAMESPASSED || type == CameraTypes.CallbackType.CB_PREVIEWSTARTED) {
            App.getCameraUi().endSwitch();
        }
    }

    /**
     * Does nothing; the camera closed in onPause is not reopened here.
     */
    @Override
    public void onResume() {

    }
}
