/*
 * Declares the contract every camera object in this package fulfils: lifecycle calls, setters and
 * getters for exposure, ISO, focus, white balance, effect, zoom, stabilization, countdown and
 * grid, capability queries, and access to the preview view. Capability queries return ranges and
 * sets, so a caller can read the allowed values before calling the matching setter. The section
 * comments group init, open and startPreview under creation and the trigger, countdown and support
 * calls under state management. It also extends UncheckedCloseable and declares release, so
 * implementations carry both teardown paths.
 */
package com.zennovia.media.Camera.Interfaces;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceView;
import android.view.TextureView;

import com.zennovia.base.Interfaces.UncheckedCloseable;
import com.zennovia.media.Camera.Callbacks.CameraCallback;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

public interface IFJCameraBase extends UncheckedCloseable {
    Context getContext();

    // Creation / Building / Etc
    void init();

    void open();

    void startPreview();

    // Setters
    void setCameraCallback(CameraCallback cameraCallback);

    void setCameraPosition(FJCameraHelper.CameraPositionEnum cameraPosition);

    void setExposureTime(long exposureTime);

    void setExposureIso(int exposureIso);

    void setFocus(FJCameraHelper.CameraFocusEnum focus);

    void setCompensation(int compensation);

    void setAutoExposureLock(boolean autoExposureLock);

    void setAutoWBalanceLock(boolean autoWBalanceLock);

    void setAutoExposure(boolean autoExposure);

    void setZoom(float zoom);

    /**
     * The parameter is a boxed Float, unlike setZoom's primitive float, so null is a legal
     * argument here; what null means is left to the implementation.
     */
    void setFocusDistance(Float focusDistance);

    void setWBalance(FJCameraHelper.CameraWBalanceEnum cameraWBalanceMode);

    void setEffect(FJCameraHelper.CameraEffectEnum effect);

    // Getters
    CameraCallback getCameraCallback();

    FJCameraHelper.CameraTypeEnum getCameraType();

    FJCameraHelper.CameraPositionEnum getCameraPosition();

    /**
     * Returns the concrete HashSet type, so callers may call HashSet-specific methods on it, and
     * implementations must return that class or a subclass.
     */
    HashSet<FJCameraHelper.CameraFocusEnum> getAvailableFocusModes();

    boolean getAutoExposure();

    Range<Long> getExposureTimeRange();

    Range<Integer> getExposureIsoRange();

    Range<Integer> getCompensationRange();

    double getCompensationStep();

    FJCameraHelper.CameraFocusEnum getFocus();

    int getExposureIso();

    /**
     * The ISO values a legacy camera lists (LEGACY_MANUAL_ISO), as the device writes them.
     */
    List<String> getIsoValues();

    long getExposureTime();

    int getCompensation();

    boolean getAutoExposureLock();

    boolean getAutoWBalanceLock();

    /**
     * Boxed return, so callers must handle a null result before unboxing it.
     */
    Float getFocusDistance();

    Range<Float> getFocusDistanceRange();

    float getZoom();

    float getMaxZoom();

    FJCameraHelper.CameraWBalanceEnum getWBalance();

    FJCameraHelper.CameraEffectEnum getEffect();

    HashSet<FJCameraHelper.CameraWBalanceEnum> getAvailableWBalanceModes();

    HashSet<FJCameraHelper.CameraEffectEnum> getAvailableEffects();

    /**
     * An EnumSet rather than a single enum value, so a camera may report several states at once or
     * none at all.
     */
    EnumSet<FJCameraHelper.CameraStateEnum> getStates();

    Rect getActiveArraysize();

    <T> T getProperty(FJCameraHelper.CameraPropertyEnum property);

    TextureView getPreviewTexture();

    SurfaceView getPreviewSurfaceView();

    /**
     * The preview has a TextureView and a SurfaceView pair of getters and setters, giving an
     * implementation two kinds of preview target.
     */
    void setPreviewTexture(TextureView textureView);

    void setPreviewSurfaceView(SurfaceView surfaceView);

    Size getPreviewSize();

    void startFocus(PointF pointF, boolean skipRegionChecks);

    // State management
    boolean getFocusExposureGainActive();

    boolean getStabilization();

    void setStabilization(boolean stabilization);

    void setFocusExposureGain(int value);

    Range<Integer> getFocusExposureGainRange();

    int getFocusExposureGain();

    FJCameraHelper.CameraTimerEnum getCountdown();

    void setCountdown(FJCameraHelper.CameraTimerEnum countdown);

    boolean activeCountdown();

    void cancelCountdown();

    FJCameraHelper.CameraPreviewGridEnum getGrid();

    void setGrid(FJCameraHelper.CameraPreviewGridEnum grid);

    boolean getFocusLock();

    /**
     * Read together with getIsoValues, which lists ISO strings only for a legacy camera.
     */
    boolean usingLegacyApi();

    boolean hasSupport(FJCameraHelper.CameraSupportEnum cameraSupport);

    void updateExposureTriggers(PointF point);

    void updateFocusTriggers(PointF point);

    void suspendTriggers();

    void resumeTriggers();

    <T extends IFJCameraBase> T Get(String classname, Class<?> paramTypes);

    /**
     * Declared beside the close method inherited from UncheckedCloseable.
     */
    void release();
}
