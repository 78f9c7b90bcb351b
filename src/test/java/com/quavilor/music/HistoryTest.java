/*
 * Tests that playing songs records them in SongDao's history, shown from the side menu with the
 * most played first, and that PlaybackController's quantity caps the history. setUp resets the
 * stores, clears PlayQueue.songs and makes AsyncTasks run inline. It also adds four songs to the
 * fake media store, registering each path with ShadowMediaPlayer so that playback can prepare it.
 * Each play taps a row in My music, takes the start request the app sent and delivers it to a
 * single MediaPlayService controller. That controller is built on the first play and reused
 * afterwards, so every play reaches the same service instance.
 */
package com.quavilor.music;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Most played: playing records history in song.db, capped at the Settings quantity. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The Robolectric application context, used for settings and DAO lookups.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first play, then kept so later plays reuse the same service.
     */
    private ServiceController<MediaPlayService> service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Stores.reset();
        // PlayQueue.songs is static; nulling it stops a queue left by another test from leaking
        // in.
        PlayQueue.songs = null;
        // Runnable::run executes each AsyncTask on the calling thread at once, so loads and
        // database writes finish within the tap that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FakeMediaStore store = FakeMediaStore.install();
        for (String t : new String[]{"Alpha", "Beta", "Gamma", "Delta"}) {
            String path = "/sdcard/Music/" + t + ".mp3";
            store.addSong(t, "Ann", "One", "Cole", "Pop", 200000, path, 100);
            // MediaInfo takes a 200000 ms duration matching the song's stored duration, and a
            // preparation delay of 0, so prepare completes without waiting.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
        PlaybackController.setMusicType(app, 2);
    }

    @Test
    public void playedSongsAreListedUnderMostPlayedMostPlayedFirst() {
        start();
        play("Alpha");
        play("Beta");
        play("Gamma");
        play("Beta");
        // Taps the side-menu entry at index 4, which these assertions read as the most played
        // list.
        menu(4);
        List<String> shown = titles();
        // Beta was played twice and the others once, so only Beta's first position is fixed; Alpha
        // and Gamma tie, so their order is not asserted.
        assertEquals("Beta", shown.get(0));
        assertEquals(3, shown.size());
        assertTrue(shown.containsAll(Arrays.asList("Alpha", "Gamma")));
    }

    @Test
    public void historyIsCappedAtTheQuantityEvictingTheLeastPlayed() {
        // Sets the cap to 2 before the activity and the service start.
        PlaybackController.setQuantityRecently(app, 2);
        start();
        play("Alpha");
        // After Alpha, Beta, Alpha, the history holds Alpha, with a count of 1 since a first play
        // stores 0, and Beta with 0.
        play("Beta");
        play("Alpha");
        // Full: Beta, the least played and in no playlist nor favourite, makes way for Gamma.
        play("Gamma");
        assertEquals(Arrays.asList("Alpha", "Gamma"), names(SongDao.getInstance(app).getHistorySongs()));
        // A favourite that falls out of history keeps its row, only leaving the history.
        activity.findViewById(R.id.myImageViewFavourite).performClick();
        // The history is full again with Alpha at 1 and Gamma at 0, so Gamma leaves the history
        // for Delta but stays a favourite.
        play("Delta");
        assertEquals(Arrays.asList("Alpha", "Delta"), names(SongDao.getInstance(app).getHistorySongs()));
        assertEquals(Arrays.asList("Gamma"), names(SongDao.getInstance(app).getFavouriteSongs()));
    }

    /**
     * Clears started services after startup so the first getNextStartedService in play returns the
     * tap's request rather than anything sent during launch.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(Intent.ACTION_GET_CONTENT)).setup().get();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** Taps the song in My music and hands the start request the app sends to the service. */
    private void play(String title) {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.content_frame).findViewById(R.id.my_recycler_view);
        // Finds the row by its child index. A title that is not laid out makes indexOf return -1,
        // getChildAt return null and the click throw NullPointerException.
        rows.getChildAt(titles().indexOf(title)).findViewById(R.id.cardView).performClick();
        idle();
        // Robolectric records started services instead of running them, so the intent is handed to
        // the controller by hand.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            // Flags 0 and start id 1 for onStartCommand.
            service = Robolectric.buildService(MediaPlayService.class, sent).create().startCommand(0, 1);
        } else {
            // withIntent swaps in the new request before the next onStartCommand on the same
            // service.
            service.withIntent(sent).startCommand(0, 1);
        }
        // Lets work posted by the service run before the next tap or assertion.
        idle();
    }

    private void menu(int item) {
        ((ViewGroup) activity.resideMenu.getChildAt(0)).getChildAt(item).performClick();
        idle();
    }

    private List<String> titles() {
        // Reads the title of each laid-out child in on-screen order; rows not laid out are
        // missing.
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.content_frame).findViewById(R.id.my_recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    private static List<String> names(List<Track> tracks) {
        List<String> out = new ArrayList<>();
        for (Track t : tracks) {
            out.add(t.getName());
        }
        return out;
    }

    private static void idle() {
        // Advances the main looper clock by one second, running anything due in that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
