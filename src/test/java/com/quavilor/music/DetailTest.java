/*
 * Drives the home screen through the shared helpers in MyMusicTest, which keep the activity, menu
 * picks and row readers. Each test opens a group row into the detail fragment, reads its song
 * rows, then checks the static PlayQueue.songs, the playback index, the play service and a
 * playlist. setUp clears the stores and the queue, runs AsyncTask work inline and installs a fake
 * media store with three songs. openView must run before close, since each asserts the back stack
 * depth, 1 or 0, that the other leaves behind.
 */
package com.quavilor.music;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.quavilor.music.MyMusicTest.activity;
import static com.quavilor.music.MyMusicTest.names;
import static com.quavilor.music.MyMusicTest.pick;
import static com.quavilor.music.MyMusicTest.playServiceStarted;
import static com.quavilor.music.MyMusicTest.rowViews;
import static com.quavilor.music.MyMusicTest.rows;
import static com.quavilor.music.MyMusicTest.start;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's songs open in DetailFragment; a tap plays one; all go to the queue or a playlist. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @Before
    public void setUp() throws Exception {
        // PlayQueue.songs is static and outlives a test, so each test starts from empty stores and
        // a fresh, empty queue.
        Stores.reset();
        PlayQueue.songs = new ArrayList<>();
        // AsyncTask work runs on the calling thread, so song loads finish before the next
        // assertion reads the rows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FakeMediaStore m = FakeMediaStore.install();
        // Blue and Cyan share album First and genre Jazz, and Blue and Amber share artist Ann. The
        // composers Bach and bach differ only in case, and the Bach group is expected to hold both
        // songs.
        m.addSong("Blue", "Ann", "First", "Bach", "Jazz", 200000, "/m/blue.mp3", 10);
        m.addSong("Amber", "Ann", "Second", "Chopin", "Rock", 100000, "/m/amber.mp3", 30);
        m.addSong("Cyan", "Bob", "First", "bach", "Jazz", 150000, "/m/cyan.mp3", 20);
    }

    @Test
    public void groupOpensItsSongsWhichPlayAndGoToQueueAndPlaylist() {
        View home = start();
        assertEquals(asList("Blue", "Cyan"), sorted(open(home, "First")));
        close();
        // Each entry gives the grouping to pick from the title menu, the group row's title, and
        // the two expected song names in sorted order. For example, Composer, Bach expects Blue
        // and Cyan, although Cyan's composer is stored as bach.
        String[][] groups = {{"Artist", "Ann", "Amber", "Blue"}, {"Genres", "Jazz", "Blue", "Cyan"},
                {"Composer", "Bach", "Blue", "Cyan"}};
        for (String[] g : groups) {
            // The title menu switches the home list's grouping before the group row is looked up.
            home.findViewById(R.id.myTitleLayout).performClick();
            pick(g[0]);
            assertEquals(g[0] + " " + g[1], asList(g[2], g[3]), sorted(open(home, g[1])));
            close();
        }
        View detail = openView(home, "Bach");
        assertEquals("Bach", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        // The Bach group holds Blue and Cyan, so the subtitle reads 2 songs.
        assertEquals("2 songs", ((TextView) detail.findViewById(R.id.tv_des)).getText().toString());
        // The rows are captured in their shown order, unsorted, because the queue and the playlist
        // must keep that exact order.
        List<String> shown = rows((RecyclerView) detail.findViewById(R.id.my_recycler_view));

        detail.findViewById(R.id.myButtonAction).performClick();
        pick("Add all to queue");
        assertEquals(shown, names(PlayQueue.songs));
        // Starting from an empty queue, adding all songs begins playback at index 0 and starts the
        // play service.
        assertEquals(0, PlaybackController.getCurrentIndex(activity));
        assertTrue(playServiceStarted());

        // Tapping the second row is expected to leave the queue as it was and only move the
        // current index to 1.
        rowViews((RecyclerView) detail.findViewById(R.id.my_recycler_view)).get(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(shown, names(PlayQueue.songs));
        assertEquals(1, PlaybackController.getCurrentIndex(activity));
        assertTrue(PlaybackController.isPlaying(activity));
        assertTrue(playServiceStarted());

        PlaylistDao playlists = PlaylistDao.getInstance(activity);
        // The playlist exists before the dialog opens; the test expects the dialog's add button to
        // put every shown song into it.
        long id = playlists.savePlaylist("Detail road");
        detail.findViewById(R.id.myButtonAction).performClick();
        pick("Add all to playlist");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.myButtonAdd).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(shown, names(playlists.getSongsInPlaylist(id)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSongPlayingIsLeftAloneByATapOrAnAddAllToQueue() {
        View home = start();
        View detail = openView(home, "Second");
        // Album Second holds only Amber, so row 0 is Amber and the first tap starts the service.
        rowViews((RecyclerView) detail.findViewById(R.id.my_recycler_view)).get(0).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(playServiceStarted());
        // A second tap on the song already playing is expected to start no service.
        rowViews((RecyclerView) detail.findViewById(R.id.my_recycler_view)).get(0).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(playServiceStarted());
        close();

        detail = openView(home, "First");
        // The expected queue keeps Amber first and appends album First's rows in their shown
        // order. Index 0 stays current, so Amber keeps playing and no service starts.
        List<String> queue = new ArrayList<>(asList("Amber"));
        queue.addAll(rows((RecyclerView) detail.findViewById(R.id.my_recycler_view)));
        detail.findViewById(R.id.myButtonAction).performClick();
        pick("Add all to queue");
        assertEquals(queue, names(PlayQueue.songs));
        assertEquals(0, PlaybackController.getCurrentIndex(activity));
        assertFalse(playServiceStarted());
    }

    /** Taps the group row with this title and returns the song rows DetailFragment shows. */
    private static List<String> open(View home, String group) {
        return rows((RecyclerView) openView(home, group).findViewById(R.id.my_recycler_view));
    }

    /**
     * Scans the home list for the row whose title matches, clicks its card and drains the main
     * looper so the fragment transaction commits. It then returns the view of the fragment now in
     * content_frame. It throws an AssertionError if no row matches.
     */
    private static View openView(View home, String group) {
        for (View row : rowViews((RecyclerView) home.findViewById(R.id.my_recycler_view))) {
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(group)) {
                row.findViewById(R.id.cardView).performClick();
                shadowOf(getMainLooper()).idle();
                assertEquals(1, activity.backStackDepth);
                return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
            }
        }
        throw new AssertionError("no group " + group);
    }

    private static void close() {
        // The back button on the detail view pops the fragment; idling applies the pop before the
        // depth check.
        activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(R.id.miImageButtonBack).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, activity.backStackDepth);
    }

    /**
     * Sorting a copy lets group contents be compared regardless of display order while the
     * caller's list stays unchanged.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
