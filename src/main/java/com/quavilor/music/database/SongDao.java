/*
 * Saves Track objects to table_song and reads them back through cursorToSong, which PlaylistDao
 * also uses to resolve playlist entries. A song's path is the key for deciding whether to insert
 * or update, and the schema declares path UNIQUE. The DAO shares the connection from the
 * SongDatabaseHelper singleton. openDatabase refreshes db on each call, and closeDatabase leaves
 * the connection open. Boolean flags are stored as 1 or 0, and the favourite and history queries
 * select rows where the flag equals 1.
 */
package com.quavilor.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavilor.music.model.Track;
import com.quavilor.music.util.SqlEscaper;

import java.util.ArrayList;
import java.util.List;

/**
 * Songs are kept as Track objects; saveSong and cursorToSong must use the same column mapping in
 * both directions.
 */
public class SongDao {
    /**
     * Lazily created by getInstance; it keeps the context from the first call, and later calls
     * ignore their argument.
     */
    private static SongDao instance = null;
    Context context;
    public SQLiteDatabase db;
    SongDatabaseHelper helper;

    public static SongDao getInstance(Context context) {
        if (instance == null) {
            instance = new SongDao(context);
        }
        return instance;
    }

    private SongDao(Context context) {
        this.context = context;
        this.helper = SongDatabaseHelper.getInstance(context);
    }

    /**
     * If getWritableDatabase throws, the exception is dropped and db keeps its previous value,
     * which is null before any successful open.
     */
    public void openDatabase() {
        try {
            this.db = this.helper.getWritableDatabase();
        } catch (Exception e) {
        }
    }

    private void closeDatabase() {
        // Connection is kept open and reused.
    }

    /**
     * The song's path comes from getPath, and it is the UNIQUE key that decides between update
     * and insert.
     */
    public long saveSong(Track song) {
        // On update this holds the number of rows changed, 0 or 1 because the filter is by id. On
        // insert it holds the new row id, or -1 if the insert fails.
        long result;
        // findSongByPath opens the database itself, so this lookup works before this method's own
        // openDatabase call.
        Track songExist = findSongByPath(song.getPath());
        ContentValues values = new ContentValues();
        openDatabase();

        if (songExist != null) {
            //record is exist -> update it
            String filter = "id=" + songExist.getId();
            values.put("name",song.getName());
            values.put("artist",song.getArtist());
            values.put("thumb",song.getArtworkUrl());
            values.put("duration",song.getDuration());
            // Booleans are written as 1 or 0 so that cursorToSong's "== 1" checks and the
            // favourite query read them back the same way.
            values.put("favourite",song.isFavorite() ? 1 : 0 );
            values.put("path",song.getPath());
            values.put("songId",song.getSongId());
            values.put("downloadable",song.getDownloadable());
            values.put("offline",song.isLocal() ? 1 : 0 );
            values.put("play_count",song.getPlayCount());
            values.put("favourite_count",song.getFavoriteCount());
            values.put("item_id",song.getItemId());
            values.put("isHistory",song.getInHistory());
            values.put("Lyric",song.getLyricUrl());
            values.put("album_id",song.getAlbumId());
            values.put("can_add_favourite",song.canAddFavorite() ? 1 : 0 );
            result = db.update("table_song", values, filter, null);
        } else {
            //record is not exist -> insert
            values.put("name",song.getName());
            values.put("artist",song.getArtist());
            values.put("thumb",song.getArtworkUrl());
            values.put("duration",song.getDuration());
            values.put("favourite",song.isFavorite() ? 1 : 0 );
            values.put("path",song.getPath());
            values.put("songId",song.getSongId());
            values.put("downloadable",song.getDownloadable());
            values.put("offline",song.isLocal() ? 1 : 0 );
            values.put("play_count",song.getPlayCount());
            values.put("favourite_count",song.getFavoriteCount());
            values.put("item_id",song.getItemId());
            values.put("isHistory",song.getInHistory());
            values.put("Lyric",song.getLyricUrl());
            values.put("album_id",song.getAlbumId());
            values.put("can_add_favourite",song.canAddFavorite() ? 1 : 0 );
            result =  db.insert("table_song", null, values);
        }
        return result;
    }

