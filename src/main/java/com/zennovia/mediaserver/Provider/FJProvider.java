/*
 * Exposes three SQLite tables, media, obs_dir and storage_dir, through a ContentProvider.
 * URI_MATCHER turns each incoming URI into an integer code. query, getType, insert, delete and
 * update each switch on that code to choose the table and a row filter, and any code without a
 * case throws IllegalArgumentException. For item URIs the last path segment becomes the key
 * condition, and a caller's selection is joined to it with "and". Writes notify observers through
 * the ContentResolver, and query attaches that notification to each returned cursor.
 */
package com.zennovia.mediaserver.Provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider for FJ media (camera) related actions
 * 
 */
public class FJProvider extends ContentProvider {
	private static final String LOG_TAG = FJProvider.class.getSimpleName();

	/**
	 * Created in onCreate, which the framework runs before any query or write, so every method
	 * here can use it without a null check.
	 */
	private com.zennovia.mediaserver.DB.MediaDbHelper dbHelper;

	// Used for the UriMatcher
	private static final int MEDIA_ITEM = 1;
	private static final int MEDIA_DIR = 2;
	private static final int MEDIA_LIMIT = 3;
	private static final int OBS_DIR_ITEM = 4;
	private static final int OBS_DIR__DIR = 5;
	private static final int STORAGE_DIR_ITEM = 6;
	private static final int STORAGE_DIR__DIR = 7;

