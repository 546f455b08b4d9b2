package com.zennovia.mediaserver.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zennovia.media.DB.SQLiteHelper;

/**
 * The provider's access to the app database: the one file SQLiteHelper opens, with the media,
 * obs_dir and storage_dir tables.
 */
public class MediaDbHelper {
    private final Context mContext;

    public MediaDbHelper(Context context) {
        mContext = context;
    }

    /**
     * Opens the shared database on first use.
     */
    public SQLiteDatabase getWritableDatabase() {
        return SQLiteHelper.getInstance(mContext).getDatabase();
    }
}
