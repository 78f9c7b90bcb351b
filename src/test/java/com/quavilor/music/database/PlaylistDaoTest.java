/*
 * Tests PlaylistDao on a fresh database. A playlist name is saved only once, and an update writes
 * name, cover path and album id back to their columns. Membership rows are kept once per pair, and
 * removing a playlist also removes its memberships. Songs are saved through SongDao so that
 * getSongsInPlaylist has a song row to return.
 */
package com.quavilor.music.database;

import com.quavilor.music.Stores;
import android.content.Context;

import com.quavilor.music.model.DownloadTask;
import com.quavilor.music.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** PlaylistDao: playlists by unique name, their column mapping, and the song memberships. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDaoTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private PlaylistDao dao;
    private SongDao songs;

    @Before
    public void setUp() throws Exception {
        // Clears the DAO and helper singletons, so both DAOs below open a fresh database.
        Stores.reset();
        dao = PlaylistDao.getInstance(app);
        songs = SongDao.getInstance(app);
    }

    @Test
    public void aNameIsSavedOnceAndAnUpdateMapsNameThumbAndAlbum() {
        long id = dao.savePlaylist("Bob's road");
        assertTrue(id > 0);
        // Saving an existing name returns 1 and adds no second playlist, as the count check below
        // shows.
        assertEquals(1, dao.savePlaylist("Bob's road"));
        assertEquals(1, dao.getAllPlaylists().size());
        assertEquals(id, dao.findPlaylistByName("Bob's road").id);

        DownloadTask p = dao.findPlaylistById(id);
        p.name = "Night";
        p.coverPath = "/art/7.jpg";
        p.albumId = 7;
        dao.updatePlaylist(p);
        DownloadTask r = dao.findPlaylistById(id);
        assertEquals(Arrays.asList("Night", "/art/7.jpg", 7L), Arrays.asList(r.name, r.coverPath, r.albumId));
    }

    @Test
    public void membershipsAreKeptOncePerSongAndGoWithTheirPlaylist() {
        long road = dao.savePlaylist("Road");
        long night = dao.savePlaylist("Night");
        Track t = new Track();
        t.setName("Alpha");
        t.setPath("/m/alpha.mp3");
        long song = songs.saveSong(t);
        dao.saveSongToPlaylist(road, song);
        // Repeating a pair must not add a second row, so Road still counts the song once.
        dao.saveSongToPlaylist(road, song);
        // song + 100 has no song row. It still counts toward Road's songCount (2), but
        // getSongsInPlaylist returns only the saved song (size 1).
        dao.saveSongToPlaylist(road, song + 100);
        dao.saveSongToPlaylist(night, song);

        assertEquals(2, dao.countPlaylistsOfSong(song));
        List<DownloadTask> all = dao.getAllPlaylists();
        // Road holds song and song + 100, so its count is 2; Night holds only song, so its count
        // is 1; they list in the order they were saved.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(all.get(0).songCount, all.get(1).songCount));
        List<Track> inRoad = dao.getSongsInPlaylist(road);
        assertEquals(1, inRoad.size());
        assertEquals("/m/alpha.mp3", inRoad.get(0).getPath());

        dao.removeSongFromPlaylist(night, song);
        assertEquals(1, dao.countPlaylistsOfSong(song));
        // After Night's membership is removed, deleting Road leaves the song in no playlist, so
        // the count goes from 1 to 0.
        dao.deletePlaylist(road);
        assertEquals(0, dao.countPlaylistsOfSong(song));
        assertEquals(Arrays.asList("Night"), Arrays.asList(dao.getAllPlaylists().get(0).name));
    }
}
