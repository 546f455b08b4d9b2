/*
 * Extends the camera component contract with preview geometry, touch-to-focus translation and
 * preview lifecycle calls.
 */
package com.zennovia.ui.Interfaces;

import android.graphics.Rect;
import android.view.MotionEvent;

public interface FJUICameraPreviewCamera extends FJUICameraComponent {
    boolean isActionInMove();

    void updatePreviewSize();

    boolean translateFocusTouch(MotionEvent e, boolean relative);

    Rect getPreviewSize();

    Rect getPreviewRect();

    Rect getMainButtonPosition();

    void resume();

    void restartPreview();

    /**
     * getLeft and getRight match the signatures of Android View's bounds methods, so a View
     * subclass satisfies them directly.
     */
    int getRight();

    int getLeft();
}
