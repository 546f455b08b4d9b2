package com.zennovia.fjrender;

import android.os.Binder;

/**
 * What a bound client gets from RendererService: the start of a render.
 */
public class RendererBinder extends Binder {
    private final RendererService mService;

    public RendererBinder(RendererService service) {
        mService = service;
    }

    /**
     * Renders the request on the service's handler thread and returns at once; progress and the
     * end show in the service's notification.
     */
    public void startRendering(RenderRequest request) {
        mService.setRequest(request);
        mService.handler.sendEmptyMessage(RendererService.START_RENDERING);
    }
}
