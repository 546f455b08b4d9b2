package com.zennovia.media.Camera.Callbacks;

import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Recorder.Histogram;

import java.io.IOException;

/*
* When a photo is being taken the callbacks can be subscribed to monitor
* */
public interface PhotoCallback {

    /**
     * Called before begin take photo after all setting/checks performed
     */
    void onBeforeTakePhoto(boolean bBurst);

    /**
     * Called after photo taken. Not used with burst
     */
    void onAfterTakePhoto();

    /**
     * Called when error occurs during take photo. Not used with burst
     */
    void onTakePhotoError(int what, Exception e);

    /**
     * Called if photo init error occurs
     */
    void onPhotoInitError(IOException e, FJCameraHelper.CameraPositionEnum cameraPosition);

    /**
     * Called during burst
     */
    void onTakeBurstPhoto(int i, int nMaxItems);

    /**
     * Histogram
     */
    void onHistogramAvailable(Histogram histogram);


}