    /**
     * Only the table_song row is deleted. Any table_song_of_playlist rows for the song remain, and
     * getSongsInPlaylist skips them.
     */
    public void deleteSongByPath(String path) {
        openDatabase();
        path = SqlEscaper.quote(path);
        StringBuilder query = new StringBuilder("DELETE FROM ")
                .append("table_song")
                .append(" WHERE " ).append("path").append( " = ").append(path);
        db.execSQL(query.toString());
        closeDatabase();
    }

    /**
     * The quoted path is placed directly after "=", so SqlEscaper.quote must return a complete SQL
     * literal. Because path is UNIQUE, at most one row matches.
     */
    public Track findSongByPath(String path) {
        openDatabase();
        path = SqlEscaper.quote(path);
        Cursor cursor = db.rawQuery("SELECT * FROM " + "table_song" + " WHERE path = " + path, null);
        Track song = null;
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            song = cursorToSong(cursor);
        }
        cursor.close();
        closeDatabase();
        return song;
    }

    /**
     * The songId and album_id columns hold long values and are read with getLong.
     */
    public static Track cursorToSong(Cursor cursor) {
        // Starts as true and is cleared below unless the offline column holds exactly 1.
        boolean offline = true;
        Track song = new Track();
        // id is read with getInt, while songId and album_id use getLong.
        song.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        song.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        song.setArtist(cursor.getString(cursor.getColumnIndexOrThrow("artist")));
        song.setArtworkUrl(cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
        song.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
        song.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("favourite")) == 1);
        song.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
        song.setSongId(cursor.getLong(cursor.getColumnIndexOrThrow("songId")));
        song.setDownloadable(cursor.getInt(cursor.getColumnIndexOrThrow("downloadable")));
        song.setPlayCount(cursor.getInt(cursor.getColumnIndexOrThrow("play_count")));
        song.setFavoriteCount(cursor.getInt(cursor.getColumnIndexOrThrow("favourite_count")));
        song.setItemId(cursor.getString(cursor.getColumnIndexOrThrow("item_id")));
        song.setInHistory(cursor.getInt(cursor.getColumnIndexOrThrow("isHistory")));
        song.setLyricUrl(cursor.getString(cursor.getColumnIndexOrThrow("Lyric")));
        song.setAlbumId(cursor.getLong(cursor.getColumnIndexOrThrow("album_id")));
        song.setCanAddFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("can_add_favourite")) == 1);
        // Only a stored 1 counts as local; 0, NULL or any other value reads as false.
        if (cursor.getInt(cursor.getColumnIndexOrThrow("offline")) != 1) {
            offline = false;
        }
        song.setLocal(offline);
        return song;
    }

    /**
     * Favourites are the rows whose favourite column is 1, and that column is written from
     * isFavorite.
     */
    public List<Track> getFavouriteSongs() {
        // Returns an empty list when no row has favourite = 1. No ORDER BY is given, so rows come
        // in SQLite's order.
        List<Track> songs = new ArrayList();
        openDatabase();

        //get all favourite song, return list of song
        StringBuilder query = new StringBuilder("SELECT * FROM ")
                .append("table_song")
                .append(" WHERE " ).append("favourite").append(" = 1");
        try {
            Cursor cursor = db.rawQuery(query.toString(), null);
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Track song = cursorToSong(cursor);
                    if (song != null) {
                        songs.add(song);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } finally {
            closeDatabase();
        }

        return songs;
    }
    /**
     * History rows are the rows whose isHistory column, written from getInHistory, equals exactly
     * 1; they are sorted by play_count.
     */
    public List<Track> getHistorySongs() {
        List<Track> songs = new ArrayList();
        openDatabase();

        // DESC puts the most-played songs first, for example play counts 12, 5, 0. The query sets
        // no tie-breaker, so rows with equal counts come in SQLite's order.
        StringBuilder query = new StringBuilder("SELECT * FROM ")
                .append("table_song")
                .append(" WHERE " ).append("isHistory").append(" = 1")
                .append(" ORDER BY ").append("play_count").append(" DESC ");
        try {
            Cursor cursor = db.rawQuery(query.toString(), null);
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Track song = cursorToSong(cursor);
                    if (song != null) {
                        songs.add(song);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } finally {
            closeDatabase();
        }

        return songs;
    }
}
