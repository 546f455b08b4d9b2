/*
 * Sends intents, and registers LocalMessageReceiver instances for them, within the app's own
 * process, through the support LocalBroadcastManager.
 */
package com.branevel.core.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends and receives broadcasts inside the app's process, over the support LocalBroadcastManager.
 */
public final class LocalMessagesManager {
    private final LocalBroadcastManager manager;

    private LocalMessagesManager(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Each call builds a new wrapper, but LocalBroadcastManager.getInstance returns one manager
     * per process, so every wrapper shares the same registered receivers.
     */
    public static LocalMessagesManager getInstance(Context context) {
        return new LocalMessagesManager(context);
    }

    /**
     * Returns true when at least one registered receiver matched the intent.
     */
    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }

    public void registerReceiver(LocalMessageReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }
}
