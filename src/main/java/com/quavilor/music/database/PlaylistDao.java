/*
 * Keeps playlists in table_playlist and links between playlists and songs in
 * table_song_of_playlist, returning playlist rows as DownloadTask and link rows as TimeRange. A
 * link's songId is looked up in table_song and turned into a Track through SongDao.cursorToSong.
 * Most public methods first call openDatabase, which takes the writable database from the shared
 * SongDatabaseHelper singleton. Because closeDatabase does nothing, db stays usable between calls.
 * The save methods look for an existing row before they write, so repeated saves of the same
 * playlist name, or of the same playlist and song pair, do not add rows. countSongsInPlaylist and
 * findSongById use db without opening it, so they depend on an earlier open on this instance.
 */
package com.quavilor.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavilor.music.model.DownloadTask;
import com.quavilor.music.model.TimeRange;
import com.quavilor.music.model.Track;
import com.quavilor.music.util.SqlEscaper;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlists are stored as DownloadTask rows, with name holding the name, coverPath the thumb,
 * albumId the album_id and songCount the song count.
 */
public class PlaylistDao {
    /**
     * Lazily created by getInstance; it keeps the context from the first call, and later calls
     * ignore their argument.
     */
    private static PlaylistDao instance = null;
    Context context;
    /**
     * Set by openDatabase and read by every query; it stays null until the first successful open.
     */
    public SQLiteDatabase db;
    SongDatabaseHelper helper;

