/*
 * Stores the popup answer by its enum name in the SDK's encrypted preferences, keyed by this
 * class's simple name.
 */
package com.branevel;

import android.content.Context;

/** Keeps the user's answer to the SDK's licence popup. */
final class EulaPopupManager {
    enum PopupState {
        ACCEPTED, DECLINED
    }

    private EulaPopupManager() {
    }

    static String getTag() {
        return EulaPopupManager.class.getSimpleName();
    }

    /**
     * Hands back the given state once it is committed.
     */
    static PopupState setPopupState(Context context, PopupState state) {
        DeviceInfoFactory.getPreferences(context).commitString(getTag(), state.name());
        return state;
    }
}
