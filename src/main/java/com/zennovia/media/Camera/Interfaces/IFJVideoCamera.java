/*
 * Extends the base camera contract with video recording: speed, size and flash settings, a
 * VideoRecorderCallback holder, and calls to start, stop, pause and resume a recording.
 * isRecording and isRecordingPaused report its progress. startRecording takes an orientation hint,
 * a location and a drain flag.
 */
package com.zennovia.media.Camera.Interfaces;

import android.location.Location;
import android.util.Size;

import com.zennovia.media.Camera.Callbacks.VideoRecorderCallback;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;

import java.util.Map;

public interface IFJVideoCamera extends IFJCameraBase {

    // Setters
    void setVideoSpeed(FJCameraHelper.CameraVideoSpeedEnum videoSpeed);

    void setVideoSize(FJCameraHelper.CameraVideoSizeEnum videoSize);

    void setVideoFlashMode(FJCameraHelper.VideoCameraFlashModeEnum videoFlashMode);

    void setRecorderCallback(VideoRecorderCallback recorderCallback);

    /**
     * Keyed by the size enum, so a caller picks an enum value for setVideoSize and reads its pixel
     * Size from this map.
     */
    Map<FJCameraHelper.CameraVideoSizeEnum, Size> getAvailableVideoSizes();

    // Getters
    FJCameraHelper.CameraVideoSizeEnum getVideoSize();

    FJCameraHelper.VideoCameraFlashModeEnum getVideoFlashMode();

    FJCameraHelper.CameraVideoSpeedEnum getVideoSpeed();

    boolean isRecording();

    VideoRecorderCallback getRecorderCallback();

    boolean isRecordingPaused();

    // Operations
    void startRecording(int orientationHint, Location location, boolean drain);

    void stopRecording();

    void pauseRecording();

    void resumeRecording();
}
