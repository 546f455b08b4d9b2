/*
 * Callback receiving a new orientation as an int; CameraFragment passes it to GetRotationDegrees.
 */
package com.zennovia.base.Listeners;

public interface OrientationChangeListener {
    void onOrientationChanged(int orientation);
}
