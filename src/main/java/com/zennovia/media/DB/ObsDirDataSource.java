/*
 * Maintains the obs_dir table, which pairs each watched root directory with the directories found
 * beneath it, and turns rows into ObsDir objects. Like the other data sources, it borrows the
 * database shared through SQLiteHelper, so open() must come before any other call and be matched
 * by close(). getObsDirsFromFS walks the file system under a root and registers each directory
 * through createObsDir. createObsDir returns the existing row for a known (watch_dir, directory)
 * pair, so repeated scans add no duplicates. The delete methods remove rows by directory or by
 * root.
 */
package com.zennovia.media.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zennovia.base.Helpers.FJLog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ObsDirDataSource {
    private static final String TAG = ObsDirDataSource.class.getSimpleName();
    /**
     * cursorToObsDir reads these columns by position in this order.
     */
    private String[] obsDirColumns = { SQLiteHelper.TBL_OD_ID, SQLiteHelper.TBL_OD_WATCH_DIR, SQLiteHelper.TBL_OD_DIRECTORY };
    private SQLiteDatabase database;
    private SQLiteHelper dbHelper;

    public ObsDirDataSource(Context context) {
        dbHelper = SQLiteHelper.getInstance(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getDatabase();
        database.acquireReference();
    }

    /**
     * Releases this source's use of the database it shares with every other data source, which
     * stays open for them and for a later open().
     */
    public void close() {
        // Gives back the reference taken in open(); it fails if open() was never called.
        database.close();
    }

    // create row in database, or return the existing one
    public ObsDir createObsDir(String watchDir, String directory) {
        FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Create ObsDir: " + watchDir + ", " + directory);
        // The unique index on (watch_dir, directory) allows at most one matching row.
        Cursor cursor = database.query(SQLiteHelper.TABLE_OBS_DIR, obsDirColumns,
                SQLiteHelper.TBL_OD_WATCH_DIR + " = ? and " + SQLiteHelper.TBL_OD_DIRECTORY + " = ?",
                new String[] { watchDir, directory }, null, null, null);
        ContentValues values = new ContentValues();
        ObsDir obsDir;
        if (!cursor.moveToFirst()) {
            values.put(SQLiteHelper.TBL_OD_WATCH_DIR, watchDir);
            values.put(SQLiteHelper.TBL_OD_DIRECTORY, directory);
            // The returned object carries the id that insert reports, which is -1 when no row was
            // added.
            long insertId = database.insert(SQLiteHelper.TABLE_OBS_DIR, null, values);
            obsDir = new ObsDir();
            obsDir.setId(insertId);
            obsDir.setWatchDir(watchDir);
            obsDir.setDirectory(directory);
        } else {
            obsDir = cursorToObsDir(cursor);
        }
        cursor.close();
        return obsDir;
    }

    // delete row from database
    public int deleteObsDir(String directory) {
        FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Delete ObsDir: " + directory);
        // Matches on directory alone, so a directory registered under several watch roots loses
        // all of its rows; returns the number removed.
        return database.delete(SQLiteHelper.TABLE_OBS_DIR, SQLiteHelper.TBL_OD_DIRECTORY + " = ?", new String[] { directory });
    }

    // delete all rows for given watch directory from database
    public int deleteObsWatchDir(String directory) {
        FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Delete ObsWatchDir: " + directory);
        // The argument is compared with watch_dir, so this removes the root's own row (where
        // directory equals watch_dir) along with every subdirectory row under it.
        return database.delete(SQLiteHelper.TABLE_OBS_DIR, SQLiteHelper.TBL_OD_WATCH_DIR + " = ?", new String[] { directory });
    }

    // retrieve all rows from database for given watch directory
    public List<ObsDir> getObsDirs(String watchDir) {
        List<ObsDir> obsDirs = new ArrayList<ObsDir>();
        Cursor cursor = database.query(SQLiteHelper.TABLE_OBS_DIR, obsDirColumns, SQLiteHelper.TBL_OD_WATCH_DIR + " = ?",
                new String[] { watchDir }, null, null, null);
        cursor.moveToFirst();
        // An empty result leaves the cursor after the last row, giving an empty list.
        while (!cursor.isAfterLast()) {
            ObsDir obsDir = cursorToObsDir(cursor);
            obsDirs.add(obsDir);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return obsDirs;
    }

    // retrieve all rows from database
    public List<ObsDir> getAllObsDirs() {
        List<ObsDir> obsDirs = new ArrayList<ObsDir>();
        Cursor cursor = database.query(SQLiteHelper.TABLE_OBS_DIR, obsDirColumns, null, null, null, null, null);
        // moveToNext from the starting position before the first row visits every row, and stops
        // at once on an empty table.
        while (cursor.moveToNext()) {
            obsDirs.add(cursorToObsDir(cursor));
        }
        cursor.close();
        return obsDirs;
    }

    // recursively collect all non-hidden subdirectories
    private void getDirectories(String directory, List<String> dirs) {
        // Depth-first and pre-order: each directory is added before its own subdirectories. A name
        // starting with a dot is skipped together with everything below it. A null, empty or
        // missing path adds nothing.
        if (directory != null && !directory.isEmpty()) {
            File dir = new File(directory);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                // listFiles returns null when the path is not a directory or cannot be read.
                if (files == null)
                    return;
                for (File file : files) {
                    if (file.isDirectory() && !file.getName().startsWith(".")) {
                        String absPath = file.getAbsolutePath();
                        dirs.add(absPath);
                        getDirectories(absPath, dirs);
                    }
                }
            }
        }
    }

    // retrieve all directories from current filesystem for given watch directory
    public List<ObsDir> getObsDirsFromFS(String watchDir) {
        List<String> directories = new ArrayList<String>();
        List<ObsDir> obsDirs = new ArrayList<ObsDir>();
        getDirectories(watchDir, directories);
        // add watch dir itself
        obsDirs.add(createObsDir(watchDir, watchDir));
        for (String dir : directories) {
            obsDirs.add(createObsDir(watchDir, dir));
        }
        return obsDirs;
    }

    // represent directory data with ObsDir object
    private ObsDir cursorToObsDir(Cursor cursor) {
        ObsDir obsDir = new ObsDir();
        obsDir.setId(cursor.getLong(0));
        obsDir.setWatchDir(cursor.getString(1));
        obsDir.setDirectory(cursor.getString(2));
        return obsDir;
    }
}
