/*
 * Defines the names of the media, obs_dir and storage_dir tables and their columns, and creates
 * that schema when the database file is first made. It also hands out one process-wide helper
 * whose single writable database every data source shares. getInstance builds the helper and opens
 * the database on its first call. Data sources then fetch the handle with getDatabase and hold a
 * reference on it between their open() and close(). close() here closes the handle and clears the
 * instance.
 */
package com.zennovia.media.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zennovia.base.Helpers.FJLog;

public class SQLiteHelper extends SQLiteOpenHelper {
    public static final String TABLE_MEDIA = "media";
    public static final String TABLE_OBS_DIR = "obs_dir";
    public static final String TABLE_STORAGE_DIR = "storage_dir";
    /**
     * Matches the _id column name that Android's CursorAdapter requires.
     */
    public static final String TBL_MD_ID = "_id";
    public static final String TBL_MD_NAME = "name";
    public static final String TBL_MD_FILENAME = "filename";
    public static final String TBL_MD_MIME_TYPE = "mime_type";
    public static final String TBL_MD_BURST_GROUP = "burst_group";
    public static final String TBL_MD_FILE_LAST_MODIFIED = "last_modified";
    public static final String TBL_MD_FILE_SIZE = "file_size";
    public static final String TBL_MD_DATETIME = "datetime";
    public static final String TBL_MD_WIDTH = "width";
    public static final String TBL_MD_HEIGHT = "height";
    public static final String TBL_MD_VIDEO_DURATION = "video_duration";
    public static final String TBL_MD_AUDIO_DURATION = "audio_duration";
    public static final String TBL_MD_CHANNEL_COUNT = "channel_count";
    public static final String TBL_MD_SAMPLE_RATE = "sample_rate";
    public static final String TBL_MD_VIDEO_BITRATE = "video_bitrate";
    public static final String TBL_MD_AUDIO_BITRATE = "audio_bitrate";
    public static final String TBL_MD_GPS_LATITUDE = "gps_latitude";
    public static final String TBL_MD_GPS_LONGITUDE = "gps_longitude";
    public static final String TBL_MD_GPS_DATETIME = "gps_datetime";
    public static final String TBL_MD_CAMERA_MODEL = "camera_model";
    public static final String TBL_MD_CAMERA_APP = "camera_app";
    public static final String TBL_MD_ISO = "iso";
    public static final String TBL_MD_ORIENTATION = "orientation";
    public static final String TBL_MD_LIBRARY = "library";
    public static final String TBL_MD_THUMBNAIL_ID = "thumbnail_id";

    public static final String TBL_OD_ID = "_id";
    public static final String TBL_OD_WATCH_DIR = "watch_dir";
    public static final String TBL_OD_DIRECTORY = "directory";

    public static final String TBL_SD_ID = "_id";
    public static final String TBL_SD_TYPE = "type";
    public static final String TBL_SD_PATH = "path";

    private static final String TAG = SQLiteHelper.class.getSimpleName();

    private static final String DB_NAME = "zennovia.db";
    /**
     * Raising this runs onUpgrade instead of onCreate on databases that already exist.
     */
    private static final int DB_VERSION = 1;

    /**
     * Both are static, created together in getInstance and shared by every data source in the
     * process.
     */
    private static SQLiteHelper instance;
    private static SQLiteDatabase mDatabase;

    private SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // @formatter:off
        
        String dbCreateObsDir = "create table " 
                + TABLE_OBS_DIR + "(" 
                + TBL_OD_ID + " integer primary key autoincrement, " 
                + TBL_OD_WATCH_DIR + " text not null," 
                + TBL_OD_DIRECTORY + " text not null" 
                + ");";

        // Makes each (watch_dir, directory) pair unique, which createObsDir relies on to find at
        // most one row.
        String dbCreateObsDirIndex = "create unique index idx_obs_dir"
                + " on " + TABLE_OBS_DIR
                + "(" + TBL_OD_WATCH_DIR + "," + TBL_OD_DIRECTORY + ");";

