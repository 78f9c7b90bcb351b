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
 * Songs are kept as Track objects whose setters do not match the column names; saveSong and
 * cursorToSong must use the same mapping in both directions.
 */
public class SongDao {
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
     * An open failure is ignored and db keeps its previous value.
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
     * The song's path comes from getAlbum, and it is the UNIQUE key that decides between update
     * and insert.
     */
    public long saveSong(Track song) {
        long result;
        Track songExist = findSongByPath(song.getAlbum());
        ContentValues values = new ContentValues();
        openDatabase();

        // Both branches write the same column mapping, so any change to one branch has to be made
        // in the other as well.
        if (songExist != null) {
            //record is exist -> update it
            String filter = "id=" + songExist.getFileSize();
            values.put("name",song.getName());
            values.put("artist",song.getArtist());
            values.put("thumb",song.getLyrics());
            values.put("duration",song.getTrackNumber());
            values.put("favourite",song.isDownloaded() ? 1 : 0 );
            values.put("path",song.getAlbum());
            values.put("songId",song.getAddedTime());
            values.put("downloadable",song.getPlayCount());
            values.put("offline",song.isLiked() ? 1 : 0 );
            values.put("play_count",song.getRating());
            values.put("favourite_count",song.getYear());
            values.put("item_id",song.getGenre());
            values.put("isHistory",song.getBitrate());
            values.put("Lyric",song.getCoverUrl());
            values.put("album_id",song.getLastPlayed());
            values.put("can_add_favourite",song.isFlagged() ? 1 : 0 );
            result = db.update("table_song", values, filter, null);
        } else {
            //record is not exist -> insert
            values.put("name",song.getName());
            values.put("artist",song.getArtist());
            values.put("thumb",song.getLyrics());
            values.put("duration",song.getTrackNumber());
            values.put("favourite",song.isDownloaded() ? 1 : 0 );
            values.put("path",song.getAlbum());
            values.put("songId",song.getAddedTime());
            values.put("downloadable",song.getPlayCount());
            values.put("offline",song.isLiked() ? 1 : 0 );
            values.put("play_count",song.getRating());
            values.put("favourite_count",song.getYear());
            values.put("item_id",song.getGenre());
            values.put("isHistory",song.getBitrate());
            values.put("Lyric",song.getCoverUrl());
            values.put("album_id",song.getLastPlayed());
            values.put("can_add_favourite",song.isFlagged() ? 1 : 0 );
            result =  db.insert("table_song", null, values);
        }
        // Returns the count of updated rows for an existing path, otherwise the new row id, or -1
        // if the insert fails.
        return result;
    }

    public void deleteSongByPath(String path) {
        openDatabase();
        path = SqlEscaper.quote(path);
        StringBuilder query = new StringBuilder("DELETE FROM ")
                .append("table_song")
                .append(" WHERE " ).append("path").append( " = ").append(path);
        db.execSQL(query.toString());
        closeDatabase();
    }

    public Track findSongByPath(String path) {
        openDatabase();
        // The escaped path is pasted straight into the SQL, so it has to come back already quoted.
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
        boolean offline = true;
        Track song = new Track();
        song.setFileSize((long) cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        song.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        song.setArtist(cursor.getString(cursor.getColumnIndexOrThrow("artist")));
        song.setLyrics(cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
        song.setTrackNumber(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
        song.setDownloaded(cursor.getInt(cursor.getColumnIndexOrThrow("favourite")) == 1);
        song.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow("path")));
        song.setAddedTime(cursor.getLong(cursor.getColumnIndexOrThrow("songId")));
        song.setPlayCount(cursor.getInt(cursor.getColumnIndexOrThrow("downloadable")));
        song.setRating(cursor.getInt(cursor.getColumnIndexOrThrow("play_count")));
        song.setYear(cursor.getInt(cursor.getColumnIndexOrThrow("favourite_count")));
        song.setGenre(cursor.getString(cursor.getColumnIndexOrThrow("item_id")));
        song.setBitrate(cursor.getInt(cursor.getColumnIndexOrThrow("isHistory")));
        song.setCoverUrl(cursor.getString(cursor.getColumnIndexOrThrow("Lyric")));
        song.setLastPlayed(cursor.getLong(cursor.getColumnIndexOrThrow("album_id")));
        song.setFlagged(cursor.getInt(cursor.getColumnIndexOrThrow("can_add_favourite")) == 1);
        // Only a stored 1 counts as liked; 0, NULL or any other value reads as false.
        if (cursor.getInt(cursor.getColumnIndexOrThrow("offline")) != 1) {
            offline = false;
        }
        song.setLiked(offline);
        return song;
    }

    /**
     * Favourites are the rows whose favourite column is 1, and that column is written from
     * isDownloaded.
     */
    public List<Track> getFavouriteSongs() {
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
     * History rows are the rows whose isHistory column, written from getBitrate, equals exactly 1;
     * they are sorted by play_count, which holds the rating.
     */
    public List<Track> getHistorySongs() {
        List<Track> songs = new ArrayList();
        openDatabase();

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
