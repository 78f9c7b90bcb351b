/*
 * Exercises the play queue in the expanded player: adding songs from the My music list, swiping
 * covers to change the current song, and deleting queue rows. setUp installs three songs, clears
 * the static PlayQueue, selects the song list and makes AsyncTasks run inline before starting
 * MainActivity. The helpers chain: menu picks an item from a row's popup, frames advances the
 * looper 16 ms at a time while drawing so animations progress, expand and openQueue bring up the
 * panel, and serviceStarts and pauseSent read what the app sent. serviceStarts drains the
 * started-service record, so each call counts only starts since the previous call.
 */
package com.quavilor.music;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The queue panel of the expanded player. */
@RunWith(RobolectricTestRunner.class)
public class QueuePanelTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore m = FakeMediaStore.install();
        // Alpha, Bravo and Charlie end up at rows 0, 1 and 2 of the song list, and the tests pick
        // songs by these row numbers.
        for (String t : new String[]{"Alpha", "Bravo", "Charlie"}) {
            m.addSong(t, "Artist", "Album", "Comp", "Pop", 10000, "/sdcard/Music/" + t + ".mp3", 1);
        }
        // PlayQueue.songs is static and survives between tests, so it is nulled before reset runs
        // for this application.
        PlayQueue.songs = null;
        PlayQueue.reset(app);
        PlaybackController.setMusicType(app, 2); // My music lists songs
        // AsyncTask work runs on the calling thread, so loading finishes during the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(Intent.ACTION_GET_CONTENT)).setup().get();
        // Half a second lets the first fragment load its song list.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private RecyclerView songList() {
        // The first fragment is the My music screen, which lists songs because of the music type
        // set in setUp.
        return main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.my_recycler_view);
    }

    /** Taps a row's overflow button, then the popup item with the given id. */
    private void menu(RecyclerView list, int row, int itemId) {
        // Idles first so the RecyclerView has bound a view holder for the row.
        shadowOf(getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.overflow).performClick();
        shadowOf(getMainLooper()).idle();
        // The popup's content is a ListView whose items are MenuItems; every item with the wanted
        // id is clicked by position.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private void addToQueue(int row) {
        menu(songList(), row, R.id.action_song_add_to_queue);
    }

    /** Lets time pass with the screen drawn, so the panel and pager animations run. */
    private void frames(int count) {
        // Drawing the decor view into an offscreen bitmap at each 16 ms step lets draw-driven
        // animations advance along with the clock.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    private void swipeToNextCover() {
        JazzyViewPager pager = main.findViewById(R.id.mySubViewPage);
        pager.beginFakeDrag();
        // A fake drag of 70% of the pager width to the left goes far enough that, on release, the
        // pager settles on the next page.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
    }

    /** Taps the mini player and waits for the player to open. */
    private void expand() {
        // Sixty 16 ms frames, about one second, let the panel settle both before and after the
        // tap.
        frames(60);
        main.findViewById(R.id.myViewMusic).performClick();
        frames(60);
        assertEquals(PanelState.EXPANDED, main.slidingLayout.getPanelState());
    }

    private void openQueue() {
        // The queue button shows the queue list inside the player, and that RecyclerView is
        // exposed as main.recyclerView.
        main.findViewById(R.id.myImageButtonQueue).performClick();
        frames(10);
        assertEquals(View.VISIBLE, main.recyclerView.getVisibility());
    }

    private String miniPlayerTitle() {
        return ((TextView) main.musicPlayer.findViewById(R.id.myTextViewTitle)).getText().toString();
    }

    /**
     * Draining the record means each call returns only the starts since the last call, so tests
     * call it once just to discard earlier starts.
     */
    private int serviceStarts() {
        int n = 0;
        while (shadowOf(app).getNextStartedService() != null) {
            n++;
        }
        return n;
    }

    /**
     * The broadcast list is never cleared, so this stays true once any pause action has been sent.
     */
    private boolean pauseSent() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.quavilor.music.service.NOTIFY_PAUSE".equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void addSwipeAndRemoveInTheQueuePanel() {
        // Discards service starts made during startup.
        serviceStarts();
        addToQueue(1);
        assertEquals("[Bravo]", PlayQueue.songs.toString());
        assertEquals(0, PlaybackController.getCurrentIndex(app));
        assertEquals(1, serviceStarts()); // the first queued song starts playing
        addToQueue(2);
        addToQueue(0);
        assertEquals("[Bravo, Charlie, Alpha]", PlayQueue.songs.toString());
        // Later adds append to the queue without starting playback again.
        assertEquals(0, serviceStarts());
        assertEquals("Bravo", miniPlayerTitle());

        expand();

        // Swiping to the next cover moves the index from 0 to 1, sends the pause broadcast for the
        // old song and starts the service once for the new one.
        swipeToNextCover();
        frames(60);
        assertEquals(1, PlaybackController.getCurrentIndex(app));
        assertEquals("Charlie", miniPlayerTitle());
        assertTrue(pauseSent());
        assertEquals(1, serviceStarts());

        openQueue();
        assertEquals(3, main.recyclerView.getAdapter().getItemCount());
        // Row 0 is Bravo, before the current song, so deleting it shifts the index from 1 to 0 and
        // it still points at Charlie.
        menu(main.recyclerView, 0, R.id.action_song_delete);
        assertEquals("[Charlie, Alpha]", PlayQueue.songs.toString());
        assertEquals(0, PlaybackController.getCurrentIndex(app)); // still on Charlie
        assertEquals(2, main.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void queueEditRules() {
        // A song already queued is not added twice.
        addToQueue(1);
        addToQueue(1);
        assertEquals("[Bravo]", PlayQueue.songs.toString());

        // Removing the playing song plays the one that takes its place.
        addToQueue(2);
        expand();
        openQueue();
        // Row 0 is Bravo, the current song, so Charlie slides into index 0 and becomes current.
        menu(main.recyclerView, 0, R.id.action_song_delete);
        frames(20);
        assertEquals("[Charlie]", PlayQueue.songs.toString());
        assertEquals(0, PlaybackController.getCurrentIndex(app));
        assertEquals("Charlie", miniPlayerTitle());
        assertTrue(pauseSent());

        // Removing the playing song when it is last goes back to the first.
        addToQueue(0);
        // Next moves from Charlie at index 0 to Alpha at index 1, the last entry.
        main.findViewById(R.id.myImageButtonNext).performClick();
        frames(20);
        assertEquals("Alpha", miniPlayerTitle());
        // Queue [Charlie, Alpha] with index 1: deleting index 1 leaves one song and index 0.
        menu(main.recyclerView, 1, R.id.action_song_delete);
        frames(20);
        assertEquals("[Charlie]", PlayQueue.songs.toString());
        assertEquals(0, PlaybackController.getCurrentIndex(app));
        assertEquals("Charlie", miniPlayerTitle());

        // Removing the only song hides the player.
        menu(main.recyclerView, 0, R.id.action_song_delete);
        frames(20);
        assertTrue(PlayQueue.songs.isEmpty());
        // With the queue empty, the sliding panel is hidden rather than collapsed.
        assertEquals(PanelState.HIDDEN, main.slidingLayout.getPanelState());
    }

    @Test
    public void fastSwipeAcrossCoversPlaysOnlyWhereItStops() {
        // Adding in row order gives the queue Alpha, Bravo, Charlie, with Alpha current as the
        // first song added.
        addToQueue(0);
        addToQueue(1);
        addToQueue(2);
        expand();
        serviceStarts();
        // Only 10 frames, about 160 ms, pass between the two swipes, so the pager is still moving
        // when the second drag begins; the index ends at 2 and only one service start is recorded,
        // for the song where the swipe stops.
        swipeToNextCover();
        frames(10);
        swipeToNextCover();
        frames(60);
        assertEquals(2, PlaybackController.getCurrentIndex(app));
        assertEquals("Charlie", miniPlayerTitle());
        assertEquals(1, serviceStarts());
    }
}
