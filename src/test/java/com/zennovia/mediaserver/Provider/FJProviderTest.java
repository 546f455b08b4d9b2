/*
 * Runs the content provider through the application's ContentResolver for its media, obs_dir and
 * storage_dir tables, checking inserts, queries, updates, deletes and change notifications. A
 * collection Uri addresses the table and an item Uri one row, whose segment is the numeric id for
 * media, the watch directory for obs_dir and the type for storage_dir. Uris outside these patterns
 * raise IllegalArgumentException.
 */
package com.zennovia.mediaserver.Provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.zennovia.media.DB.SQLiteHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class FJProviderTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void tearDown() {
        // Closes the shared database helper after each test.
        SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    private static Uri uri(String path) {
        return Uri.parse("content://com.zennovia.camera.provider/" + path);
    }

    /**
     * Alternating keys and values, all stored as strings.
     */
    private static ContentValues values(String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        return v;
    }

    private String[] column(Uri uri, String column) {
        // Sorted by _id, so the array keeps insertion order; the cursor closes when the block
        // ends.
        try (Cursor c = cr.query(uri, new String[]{column}, null, null, "_id")) {
            String[] out = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) out[i] = c.getString(0);
            return out;
        }
    }

    @Test
    public void mediaInsertQueryUpdateDelete() {
        List<Uri> heard = new ArrayList<>();
        // true also reports changes to Uris below media, such as a single row's.
        cr.registerContentObserver(uri("media"), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                heard.add(changed);
            }
        });
        for (int i = 1; i <= 3; i++) {
            Uri row = cr.insert(uri("media"), values("name", "n" + i, "filename", "/f" + i, "mime_type", "image/jpeg"));
            // the new row's own content Uri: the client queries it and observers hear it
            assertEquals(uri("media/" + i), row);
            assertEquals("/f" + i, column(row, "filename")[0]);
            // The i-th notification heard is this insert's row Uri.
            assertEquals(row, heard.get(i - 1));
        }
        assertEquals(3, column(uri("media"), "name").length);
        // The limit segment caps the rows returned: 2 of 3.
        assertEquals(2, column(uri("media/limit/2"), "name").length);
        // A limit of 0 returns all three rows.
        assertEquals(3, column(uri("media/limit/0"), "name").length);

        // An item Uri updates only the row with that id.
        assertEquals(1, cr.update(uri("media/2"), values("name", "x"), null, null));
        // The id and the selection both apply: row 3 is named n3, not n1, so nothing changes.
        assertEquals(0, cr.update(uri("media/3"), values("name", "x"), "name = ?", new String[]{"n1"}));
        // Rows 2 and 3 match _id > 1.
        assertEquals(2, cr.update(uri("media"), values("name", "y"), "_id > ?", new String[]{"1"}));
        assertEquals(1, cr.delete(uri("media/1"), null, null));
        // With row 1 gone, both remaining rows are named y.
        assertEquals(2, cr.delete(uri("media"), "name = ?", new String[]{"y"}));
        assertEquals(0, column(uri("media"), "name").length);
    }

    @Test
    public void obsDirAndStorageDirRows() {
        cr.insert(uri("obs_dir"), values("watch_dir", "/w/a", "directory", "/w/a"));
        cr.insert(uri("obs_dir"), values("watch_dir", "/w/b", "directory", "/w/b/c"));
        assertEquals(2, column(uri("obs_dir"), "directory").length);
        // an item segment is the watch directory, for a query as for a delete
        assertEquals("/w/b/c", column(uri("obs_dir/" + Uri.encode("/w/b")), "directory")[0]);
        // The encoded watch directory deletes its one row; the delete with no selection below
        // removes the other.
        assertEquals(1, cr.delete(uri("obs_dir/" + Uri.encode("/w/b")), null, null));
        assertEquals(1, cr.delete(uri("obs_dir"), null, null));

        cr.insert(uri("storage_dir"), values("type", "photo", "path", "/p"));
        cr.insert(uri("storage_dir"), values("type", "video", "path", "/v"));
        // For storage_dir the item segment is the type.
        assertEquals(1, cr.update(uri("storage_dir/video"), values("path", "/v2"), null, null));
        assertEquals("/v2", column(uri("storage_dir/video"), "path")[0]);
        assertEquals(1, cr.delete(uri("storage_dir/photo"), null, null));
        // Only the video row remains.
        assertEquals("video", column(uri("storage_dir"), "type")[0]);
    }

    @Test
    public void unmatchedUrisAreRefused() {
        // An unknown path, an insert on an item, an update on the obs_dir collection and a delete
        // on a limit Uri are all refused.
        assertThrows(IllegalArgumentException.class, () -> cr.query(uri("other"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.insert(uri("media/1"), values("name", "n")));
        assertThrows(IllegalArgumentException.class, () -> cr.update(uri("obs_dir"), values("directory", "d"), null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.delete(uri("media/limit/1"), null, null));
        // getType reports an item MIME type for a single storage_dir row.
        assertEquals("vnd.android.cursor.item/vnd.com.zennovia.provider.storagedir", cr.getType(uri("storage_dir/photo")));
    }
}