	/**
	 * Unregistered URIs match as NO_MATCH and fall to the default branch of each switch.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// "#" matches only a numeric segment and "*" matches any text. So media/limit/20 reaches
		// MEDIA_LIMIT rather than MEDIA_ITEM, and media/abc matches nothing.
		URI_MATCHER.addURI("com.zennovia.camera.provider", "media", MEDIA_DIR);
		URI_MATCHER.addURI("com.zennovia.camera.provider", "media/#", MEDIA_ITEM);
		URI_MATCHER.addURI("com.zennovia.camera.provider", "media/limit/#", MEDIA_LIMIT);
		URI_MATCHER.addURI("com.zennovia.camera.provider", "obs_dir", OBS_DIR__DIR);
		URI_MATCHER.addURI("com.zennovia.camera.provider", "obs_dir/*", OBS_DIR_ITEM);
		URI_MATCHER.addURI("com.zennovia.camera.provider", "storage_dir", STORAGE_DIR__DIR);
		URI_MATCHER.addURI("com.zennovia.camera.provider", "storage_dir/*", STORAGE_DIR_ITEM);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new com.zennovia.mediaserver.DB.MediaDbHelper(getContext());
		
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
		// "0" means no limit
		String _limit = "0";
		int uriType = URI_MATCHER.match(uri);
		switch (uriType) {
		// No break here on purpose: MEDIA_LIMIT stores the row cap and then falls through to
		// MEDIA_DIR to share its table. For example, media/limit/20 queries media with LIMIT 20,
		// while media/limit/0 is treated as no limit.
		case MEDIA_LIMIT:
			_limit = uri.getLastPathSegment();
		case MEDIA_DIR:
			queryBuilder
					.setTables("media");
			break;
		case MEDIA_ITEM:
			queryBuilder
					.setTables("media");
			queryBuilder.appendWhere("_id" + "="
					+ uri.getLastPathSegment());
			break;
		case OBS_DIR_ITEM:
			queryBuilder
					.setTables("obs_dir");
			// sqlEscapeString wraps the segment in single quotes and doubles any quote inside it,
			// so the text a'b becomes 'a''b'.
			queryBuilder.appendWhere("watch_dir"
					+ "="
					+ DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
			break;
		case OBS_DIR__DIR:
			queryBuilder
					.setTables("obs_dir");
			break;
		case STORAGE_DIR_ITEM:
			queryBuilder
					.setTables("storage_dir");
			queryBuilder
					.appendWhere("type"
							+ "="
							+ DatabaseUtils
									.sqlEscapeString(uri.getLastPathSegment()));
			break;
		case STORAGE_DIR__DIR:
			queryBuilder
					.setTables("storage_dir");
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		Cursor cursor;
		// Selects the query overload that carries a LIMIT clause only when a non-zero limit was
		// taken from the URI.
		if (_limit.equals("0")) {
			cursor = queryBuilder.query(sqlDB, projection, selection,
					selectionArgs, null, null, sortOrder);
		} else {
			cursor = queryBuilder.query(sqlDB, projection, selection,
					selectionArgs, null, null, sortOrder, _limit);
		}
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Only the six dir and item codes are handled. A media/limit/# URI has no case here and
		// throws.
		switch (URI_MATCHER.match(uri)) {
		case MEDIA_DIR:
			return "vnd.android.cursor.dir/vnd.com.zennovia.provider.media";
		case MEDIA_ITEM:
			return "vnd.android.cursor.item/vnd.com.zennovia.provider.media";

		case OBS_DIR__DIR:
			return "vnd.android.cursor.dir/vnd.com.zennovia.provider.obsdir";
		case OBS_DIR_ITEM:
			return "vnd.android.cursor.item/vnd.com.zennovia.provider.obsdir";

		case STORAGE_DIR__DIR:
			return "vnd.android.cursor.dir/vnd.com.zennovia.provider.storagedir";
		case STORAGE_DIR_ITEM:
			return "vnd.android.cursor.item/vnd.com.zennovia.provider.storagedir";

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only dir URIs accept inserts, and the new row id is appended to the request URI. For
		// example, inserting into media as row 42 returns media/42. SQLiteDatabase.insert returns
		// -1 on failure, which ends up appended the same way.
		int uriType = URI_MATCHER.match(uri);
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
		Uri retUri;
		long id = 0;
		switch (uriType) {
		case MEDIA_DIR:
			id = sqlDB.insert("media", null,
					values);
			break;
		case OBS_DIR__DIR:
			id = sqlDB.insert("obs_dir",
					null, values);
			break;
		case STORAGE_DIR__DIR:
			id = sqlDB.insert("storage_dir",
					null, values);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		retUri = ContentUris.withAppendedId(uri, id);
		// Observers are notified of the new row's URI, not the directory URI.
		getContext().getContentResolver().notifyChange(retUri, null);
		return retUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = URI_MATCHER.match(uri);
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

		int count = 0;
		String id;
		switch (uriType) {
		// For media/7 with the selection "status=?", the where clause becomes "_id = 7 and
		// status=?". selectionArgs are passed only when a selection is present.
		case MEDIA_ITEM:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				count = sqlDB.delete("media",
						"_id" + " = " + id, null);
			} else {
				count = sqlDB.delete("media",
						"_id" + " = " + id
								+ " and " + selection, selectionArgs);
			}
			break;
		case MEDIA_DIR:
			// A null selection makes SQLiteDatabase.delete remove every row in the table. The same
			// holds for the other dir cases below.
			count = sqlDB.delete("media",
					selection, selectionArgs);
			break;
		case OBS_DIR_ITEM:
			// the path segment is free text here, so it is quoted
			id = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
			if (TextUtils.isEmpty(selection)) {
				count = sqlDB.delete(
						"obs_dir",
						"watch_dir" + " = " + id,
						null);
			} else {
				count = sqlDB
						.delete("obs_dir",
								"watch_dir" + " = "
										+ id + " and " + selection,
								selectionArgs);
			}
			break;
		case OBS_DIR__DIR:
			count = sqlDB.delete("obs_dir",
					selection, selectionArgs);
			break;
		case STORAGE_DIR_ITEM:
			// the path segment is free text here, so it is quoted
			id = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
			if (TextUtils.isEmpty(selection)) {
				count = sqlDB.delete(
						"storage_dir",
						"type" + " = " + id, null);
			} else {
				count = sqlDB
						.delete("storage_dir",
								"type" + " = "
										+ id + " and " + selection,
								selectionArgs);
			}
			break;
		case STORAGE_DIR__DIR:
			count = sqlDB.delete("storage_dir",
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Notifies the request URI even when no rows were removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = URI_MATCHER.match(uri);
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
		int count = 0;
		switch (uriType) {
		// Builds its where clause the same way as the MEDIA_ITEM case in delete.
		case MEDIA_ITEM:
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				count = sqlDB.update("media",
						values, "_id" + " = " + id,
						null);
			} else {
				count = sqlDB.update("media",
						values,
						"_id" + " = " + id
								+ " and " + selection, selectionArgs);
			}
			break;
		case MEDIA_DIR:
			count = sqlDB.update("media",
					values, selection,
					selectionArgs);
			break;
		// The segment is bound as a "?" parameter, and the caller's selection and selectionArgs
		// are ignored for this URI. obs_dir URIs and storage_dir directory URIs have no case in
		// this switch and throw.
		case STORAGE_DIR_ITEM:
			count = sqlDB
					.update("storage_dir",
							values,
							"type" + " = ?",
							new String[] { uri.getLastPathSegment() });
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
