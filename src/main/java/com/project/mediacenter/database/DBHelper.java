/*
 * Keeps the app's SQLite data in four tables and wraps each write in a private helper that logs a
 * SQLException and returns -1 instead of throwing. Public methods build ContentValues or
 * where-arguments and pass them to those helpers. List names are stored as plain text in media
 * rows, so renaming or removing a custom list takes one class_name call and one media call with
 * the same type. Methods returning a Cursor leave closing it to the caller, while getObject and
 * getObjects close theirs.
 */
package com.project.mediacenter.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import com.project.mediacenter.common.Define;
import com.project.mediacenter.common.ObjectInfo;

import java.util.ArrayList;

/**
 * downloads: one record a URL. class_name: the custom lists. media: list members, kept by list
 * name, so 最近播放 and 我的最爱 need no class_name row; a uri is once in a list, a new insert
 * replaces the row. player_list: the player's saved songs in order. Failures return -1.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String T_DOWNLOADS = "downloads";
	private static final String T_CLASS = "class_name";
	private static final String T_MEDIA = "media";
	private static final String T_PLAYER = "player_list";
	/**
	 * Shared by class_name and media, whose rows are both keyed by type and list name.
	 */
	private static final String WHERE_CLASS = "type = ? AND class = ?";
	/**
	 * Matches a uri in any list of the type except the one passed as the third argument.
	 */
	private static final String WHERE_NOT_RECENTLY = "type = ? AND uri = ? AND class <> ?";

	public DBHelper(Context context) {
		// Schema version 1; onCreate runs only when the database file does not yet exist.
		super(context, "mediacenter.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + T_DOWNLOADS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE, name TEXT, "
				+ "description TEXT, author TEXT, duration TEXT, savefile TEXT, filesize TEXT, datetime TEXT, "
				+ "status INTEGER, progress INTEGER)");
		db.execSQL("CREATE TABLE " + T_CLASS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, class TEXT, "
				+ "UNIQUE (type, class))");
		db.execSQL("CREATE TABLE " + T_MEDIA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, class TEXT, "
				+ "uri TEXT, name TEXT, orderid TEXT, date TEXT, UNIQUE (type, class, uri))");
		db.execSQL("CREATE TABLE " + T_PLAYER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private long insert(String table, ContentValues cv, int conflict) {
		try {
			// insertWithOnConflict itself returns -1 when no row is written, so callers see -1
			// either way; on success the value is the new _id.
			return getWritableDatabase().insertWithOnConflict(table, null, cv, conflict);
		} catch (SQLException e) {
			Log.d("TAG", "insert " + table + " failed: " + e);
			return -1;
		}
	}

	private int update(String table, ContentValues cv, String where, String... args) {
		try {
			return getWritableDatabase().update(table, cv, where, args);
		} catch (SQLException e) {
			Log.d("TAG", "update " + table + " failed: " + e);
			return -1;
		}
	}

	private int delete(String table, String where, String... args) {
		try {
			return getWritableDatabase().delete(table, where, args);
		} catch (SQLException e) {
			Log.d("TAG", "delete " + table + " failed: " + e);
			return -1;
		}
	}

	private boolean exists(String table, String where, String... args) {
		// Counts matching rows rather than fetching them; true for one or more.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, where, args) > 0;
	}

	// ---- downloads ----

	private static ContentValues toValues(ObjectInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("url", info.mUrl);
		cv.put("name", info.mName);
		cv.put("description", info.mDescription);
		cv.put("author", info.mAuthor);
		cv.put("duration", info.mDuration);
		cv.put("savefile", info.mSaveFileName);
		cv.put("filesize", info.mFileSize);
		cv.put("datetime", info.mDateTime);
		cv.put("status", info.mStatus);
		cv.put("progress", info.mProgress);
		return cv;
	}

	private static ObjectInfo toObject(Cursor c) {
		ObjectInfo info = new ObjectInfo();
		info.mUrl = c.getString(c.getColumnIndexOrThrow("url"));
		info.mName = c.getString(c.getColumnIndexOrThrow("name"));
		info.mDescription = c.getString(c.getColumnIndexOrThrow("description"));
		info.mAuthor = c.getString(c.getColumnIndexOrThrow("author"));
		info.mDuration = c.getString(c.getColumnIndexOrThrow("duration"));
		info.mSaveFileName = c.getString(c.getColumnIndexOrThrow("savefile"));
		info.mFileSize = c.getString(c.getColumnIndexOrThrow("filesize"));
		info.mDateTime = c.getString(c.getColumnIndexOrThrow("datetime"));
		info.mStatus = c.getInt(c.getColumnIndexOrThrow("status"));
		info.mProgress = c.getLong(c.getColumnIndexOrThrow("progress"));
		return info;
	}

	// A new download of a URL already recorded replaces the old record.
	public long addObject(ObjectInfo info) {
		// REPLACE deletes the row with the same url and inserts a new one, so the record gets a
		// fresh _id.
		return insert(T_DOWNLOADS, toValues(info), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int setObject(ObjectInfo info) {
		// Returns the number of rows changed: 0 when the url has no record, and then nothing is
		// inserted.
		return update(T_DOWNLOADS, toValues(info), "url = ?", info.mUrl);
	}

	public int deleteObject(ObjectInfo info) {
		return delete(T_DOWNLOADS, "url = ?", info.mUrl);
	}

	public ObjectInfo getObject(String url) {
		Cursor c = getReadableDatabase().query(T_DOWNLOADS, null, "url = ?", new String[] { url }, null, null, null);
		try {
			// Only the first match is read; url is UNIQUE, so there is at most one.
			return c.moveToFirst() ? toObject(c) : null;
		} finally {
			c.close();
		}
	}

	// Newest first, as DownloadCenter puts a finished download at the top.
	public ArrayList<ObjectInfo> getObjects(int status) {
		ArrayList<ObjectInfo> list = new ArrayList<ObjectInfo>();
		Cursor c = getReadableDatabase().query(T_DOWNLOADS, null, "status = ?",
				new String[] { String.valueOf(status) }, null, null, "datetime DESC, _id DESC");
		try {
			while (c.moveToNext()) {
				list.add(toObject(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	// ---- custom lists ----

	public Cursor queryClass() {
		// Returns the lists of every type together, in creation order; the caller closes the
		// cursor.
		return getReadableDatabase().query(T_CLASS, new String[] { "class" }, null, null, null, null, "_id");
	}

	// -1 also for a name that already exists.
	public long dbCN_insert(String type, String cls) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("class", cls);
		// With CONFLICT_NONE a duplicate (type, class) throws a constraint SQLException, which
		// insert turns into -1.
		return insert(T_CLASS, cv, SQLiteDatabase.CONFLICT_NONE);
	}

	public int dbCN_update(String type, String oldClass, String newClass) {
		ContentValues cv = new ContentValues();
		cv.put("class", newClass);
		// A new name already used for the type breaks UNIQUE (type, class) and gives -1. Members
		// stay under the old name until dbMD_update_cn runs.
		return update(T_CLASS, cv, WHERE_CLASS, type, oldClass);
	}

	public int dbCN_delete(String type, String cls) {
		// Leaves the list's media rows in place; dbMD_delete(type, cls) removes them.
		return delete(T_CLASS, WHERE_CLASS, type, cls);
	}

	public int dbCN_get_media_count(String type, String cls) {
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), T_MEDIA, WHERE_CLASS, new String[] { type, cls });
	}

	// ---- list members ----

	public long dbMD_insert(String type, String cls, String uri, String name, String orderid) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("class", cls);
		cv.put("uri", uri);
		cv.put("name", name);
		cv.put("orderid", orderid);
		// Stored as text, to the minute, from the current time.
		cv.put("date", DateFormat.format("yyyy-MM-dd HH:mm", System.currentTimeMillis()).toString());
		// Adding a uri already in the list replaces its row with a new _id, so it moves to the top
		// of dbMD_query_by_cn.
		return insert(T_MEDIA, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int dbMD_delete(String type, String cls) {
		return delete(T_MEDIA, WHERE_CLASS, type, cls);
	}

	public int dbMD_delete(String type, String cls, String uri) {
		return delete(T_MEDIA, WHERE_CLASS + " AND uri = ?", type, cls, uri);
	}

	// Takes the uri out of every list but 最近播放, so adding it to a list moves it there.
	public int dbMD_delete_by_uri(String type, String uri) {
		return delete(T_MEDIA, WHERE_NOT_RECENTLY, type, uri, Define.LIST_PLAYLIST_SUB_ITEM[1]);
	}

	public int dbMD_update_cn(String type, String oldClass, String newClass) {
		ContentValues cv = new ContentValues();
		cv.put("class", newClass);
		// Fails as a whole with -1 if any moved uri is already in the target list, because of
		// UNIQUE (type, class, uri).
		return update(T_MEDIA, cv, WHERE_CLASS, type, oldClass);
	}

	// Newest first.
	public Cursor dbMD_query_by_cn(String type, String cls) {
		return getReadableDatabase().query(T_MEDIA, new String[] { "uri", "name", "date" }, WHERE_CLASS,
				new String[] { type, cls }, null, null, "_id DESC");
	}

	public boolean dbMD_isExist(String type, String cls, String uri) {
		return exists(T_MEDIA, WHERE_CLASS + " AND uri = ?", type, cls, uri);
	}

	public boolean dbMD_isExistNotInRecently(String type, String uri) {
		return exists(T_MEDIA, WHERE_NOT_RECENTLY, type, uri, Define.LIST_PLAYLIST_SUB_ITEM[1]);
	}

	// ---- player list ----

	public Cursor dbPIL_query() {
		// Ordered by _id, so rows come back in the order dbPIL_insert wrote them.
		return getReadableDatabase().query(T_PLAYER, new String[] { "uri", "name" }, null, null, null, null, "_id");
	}

	public int dbPIL_delete() {
		// A null where clause deletes every row.
		return delete(T_PLAYER, null);
	}

	public long dbPIL_insert(String uri, String name) {
		ContentValues cv = new ContentValues();
		cv.put("uri", uri);
		cv.put("name", name);
		// There is no unique key here, so the same uri may appear more than once.
		return insert(T_PLAYER, cv, SQLiteDatabase.CONFLICT_NONE);
	}
}
