/*
 * Turns touches on the mode switcher into mode changes: a tap activates the chip under the finger,
 * scrolling marks the chip at the horizontal center, and lifting or cancelling a touch activates
 * the centered chip. onTouch is the entry point. It passes each event to the switcher's gesture
 * detector, which calls back into the gesture methods here, and handles up or cancel itself only
 * when the detector did not consume the event. Touch positions become content positions by adding
 * the switcher's horizontal scroll offset.
 */
package com.zennovia.camera.Layouts;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zennovia.common.util.Logger2;
import com.zennovia.media.camera.types.CameraTypes.ModeType;

import java.util.Locale;

/**
 * Touch and gesture listener that activates the mode chip under a tap or at the center of the switcher
 */

public class ModeSwitcherGestureListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener {
    /**
     * The view that every callback reads for chips and scroll position and updates with the active
     * chip and mode.
     */
    private final ModeSwitcher switcher;

    ModeSwitcherGestureListener(ModeSwitcher view) {
        switcher = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {

        Logger2.debug(ModeSwitcherGestureListener.class.getSimpleName(), "onDown");
        return super.onDown(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // getX is relative to the view, so adding scrollX gives the position in the scrolled
        // content, e.g. scroll 300 plus a tap at 50 looks up the chip at 350.
        TextView action = switcher.getChipAt((int) (switcher.getScrollX() + e.getX()));

        if (action != null) {
            Logger2.debug(ModeSwitcherGestureListener.class.getSimpleName(), String.format("active item %s", action.getText()));
            switcher.setActiveItem(action, true);
            // The chip's tag holds its ModeType, which is what the mode switch receives.
            switcher.changeMode((ModeType) action.getTag());
        }
        // Returns true even when no chip was hit, so onTouch treats the tap's up event as handled
        // and skips the centering logic.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int scrollX = switcher.getScrollX();
        int scrollY = switcher.getScrollY();
        int width = switcher.getWidth();
        int height = switcher.getHeight();

        // Center of the visible area in content coordinates, e.g. scrollX 300 and width 1000 give
        // 800.
        TextView action = switcher.getChipAt(scrollX + (width / 2));

        if (action != null) {
            Logger2.debug(ModeSwitcherGestureListener.class.getSimpleName(),
                    "onScroll - Current Active : " + action.getTag().toString());

            // The bound is moved only when the centered chip differs from the current selection,
            // so repeated scroll events over one chip do nothing.
            if (action != switcher.getSelectedTextView()) {
                switcher.setActiveModeChipBound((ModeType) action.getTag());
            }
        }

        // False makes the detector report the move as unhandled, so onTouch falls through and also
        // returns false for it.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        Logger2.debug(ModeSwitcherGestureListener.class.getSimpleName(), "onFling");
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A disabled switcher swallows every touch without reacting.
        if (!switcher.isEnabled())
            return true;

        // A consumed event, such as a tap's up handled by onSingleTapUp, stops here so the
        // centered chip is not activated a second time.
        if (switcher.getGestureDetector().onTouchEvent(event))
            return true;

        // Reached for the up or cancel that ends a scroll or fling, where the chip now at the
        // center becomes the active mode.
        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {

            int startX, startY;
            startX = switcher.getScrollX();
            startY = switcher.getScrollY();

            Logger2.debug(ModeSwitcherGestureListener.class.getSimpleName(),
                    String.format(Locale.getDefault(), "action up at scroll pos %d, %d", startX, startY));

            TextView action = null;

            int activeScrollX, activeScrollY;
            activeScrollX = switcher.getScrollX();
            activeScrollY = switcher.getScrollY();

            Logger2.debug(ModeSwitcherGestureListener.class.getSimpleName(),
                    String.format(Locale.getDefault(), "activate mode for scroll position %d, %d", activeScrollX, activeScrollY));


            int width = switcher.getWidth();
            // Same center calculation as onScroll, using the scroll position after the gesture.
            action = switcher.getChipAt(activeScrollX + (width / 2));

            if (action != null) {
                Logger2.debug(ModeSwitcherGestureListener.class.getSimpleName(), String.format("active item %s", action.getText()));
                switcher.setActiveItem(action, true);
            }

            if (action != null){
                ModeType modeType = (ModeType) action.getTag();
                switcher.changeMode(modeType);
            }
            // Up and cancel are consumed even when no chip lies at the center.
            return true;
        }
        return false;
    }
}
