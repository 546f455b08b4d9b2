/*
 * Names the nine transitions a theme can list, each with an int value; ThemeManager.getTransition
 * turns each into a script.
 */
package com.zennovia.fjrender.orchestrator;

public enum VideoTransitionEnum {
    SlideHorizontal(0),
    SlideVertical(1),
    SlideHorizontalPush(2),
    SlideVerticalPush(3),
    Double(4),
    Clock(5),
    Mix(6),
    Flash(7),
    Zoom(8);

    private final int value;

    VideoTransitionEnum(int value) {
        this.value = value;
    }
}
