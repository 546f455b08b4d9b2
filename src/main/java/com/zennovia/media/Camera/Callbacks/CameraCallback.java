package com.zennovia.media.Camera.Callbacks;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import com.zennovia.media.Camera.Helpers.FJCameraHelper;

/**
 * Callback for Camera events
 */
public interface CameraCallback {
    /**
     * Called when Camera data are initialized
     */
    void onInit(CameraManager manager);

    /**
     * Called when the camera device could not be accessed
     */
    void onAccessError(CameraAccessException accessException, FJCameraHelper.CameraPositionEnum cameraPosition);

    /**
     * Called when the camera device could not be opened
     */
    void onOpenError(CameraDevice device, int error);

    /**
     * Called when the camera device is disconnected
     */
    void onDisconnectError(CameraDevice device);

    /**
     * Called when the preview session could not be configured
     */
    void onPreviewConfigureFailed(CameraCaptureSession session);

    /**
     * Called when a camera property changed
     */
    void onPropertyChanged(FJCameraHelper.CameraPropertyEnum property, Object relatedObject, Object data);

    /**
     * Called when preview started
     */
    void onPreviewStarted(CameraCaptureSession session);

    /**
     * Called when device opened
     */
    void onOpened(CameraDevice device);

    /**
     * Called when device closed
     */
    void onClosed();


    /**
     * Called when preview configured
     */
    void onPreviewConfigured(CameraCaptureSession session);

    /**
     * Called when preview started and ready for capture/record
     */
    void onFirstFramesPassed();

    /**
     * Called on exposure settings changed
     */
    void onExposureStateChanged(FJCameraHelper.CameraExposureStateEnum state, Boolean regionChanged, Rect region);

    /**
     * Called on Focus settings changed
     */
    void onFocusStateChanged(FJCameraHelper.CameraFocusStateEnum state, Boolean regionChanged, Rect region);

    /**
     * Called when Face detector info is available
     */
    void onFaceDetectStateChanged(Rect[] faces);


    /**
     * Request the preview screen size
     */
    Rect onGetScreenPreviewSize();

    /**
     * Report frame capture result
     */
    void onCamera2FrameResult(int iso, long exposure, float focus);

    /**
     * Called before countdown timer starts
     */
    void onCountdownStart();

    /**
     * Countdown timer tick
     */
    void onCountdownTick(long duration);

    /**
     * Called when countdown timer expired
     */
    void onCountdownExpired(boolean takePhoto);

    /**
     * Camera stream required security permissions
     */
    void onSecurityPermissionsNeeded(String[] security);
}
