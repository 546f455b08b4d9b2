/*
 * Declares an encoder that records into the file passed to start, with optional audio, a speed
 * setting, an orientation hint and a location. Input arrives through the Surface returned by
 * getInputSurface. Pause and stop each take a timestamp, and stop also takes a forced flag.
 */
package com.zennovia.media.Camera.Interfaces;

import android.location.Location;
import android.media.CamcorderProfile;
import android.view.Surface;

import com.zennovia.media.Camera.Callbacks.VideoRecorderCallback;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;

import java.io.File;

public interface IFJEncoderCore {
    void setRecorderCallback(VideoRecorderCallback callback);
    void resume();
    void pause(long timeUS);
    boolean isPaused();
    CamcorderProfile getProfile();
    void start(File file, boolean useAudio, FJCameraHelper.CameraVideoSpeedEnum videoSpeed, int orientationHint, Location location);
    boolean isRecording();
    void stop(boolean forced, long timeUS);
    void release();
    Surface getInputSurface();
}
