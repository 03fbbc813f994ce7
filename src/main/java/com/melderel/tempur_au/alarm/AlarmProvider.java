/*
 * Serves the alarms table through a ContentResolver under two URI forms: alarm for the whole table
 * and alarm/# for one row. query, update and delete turn the URI into a selection with where and
 * whereArgs, so an id from the path is combined with any selection the caller gives. insert
 * accepts only the table URI. Each write notifies observers of the URI it touched, and query
 * registers its URI on the returned cursor. The database opens on first use through
 * DatabaseHelper; a version change drops and recreates the table.
 */
package com.melderel.tempur_au.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Keeps the alarms in the SQLite database alarms.db, table alarms.
 */
public class AlarmProvider extends ContentProvider {

	/**
	 * Its authority and path match the ones registered in sURLMatcher below.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.melderel.tempur_au.alarm/alarm");

	static final String TABLE = "alarms";
	/**
	 * Alarm(Cursor) reads columns by these names, so renaming one here breaks reading rows.
	 */
	static final String _ID = "_id";
	static final String HOUR = "hour";
	static final String MINUTES = "minutes";
	static final String DAYS_OF_WEEK = "daysofweek";
	static final String ENABLED = "enabled";
	static final String VIBRATE = "vibrate";
	static final String MESSAGE = "message";
	static final String ALERT = "alert";
	static final String WAKE_TO_VIBRATE = "waketovibrate";

	private static final int ALARMS = 1;
	private static final int ALARMS_ID = 2;
	private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURLMatcher.addURI("com.melderel.tempur_au.alarm", "alarm", ALARMS);
		sURLMatcher.addURI("com.melderel.tempur_au.alarm", "alarm/#", ALARMS_ID);
	}

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Version 1; raising it runs onUpgrade on existing databases.
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + _ID + " INTEGER PRIMARY KEY, "
					+ HOUR + " INTEGER, " + MINUTES + " INTEGER, " + DAYS_OF_WEEK + " INTEGER, "
					+ ENABLED + " INTEGER, " + VIBRATE + " INTEGER, "
					+ MESSAGE + " TEXT, " + ALERT + " TEXT, " + WAKE_TO_VIBRATE + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every stored alarm.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the file is opened on the first getReadableDatabase or
		// getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] where = where(uri, selection, selectionArgs);
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where[0],
				whereArgs(where, selectionArgs), null, null, sortOrder);
		// Lets observers of the cursor hear notifyChange calls on this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sURLMatcher.match(uri)) {
			case ALARMS:
				return "vnd.android.cursor.dir/alarms";
			case ALARMS_ID:
				return "vnd.android.cursor.item/alarms";
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// alarm/# is refused because new row ids come from SQLite.
		if (sURLMatcher.match(uri) != ALARMS) {
			throw new IllegalArgumentException("Cannot insert into URL " + uri);
		}
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure.
		if (rowId < 0) {
			throw new IllegalStateException("Failed to insert row into " + uri);
		}
		Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] where = where(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, where[0],
				whereArgs(where, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] where = where(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where[0],
				whereArgs(where, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Returns { selection, row id or null }. For alarm/# the id becomes the first "?" argument.
	 */
	private static String[] where(Uri uri, String selection, String[] selectionArgs) {
		// Unknown URIs throw here, so query, update and delete reject them as insert does.
		switch (sURLMatcher.match(uri)) {
			case ALARMS:
				return new String[] { selection, null };
			case ALARMS_ID:
				// Example: alarm/7 with selection "enabled=1" gives "_id=? AND (enabled=1)" with
				// id "7". The parentheses keep an OR in the caller's selection from escaping the
				// id test.
				String sel = _ID + "=?";
				if (!TextUtils.isEmpty(selection)) {
					sel = sel + " AND (" + selection + ")";
				}
				return new String[] { sel, uri.getLastPathSegment() };
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	private static String[] whereArgs(String[] where, String[] selectionArgs) {
		// For the table URI, the caller's args pass unchanged, null included.
		if (where[1] == null) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		// The id goes first because its "?" leads the combined selection; the caller's args follow
		// in order.
		String[] args = new String[n + 1];
		args[0] = where[1];
		for (int i = 0; i < n; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}
}
