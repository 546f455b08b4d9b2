/*
 * Callback receiving a new state, given as an int code.
 */
package com.zennovia.base.Listeners;

public interface StateChangeListener {
    void onStateChanged(int state);
}
