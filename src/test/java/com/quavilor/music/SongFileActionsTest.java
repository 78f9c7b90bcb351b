/*
 * Robolectric tests that drive MainActivity through its overflow menus and check the result of
 * setting a ringtone and deleting a song file. The ringtone test checks the system ringtone
 * setting. The delete tests check the file system, the fake media store, the visible list, the
 * static PlayQueue, the stored current index and SongDao. Each test adds songs to FakeMediaStore
 * with paths in a TemporaryFolder, then starts the activity and clicks through views, running the
 * main looper after each step. setUp clears the singletons and the static queue first, so no state
 * carries over from an earlier test.
 */
package com.quavilor.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilor.music.database.SongDao;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Set as ringtone from the player menu; delete a song file (queue and database follow). */
@RunWith(RobolectricTestRunner.class)
public class SongFileActionsTest {
    /**
     * The files are real, so a delete can remove one and File.exists can confirm it; a path never
     * created here gives a delete that fails.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private FakeMediaStore store;

    @Before
    public void setUp() throws Exception {
        // Dropping the singletons makes SongDao and the others open this test's database on first
        // use.
        Stores.reset();
        // The queue is static, so an earlier test's songs would still be in it without this.
        PlayQueue.songs = null;
        // AsyncTask work runs on the calling thread at once, so its results are ready by the next
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The store is kept so each test can add its own songs before the activity starts.
        store = FakeMediaStore.install();
    }

    @Test
    public void playerMenuSetsTheCurrentSongAsRingtone() throws Exception {
        String a = dir.newFile("alpha.mp3").getAbsolutePath();
        store.addSong("Alpha", "Ann", "One", "Cole", "Pop", 200000, a, 100);
        MainActivity act = start();
        // Clicking the first row's card is expected to make Alpha the current song; the ringtone
        // assertion later checks for Alpha's path.
        FavouritesTest.rows(act).getChildAt(0).findViewById(R.id.cardView).performClick();
        idle();
        act.findViewById(R.id.myImageButtonMore).performClick();
        choose(R.id.action_song_set_ringtone);
        idle();
        assertEquals(app.getString(R.string.success_set_ringtone), toast());
        // The stored default ringtone URI is queried through the content resolver, and its _data
        // column must be the file path of the song set from the menu.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Cursor c = app.getContentResolver().query(ringtone, new String[]{"_data"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(a, c.getString(0));
        c.close();
    }

    @Test
    public void deletingASongFileDropsItFromStoreQueueListAndDatabase() throws Exception {
        String a = dir.newFile("alpha.mp3").getAbsolutePath();
        store.addSong("Alpha", "Ann", "One", "Cole", "Pop", 200000, a, 100);
        store.addSong("Beta", "Bob", "Two", "Cole", "Pop", 200000, dir.newFile("beta.mp3").getAbsolutePath(), 100);
        store.addSong("Gamma", "Gil", "Two", "Cole", "Pop", 200000, dir.newFile("gamma.mp3").getAbsolutePath(), 100);
        MainActivity act = start();
        FavouritesTest.rows(act).getChildAt(0).findViewById(R.id.cardView).performClick();
        idle();
        // Taps the favourite button while Alpha is playing, which gives Alpha's path the database
        // state that the final assertNull checks is gone.
        act.findViewById(R.id.myImageViewFavourite).performClick();
        // Playing Beta puts the current index at 1 before row 0 is deleted, so the test can check
        // that the index shifts with the queue.
        FavouritesTest.rows(act).getChildAt(1).findViewById(R.id.cardView).performClick();
        idle();

        deleteRow(act, 0);
        assertFalse(new File(a).exists());
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data = ?", new String[]{a}, null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(Arrays.asList("Beta", "Gamma"), FavouritesTest.titles(act));
        assertEquals("[Beta, Gamma]", PlayQueue.songs.toString());
        // Beta moved from index 1 to 0 when Alpha left the queue, so the index drops by one and
        // still points at Beta.
        assertEquals(0, PlaybackController.getCurrentIndex(app));
        assertNull(SongDao.getInstance(app).findSongByPath(a));
    }

    @Test
    public void deletingThePlayingLastSongWrapsToTheFirstAndAFailedDeleteChangesNothing() throws Exception {
        // missing.mp3 is never created, so deleting Alpha later fails on the file itself.
        store.addSong("Alpha", "Ann", "One", "Cole", "Pop", 200000, dir.getRoot() + "/missing.mp3", 100);
        store.addSong("Beta", "Bob", "Two", "Cole", "Pop", 200000, dir.newFile("beta.mp3").getAbsolutePath(), 100);
        MainActivity act = start();
        // Row 1 is Beta, the last song, so deleting it while it plays removes the song at the
        // current index.
        FavouritesTest.rows(act).getChildAt(1).findViewById(R.id.cardView).performClick();
        idle();
        deleteRow(act, 1);
        assertEquals("[Alpha]", PlayQueue.songs.toString());
        // With one song left, the index of the removed last song wraps to 0.
        assertEquals(0, PlaybackController.getCurrentIndex(app));

        deleteRow(act, 0);
        // The failed delete is expected to show delete_failed and leave the queue and the list
        // exactly as they were.
        assertEquals(app.getString(R.string.delete_failed), toast());
        assertEquals("[Alpha]", PlayQueue.songs.toString());
        assertEquals(Arrays.asList("Alpha"), FavouritesTest.titles(act));
    }

    /** The row's overflow menu, Delete, then Agree in the confirmation. */
    private static void deleteRow(MainActivity act, int row) {
        // Each step idles first through choose, so the popup and then the confirmation dialog
        // exist before they are used.
        FavouritesTest.rows(act).getChildAt(row).findViewById(R.id.overflow).performClick();
        choose(R.id.action_song_delete);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private MainActivity start() {
        // The music type is stored before the activity is built; the idle that follows lets the
        // song rows load before the test reads them.
        PlaybackController.setMusicType(app, 2);
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(Intent.ACTION_GET_CONTENT)).setup().get();
        idle();
        return a;
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Toasts use a custom layout, so the text comes from myTextViewMessage rather than the
        // toast itself; null means no toast was shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.myTextViewMessage)).getText().toString();
    }

    /**
     * Finds the latest popup window, scans its list of MenuItems for the given id and clicks that
     * position; the test fails if no item has that id.
     */
    private static void choose(int itemId) {
        idle();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) w.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    private static void idle() {
        // Running the looper a full second also runs delayed posts due in that time, not just
        // those ready now.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
