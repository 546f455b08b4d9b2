package com.branevel.core.messaging;

import android.content.BroadcastReceiver;

/**
 * Receives the SDK's in-process broadcasts.
 */
public abstract class LocalMessageReceiver extends BroadcastReceiver {
}
