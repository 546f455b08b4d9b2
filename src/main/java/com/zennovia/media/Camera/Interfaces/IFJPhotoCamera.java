/*
 * Extends the base camera contract with still capture: photo size and ratio, flash mode, HDR and
 * burst switches, and a PhotoCallback holder. Capture runs through takePhoto or takePhotoBurst,
 * each with a rotation and a location. getAvailablePhotoRatios maps one Size to another, and
 * cancelBurst together with activeBurst lets a caller stop or query a burst that is still running.
 */
package com.zennovia.media.Camera.Interfaces;

import android.location.Location;
import android.util.Size;

import com.zennovia.media.Camera.Callbacks.PhotoCallback;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public interface IFJPhotoCamera extends IFJCameraBase {

    // Setters
    void setHDREnable(boolean hdrEnable);

    void setBurstEnable(boolean burstEnable);

    void setPhotoSize(Size photoSize);
    void setPhotoRatio(Size photoRatio);

    void setPhotoFlashMode(FJCameraHelper.PhotoCameraFlashModeEnum flashMode);

    void setPhotoCallback(PhotoCallback photoCallback);

    // Getters
    HashSet<FJCameraHelper.PhotoCameraFlashModeEnum> getAvailablePhotoFlashModes();

    Size getPhotoSize();
    Size getPhotoRatio();

    List<Size> getAvailablePhotoSizes();
    Map<Size, Size> getAvailablePhotoRatios();

    boolean getHDREnable();

    boolean getBurstEnable();

    FJCameraHelper.PhotoCameraFlashModeEnum getPhotoFlashMode();

    PhotoCallback getPhotoCallback();

    // Operations
    void takePhoto(int rotation, Location location);

    void takePhotoBurst(int rotation, Location location);

    void cancelBurst();

    boolean activeBurst();
}
