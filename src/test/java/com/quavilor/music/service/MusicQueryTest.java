package com.quavilor.music.service;

import android.content.Context;

import com.quavilor.music.FakeMediaStore;
import com.quavilor.music.model.Track;
import com.quavilor.music.model.TrackMeta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules under My music's groups and search: how MusicQuery groups songs and sorts search hits. */
@RunWith(RobolectricTestRunner.class)
public class MusicQueryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FakeMediaStore m = FakeMediaStore.install();
        // Three songs picked so each group gets an unknown member: air has "<unknown>" artist and
        // album and no composer, Pavane has an empty genre, and Pavane's composer differs from
        // Bolero's only in case.
        m.addSong("Bolero", "Ravel", "Dances", "Ravel", "Classic", 300000, "/m/bolero.mp3", 1);
        m.addSong("air", "<unknown>", "<unknown>", null, "Classic", 60000, "/m/air.mp3", 2);
        m.addSong("Pavane", "Ravel", "Dances", "RAVEL", "", 120000, "/m/pavane.mp3", 3);
    }

    @Test
    public void groupsFollowComposerAlbumArtistAndGenre() {
        // Composer groups ignore case, keep the first name seen in title order, and count members;
        // a missing composer has its own group.
        List<TrackMeta> composers = MusicQuery.getComposers(ctx);
        // The group is named "Ravel", not "RAVEL", because Bolero comes before Pavane by title.
        assertEquals(asList("Unknown composer", "Ravel"), albums(composers));
        assertEquals(1, composers.get(0).getSongCount());
        assertEquals(2, composers.get(1).getSongCount());
        // The composer argument is matched ignoring case as well, so "ravel" finds both spellings.
        assertEquals(asList("Bolero", "Pavane"), names(MusicQuery.getSongsByComposer(ctx, "ravel")));
        // The songs without a composer are reached through the group's display label.
        assertEquals(asList("air"), names(MusicQuery.getSongsByComposer(ctx, "Unknown composer")));

        // Unknown album and artist names show as "Unknown"; counts come from the store.
        List<TrackMeta> albums = MusicQuery.getAlbums(ctx);
        assertEquals(asList("Unknown", "Dances"), albums(albums));
        // get(1) depends on the group order asserted just above.
        assertEquals(2, albums.get(1).getSongCount());
        // Sorted, because this test does not fix the order of songs within a group.
        assertEquals(asList("Bolero", "Pavane"), sorted(names(MusicQuery.getSongsByAlbumId(ctx, albums.get(1).getId()))));
        List<TrackMeta> artists = MusicQuery.getArtists(ctx);
        assertEquals(asList("Unknown", "Ravel"), albums(artists));
        assertEquals(2, artists.get(1).getSongCount());
        // Both Ravel songs are on Dances, which gives one album.
        assertEquals(1, artists.get(1).getAlbumCount());
        assertEquals(asList("Bolero", "Pavane"), sorted(names(MusicQuery.getSongsByArtistId(ctx, artists.get(1).getId()))));

        // A genre without a name is called "Unknown".
        List<TrackMeta> genres = MusicQuery.getGenres(ctx);
        // An empty genre string shows as "Unknown", the same as a missing one would.
        assertEquals(asList("Unknown", "Classic"), albums(genres));
        assertEquals(2, genres.get(1).getSongCount());
        assertEquals(asList("air", "Bolero"), sorted(names(MusicQuery.getSongsByGenreId(ctx, genres.get(1).getId()))));
    }

    @Test
    public void searchKeepsOnlyWhatMatchesEachGroupOnce() {
        // "rav" matches the artist and composers but no title or album: no Songs, no Albums.
        List<Track> hits = MusicQuery.searchMusic(ctx, "rav");
        // Unlike getComposers, search keeps "Ravel" and "RAVEL" as separate composer hits, each
        // under the one "Composers" header.
        assertEquals(asList("Artists", "Ravel", "Composers", "Ravel", "RAVEL"), names(hits));
        assertEquals(asList(4, 1, 4, 3, 3), orders(hits));
        // An artist hit carries the artist's id, which getSongsByArtistId accepts.
        assertEquals(asList("Bolero", "Pavane"),
                sorted(names(MusicQuery.getSongsByArtistId(ctx, hits.get(1).getId()))));

        // Two songs of one album give one album hit carrying the album's id.
        hits = MusicQuery.searchMusic(ctx, "DANCE");
        // "DANCE" finds "Dances", so search ignores case and matches parts of names.
        assertEquals(asList("Albums", "Dances"), names(hits));
        assertEquals(2, MusicQuery.getSongsByAlbumId(ctx, hits.get(1).getId()).size());

        // A title hit is a playable song: its path and its length in seconds.
        hits = MusicQuery.searchMusic(ctx, "bol");
        assertEquals(asList("Songs", "Bolero"), names(hits));
        assertEquals("/m/bolero.mp3", hits.get(1).getPath());
        // The store's 300000 ms becomes 300 seconds.
        assertEquals(300, hits.get(1).getDuration());
        // No match gives an empty list, with no header rows.
        assertTrue(MusicQuery.searchMusic(ctx, "zzz").isEmpty());
    }

    /**
     * Collects the names of any TrackMeta list, in the order given.
     */
    private static List<String> albums(List<TrackMeta> metas) {
        List<String> out = new ArrayList<>();
        for (TrackMeta m : metas) out.add(m.getName());
        return out;
    }

    private static List<String> names(List<Track> tracks) {
        List<String> out = new ArrayList<>();
        for (Track t : tracks) out.add(t.getName());
        return out;
    }

    /**
     * Collects getType of each hit, in order.
     */
    private static List<Integer> orders(List<Track> tracks) {
        List<Integer> out = new ArrayList<>();
        for (Track t : tracks) out.add(t.getType());
        return out;
    }

    /**
     * Ignoring case puts "air" before "Bolero". Plain String order would put "Bolero" first,
     * because upper case sorts before lower case.
     */
    private static List<String> sorted(List<String> l) {
        List<String> out = new ArrayList<>(l);
        java.util.Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }
}
