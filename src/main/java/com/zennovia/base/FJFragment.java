package com.zennovia.base;

import android.app.Fragment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;

/**
 * Fragment base with named requests. A post request runs once on the fragment's own worker
 * thread, after its delay; clearRequests(name) drops the pending ones of that name (null drops
 * all). Main-thread requests run on the UI thread.
 */
public class FJFragment extends Fragment {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Object> mRequestTokens = new HashMap<>();
    private HandlerThread mRequestThread;
    private Handler mRequestHandler;

    private synchronized Handler getRequestHandler() {
        if (mRequestHandler == null) {
            mRequestThread = new HandlerThread(getClass().getSimpleName() + "Requests");
            mRequestThread.start();
            mRequestHandler = new Handler(mRequestThread.getLooper());
        }
        return mRequestHandler;
    }

    private synchronized Object getToken(String name) {
        Object token = mRequestTokens.get(name);
        if (token == null) {
            token = new Object();
            mRequestTokens.put(name, token);
        }
        return token;
    }

    public void sendPostRequest(String name, Runnable request) {
        sendPostRequest(name, request, 0);
    }

    public void sendPostRequest(final String name, final Runnable request, long delayMs) {
        getRequestHandler().postAtTime(new Runnable() {
            @Override
            public void run() {
                onPostRequestStarted(name);
                request.run();
            }
        }, getToken(name), SystemClock.uptimeMillis() + delayMs);
    }

    public void sendMainThreadRequest(Runnable request) {
        mMainHandler.post(request);
    }

    public synchronized void clearRequests(String name) {
        if (mRequestHandler != null)
            mRequestHandler.removeCallbacksAndMessages(name == null ? null : getToken(name));
    }

    /**
     * Called on the worker thread just before the request posted under name runs.
     */
    public void onPostRequestStarted(String name) {
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (mRequestThread != null) {
                mRequestThread.quitSafely();
                mRequestThread = null;
                mRequestHandler = null;
            }
        }
        mMainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
