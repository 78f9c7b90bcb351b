/*
 * Tests SongDao on a fresh database. Every Track field is written and read back unchanged, keyed
 * by the file path. Saving a path that already exists updates the row in place, and deleting by
 * path removes it. The history list holds only rows flagged inHistory, sorted by play count from
 * most to least, and the favourites list holds only hearted rows. The track helper fills in the
 * fields the lists depend on, and names turns a result list into its titles for comparison.
 */
package com.quavilor.music.database;

import com.quavilor.music.Stores;
import android.content.Context;

import com.quavilor.music.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SongDao: the column mapping both ways, the path key, and the history and favourite lists. */
@RunWith(RobolectricTestRunner.class)
public class SongDaoTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SongDao dao;

    @Before
    public void setUp() throws Exception {
        Stores.reset();
        // Reset runs first, so this instance opens a database with no rows from earlier tests.
        dao = SongDao.getInstance(app);
    }

    @Test
    public void savedSongReadsBackByPathAndSavingTheSamePathUpdatesIt() {
        String path = "/sdcard/Music/Don't stop.mp3";
        // The helper sets inHistory 1, playCount 3 and favourite false, values that appear in the
        // expected list below.
        Track t = track("Don't stop", path, 1, 3, false);
        t.setArtist("Ann");
        t.setArtworkUrl("/art/1.jpg");
        t.setDuration(215);
        // 4,000,000,000 exceeds the int range, so this shows the song id survives as a long; the
        // album id below is a large long for the same reason.
        t.setSongId(4_000_000_000L);
        t.setDownloadable(7);
        t.setLocal(true);
        t.setFavoriteCount(2);
        t.setItemId("item-9");
        t.setLyricUrl("http://lyrics/1");
        t.setAlbumId(1_700_000_000_123L);
        t.setCanAddFavorite(true);
        long id = dao.saveSong(t);
        assertTrue(id > 0);

        Track r = dao.findSongByPath(path);
        assertEquals(Arrays.asList(id, "Don't stop", "Ann", "/art/1.jpg", 215, false, path, 4_000_000_000L, 7, true, 3, 2,
                "item-9", 1, "http://lyrics/1", 1_700_000_000_123L, true),
                Arrays.asList(r.getId(), r.getName(), r.getArtist(), r.getArtworkUrl(), r.getDuration(),
                        r.isFavorite(), r.getPath(), r.getSongId(), r.getDownloadable(), r.isLocal(),
                        r.getPlayCount(), r.getFavoriteCount(), r.getItemId(), r.getInHistory(), r.getLyricUrl(),
                        r.getAlbumId(), r.canAddFavorite()));

        r.setFavorite(true);
        // A second save of the same path returns 1 instead of a new id, and the later lookup shows
        // the row keeps its first id.
        assertEquals(1, dao.saveSong(r));
        assertEquals(Arrays.asList("Don't stop"), names(dao.getFavouriteSongs()));
        assertEquals(id, dao.findSongByPath(path).getId());

        dao.deleteSongByPath(path);
        assertNull(dao.findSongByPath(path));
    }

    @Test
    public void historyHoldsFlaggedRowsMostPlayedFirstAndFavouritesHoldHeartedRows() {
        dao.saveSong(track("Once", "/m/once.mp3", 1, 1, false));
        dao.saveSong(track("Often", "/m/often.mp3", 1, 5, false));
        dao.saveSong(track("Hearted", "/m/hearted.mp3", 0, 9, true));
        dao.saveSong(track("Never", "/m/never.mp3", 0, 0, false));
        // Often (5 plays) comes before Once (1 play). Hearted has 9 plays but inHistory 0, and
        // Never has 0, so neither appears in history.
        assertEquals(Arrays.asList("Often", "Once"), names(dao.getHistorySongs()));
        assertEquals(Arrays.asList("Hearted"), names(dao.getFavouriteSongs()));
    }

    /**
     * Builds a Track with only the fields the history and favourites queries depend on.
     */
    private static Track track(String name, String path, int inHistory, int plays, boolean favourite) {
        Track t = new Track();
        t.setName(name);
        t.setPath(path);
        t.setInHistory(inHistory);
        t.setPlayCount(plays);
        t.setFavorite(favourite);
        return t;
    }

    private static List<String> names(List<Track> tracks) {
        List<String> out = new ArrayList<>();
        for (Track t : tracks) {
            out.add(t.getName());
        }
        return out;
    }
}
