/*
 * STAND-IN for the Play Store in-app billing service (no billing code exists in the project and
 * the store service cannot be had here). It lets the camera screen's Purchases entry and
 * Passpartou button run, and it always answers unpaid: nothing is owned.
 */
package com.android.vending.billing;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class Purchases {
    private Purchases() {
    }

    /** The items the user owns: always none. */
    public static List<String> getOwnedItems(Context context) {
        return Collections.emptyList();
    }

    public static boolean isPurchased(Context context, String item) {
        return getOwnedItems(context).contains(item);
    }
}
