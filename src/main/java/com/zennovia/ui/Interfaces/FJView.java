/*
 * Placement and visibility contract: position by rectangle and gravity, and show or hide with
 * optional animation.
 */
package com.zennovia.ui.Interfaces;

import android.graphics.Rect;

public interface FJView {
    void setPosition(Rect size, int gravity);

    void hide(boolean animate);

    void show(boolean animate);
}
