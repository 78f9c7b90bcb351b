/*
 * Creates and versions the SQLite file song.db with four tables: songs, history names, playlists,
 * and playlist-song links. The table_song, table_playlist and table_song_of_playlist tables are
 * the ones read and written by SongDao and PlaylistDao. Both DAOs get this helper through
 * getInstance, so they share one database connection.
 */
package com.quavilor.music.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SongDatabaseHelper extends SQLiteOpenHelper {
    private static SongDatabaseHelper instance = null;

    public SongDatabaseHelper(Context context) {
        // Raising the version above 3 makes SQLiteOpenHelper call onUpgrade the next time the
        // database is opened.
        super(context, "song.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table table_song(id INTEGER PRIMARY KEY AUTOINCREMENT, name text NOT NULL, artist text, thumb text , favourite INTEGER , path text NOT NULL UNIQUE, songId INTEGER , offline INTEGER , downloadable INTEGER , play_count INTEGER , favourite_count INTEGER , isHistory INTEGER , can_add_favourite INTEGER , item_id text , Lyric text , album_id INTEGER , duration INTEGER );");
        db.execSQL("create table table_history(id INTEGER PRIMARY KEY AUTOINCREMENT, name text NOT NULL UNIQUE);");
        db.execSQL("create table table_playlist(id INTEGER PRIMARY KEY AUTOINCREMENT, thumb text, album_id INTEGER, name text NOT NULL UNIQUE);");
        db.execSQL("create table table_song_of_playlist(id INTEGER PRIMARY KEY AUTOINCREMENT, songId INTEGER NOT NULL, playlistId INTEGER NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade drops all four tables and recreates them empty, so stored songs and
        // playlists are lost whatever the old version was.
        db.execSQL("DROP TABLE IF EXISTS table_song");
        db.execSQL("DROP TABLE IF EXISTS table_history");
        db.execSQL("DROP TABLE IF EXISTS table_playlist");
        db.execSQL("DROP TABLE IF EXISTS table_song_of_playlist");
        onCreate(db);
    }

    /**
     * Synchronized, and built from the application context so the shared instance does not keep a
     * shorter-lived context alive.
     */
    public static synchronized SongDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SongDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }
}
