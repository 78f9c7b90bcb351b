/*
 * Serves as the device media store under the authority media, backed by an in-memory SQLite
 * database. onCreate builds the audio, genres and genre_members tables, plus albums and artists
 * views grouped from the audio rows. addSong fills audio and the genre tables, reusing the artist,
 * album and genre ids of names already stored. query maps a uri's path segments to a table or a
 * genre subquery, while insert, delete and update act on audio alone. Tests call install, then
 * addSong, before the app queries.
 */
package com.quavilor.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Test fixture: the device's media store (authority "media"), backed by an in-memory SQLite
 * database, offering the songs a test adds through the MediaStore.Audio URIs the app queries.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that exists only as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT,"
                + " artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, composer TEXT,"
                + " duration INTEGER, _data TEXT, date_added INTEGER, track INTEGER, is_music INTEGER DEFAULT 1,"
                + " is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER, mime_type TEXT,"
                + " _display_name TEXT, _size INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE genre_members (genre_id INTEGER, audio_id INTEGER)");
        // Both views count only music rows and yield one row per album_id or artist_id; album_art
        // is always NULL.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, NULL AS album_art,"
                + " COUNT(*) AS numsongs FROM audio WHERE is_music != 0 GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio WHERE is_music != 0 GROUP BY artist_id");
        return true;
    }

    /** Adds a song; album and artist ids follow their names. Returns its _id. */
    public long addSong(String title, String artist, String album, String composer, String genre,
                        long durationMs, String path, long dateAdded) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        // The key columns hold the lower-cased name.
        v.put("title_key", title.toLowerCase());
        v.put("artist", artist);
        // idOf runs before the insert, so a second song by an existing artist or album gets that
        // name's stored id.
        v.put("artist_id", idOf("artist", artist));
        v.put("artist_key", artist.toLowerCase());
        v.put("album", album);
        v.put("album_id", idOf("album", album));
        v.put("album_key", album.toLowerCase());
        v.put("composer", composer);
        v.put("duration", durationMs);
        v.put("_data", path);
        v.put("date_added", dateAdded);
        v.put("track", 1);
        long id = db.insert("audio", null, v);
        if (genre != null) {
            long genreId = idOf("genre", genre);
            // INSERT OR IGNORE keeps a single genre row when several songs share a genre, while
            // each song still gets its own membership row.
            db.execSQL("INSERT OR IGNORE INTO genres (_id, name) VALUES (?, ?)", new Object[]{genreId, genre});
            db.execSQL("INSERT INTO genre_members (genre_id, audio_id) VALUES (?, ?)", new Object[]{genreId, id});
        }
        return id;
    }

    private long idOf(String column, String name) {
        // For genre it selects _id from genres by name; otherwise it selects column_id from audio,
        // e.g. ("artist", "Ann") runs SELECT artist_id FROM audio WHERE artist = ?.
        Cursor c = db.rawQuery("SELECT " + (column.equals("genre") ? "_id FROM genres WHERE name" : column
                + "_id FROM audio WHERE " + column) + " = ?", new String[]{name});
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        // For a new name the id comes from its hash. The cast to long comes before abs, so the
        // result lies in 1..100000 even when hashCode is Integer.MIN_VALUE.
        return Math.abs((long) name.hashCode()) % 100000 + 1;
    }

    private String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        // A genre members uri has at least five segments with the genre id at index 3, and it
        // becomes a join over genre_members. A non-numeric id makes parseLong throw.
        if (s.size() >= 5 && s.get(2).equals("genres")) {
            return "(SELECT audio.*, genre_id FROM audio JOIN genre_members ON audio._id = audio_id"
                    + " WHERE genre_id = " + Long.parseLong(s.get(3)) + ")";
        }
        String t = s.get(2);
        // Otherwise segment 2 names the table: media maps to audio, while albums and artists name
        // the views.
        return t.equals("media") ? "audio" : t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table(uri));
        // The limit comes from the uri's limit query parameter; without one, no limit applies.
        return qb.query(db, projection, selection, args, null, null, order, uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts go into audio whatever the uri, and the new row id is appended to the given uri.
        return Uri.withAppendedPath(uri, "" + db.insert("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // More than three segments means an item uri such as external/audio/media/5, so only that
        // _id is deleted and the selection is ignored. Otherwise the selection and its args apply.
        String where = uri.getPathSegments().size() > 3 ? "_id = " + Long.parseLong(uri.getLastPathSegment()) : selection;
        return db.delete("audio", where, uri.getPathSegments().size() > 3 ? null : args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The uri is ignored; the selection runs against audio.
        return db.update("audio", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
