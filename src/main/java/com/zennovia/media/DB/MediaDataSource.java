/*
 * Stores and reads rows of the media table, one row per file keyed by its filename, and turns each
 * row into a Media object. Every instance borrows the single database held by SQLiteHelper. open()
 * must run before any other method, because the database field stays null until then, and each
 * open() is balanced by one close(). The two createMedia methods insert a new row or update the
 * row with the same filename. createMedia(Media) and deleteMedia also delete stale thumbnails
 * through Thumbnail. The query methods build media lists filtered by library, burst group, mime
 * type, minimum date and missing thumbnail.
 */
package com.zennovia.media.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.Thumbnail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaDataSource {
    private static final String TAG = MediaDataSource.class.getSimpleName();
    /**
     * Projection used by every full-row read; cursorToMedia reads these columns by position in
     * exactly this order, which differs from the column order in the table definition, so adding
     * or moving an entry here shifts every index there.
     */
    private String[] mediaColumns = { SQLiteHelper.TBL_MD_ID, SQLiteHelper.TBL_MD_NAME, SQLiteHelper.TBL_MD_FILENAME,
            SQLiteHelper.TBL_MD_MIME_TYPE, SQLiteHelper.TBL_MD_BURST_GROUP, SQLiteHelper.TBL_MD_FILE_LAST_MODIFIED,
            SQLiteHelper.TBL_MD_FILE_SIZE, SQLiteHelper.TBL_MD_DATETIME, SQLiteHelper.TBL_MD_WIDTH,
            SQLiteHelper.TBL_MD_HEIGHT, SQLiteHelper.TBL_MD_VIDEO_DURATION, SQLiteHelper.TBL_MD_AUDIO_DURATION,
            SQLiteHelper.TBL_MD_CHANNEL_COUNT, SQLiteHelper.TBL_MD_SAMPLE_RATE, SQLiteHelper.TBL_MD_VIDEO_BITRATE,
            SQLiteHelper.TBL_MD_AUDIO_BITRATE, SQLiteHelper.TBL_MD_GPS_LATITUDE, SQLiteHelper.TBL_MD_GPS_LONGITUDE,
            SQLiteHelper.TBL_MD_GPS_DATETIME, SQLiteHelper.TBL_MD_CAMERA_MODEL, SQLiteHelper.TBL_MD_CAMERA_APP,
            SQLiteHelper.TBL_MD_ISO, SQLiteHelper.TBL_MD_ORIENTATION, SQLiteHelper.TBL_MD_LIBRARY,
            SQLiteHelper.TBL_MD_THUMBNAIL_ID };
    /**
     * Shared database handle, null until open(); every query and write goes through it.
     */
    private SQLiteDatabase database;
    private SQLiteHelper dbHelper;

    public MediaDataSource(Context context) {
        // The first getInstance call in the process also opens the writable database, creating the
        // file and its tables when they are absent.
        dbHelper = SQLiteHelper.getInstance(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getDatabase();
        // Takes a reference on the shared database that close() gives back, so the database stays
        // open for this source while others close theirs; each open() needs its own close().
        database.acquireReference();
    }

    /**
     * Releases this source's use of the database it shares with every other data source, which
     * stays open for them and for a later open().
     */
    public void close() {
        // Calling this before open() throws a NullPointerException, since database is still null.
        database.close();
    }

    // insert a media row, or update the existing row with the same filename
    public void createMedia(String name, String filename, String mimeType) {
        FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Create media: " + filename);

        // Only existence matters here: the unique index on filename allows at most one matching
        // row, so moveToFirst alone tells insert from update.
        Cursor cursor = database.query(SQLiteHelper.TABLE_MEDIA, new String[] { SQLiteHelper.TBL_MD_FILENAME },
                SQLiteHelper.TBL_MD_FILENAME + " = ?", new String[] { filename }, null, null, null);

        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.TBL_MD_NAME, name);
        values.put(SQLiteHelper.TBL_MD_FILENAME, filename);
        values.put(SQLiteHelper.TBL_MD_MIME_TYPE, mimeType);
        // An update writes only name, filename and mime type, so every other column of the
        // existing row, its thumbnail id included, keeps its value. On insert the other columns
        // start as null; a null name or mime type breaks their not null constraint and no row is
        // added.
        if (!cursor.moveToFirst()) {
            database.insert(SQLiteHelper.TABLE_MEDIA, null, values);
        } else {
            database.update(SQLiteHelper.TABLE_MEDIA, values, SQLiteHelper.TBL_MD_FILENAME + " = ?", new String[] { filename });
        }
        cursor.close();
    }

    // insert a media row, or update the existing row with the same filename
    // (the previous thumbnail of an existing row is deleted)
    public void createMedia(Media media) {
        FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Create media: " + media.getFilename());
        // The projection puts thumbnail_id at index 1, which the update branch reads back with
        // getString(1).
        Cursor cursor = database.query(SQLiteHelper.TABLE_MEDIA,
                new String[] { SQLiteHelper.TBL_MD_FILENAME, SQLiteHelper.TBL_MD_THUMBNAIL_ID },
                SQLiteHelper.TBL_MD_FILENAME + " = ?", new String[] { media.getFilename() }, null, null, null);

        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.TBL_MD_NAME, media.getName());
        values.put(SQLiteHelper.TBL_MD_FILENAME, media.getFilename());
        values.put(SQLiteHelper.TBL_MD_MIME_TYPE, media.getMimeType());
        // Each optional field is written only when it holds a real value: non-empty for strings,
        // above zero for numbers. A missing field is left null on insert and unchanged on update,
        // so a partly filled Media does not erase stored data; for example, width 0 leaves a
        // stored width of 1920 as it is.
        if (media.getBurstGroup() != null && !media.getBurstGroup().isEmpty())
            values.put(SQLiteHelper.TBL_MD_BURST_GROUP, media.getBurstGroup());
        if (media.getFileLastModified() > 0)
            values.put(SQLiteHelper.TBL_MD_FILE_LAST_MODIFIED, media.getFileLastModified());
        if (media.getFileSize() > 0)
            values.put(SQLiteHelper.TBL_MD_FILE_SIZE, media.getFileSize());
        if (media.getDatetime() > 0)
            values.put(SQLiteHelper.TBL_MD_DATETIME, media.getDatetime());
        if (media.getWidth() > 0)
            values.put(SQLiteHelper.TBL_MD_WIDTH, media.getWidth());
        if (media.getHeight() > 0)
            values.put(SQLiteHelper.TBL_MD_HEIGHT, media.getHeight());
        if (media.getVideoDuration() > 0)
            values.put(SQLiteHelper.TBL_MD_VIDEO_DURATION, media.getVideoDuration());
        if (media.getAudioDuration() > 0)
            values.put(SQLiteHelper.TBL_MD_AUDIO_DURATION, media.getAudioDuration());
        if (media.getChannelCount() > 0)
            values.put(SQLiteHelper.TBL_MD_CHANNEL_COUNT, media.getChannelCount());
        if (media.getSampleRate() > 0)
            values.put(SQLiteHelper.TBL_MD_SAMPLE_RATE, media.getSampleRate());
        if (media.getVideoBitrate() > 0)
            values.put(SQLiteHelper.TBL_MD_VIDEO_BITRATE, media.getVideoBitrate());
        if (media.getAudioBitrate() > 0)
            values.put(SQLiteHelper.TBL_MD_AUDIO_BITRATE, media.getAudioBitrate());
        // Coordinates within 0.000001 of zero count as unset, so a zero position is not stored;
        // south and west values are negative.
        if (Math.abs(media.getGpsLatitude()) > 0.000001)
            values.put(SQLiteHelper.TBL_MD_GPS_LATITUDE, media.getGpsLatitude());
        if (Math.abs(media.getGpsLongitude()) > 0.000001)
            values.put(SQLiteHelper.TBL_MD_GPS_LONGITUDE, media.getGpsLongitude());
        if (media.getGpsDatetime() > 0)
            values.put(SQLiteHelper.TBL_MD_GPS_DATETIME, media.getGpsDatetime());
        if (media.getCameraModel() != null && !media.getCameraModel().isEmpty())
            values.put(SQLiteHelper.TBL_MD_CAMERA_MODEL, media.getCameraModel());
        if (media.getCameraApp() != null && !media.getCameraApp().isEmpty())
            values.put(SQLiteHelper.TBL_MD_CAMERA_APP, media.getCameraApp());
        if (media.getIso() != null && !media.getIso().isEmpty())
            values.put(SQLiteHelper.TBL_MD_ISO, media.getIso());
        // Orientation 0 counts as unset, so an update cannot turn a stored non-zero orientation
        // back into 0.
        if (media.getOrientation() > 0)
            values.put(SQLiteHelper.TBL_MD_ORIENTATION, media.getOrientation());
        if (media.getLibrary() != null && !media.getLibrary().isEmpty())
            values.put(SQLiteHelper.TBL_MD_LIBRARY, media.getLibrary());
        if (media.getThumbnailId() != null && !media.getThumbnailId().isEmpty())
            values.put(SQLiteHelper.TBL_MD_THUMBNAIL_ID, media.getThumbnailId());

        if (!cursor.moveToFirst()) {
            database.insert(SQLiteHelper.TABLE_MEDIA, null, values);
        } else {
            String thumbnailId = cursor.getString(1);
            // The thumbnail of an existing row is deleted before the row is overwritten, unless the
            // new id is the same; with no new id the column is cleared so it is regenerated.
            if (thumbnailId != null && !thumbnailId.equals(values.getAsString(SQLiteHelper.TBL_MD_THUMBNAIL_ID))) {
                // Worked cases: stored "a" and new "b" deletes "a" and writes "b"; stored "a" and
                // no new id deletes "a" and writes null, so the row then shows up in
                // getMediaWithoutThumbnail; stored "a" and new "a", or a stored null, deletes
                // nothing.
                Thumbnail.deleteThumbnail(thumbnailId);
                if (!values.containsKey(SQLiteHelper.TBL_MD_THUMBNAIL_ID))
                    values.putNull(SQLiteHelper.TBL_MD_THUMBNAIL_ID);
            }
            database.update(SQLiteHelper.TABLE_MEDIA, values, SQLiteHelper.TBL_MD_FILENAME + " = ?", new String[] { media.getFilename() });
        }
        cursor.close();
    }

    // delete the media row with the given filename together with its thumbnail
    public int deleteMedia(String filename) {
        FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Delete media: " + filename);
        // delete media thumbnail
        Media media = getMedia(filename);
        if (media != null && media.getThumbnailId() != null)
            Thumbnail.deleteThumbnail(media.getThumbnailId());
        int deleted = 0;
        try {
            // Given the unique filename index, this is 1 when the row existed and 0 otherwise.
            deleted = database.delete(SQLiteHelper.TABLE_MEDIA, SQLiteHelper.TBL_MD_FILENAME + " = ?", new String[] { filename });
        } catch (SQLiteDatabaseLockedException e) {
            FJLog.error(TAG, "Error deleting media, database is locked", e);
        }
        return deleted;
    }

    // retrieve the row with the given filename
    public Media getMedia(String filename) {
        Media media = null;

        Cursor cursor = database.query(SQLiteHelper.TABLE_MEDIA, mediaColumns, SQLiteHelper.TBL_MD_FILENAME + " = ?",
                new String[] { filename }, null, null, null);
        cursor.moveToFirst();
        // retrieve media if exists
        if (cursor.moveToFirst()) {
            media = cursorToMedia(cursor);
        }
        // close the cursor
        cursor.close();

        // Null when no row has this filename; deleteMedia tests for that case.
        return media;
    }

    // retrieve last inserted row of the given mime type taken by this app
    public Media getLastMedia(String mimeType) {
        Media media = null;
        // The mime type is matched as a prefix, so "image" matches "image/jpeg". Only rows whose
        // camera_app is "zennovia" qualify, and the highest _id, the latest insert, wins.
        Cursor cursor = database.query(SQLiteHelper.TABLE_MEDIA, mediaColumns,
                SQLiteHelper.TBL_MD_MIME_TYPE + " like ? and " + SQLiteHelper.TBL_MD_CAMERA_APP + " = ?",
                new String[] { mimeType + "%", "zennovia" }, null, null, SQLiteHelper.TBL_MD_ID + " desc", "1");
        cursor.moveToFirst();
        // retrieve media if exists
        if (cursor.moveToFirst()) {
            media = cursorToMedia(cursor);
        }
        // close the cursor
        cursor.close();
        // Null when no row qualifies. Because mimeType goes into LIKE, SQLite compares ASCII
        // letters without regard to case, and any % or _ inside it acts as a wildcard.
        return media;
    }

    // retrieve rows from database by given library name
    public ArrayList<Media> getMedia(String library, String type, Integer limit, boolean descOrder) {
        // A minDatetime of 0 adds no date filter.
        return getMedia(library, type, limit, descOrder, 0);
    }

    // as above, keeping only rows taken at or after minDatetime when it is positive (secure mode)
    public ArrayList<Media> getMedia(String library, String type, Integer limit, boolean descOrder, long minDatetime) {
        long tm = System.currentTimeMillis();
        String where = null;
        Cursor cursor;
        String[] args = null;
        ArrayList<String> whereArgs = new ArrayList<String>();
        StringBuilder wherebuilder = new StringBuilder();
        // With a library given, a type ending in "burst" matches burst_group exactly, while any
        // other type matches library as a prefix, so "Camera" also matches "Camera2". A null or
        // empty library adds no library clause.
        if (library != null && !library.isEmpty()) {
            if (type != null && type.endsWith("burst")) {
                wherebuilder.append(SQLiteHelper.TBL_MD_BURST_GROUP);
                wherebuilder.append(" = ?");
                whereArgs.add(library);
            } else {
                wherebuilder.append(SQLiteHelper.TBL_MD_LIBRARY);
                wherebuilder.append(" like ?");
                whereArgs.add(library + "%");
            }
        }
        // Exactly "image" or "video" restricts rows to that mime prefix and drops burst members.
        // For example, library "Camera" with type "image" gives "library like ? and mime_type like
        // ? and burst_group is null" with args "Camera%", "image%".
        if (type != null && (type.equals("image") || type.equals("video"))) {
            if (wherebuilder.length() > 0)
                wherebuilder.append(" and ");
            wherebuilder.append(SQLiteHelper.TBL_MD_MIME_TYPE);
            wherebuilder.append(" like ?");
            wherebuilder.append(" and ");
            wherebuilder.append(SQLiteHelper.TBL_MD_BURST_GROUP);
            wherebuilder.append(" is null");
            whereArgs.add(type + "%");
        } else {
            // Any other type, null included, allows both images and videos.
            if (wherebuilder.length() > 0)
                wherebuilder.append(" and ");
            wherebuilder.append("(");
            wherebuilder.append(SQLiteHelper.TBL_MD_MIME_TYPE);
            wherebuilder.append(" like ?");
            wherebuilder.append(" or ");
            wherebuilder.append(SQLiteHelper.TBL_MD_MIME_TYPE);
            wherebuilder.append(" like ?");
            wherebuilder.append(")");
            // if type ends with burst, the media of a burst library was requested,
            // so burst_group must not be filtered out
            if (type == null || !type.endsWith("burst")) {
                wherebuilder.append(" and ");
                wherebuilder.append(SQLiteHelper.TBL_MD_BURST_GROUP);
                wherebuilder.append(" is null");
            }
            // Example: library "g1" with type "burst" gives "burst_group = ? and (mime_type like ?
            // or mime_type like ?)" with args "g1", "image%", "video%", returning every image and
            // video of that burst. With no library, the same type returns all images and videos,
            // burst members included.
            whereArgs.add("image%");
            whereArgs.add("video%");
        }
        // Both branches above always add a clause, so this leading " and " never starts the
        // string. The datetime column has integer affinity, so SQLite turns the string argument
        // into a number before comparing.
        if (minDatetime > 0) {
            wherebuilder.append(" and ");
            wherebuilder.append(SQLiteHelper.TBL_MD_DATETIME);
            wherebuilder.append(" >= ?");
            whereArgs.add(String.valueOf(minDatetime));
        }
        if (wherebuilder.length() > 0)
            where = wherebuilder.toString();
        if (whereArgs.size() > 0)
            args = Arrays.copyOf(whereArgs.toArray(), whereArgs.size(), String[].class);
        String lim = null;
        // A null or non-positive limit means no limit.
        if (limit != null && limit > 0)
            lim = String.valueOf(limit);
        // Rows sort by datetime, ascending unless descOrder is set; SQLite puts null datetimes
        // first in ascending order and last in descending order.
        String order = "";
        if (descOrder)
            order = " desc";
        if (args != null) {
            cursor = database.query(SQLiteHelper.TABLE_MEDIA, mediaColumns, where, args, null, null,
                    SQLiteHelper.TBL_MD_DATETIME + order, lim);
        } else {
            cursor = database.query(SQLiteHelper.TABLE_MEDIA, mediaColumns, null, null, null, null,
                    SQLiteHelper.TBL_MD_DATETIME + order);
        }
        ArrayList<Media> medias = new ArrayList<Media>();
        // iterate the cursor adding media to list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Media media = cursorToMedia(cursor);
            medias.add(media);
            cursor.moveToNext();
        }
        // close the cursor
        cursor.close();
        FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Retrieve media", tm);
        return medias;
    }

    // retrieve all image and video rows that are not part of a burst
    public ArrayList<Media> getMedia() {
        long tm = System.currentTimeMillis();
        ArrayList<Media> medias = new ArrayList<Media>();
        // Returns the same rows in the same order as getMedia(null, null, null, true): every
        // non-burst image and video, newest datetime first, with no limit.
        Cursor cursor = database.query(SQLiteHelper.TABLE_MEDIA, mediaColumns,
                "(" + SQLiteHelper.TBL_MD_MIME_TYPE + " like ? or " + SQLiteHelper.TBL_MD_MIME_TYPE + " like ?) and "
                        + SQLiteHelper.TBL_MD_BURST_GROUP + " is null",
                new String[] { "image%", "video%" }, null, null,
                SQLiteHelper.TBL_MD_DATETIME + " desc");

        // iterate the cursor adding media to list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Media media = cursorToMedia(cursor);
            medias.add(media);
            cursor.moveToNext();
        }
        // close the cursor
        cursor.close();
        FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Retrieve media", tm);
        return medias;
    }

    // retrieve all image and video rows that are not part of a burst and have no thumbnail
    public ArrayList<Media> getMediaWithoutThumbnail() {
        long tm = System.currentTimeMillis();
        ArrayList<Media> medias = new ArrayList<Media>();
        // Adds "thumbnail_id is null" to the getMedia() filter; createMedia(Media) sets that
        // column to null when it drops an old thumbnail without a new one, so such rows come back
        // here.
        Cursor cursor = database.query(SQLiteHelper.TABLE_MEDIA, mediaColumns,
                "(" + SQLiteHelper.TBL_MD_MIME_TYPE + " like ? or " + SQLiteHelper.TBL_MD_MIME_TYPE + " like ?) and "
                        + SQLiteHelper.TBL_MD_BURST_GROUP + " is null and " + SQLiteHelper.TBL_MD_THUMBNAIL_ID + " is null",
                new String[] { "image%", "video%" }, null, null,
                SQLiteHelper.TBL_MD_DATETIME + " desc");

        // iterate the cursor adding media to list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Media media = cursorToMedia(cursor);
            medias.add(media);
            cursor.moveToNext();
        }
        // close the cursor
        cursor.close();
        FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Retrieve media without thumbnail", tm);
        return medias;
    }

    // represent media data with Media object
    private Media cursorToMedia(Cursor cursor) {
        // Indexes follow mediaColumns, not the table layout, so the cursor must come from a query
        // that used that projection.
        Media media = new Media();
        media.setId(cursor.getLong(0));
        media.setName(cursor.getString(1));
        media.setFilename(cursor.getString(2));
        media.setMimeType(cursor.getString(3));
        media.setBurstGroup(cursor.getString(4));
        media.setFileLastModified(cursor.getLong(5));
        media.setFileSize(cursor.getLong(6));
        media.setDatetime(cursor.getLong(7));
        media.setWidth(cursor.getInt(8));
        media.setHeight(cursor.getInt(9));
        media.setVideoDuration(cursor.getLong(10));
        media.setAudioDuration(cursor.getLong(11));
        media.setChannelCount(cursor.getInt(12));
        media.setSampleRate(cursor.getInt(13));
        media.setVideoBitrate(cursor.getInt(14));
        media.setAudioBitrate(cursor.getInt(15));
        media.setGpsLatitude(cursor.getDouble(16));
        media.setGpsLongitude(cursor.getDouble(17));
        media.setGpsDatetime(cursor.getLong(18));
        media.setCameraModel(cursor.getString(19));
        media.setCameraApp(cursor.getString(20));
        media.setIso(cursor.getString(21));
        media.setOrientation(cursor.getInt(22));
        media.setLibrary(cursor.getString(23));
        media.setThumbnailId(cursor.getString(24));
        return media;
    }
}
