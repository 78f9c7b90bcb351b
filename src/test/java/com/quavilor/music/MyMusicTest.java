/*
 * Robolectric tests for My music in MainActivity, along with static helpers for driving it. Each
 * test starts from reset stores, an empty play queue, AsyncTasks run inline and a fresh fake media
 * store, then adds songs and builds the activity with start. A test changes the browse type by
 * tapping the title and calling pick on the popup that opens. rows and rowViews read the list
 * after measuring it into a tall frame so that every row is bound. start stores the activity in a
 * static field that later steps read, so it must run before anything that uses activity.
 */
package com.quavilor.music;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My music browses by album, artist, songs, genre and composer; Play all fills the queue and
 * plays. Also the Newly added list.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {

    @Before
    public void setUp() throws Exception {
        Stores.reset();
        // An empty list rather than null, because emptyLibraryShowsNoItemsAndPlayAllDoesNothing
        // calls isEmpty on it.
        PlayQueue.songs = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store = FakeMediaStore.install();
    }

    /**
     * Assigned in setUp before each test, so every test adds its songs to a fresh store.
     */
    private FakeMediaStore store;

    private void addSongs() {
        // Bach and bach differ only in case, and Blue and Cyan share the album First. The
        // durations sum to 450000 ms, which is 07:30. The last argument sets the Newly added
        // order: Amber 30, Cyan 20, Blue 10 gives Amber, Cyan, Blue.
        store.addSong("Blue", "Ann", "First", "Bach", "Jazz", 200000, "/m/blue.mp3", 10);
        store.addSong("Amber", "Ann", "Second", "Chopin", "Rock", 100000, "/m/amber.mp3", 30);
        store.addSong("Cyan", "Bob", "First", "bach", "Jazz", 150000, "/m/cyan.mp3", 20);
    }

    @Test
    public void browseByEachTypeKeepsTheChoiceAndPlayAllPlays() {
        addSongs();
        View home = start();
        RecyclerView list = home.findViewById(R.id.my_recycler_view);
        assertEquals("Album", title(home));
        // Album is the starting type here and uses a grid; three songs give two albums.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(asList("First", "Second"), rows(list));

        // Tapping the title layout opens the type popup that pick then reads.
        home.findViewById(R.id.myTitleLayout).performClick();
        pick("Artist");
        assertEquals("Artist", title(home));
        assertEquals(asList("Ann", "Bob"), rows(list));
        home.findViewById(R.id.myTitleLayout).performClick();
        pick("Genres");
        assertEquals(asList("Jazz", "Rock"), rows(list));
        home.findViewById(R.id.myTitleLayout).performClick();
        pick("Composer");
        // Bach and bach produce a single composer row.
        assertEquals(asList("Chopin", "Bach"), rows(list));
        home.findViewById(R.id.myTitleLayout).performClick();
        pick("Songs");
        assertEquals(asList("Amber", "Blue", "Cyan"), rows(list));
        // The Play all bar shows for Songs when there are songs; the empty library test shows it
        // GONE.
        assertEquals(View.VISIBLE, home.findViewById(R.id.myLayoutShufle).getVisibility());

        // The choice is kept: a new start shows songs again.
        home = start();
        MainActivity main = activity;
        assertEquals("Songs", title(home));
        assertEquals("Play all (07:30)", ((TextView) home.findViewById(R.id.myTextViewPlayAll)).getText().toString());
        // The service already runs, as it does once any song has played: one press plays once.
        Robolectric.buildService(MediaPlayService.class).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(main, MediaPlayService.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(asList(running));
        // myLayoutShufle is the Play all bar.
        home.findViewById(R.id.myLayoutShufle).performClick();
        shadowOf(getMainLooper()).idle();

        // The queue keeps the Songs order even with shuffle on; only the current index is left to
        // chance, so it is checked only to lie between 0 and 2.
        assertEquals(asList("Amber", "Blue", "Cyan"), names(PlayQueue.songs));
        int index = PlaybackController.getCurrentIndex(main);
        assertTrue(index >= 0 && index < 3);
        assertTrue(PlaybackController.isShuffle(main));
        // Exactly one NOTIFY_PLAY broadcast shows that one press played once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.quavilor.music.service.NOTIFY_PLAY".equals(i.getAction())).count());
        // A first play stores the song at 0 plays; a second would count 1.
        assertEquals(0, SongDao.getInstance(main).findSongByPath(PlayQueue.songs.get(index).getPath()).getPlayCount());
    }

    @Test
    public void itemsShownAfterAnEmptyViewTakeTaps() {
        // The only song has a null genre, so Genres has nothing to list.
        store.addSong("Blue", "Ann", "First", "Bach", null, 200000, "/m/blue.mp3", 10);
        View home = start();
        home.findViewById(R.id.myTitleLayout).performClick();
        pick("Genres");
        // The loading layout carries the empty message, so VISIBLE means Genres showed nothing.
        assertEquals(View.VISIBLE, home.findViewById(R.id.myLoadingLayout).getVisibility());
        home.findViewById(R.id.myTitleLayout).performClick();
        pick("Artist");
        assertEquals(View.GONE, home.findViewById(R.id.myLoadingLayout).getVisibility());
        View row = ((RecyclerView) home.findViewById(R.id.my_recycler_view)).getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Real down and up events at the row's centre go through the decor view, so taps are
        // checked along the list's touch path and not with performClick.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(t, t, action, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, 0));
        }
        shadowOf(getMainLooper()).idle();
        // One detail screen was pushed by the tap on the artist row.
        assertEquals(1, activity.backStackDepth);
    }

    /** The side menu's Newly added lists songs newest first. */
    @Test
    public void newlyAddedListsSongsNewestFirst() {
        addSongs();
        View home = start();
        // Opens the side menu, then findText searches resideMenu's view tree for the label.
        home.findViewById(R.id.title_bar_left_menu).performClick();
        findText(activity.resideMenu, "Newly added").performClick();
        // One second of looper time lets the menu close and the new fragment load.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals("Newly added", title(screen));
        assertEquals(asList("Amber", "Cyan", "Blue"), rows((RecyclerView) screen.findViewById(R.id.my_recycler_view)));
    }

    @Test
    public void emptyLibraryShowsNoItemsAndPlayAllDoesNothing() {
        View home = start();
        TextView message = home.findViewById(R.id.myTextViewLoadingMessage);
        // With no songs added, the empty message shows even for the starting type.
        assertEquals("No items found", message.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.myLoadingLayout).getVisibility());
        home.findViewById(R.id.myTitleLayout).performClick();
        pick("Songs");
        assertEquals(View.GONE, home.findViewById(R.id.myLayoutShufle).getVisibility());
        assertEquals("Play all (0)", ((TextView) home.findViewById(R.id.myTextViewPlayAll)).getText().toString());
        // performClick runs the listener even though the bar is GONE, so this checks that the
        // listener itself does nothing with an empty list.
        home.findViewById(R.id.myLayoutShufle).performClick();
        assertTrue(PlayQueue.songs.isEmpty());
        assertFalse(broadcastSent("com.quavilor.music.service.NOTIFY_PLAY"));
    }

    @Test
    public void typeMenuStaysShutWhileSearchIsOpen() {
        View home = start();
        home.findViewById(R.id.myButtonSearch).performClick();
        shadowOf(getMainLooper()).idle();
        home.findViewById(R.id.myTitleLayout).performClick();
        shadowOf(getMainLooper()).idle();
        // No popup appeared while search was open; Robolectric starts each test with no popups
        // recorded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // Back closes search, after which the title opens the popup again.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        home.findViewById(R.id.myTitleLayout).performClick();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    // ---- helpers shared by the other UI tests of this package ----

    static MainActivity activity;

    /** Starts the app's main screen as the splash does and returns the My music view once its list has loaded. */
    static View start() {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).setAction(Intent.ACTION_GET_CONTENT)).setup().get();
        // One second of looper time lets the first list load and bind before the view is returned.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    static String title(View screen) {
        return ((TextView) screen.findViewById(R.id.myTextViewTitle)).getText().toString();
    }

    /** Taps the item with this title in the popup menu last shown. */
    static void pick(String item) {
        // Lets the popup from the previous click appear before it is read.
        shadowOf(getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(window.getContentView());
        for (int i = 0; i < menu.getCount(); i++) {
            // Matches an item's toString against the label, so labels are compared as the
            // adapter's items render them.
            if (menu.getItemAtPosition(i).toString().equals(item)) {
                // A null view is allowed; performItemClick calls the item click listener with this
                // position and id.
                menu.performItemClick(null, i, menu.getItemIdAtPosition(i));
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // A missing label fails the test with its name.
        throw new AssertionError("no menu item " + item);
    }

    /**
     * Depth-first in child order; returns the first TextView whose text equals text exactly, or
     * null when none does.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search returning the first ListView under v, including v itself; null if there
     * is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The rows a list shows, laid out in a tall frame so every row is bound. */
    static List<View> rowViews(RecyclerView list) {
        shadowOf(getMainLooper()).idle();
        // An exact 1080 by 8000 pixel frame lets RecyclerView bind every row that fits; a list
        // taller than 8000 pixels would still leave rows unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> rows(RecyclerView list) {
        // Row titles in the order the rows were laid out.
        List<String> titles = new ArrayList<>();
        for (View row : rowViews(list)) {
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static List<String> names(List<Track> tracks) {
        List<String> names = new ArrayList<>();
        for (Track t : tracks) names.add(t.getName());
        return names;
    }

    static boolean broadcastSent(String action) {
        // True if any broadcast recorded since the test began had this action.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    /** True when the app started MediaPlayService asking it to play a new track since the last call. */
    static boolean playServiceStarted() {
        boolean started = false;
        Intent i;
        // Each getNextStartedService call removes the intent it returns, so the loop drains the
        // queue and a later call only sees starts made after it.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Counts a start only when it targets MediaPlayService and carries the NEW extra set
            // to true.
            started |= i.getComponent().getClassName().equals(MediaPlayService.class.getName())
                    && i.getBooleanExtra("NEW", false);
        }
        return started;
    }
}
