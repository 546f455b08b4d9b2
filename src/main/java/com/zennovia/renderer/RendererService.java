/*
 * Runs a VideoRenderer over a media source inside an Android service, showing a notification while
 * it renders. Progress, finish and cancel events become messages on a background HandlerThread,
 * whose callback object receives the service. onCreate must run before startRendering, because it
 * creates the handler and the notifier used there and in the callbacks. The bound flag records
 * whether a client holds the LocalBinder, and the finish path reads it to decide whether to post
 * message 101.
 */
package com.zennovia.renderer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.zennovia.core.logging.Logger;
import com.zennovia.media.storage.paths.MediaPaths;
import com.zennovia.renderer.VideoRenderer.RendererListener;
import com.zennovia.renderer.audio.AudioRenderTask;
import com.zennovia.renderer.config.RendererConfig;

import java.io.File;

public class RendererService extends Service implements RendererListener {
    public static final String TAG = RendererService.class.getSimpleName();
    public static final String CLASS_NAME = RendererService.class.getCanonicalName();
    public static final String ACTION_START = CLASS_NAME + ".action.START";

    public interface FinishedListener {
        void onFinished();
    }

    private MediaSource source;
    private VideoRenderer renderer;

    /**
     * Local binder only: clients in the same process call getService to get this instance
     * directly.
     */
    private final IBinder binder = new LocalBinder();
    private boolean bound = false;
    private HandlerThread handlerThread;
    private Handler handler;
    private FinishedListener listener;

    Notifier notifier;

    public class LocalBinder extends Binder {
        public RendererService getService() {
            return RendererService.this;
        }
    }

    private Handler.Callback callback = new MessageCallback(this);

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(Logger.LOG_LEVEL, TAG, "onCreate");
        RendererConfig.init(getApplicationContext());
        // Passes 10 as the thread priority.
        handlerThread = new HandlerThread("RendererServiceHandler", 10);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), callback);
        Logger.log(TAG, "Init RendererServiceHandler");
        notifier = new Notifier(this);
    }

    @Override
    public void onDestroy() {
        Logger.log(Logger.LOG_LEVEL, TAG, "onDestroy");
        if (handlerThread != null) {
            try {
                // quitSafely lets messages already due be handled before the looper stops, and
                // join waits for the thread to exit before the renderer is stopped. If join is
                // interrupted, handlerThread and handler keep their values.
                handlerThread.quitSafely();
                handlerThread.join();
                if (renderer != null) {
                    renderer.stop();
                }
                handlerThread = null;
                handler = null;
            } catch (InterruptedException e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        bound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(Logger.LOG_LEVEL, TAG, "onStart");
        // START_STICKY below means the system may restart the service with a null intent, so null
        // is accepted here too. This method only logs and starts no rendering.
        if (intent == null || ACTION_START.equals(intent.getAction())) {
            if (intent == null) {
                Logger.log(Logger.LOG_LEVEL, TAG, "Started with intent null");
            } else {
                Logger.log(Logger.LOG_LEVEL, TAG, "Started with ACTION_START");
            }
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        bound = false;
        // Returning true makes the system call onRebind on a later bind, which sets bound back to
        // true.
        return true;
    }

    /**
     * Needs source to be set and onCreate to have run. Registering this service as listener routes
     * progress and finish events into the handler.
     */
    final void startRendering() {
        renderer = new VideoRenderer(this);
        renderer.setSource(source);
        renderer.setListener(this);
        renderer.initialize();
        renderer.start();
        notifier.show("Rendering video", source.getFile().getName());
    }

    final void stopRendering() {
        renderer.stop();
    }


    @Override
    public void onRendererReady() {

    }

    @Override
    public void onRenderProgress(int progress) {
        // Sends the progress value to the handler thread as message 102, with the value in arg1,
        // instead of acting on the caller's thread.
        Message message = handler.obtainMessage();
        message.what = 102;
        message.arg1 = progress;
        handler.sendMessage(message);
    }

    public void setListener(FinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRendererFinished() {
        Logger.log(Logger.LOG_LEVEL, TAG, "onRendererFinished");
        // Removes the notification shown by startRendering before the listener is told.
        notifier.cancel();
        if (listener != null) {
            listener.onFinished();
        }
        // Nothing is bound anymore, so let the handler finish the service
        if (!bound) {
            Message message = handler.obtainMessage();
            message.what = 101;
            handler.sendMessage(message);
        }
    }

    public void requestCancel() {
        // Cancellation is only queued as message 103, so it is handled after any messages already
        // queued on the handler.
        Message message = handler.obtainMessage();
        message.what = 103;
        handler.sendMessage(message);
    }

    public void startSampleRender() {
        // Runs separately from the video renderer, handler and notifier: the task is prepared on
        // the caller's thread and then run on a new thread, reading and writing fixed file names
        // under the media base directory.
        AudioRenderTask at = new AudioRenderTask();
        at.setInputPath(MediaPaths.getBaseDir() + File.separator + "christmas.mp3");
        at.setOutputPath(MediaPaths.getBaseDir() + File.separator + "christmas_48.m4a");
        at.prepare();
        new Thread(at).start();
    }

}
