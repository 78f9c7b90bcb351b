/*
 * Tests the player's heart button and the lists it feeds, over a fake media store holding Alpha
 * and Beta. start writes the songs, sets music type 2 and opens MainActivity with
 * ACTION_GET_CONTENT. play taps a row and feeds the service start intent to a MediaPlayService
 * controller that can be reused across plays. tab switches lists through resideMenu's children by
 * index, and titles reads the visible rows of the content list. Favourites and play counts are
 * checked through SongDao, and start must run before rows, play or tab.
 */
package com.quavilor.music;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavilor.music.database.SongDao;
import com.quavilor.music.model.Track;
import com.quavilor.music.service.MediaPlayService;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The player's heart adds and removes the current song; the Favourites tab lists it. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Stores.reset();
        // The static queue is cleared so no song stays current from a previous test.
        PlayQueue.songs = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void heartAddsAndRemovesTheCurrentSongFromFavourites() {
        MainActivity a = start();
        // The test expects row 1 of this list to be Beta.
        rows(a).getChildAt(1).findViewById(R.id.cardView).performClick();
        idle();
        // The heart acts on the current song: one press adds it to favourites, the next removes
        // it.
        a.findViewById(R.id.myImageViewFavourite).performClick();
        assertEquals(Arrays.asList("Beta"), names(SongDao.getInstance(app).getFavouriteSongs()));
        // Menu item 2 is expected to open the Favourites list; items 3 and 4 are used below for
        // lists ordered by play.
        tab(a, 2);
        assertEquals(Arrays.asList("Beta"), titles(a));

        a.findViewById(R.id.myImageViewFavourite).performClick();
        idle();
        assertEquals(Arrays.asList(), titles(a));
        // Un-hearting a song that was never played removes its stored record entirely.
        assertNull(SongDao.getInstance(app).findSongByPath("/sdcard/Music/beta.mp3"));
    }

    @Test
    public void unheartingAPlayedSongKeepsItInMostPlayedAndRemoveDropsAFavourite() {
        // Gives the shadow MediaPlayer a duration for this path so the service can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/alpha.mp3"),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        MainActivity a = start();
        play(a, 0, null);
        // Heart, then un-heart: Alpha was played, so it stays in list 4 though it is no longer a
        // favourite.
        a.findViewById(R.id.myImageViewFavourite).performClick();
        a.findViewById(R.id.myImageViewFavourite).performClick();
        tab(a, 4);
        assertEquals(Arrays.asList("Alpha"), titles(a));
        assertEquals(Arrays.asList(), names(SongDao.getInstance(app).getFavouriteSongs()));

        a.findViewById(R.id.myImageViewFavourite).performClick();
        tab(a, 2);
        assertEquals(Arrays.asList("Alpha"), titles(a));
        rows(a).getChildAt(0).findViewById(R.id.overflow).performClick();
        idle();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) w.getContentView();
        // Item 2 of the row's overflow popup must be the delete action before it is clicked.
        assertEquals(R.id.action_song_delete, ((MenuItem) menu.getAdapter().getItem(2)).getItemId());
        menu.performItemClick(null, 2, 0);
        idle();
        assertEquals(Arrays.asList(), titles(a));
        // Deleting from Favourites drops the favourite, yet list 4 still shows Alpha afterwards.
        assertEquals(Arrays.asList(), names(SongDao.getInstance(app).getFavouriteSongs()));
        tab(a, 4);
        assertEquals(Arrays.asList("Alpha"), titles(a));
    }

    @Test
    public void replayingAFavouriteFromAFreshListKeepsItAFavourite() {
        for (String s : new String[]{"alpha", "beta"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/" + s + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
        MainActivity a = start();
        ServiceController<MediaPlayService> service = play(a, 0, null);
        a.findViewById(R.id.myImageViewFavourite).performClick();
        // Passing the same controller keeps one service instance across both plays.
        play(a, 1, service);
        tab(a, 3);
        // List 3 shows Beta before Alpha after Alpha, then Beta, was played.
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(a));
        // In the list now shown, row 1 is Alpha, so this replays the favourite from a freshly
        // built list.
        play(a, 1, service);
        assertEquals(Arrays.asList("Alpha"), names(SongDao.getInstance(app).getFavouriteSongs()));
        assertEquals(1, SongDao.getInstance(app).findSongByPath("/sdcard/Music/alpha.mp3").getPlayCount());
    }

    /** Taps the row and hands the start request the app sends to the service. */
    private ServiceController<MediaPlayService> play(MainActivity a, int row, ServiceController<MediaPlayService> service) {
        rows(a).getChildAt(row).findViewById(R.id.cardView).performClick();
        idle();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The first call builds and creates the service; later calls give the existing controller
        // the new intent. Either way startCommand delivers it with start id 1.
        service = service == null ? Robolectric.buildService(MediaPlayService.class, sent).create() : service.withIntent(sent);
        service.startCommand(0, 1);
        idle();
        return service;
    }

    private MainActivity start() {
        FakeMediaStore m = FakeMediaStore.install();
        m.addSong("Alpha", "Ann", "One", "Cole", "Pop", 200000, "/sdcard/Music/alpha.mp3", 100);
        m.addSong("Beta", "Bob", "Two", "Cole", "Pop", 180000, "/sdcard/Music/beta.mp3", 200);
        PlaybackController.setMusicType(app, 2);
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(Intent.ACTION_GET_CONTENT)).setup().get();
        idle();
        // Clearing started services means play's getNextStartedService returns only the intent
        // sent by the tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return a;
    }

    private static List<String> names(List<Track> tracks) {
        List<String> out = new ArrayList<>();
        for (Track t : tracks) {
            out.add(t.getName());
        }
        return out;
    }

    private void idle() {
        // A second of looper time lets posted UI and player callbacks run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void tab(MainActivity a, int item) {
        ((ViewGroup) a.resideMenu.getChildAt(0)).getChildAt(item).performClick();
        idle();
    }

    static RecyclerView rows(MainActivity a) {
        return (RecyclerView) a.findViewById(R.id.content_frame).findViewById(R.id.my_recycler_view);
    }

    /**
     * Only attached children are read, so the result lists the rows currently laid out.
     */
    static List<String> titles(MainActivity a) {
        List<String> out = new ArrayList<>();
        RecyclerView rv = rows(a);
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return out;
    }
}
