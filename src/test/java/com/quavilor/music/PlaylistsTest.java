/*
 * Tests playlists through MainActivity's Playlists tab: creating with the add-playlist dialog,
 * adding, removing and renaming from the detail screen's action menu, deleting, and
 * AddToPlaylistDialog. setUp resets the stores, runs AsyncTasks inline, adds two songs, builds
 * MainActivity and taps the Playlists label. Each test therefore starts on that tab, with
 * PlaylistDao giving a direct view of what was stored. click and idle drain the main looper after
 * each step so that dialogs, popups and reloads settle before the next read. popupItem and find
 * are static, and FeedbackTest also calls popupItem.
 */
package com.quavilor.music;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.database.SongDao;
import com.quavilor.music.dialog.AddToPlaylistDialog;
import com.quavilor.music.model.DownloadTask;
import com.quavilor.music.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists, driven from the Playlists tab, its dialogs and the playlist's detail menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private MainActivity main;
    /**
     * The DAO the assertions read, separate from what the screens show.
     */
    private PlaylistDao playlists;
    private FakeMediaStore store;

    @Before
    public void setUp() throws Exception {
        Stores.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store = FakeMediaStore.install();
        // Two songs with distinct paths; Alpha is listed first in the detail screen.
        store.addSong("Alpha", "Ann", "One", "C1", "Pop", 180000, "/music/a.mp3", 100);
        store.addSong("Beta", "Bob", "Two", "C2", "Rock", 200000, "/music/b.mp3", 200);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_GET_CONTENT)).setup().get();
        playlists = PlaylistDao.getInstance(main);
        idle(100);
        // find searches the whole decor view for the text Playlists, and click fails on null if
        // the label is not there.
        click(find(main.getWindow().getDecorView(), "Playlists"));
        idle(400);
    }

    @Test
    public void createAddOpenRenameRemoveDelete() {
        create("Road");
        assertEquals("Road", rowText(libraryList(), 0, R.id.title));
        // With no songs the row reads "0 songs", the plural form.
        assertEquals("0 songs", rowText(libraryList(), 0, R.id.songs));
        // The id is kept to check the same row after the rename and the delete.
        long id = playlists.findPlaylistByName("Road").id;

        click(libraryList().getChildAt(0).findViewById(R.id.cardView));
        idle(300);
        // Opening a playlist sets main.detailFragment, whose view holds the detail screen.
        View detail = main.detailFragment.getView();
        menu(detail, R.id.action_add_songs);
        // With nothing checked, one tap on myLayoutDeselectAll checks every song, as the count of
        // 2 after Done shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.myLayoutDeselectAll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.myButtonDone).performClick();
        idle(300);
        assertEquals("2 songs", ((TextView) detail.findViewById(R.id.tv_des)).getText().toString());
        assertEquals(2, playlists.countSongsInPlaylist(id));

        menu(detail, R.id.action_edit_playlist);
        // The edit dialog opens with the current name filled in.
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.myEditTextPlaylistName);
        assertEquals("Road", name.getText().toString());
        name.setText("Drive");
        ShadowDialog.getLatestDialog().findViewById(R.id.myButtonSave).performClick();
        idle(100);
        assertEquals("Drive", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        // The rename keeps the playlist's id.
        assertEquals(id, playlists.findPlaylistByName("Drive").id);

        RecyclerView songs = detail.findViewById(R.id.my_recycler_view);
        assertEquals("Alpha", rowText(songs, 0, R.id.title));
        // The row's overflow popup removes Alpha from this playlist only.
        click(songs.getChildAt(0).findViewById(R.id.overflow));
        popupItem(R.id.action_song_delete);
        idle(300);
        // The description turns singular at one: "1 song".
        assertEquals("1 song", ((TextView) detail.findViewById(R.id.tv_des)).getText().toString());
        assertEquals("Beta", rowText(songs, 0, R.id.title));
        assertEquals(1, playlists.countSongsInPlaylist(id));

        menu(detail, R.id.action_add_delete_playlist);
        // Confirms the delete through the alert's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertNull(playlists.findPlaylistById(id));
        // A count of 0 for the deleted id shows its song links are gone as well.
        assertEquals(0, playlists.countSongsInPlaylist(id));
        // Deleting from the detail screen also closes it.
        assertEquals(0, main.backStackDepth);
        assertEquals(0, libraryList().getAdapter().getItemCount());
    }

    @Test
    public void emptyAndDuplicateNamesAreRefused() {
        // The name holds apostrophes, and the duplicate check must still match it.
        create("Rock 'n' Roll");
        click(main.findViewById(R.id.myButtonAddPlaylist));
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.myEditTextPlaylistName);
        // Create with an empty name sets the field error and makes nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.myButtonCreate).performClick();
        assertEquals(main.getString(R.string.can_not_be_null), name.getError().toString());

        name.setText("Rock 'n' Roll");
        ShadowDialog.getLatestDialog().findViewById(R.id.myButtonCreate).performClick();
        idle(300);
        assertTrue(ShadowToast.showedCustomToast(main.getString(R.string.existed_playlist), R.id.myTextViewMessage));
        // The dialog stays open after a duplicate, and the DAO still holds one playlist.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, playlists.getAllPlaylists().size());
    }

    /** A checked song keeps its mark, and other songs theirs, when its row is reused for other songs. */
    @Test
    public void checksSurviveRowReuse() {
        for (int i = 0; i < 30; i++) {
            // Thirty more songs make the dialog's list long enough to scroll and recycle rows.
            store.addSong("Song " + i, "Cy", "Three", "C3", "Pop", 60000, "/music/s" + i + ".mp3", 300 + i);
        }
        create("Road");
        long id = playlists.findPlaylistByName("Road").id;
        click(libraryList().getChildAt(0).findViewById(R.id.cardView));
        idle(300);
        menu(main.detailFragment.getView(), R.id.action_add_songs);
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.my_recycler_view);
        click(rows.getChildAt(0).findViewById(R.id.cardView));
        // Twenty scrolls of 200 px move 4000 px, so the first row's view is reused for other
        // songs.
        for (int i = 0; i < 20; i++) {
            rows.scrollBy(0, 200);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.myButtonDone).performClick();
        idle(300);
        // Exactly one song was added, so the mark was neither lost nor copied to the songs that
        // reused the row.
        assertEquals(1, playlists.countSongsInPlaylist(id));
    }

    /** The create dialog's reload tells the list it emptied, so a scroll before the results arrive is safe. */
    @Test
    public void reloadAfterTheCreateDialogKeepsTheListConsistent() {
        for (int i = 0; i < 20; i++) {
            // Twenty playlists saved straight to the DAO; with Road that makes 21.
            playlists.savePlaylist("List " + i);
        }
        create("Road");
        List<Runnable> pending = new ArrayList<>();
        // From here AsyncTasks are queued instead of run, so the reload stays pending during the
        // scroll.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        click(main.findViewById(R.id.myButtonAddPlaylist));
        ShadowDialog.getLatestDialog().findViewById(R.id.myButtonCancel).performClick();
        idle(0);
        // Scrolls while the adapter has been told the list is empty and the results have not
        // arrived.
        libraryList().scrollBy(0, 2000);
        // Runs the queued tasks in order; the while loop also catches tasks added while others
        // run.
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
        idle(0);
        assertEquals(21, libraryList().getAdapter().getItemCount());
    }

    /** Adding to a playlist saves the song and tells the refresh listener once. */
    @Test
    public void addingToAPlaylistRefreshesOnce() {
        create("Road");
        // A one-element array lets the lambda change the count.
        int[] refreshes = {0};
        AddToPlaylistDialog dialog = new AddToPlaylistDialog(main, () -> refreshes[0]++);
        dialog.setSong(song("Alpha", "/music/a.mp3"));
        dialog.show();
        // Road is the only playlist at this point.
        dialog.findViewById(R.id.myButtonAdd).performClick();
        idle(300);
        assertEquals(1, playlists.countSongsInPlaylist(playlists.findPlaylistByName("Road").id));
        assertEquals(1, refreshes[0]);
    }

    /** Removal unlinks the song from this playlist alone: a favourite, another playlist's or a played song stays there. */
    @Test
    public void removingFromAPlaylistKeepsTheSongWhereItStillBelongs() {
        create("Road");
        create("Trip");
        // The whole record is kept because openSongList needs its name, id and coverPath.
        DownloadTask road = playlists.findPlaylistByName("Road");
        long trip = playlists.findPlaylistByName("Trip").id;
        SongDao store = SongDao.getInstance(main);
        Track fav = song("Alpha", "/music/a.mp3");
        fav.setFavorite(true);
        Track played = song("Gamma", "/music/g.mp3");
        // setInHistory(1) marks Gamma as played, so it is in the history when it is saved.
        played.setInHistory(1);
        // saveSong returns the song's row id, which is then linked to Road.
        playlists.saveSongToPlaylist(road.id, store.saveSong(fav));
        long shared = store.saveSong(song("Beta", "/music/b.mp3"));
        playlists.saveSongToPlaylist(road.id, shared);
        // Beta is linked to both playlists, so its removal from Road must leave Trip intact.
        playlists.saveSongToPlaylist(trip, shared);
        playlists.saveSongToPlaylist(road.id, store.saveSong(played));
        // Opens Road's detail screen directly, without going through the tab.
        main.openSongList(5, road.name, road.id, road.coverPath);
        idle(300);

        RecyclerView songs = main.detailFragment.getView().findViewById(R.id.my_recycler_view);
        // Removes row 0 three times, since each removal moves the next song up.
        for (int i = 0; i < 3; i++) {
            click(songs.getChildAt(0).findViewById(R.id.overflow));
            popupItem(R.id.action_song_delete);
            idle(300);
        }
        assertEquals(0, playlists.getSongsInPlaylist(road.id).size());
        assertEquals(0, playlists.countSongsInPlaylist(road.id));
        assertEquals(1, store.getFavouriteSongs().size());
        assertEquals("Alpha", store.getFavouriteSongs().get(0).getName());
        assertEquals("Beta", playlists.getSongsInPlaylist(trip).get(0).getName());
        assertEquals(1, playlists.countSongsInPlaylist(trip));
        assertEquals("Gamma", store.getHistorySongs().get(0).getName());
    }

    /**
     * A Track with only a name and a path set.
     */
    private static Track song(String name, String path) {
        Track t = new Track();
        t.setName(name);
        t.setPath(path);
        return t;
    }

    /**
     * Opens the add dialog, types the name, taps Create and waits 300 ms; it assumes the latest
     * dialog is the one that just opened.
     */
    private void create(String text) {
        click(main.findViewById(R.id.myButtonAddPlaylist));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myEditTextPlaylistName)).setText(text);
        ShadowDialog.getLatestDialog().findViewById(R.id.myButtonCreate).performClick();
        idle(300);
    }

    private RecyclerView libraryList() {
        // Returns the list of the first PlaylistFragment found among the activity's fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.quavilor.music.fragment.PlaylistFragment) {
                return f.getView().findViewById(R.id.my_recycler_view);
            }
        }
        throw new AssertionError("no Playlists tab");
    }

    /**
     * Opens the screen's action menu, picks the item by id and lets the result settle.
     */
    private void menu(View screen, int itemId) {
        click(screen.findViewById(R.id.myButtonAction));
        popupItem(itemId);
        idle(300);
    }

    static void popupItem(int itemId) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a group whose first child is the
        // list.
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are MenuItems, so they are matched by id rather than by label; this method
            // does not idle, so callers do.
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("menu item not shown");
    }

    static View find(View v, String text) {
        // contentEquals compares the CharSequence directly; the search is depth-first and returns
        // the first match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // row is a child index among laid-out views, not an adapter position.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void click(View v) {
        // A missing view fails with an assertion rather than a NullPointerException.
        assertNotNull(v);
        v.performClick();
        idle(0);
    }

    private static void idle(long ms) {
        // Moves the clock ahead by ms, then runs everything now due; idle(0) only runs tasks
        // already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(getMainLooper()).idle();
    }
}
