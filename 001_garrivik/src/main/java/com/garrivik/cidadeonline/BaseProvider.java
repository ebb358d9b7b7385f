/*
 * Routes resolver calls to two SQLite tables. insert, update and delete take the table name from
 * getType and pass it straight to SQLiteDatabase, while query ignores the uri and projection.
 * onCreate only builds the open helper, so the database file and both tables are created on the
 * first getReadableDatabase or getWritableDatabase call.
 */
package com.garrivik.cidadeonline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Local cache of promotions and check-ins in SQLite, one table each with id, json_raw, data and
 * flag. getType answers the uri's table name; query runs the statement that its caller passes as
 * selection, followed by its sortOrder.
 */
public class BaseProvider extends ContentProvider {

	public static final String AUTHORITY = "com.garrivik.cidadeonline.BaseProvider";
	public static final Uri CONTENT_URI_PROMOCAO = Uri.parse("content://" + AUTHORITY + "/promocao");
	public static final Uri CONTENT_URI_CHECKIN = Uri.parse("content://" + AUTHORITY + "/checkin");

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// Version 1 with an empty onUpgrade, so raising the version leaves existing tables exactly
		// as they were.
		mHelper = new SQLiteOpenHelper(getContext(), "urbame.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table promocao (id integer primary key, json_raw text, data text, flag text)");
				db.execSQL("create table checkin (id integer primary key, json_raw text, data text, flag text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The two strings are joined with a space, so a null sortOrder is appended as the text
		// null; callers must put the whole select in selection.
		return mHelper.getReadableDatabase().rawQuery(selection + " " + sortOrder, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(getType(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, for example a duplicate id under the
		// primary key, and the resolver then gets null; otherwise the new row id is appended, as
		// in .../checkin/7.
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed; a null selection touches every row of the table.
		return mHelper.getWritableDatabase().update(getType(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(getType(uri), selection, selectionArgs);
	}
}
