/*
 * Callback receiving the key code of a volume key click.
 */
package com.zennovia.base.Listeners;

public interface VolumeKeyListener {
    public void onVolumeKeyClick(int keyCode);
}
