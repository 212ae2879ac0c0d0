// Stand-in for the system MediaStore provider (authority "media"): external audio media, albums and
// artists, kept in an in-memory SQLite database that a run fills with addSong.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {
	private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ARTISTS = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "external/audio/media", MEDIA);
		MATCHER.addURI("media", "external/audio/media/#", MEDIA_ID);
		MATCHER.addURI("media", "external/audio/albums", ALBUMS);
		MATCHER.addURI("media", "external/audio/artists", ARTISTS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE, album_art TEXT)");
		db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)");
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, title TEXT,"
			+ " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER, _size INTEGER,"
			+ " mime_type TEXT, track INTEGER, year INTEGER, date_added INTEGER, date_modified INTEGER,"
			+ " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
			+ " is_notification INTEGER DEFAULT 0)");
		// album_key and artist_key are just the names in this stub, whereas the platform media
		// store fills these columns with collation keys built from the names.
		db.execSQL("CREATE VIEW album_info AS SELECT albums._id AS _id, albums.album AS album, albums.album AS album_key,"
			+ " MIN(year) AS minyear, MAX(year) AS maxyear, MIN(audio.artist) AS artist, album_art,"
			+ " COUNT(audio._id) AS numsongs FROM albums JOIN audio ON audio.album_id = albums._id GROUP BY albums._id");
		db.execSQL("CREATE VIEW artist_info AS SELECT artists._id AS _id, artists.artist AS artist,"
			+ " artists.artist AS artist_key, COUNT(DISTINCT album_id) AS number_of_albums,"
			+ " COUNT(audio._id) AS number_of_tracks FROM artists JOIN audio ON audio.artist_id = artists._id"
			+ " GROUP BY artists._id");
		return true;
	}

	/** Adds an audio file to the external volume and returns its _id; _size is the file's length. */
	public static long addSong(Context context, String path, String title, String artist, String album, long durationMs) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATA, path);
		v.put(MediaStore.Audio.Media.TITLE, title);
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.ALBUM, album);
		v.put(MediaStore.Audio.Media.DURATION, durationMs);
		return ContentUris.parseId(context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case MEDIA:
		case MEDIA_ID:
			return "audio";
		case ALBUMS:
			return "album_info";
		case ARTISTS:
			return "artist_info";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String where(Uri uri, String selection) {
		return MATCHER.match(uri) == MEDIA_ID ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return MATCHER.match(uri) == MEDIA_ID
			? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }) : selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder,
			uri.getQueryParameter("limit"));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the external audio media URI takes inserts here; the platform provider also takes
		// them for its other media tables.
		if (MATCHER.match(uri) != MEDIA) {
			throw new UnsupportedOperationException("Insert not supported for " + uri);
		}
		ContentValues v = new ContentValues(values);
		String path = v.getAsString(MediaStore.Audio.Media.DATA);
		String name = new File(path).getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		putIfAbsent(v, MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
		putIfAbsent(v, MediaStore.Audio.Media.ALBUM, MediaStore.UNKNOWN_STRING);
		v.put(MediaStore.Audio.Media.ARTIST_ID, idOf("artists", "artist", v.getAsString(MediaStore.Audio.Media.ARTIST)));
		v.put(MediaStore.Audio.Media.ALBUM_ID, idOf("albums", "album", v.getAsString(MediaStore.Audio.Media.ALBUM)));
		putIfAbsent(v, MediaStore.Audio.Media.DISPLAY_NAME, name);
		putIfAbsent(v, MediaStore.Audio.Media.SIZE, new File(path).length());
		putIfAbsent(v, MediaStore.Audio.Media.MIME_TYPE, "audio/" + (ext.equals("mp3") ? "mpeg" : ext));
		putIfAbsent(v, MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		putIfAbsent(v, MediaStore.Audio.Media.DATE_MODIFIED, new File(path).lastModified() / 1000);
		return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, v));
	}

	private static void putIfAbsent(ContentValues v, String key, Object value) {
		if (v.get(key) == null) {
			v.put(key, String.valueOf(value));
		}
	}

	private long idOf(String table, String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		return DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE " + column + " = ?", new String[] { value });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (!table(uri).equals("audio")) {
			throw new UnsupportedOperationException("Update not supported for " + uri);
		}
		return db.update("audio", values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!table(uri).equals("audio")) {
			throw new UnsupportedOperationException("Delete not supported for " + uri);
		}
		return db.delete("audio", where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI in this stub, unlike the platform media provider, which
		// reports a MIME type for its audio URIs.
		return null;
	}
}