    public static PlaylistDao getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistDao(context);
        }
        return instance;
    }

    private PlaylistDao(Context context) {
        this.context = context;
        this.helper = SongDatabaseHelper.getInstance(context);
    }

    /**
     * If getWritableDatabase throws, the exception is dropped and db keeps its previous value,
     * which is null before any successful open.
     */
    private void openDatabase() {
        try {
            this.db = this.helper.getWritableDatabase();
        } catch (Exception e) {
        }
    }

    private void closeDatabase() {
        // Connection is kept open and reused.
    }

    /**
     * findPlaylistByName opens the database on its own, so the lookup may run before this method's
     * openDatabase call.
     */
    public long savePlaylist(String name) {
        long result;
        DownloadTask playlistExist = findPlaylistByName(name);
        ContentValues values = new ContentValues();
        openDatabase();

        if (playlistExist != null) {
            //record is exist -> update it
            String filter = "id=" + playlistExist.id;
            values.put("name",name);
            // On the update path the result is the number of rows changed, not a row id. On the
            // insert path it is the new row id, or -1 if SQLite rejects the insert.
            result = db.update("table_playlist", values, filter, null);
        } else {
            //record is not exist -> insert
            values.put("name",name);
            result =  db.insert("table_playlist", null, values);
        }
        closeDatabase();
        return result;
    }

    /**
     * Writes name, thumb and album_id to the row whose id matches; songCount is never stored. If
     * no row has that id, nothing changes and no error is raised.
     */
    public void updatePlaylist(DownloadTask playlist) {
        ContentValues values = new ContentValues();
        openDatabase();

        //update playlist
        String filter = "id=" + playlist.id;
        values.put("name",playlist.name);
        values.put("thumb",playlist.coverPath);
        values.put("album_id",playlist.albumId);
        db.update("table_playlist", values, filter, null);
        closeDatabase();
    }

    /**
     * Removes every link row for this playlist and song pair. If no such row exists, the statement
     * deletes nothing.
     */
    public void removeSongFromPlaylist(long playlistId, long songId) {
        openDatabase();
        StringBuilder query = new StringBuilder("DELETE FROM ")
                .append("table_song_of_playlist")
                .append(" WHERE ").append("playlistId").append(" = ").append(playlistId)
                .append(" AND ").append("songId").append(" = ").append(songId);
        db.execSQL(query.toString());
        closeDatabase();
    }

    /**
     * The schema has no foreign keys or cascades, so the link rows must be deleted explicitly.
     * Without that first step they would remain in table_song_of_playlist with no playlist.
     */
    public void deletePlaylist(long playlistId) {
        openDatabase();

        //delete all song of playlist
        StringBuilder query = new StringBuilder("DELETE FROM ")
                .append("table_song_of_playlist")
                .append(" WHERE ").append("playlistId").append(" = ").append(playlistId);
        db.execSQL(query.toString());

        //delete playlist
        StringBuilder queryDeletePlaylist = new StringBuilder("DELETE FROM ")
                .append("table_playlist")
                .append(" WHERE ").append("id").append(" = ").append(playlistId);
        db.execSQL(queryDeletePlaylist.toString());
        closeDatabase();
    }

    /**
     * The quoted value is placed directly after "=", so SqlEscaper.quote must return a complete
     * SQL literal. The name column is UNIQUE, so at most one row can match.
     */
    public DownloadTask findPlaylistByName(String name) {
        openDatabase();
        name = SqlEscaper.quote(name);
        Cursor cursor = db.rawQuery("SELECT * FROM " + "table_playlist" + " WHERE name = " + name, null);
        DownloadTask task = null;
        if (cursor.moveToFirst()) {
            task = cursorToPlaylist(cursor);
        }
        cursor.close();
        closeDatabase();
        return task;
    }

    /**
     * The returned task has songCount left at its default, because only getAllPlaylists fills that
     * field.
     */
    public DownloadTask findPlaylistById(long playlistId) {
        openDatabase();
        StringBuilder query = new StringBuilder("SELECT * FROM ").append("table_playlist")
                .append(" WHERE ").append("id").append(" = ").append(playlistId);
        Cursor cursor = db.rawQuery(query.toString(), null);
        DownloadTask task = null;
        if (cursor.moveToFirst()) {
            task = cursorToPlaylist(cursor);
        }
        cursor.close();
        closeDatabase();
        return task;
    }

    /**
     * If any of these four columns is missing from the cursor, getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    private DownloadTask cursorToPlaylist(Cursor cursor) {
        DownloadTask task = new DownloadTask();
        task.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        task.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        task.coverPath = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        task.albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
        return task;
    }

    /**
     * Returns an empty list when the table has no rows. The query has no ORDER BY, so the list
     * follows whatever order SQLite returns.
     */
    public List<DownloadTask> getAllPlaylists() {
        List<DownloadTask> playlists = new ArrayList<>();
        openDatabase();
        StringBuilder query = new StringBuilder("SELECT * FROM ").append("table_playlist");
        Cursor cursor = db.rawQuery(query.toString(), null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    DownloadTask task = cursorToPlaylist(cursor);
                    if (task != null) {
                        // Runs a second query on the same db while the outer cursor is still open,
                        // one count per playlist. For example, three playlists cost one SELECT
                        // plus three counts.
                        task.songCount = countSongsInPlaylist(task.id);
                    }
                    playlists.add(task);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
            closeDatabase();
        }

        return playlists;
    }

    /**
     * Does not call openDatabase, so db must already be open on this instance, as it is inside
     * getAllPlaylists. count(*) always returns one row, so a playlist with no songs gives 0.
     */
    public int countSongsInPlaylist(long id) {
        int count = 0;
        StringBuilder query = new StringBuilder("select count(*) ")
                .append("FROM ").append("table_song_of_playlist")
                .append(" WHERE ").append("playlistId").append(" = ").append(id);
        Cursor cursor = db.rawQuery(query.toString(), null);
        try {
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Each link row costs one findSongById lookup, and the result keeps the link rows' order.
     */
    public List<Track> getSongsInPlaylist(long id) {
        List<Track> songs = new ArrayList<>();
        openDatabase();
        StringBuilder query = new StringBuilder("SELECT * FROM ").append("table_song_of_playlist")
                .append(" WHERE ").append("playlistId").append(" = ").append(id);
        Cursor cursor = db.rawQuery(query.toString(), null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    TimeRange songOfPlaylist = cursorToSongOfPlaylist(cursor);
                    // songId holds the songId column, as filled in by cursorToSongOfPlaylist.
                    Track song = findSongById(songOfPlaylist.songId);
                    // A link whose song is no longer in table_song is skipped, for example after
                    // SongDao.deleteSongByPath. The result can therefore be shorter than
                    // countSongsInPlaylist.
                    if (song != null) {
                        songs.add(song);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
            closeDatabase();
        }
        return songs;
    }

    /**
     * This maps the id, songId and playlistId columns to the fields of the same names; callers
     * depend on this mapping.
     */
    private TimeRange cursorToSongOfPlaylist(Cursor cursor) {
        TimeRange song = new TimeRange();
        song.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        song.songId = cursor.getInt(cursor.getColumnIndexOrThrow("songId"));
        song.playlistId = cursor.getInt(cursor.getColumnIndexOrThrow("playlistId"));
        return song;
    }

    /**
     * Like countSongsInPlaylist, this uses db without opening it and so relies on the caller. It
     * returns null when no song has this id.
     */
    public Track findSongById(long songId) {
        StringBuilder query = new StringBuilder("SELECT * FROM ").append("table_song")
                .append(" WHERE ").append("id").append(" = ").append(songId);
        Track song = null;
        Cursor cursor = db.rawQuery(query.toString(), null);
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            song = SongDao.cursorToSong(cursor);
        }
        cursor.close();
        return song;
    }

    /**
     * Counts the matching link rows by walking the cursor. Since saveSongToPlaylist keeps one row
     * per pair, the result equals the number of distinct playlists holding the song.
     */
    public int countPlaylistsOfSong(long songId) {
        int count = 0;
        openDatabase();
        StringBuilder query = new StringBuilder("SELECT * FROM ").append("table_song_of_playlist")
                .append(" WHERE ").append("songId").append(" = ").append(songId);
        Cursor cursor = db.rawQuery(query.toString(), null);
        try {
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    count++;
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
            closeDatabase();
        }

        return count;
    }

    /**
     * Calling this twice with playlist 3 and song 7 leaves a single link row, because the second
     * call finds the existing row and updates it.
     */
    public void saveSongToPlaylist(long playlistId, long songId) {
        TimeRange songOfPlaylistExist = findSongOfPlaylist(playlistId, songId);
        ContentValues values = new ContentValues();
        openDatabase();

        // The update rewrites the same two values that matched, so the row keeps its content; this
        // branch only prevents a duplicate insert.
        if (songOfPlaylistExist != null) {
            //record is exist -> update it
            String filter = "id=" + songOfPlaylistExist.id;
            values.put("songId",songId);
            values.put("playlistId",playlistId);
            db.update("table_song_of_playlist", values, filter, null);
        } else {
            //record is not exist -> insert
            values.put("songId",songId);
            values.put("playlistId",playlistId);
            db.insert("table_song_of_playlist", null, values);
        }

        closeDatabase();
    }

    /**
     * Returns the first matching link row, or null when the pair is not linked.
     */
    public TimeRange findSongOfPlaylist(long playlistId, long songId) {
        openDatabase();
        StringBuilder query = new StringBuilder("SELECT * FROM ")
                .append("table_song_of_playlist")
                .append(" WHERE ").append("playlistId").append(" = ").append(playlistId)
                .append(" AND ").append("songId").append(" = ").append(songId);
        Cursor cursor = db.rawQuery(query.toString(), null);
        TimeRange song = null;
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            song = cursorToSongOfPlaylist(cursor);
        }
        cursor.close();
        closeDatabase();
        return song;
    }
}
