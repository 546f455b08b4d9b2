/*
 * Runs video renders in an Android service, with each render's work driven by messages on a
 * background handler thread. onCreate unpacks the theme assets, starts converting the soundtrack
 * on its own thread if the converted file is missing, and creates the handler thread and the
 * notifier. The request and finished listener are set first, then a START_RENDERING message is
 * expected to reach startRendering, which waits for the conversion before building a Renderer.
 * Progress from the renderer, cancel calls and the finish step are all posted to the handler as
 * message codes. The bound flag decides whether finishing also posts FINISH_SERVICE.
 */
package com.zennovia.fjrender;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.codecs.AudioResampler;
import com.zennovia.fjrender.helpers.Utils;
import com.zennovia.media.Camera.Helpers.FJSysMedia;

import java.io.File;

public class RendererService extends Service implements Renderer.OnRendererListener {
    /**
     * Told when a render has finished.
     */
    public interface FinishedListener {
        void onFinished();
    }

    public static final String TAG = RendererService.class.getSimpleName();
    public static final String CLASS_NAME = RendererService.class.getCanonicalName();
    /**
     * Action for start
     */
    public static final String ACTION_START = CLASS_NAME + ".action.START";


    //Handler message codes
    public static final int FINISH_SERVICE = 101;
    public static final int ADVANCE_PROGRESS = 102;
    public static final int CANCEL_SERVICE = 103;
    public static final int START_RENDERING = 104;


    NotificationHandler notifier;
    private final IBinder binder = new RendererBinder(this);
    /**
     * Set true by onBind and onRebind and false by onUnbind; onRendererFinished posts
     * FINISH_SERVICE only while it is false.
     */
    private boolean bound = false;
    Handler handler;
    private HandlerThread handlerThread;
    /**
     * Every message posted to handler is passed to this callback on the handler thread.
     */
    private Handler.Callback handlerCallback = new HandlerCallback(this);

    private FinishedListener renderer;
    private RenderRequest source;
    private Renderer pipeline;
    /**
     * Stays null when the converted soundtrack already existed or the media folder was null, so
     * startRendering then skips the wait.
     */
    private Thread conversion;

    /**
     * The request (setRequest) must be set before configure and start. Requires onCreate to have
     * run so the notifier exists. Runs on the handler thread (START_RENDERING).
     */
    final void startRendering() {
        // The theme's soundtrack must be converted before the renderer opens it.
        if (conversion != null) {
            // Blocks the handler thread until the resampler thread ends; if interrupted, rendering
            // goes ahead without waiting further.
            try {
                conversion.join();
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // A new Renderer is built on every call and replaces the pipeline reference.
        pipeline = new Renderer(this);
        pipeline.setRequest(source);
        pipeline.setListener((Renderer.OnRendererListener) this);
        pipeline.configure();
        pipeline.start();
        // source must be non-null here, since its output file name is shown in the notification.
        notifier.showNotification("Rendering video", source.getOutputFile().getName());
    }

    final void stopRendering() {
        // Needs startRendering to have run first, since pipeline is only assigned there.
        pipeline.stop();
    }

    @Override
    public void onRendererProgress(int percentage) {
        // The percentage travels in arg1, so the progress step runs on the handler thread rather
        // than the caller's.
        Message message = handler.obtainMessage();
        message.what = ADVANCE_PROGRESS;
        message.arg1 = percentage;
        handler.sendMessage(message);
    }

    @Override
    public void onRendererStarted() {

    }

    public void setRenderer(FinishedListener renderer) {
        this.renderer = renderer;
    }

    /**
     * The request the next startRendering renders.
     */
    public void setRequest(RenderRequest request) {
        source = request;
    }

    @Override
    public void onRendererFinished() {
        FJLog.info(TAG, "onRendererFinished");
        notifier.hideNotification();
        if (renderer != null) {
            renderer.onFinished();
        }
        // While a client is bound, no FINISH_SERVICE is posted.
        if (!bound) {
            Message message = handler.obtainMessage();
            message.what = FINISH_SERVICE;
            handler.sendMessage(message);
        }
    }

    public void cancel() {
        // Needs a handler, which exists only after onCreate and before onDestroy clears it.
        Message message = handler.obtainMessage();
        message.what = CANCEL_SERVICE;
        handler.sendMessage(message);
    }


    public void startAudioConversion() {
        AudioResampler converter = new AudioResampler();
        // christmas.mp3 ships with the themes and is unpacked beside them.
        converter.setSourceFile(getFilesDir() + File.separator + "christmas.mp3");
        converter.setDestinationFile(FJSysMedia.getMediaStorageDir() + File.separator + "christmas_48.m4a");
        converter.configure();
        // The resampler runs on its own thread; startRendering joins it before building a
        // Renderer.
        conversion = new Thread(converter);
        conversion.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FJLog.info(TAG, "onCreate");
        // The themes the renderer loads by name are copied from the assets to the files dir.
        Utils.unpackAssets(getApplicationContext());
        // The theme's soundtrack is made once, in the media folder.
        File media = FJSysMedia.getMediaStorageDir();
        // For example, if christmas_48.m4a is already in the media folder, no conversion thread is
        // started.
        if (media != null && !new File(media, "christmas_48.m4a").exists()) {
            startAudioConversion();
        }

        handlerThread = new HandlerThread("RendererServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), handlerCallback);
        FJLog.debug(TAG, "Init RendererServiceHandler");
        notifier = new NotificationHandler(this);
    }

    @Override
    public void onDestroy() {
        FJLog.info(TAG, "onDestroy");
        if (handlerThread != null) {
            try {
                // quitSafely lets messages that are already due run before the loop ends, and join
                // waits for that. The pipeline is stopped only afterwards, so a START_RENDERING
                // that was still queued cannot create a Renderer after the stop.
                handlerThread.quitSafely();
                handlerThread.join();
                if (pipeline != null) {
                    pipeline.stop();
                }
                handlerThread = null;
                handler = null;
            } catch (InterruptedException e) {
                // Ignore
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
        FJLog.info(TAG, "onStart");
        // Both branches only log; rendering is never started from here.
        if (intent == null || ACTION_START.equals(intent.getAction())) {
            if (intent == null) {
                FJLog.info(TAG, "Started with intent null");
            } else {
                FJLog.info(TAG, "Started with ACTION_START");
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand with a null intent.
        return START_STICKY;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        bound = false;
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }
}
