package com.zennovia.media.Camera.Callbacks;

import com.zennovia.media.Camera.Helpers.FJCameraHelper;

/*
* When video is being recorded the callbacks can be subscribed to monitor
* */
public interface VideoRecorderCallback {
    /*
    * Called when video recorder could not init recorder sample
    * */
    void onInitError(Exception e, FJCameraHelper.CameraPositionEnum cameraPosition);

    /*
    * Called when camera started recording
    * */
    void onStartRecording();

    /*
    * Called when camera stopped recording
    * */
    void onStopRecording();

    /*
    * Called when camera pause recording
    * */
    void onPauseRecording();

    /*
    * Called when camera resume recording
    * */
    void onResumeRecording();

    /*
    * Called whenever recording time updated
    * */
    void onUpdateRecordTime(long recordTime, long totalTime);

    /*
    *  Called before camera start recording. Used for customizing recording sequence
    * */
    void onBeforeStartRecording();

    /*
   *  Called before camera stop recording. Used for customizing recording sequence
   * */
    void onBeforeStopRecording();

    /*
  *  Called before camera pause recording. Used for customizing recording sequence
  * */
    void onBeforePauseRecording();

    /*
 *  Called before camera resume recording. Used for customizing recording sequence
 * */
    void onBeforeResumeRecording();

    /*
* Called when error occurs during recording
* */
    void onRecorderError(int what, Exception e);

}
