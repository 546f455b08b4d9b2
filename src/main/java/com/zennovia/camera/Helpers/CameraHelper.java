package com.zennovia.camera.Helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.zennovia.media.Camera.Helpers.FJSysMedia;

import java.io.File;

/**
 * The camera screen's app-wide helper: it makes sure the folder the cameras save into exists once
 * the storage may be written, at start and again on each resume (the permission may come later),
 * and forgets the instance when the screen goes.
 */
public class CameraHelper {
    private static CameraHelper sInstance;
    private final Context mContext;
    private File mMediaDir;

    private CameraHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CameraHelper getInstance(Context context) {
        if (sInstance == null)
            sInstance = new CameraHelper(context);
        return sInstance;
    }

    public void init() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            mMediaDir = FJSysMedia.getMediaStorageDir();
    }

    public void resume() {
        if (mMediaDir == null)
            init();
    }

    public void release() {
        synchronized (CameraHelper.class) {
            if (sInstance == this)
                sInstance = null;
        }
    }
}
