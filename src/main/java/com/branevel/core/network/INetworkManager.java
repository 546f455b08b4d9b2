/*
 * Lifecycle and queueing contract for sending requests: start, stop and isStarted, a start variant
 * that reports to a SuccessCallback, and queueing with or without a tag.
 */
package com.branevel.core.network;

import android.content.Context;

import com.branevel.core.async.SuccessCallback;

public interface INetworkManager {
    boolean isStarted();

    void start(Context context);

    /** Starts, then tells the callback. */
    void start(Context context, SuccessCallback callback);

    void stop();

    void addToRequestQueue(IRequest request);

    void addToRequestQueue(IRequest request, String tag);
}
