/*
 * Turns the message codes sent to RendererService's handler into calls on the service: stopping
 * it, updating the notification's progress with arg1, starting a render, or cancelling one.
 */
package com.zennovia.fjrender;

import android.os.Handler;
import android.os.Message;

/**
 * Handles RendererService's messages on its handler thread.
 */
public class HandlerCallback implements Handler.Callback {
    private final RendererService mService;

    public HandlerCallback(RendererService service) {
        mService = service;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case RendererService.FINISH_SERVICE:
                mService.stopSelf();
                break;
            case RendererService.ADVANCE_PROGRESS:
                mService.notifier.updateProgress(msg.arg1);
                break;
            case RendererService.START_RENDERING:
                mService.startRendering();
                break;
            // Cancelling stops the render first, then stops the service itself.
            case RendererService.CANCEL_SERVICE:
                mService.stopRendering();
                mService.stopSelf();
                break;
            // Unknown codes return false, so the Handler passes them on to its own handleMessage.
            default:
                return false;
        }
        return true;
    }
}
