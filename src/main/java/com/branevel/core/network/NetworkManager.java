/*
 * Keeps one manager per id in a static map. Each manager owns at most one Volley request queue,
 * built on start and dropped on stop. Requests can be queued only while the queue exists;
 * otherwise addToRequestQueue throws IllegalStateException.
 */
package com.branevel.core.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.branevel.core.async.SuccessCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends requests through a Volley request queue; one manager per id.
 */
public class NetworkManager implements INetworkManager {
    /**
     * Guarded by the class lock, since only the static synchronized createInstance touches it.
     */
    private static final Map<String, NetworkManager> instances = new HashMap<>();
    private RequestQueue queue;

    private NetworkManager() {
    }

    /**
     * The same id always returns the same manager. HashMap also accepts a null id.
     */
    public static synchronized NetworkManager createInstance(String id) {
        NetworkManager manager = instances.get(id);
        if (manager == null) {
            manager = new NetworkManager();
            instances.put(id, manager);
        }
        return manager;
    }

    @Override
    public synchronized boolean isStarted() {
        return queue != null;
    }

    @Override
    public synchronized void start(Context context) {
        // Repeated starts keep the existing queue.
        if (queue == null) {
            // The application context keeps the queue from holding on to an activity.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    @Override
    public void start(Context context, SuccessCallback callback) {
        start(context);
        // Runs on the caller's thread right after the synchronized start and always reports TRUE.
        callback.onFinished(Boolean.TRUE);
    }

    @Override
    public synchronized void stop() {
        if (queue != null) {
            queue.stop();
            // Clearing the field makes isStarted false and lets a later start build a fresh queue.
            queue = null;
        }
    }

    @Override
    public void addToRequestQueue(IRequest request) {
        addToRequestQueue(request, null);
    }

    @Override
    public synchronized void addToRequestQueue(IRequest request, String tag) {
        if (queue == null) {
            throw new IllegalStateException("not started");
        }
        // A null tag leaves any tag already on the request unchanged.
        if (tag != null) {
            request.setRequestTag(tag);
        }
        queue.add(request.getRequest());
    }
}