        // The column order here differs from the projection in MediaDataSource; reads there go by
        // projection position, so this order does not affect them.
        String dbCreateMedia = "create table " 
                + TABLE_MEDIA + "(" 
                + TBL_MD_ID + " integer primary key autoincrement, " 
                + TBL_MD_NAME + " text not null," 
                + TBL_MD_FILENAME + " text not null,"
                + TBL_MD_MIME_TYPE + " text not null,"
                + TBL_MD_BURST_GROUP + " text,"
                + TBL_MD_FILE_LAST_MODIFIED + " integer,"
                + TBL_MD_FILE_SIZE + " integer,"
                + TBL_MD_DATETIME + " integer,"
                + TBL_MD_WIDTH + " integer,"
                + TBL_MD_HEIGHT + " integer,"
                + TBL_MD_GPS_LATITUDE + " real,"
                + TBL_MD_VIDEO_DURATION + " integer,"
                + TBL_MD_AUDIO_DURATION + " integer,"
                + TBL_MD_CHANNEL_COUNT + " integer,"
                + TBL_MD_SAMPLE_RATE + " integer,"
                + TBL_MD_VIDEO_BITRATE + " integer,"
                + TBL_MD_AUDIO_BITRATE + " integer,"
                + TBL_MD_GPS_LONGITUDE + " real,"
                + TBL_MD_GPS_DATETIME + " integer,"
                + TBL_MD_CAMERA_MODEL + " text,"
                + TBL_MD_CAMERA_APP + " text,"
                + TBL_MD_ISO + " text,"
                + TBL_MD_ORIENTATION + " integer,"
                + TBL_MD_LIBRARY + " text,"
                + TBL_MD_THUMBNAIL_ID + " text"
                + ");";
        
        // A unique filename makes filename the key that createMedia updates by; inserting a second
        // row with the same filename fails.
        String dbCreateMediaIndex = "create unique index idx_media_filename"
                + " on " + TABLE_MEDIA
                + "(" + TBL_MD_FILENAME + ");";
        
        // Non-unique index on datetime, the column that the media lists sort by and that the
        // minimum-date filter compares.
        String dbCreateMediaIndexDatetime = "create index idx_media_datetime"
                + " on " + TABLE_MEDIA
                + "(" + TBL_MD_DATETIME + ");";
        
        // One storage directory per type, for the content provider's storage_dir URIs.
        String dbCreateStorageDir = "create table "
                + TABLE_STORAGE_DIR + "("
                + TBL_SD_ID + " integer primary key autoincrement, "
                + TBL_SD_TYPE + " text not null unique,"
                + TBL_SD_PATH + " text"
                + ");";

        // @formatter:on

        // create tables and indexes
        db.execSQL(dbCreateObsDir);
        // Each statement runs in its own execSQL call, since execSQL takes a single statement;
        // every index follows the table it is built on.
        db.execSQL(dbCreateObsDirIndex);

        db.execSQL(dbCreateMedia);
        db.execSQL(dbCreateMediaIndex);
        db.execSQL(dbCreateMediaIndexDatetime);

        db.execSQL(dbCreateStorageDir);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; no table changes, so a database made under an earlier version keeps its
        // original schema.
        FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * synchronized, so concurrent first calls create only one helper and one database handle. The
     * application context is kept, so the helper does not hold on to an Activity.
     * getWritableDatabase creates the file and runs onCreate when the database does not exist yet,
     * and it throws if the database cannot be opened.
     */
    public static synchronized SQLiteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteHelper(context.getApplicationContext());
            mDatabase = instance.getWritableDatabase();
        }
        return instance;
    }

    /**
     * Returns the handle opened by getInstance without taking a reference; callers take their own,
     * as each data source's open() does.
     */
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    @Override
    public synchronized void close() {
        if (instance != null) {
            // Gives up the reference the database was opened with; SQLite closes it fully only
            // once every data source has also released its own.
            mDatabase.close();
            // The next getInstance opens the database again.
            instance = null;
        }
    }
}
