/*
 * Checks the search screen opened from My music: queries match regardless of case, and results
 * come back as section headers, each followed by the matching names; a song row plays that song
 * and a group row opens a detail list. It reuses MyMusicTest's static helpers: start launches the
 * app and returns the home view, activity is the running MainActivity, and rows, rowViews, names
 * and playServiceStarted read lists and service starts. setUp empties the static queue, makes
 * AsyncTasks run inline and adds three songs so that "rain" matches one artist, one composer, one
 * album and one song title.
 */
package com.quavilor.music;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.quavilor.music.MyMusicTest.activity;
import static com.quavilor.music.MyMusicTest.names;
import static com.quavilor.music.MyMusicTest.playServiceStarted;
import static com.quavilor.music.MyMusicTest.rowViews;
import static com.quavilor.music.MyMusicTest.rows;
import static com.quavilor.music.MyMusicTest.start;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search groups its results under Artists, Composers, Albums, Songs; a song plays, a group opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The home view returned by start, which holds the search button.
     */
    private View home;

    @Before
    public void setUp() {
        // PlayQueue.songs is static, and an empty list keeps an earlier test's queue out of these
        // assertions.
        PlayQueue.songs = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FakeMediaStore m = FakeMediaStore.install();
        m.addSong("Rain Song", "Rainer", "Rainy Days", "Rainford", null, 200000, "/m/rain.mp3", 1);
        m.addSong("Sunny", "Rainer", "Rainy Days", "Other", null, 100000, "/m/sunny.mp3", 2);
        // Cloud shares no field with "rain", so it shows up only for other queries, such as "sky"
        // matching its album.
        m.addSong("Cloud", "Zed", "Sky", "Zed", null, 100000, "/m/cloud.mp3", 3);
        home = start();
    }

    @Test
    public void resultsAreGroupedASongPlaysAndAGroupOpens() {
        RecyclerView results = search("RAIN");
        assertEquals(asList("Artists", "Rainer", "Composers", "Rainford", "Albums", "Rainy Days", "Songs", "Rain Song"),
                rows(results));
        // Tapping a song result makes a one-song queue, plays it at index 0 and starts the service
        // without pushing a screen, so backStackDepth stays 0.
        tap(results, "Rain Song");
        assertEquals(asList("Rain Song"), names(PlayQueue.songs));
        assertEquals(0, PlaybackController.getCurrentIndex(activity));
        assertTrue(PlaybackController.isPlaying(activity));
        assertTrue(playServiceStarted());
        assertEquals(0, activity.backStackDepth);

        // Search is pushed as one screen and the album detail as a second, which gives a depth of
        // 2.
        tap(search("rain"), "Rainy Days");
        assertEquals(2, activity.backStackDepth);
        View detail = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals("Rainy Days", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        // The detail rows' order is not asserted, so both sides are compared sorted.
        assertEquals(asList("Rain Song", "Sunny"), sorted(rows((RecyclerView) detail.findViewById(R.id.my_recycler_view))));
    }

    @Test
    public void artistAndComposerHitsOpenTheirSongsAndAnEmptyQueryClears() {
        // Each case is a name followed by the songs its detail screen must list: the artist Rainer
        // has two songs and the composer Rainford has one.
        String[][] cases = {{"Rainer", "Rain Song", "Sunny"}, {"Rainford", "Rain Song"}};
        for (String[] c : cases) {
            // The first three letters, such as "Rai", are enough to find the name.
            tap(search(c[0].substring(0, 3)), c[0]);
            View detail = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
            // The name is the assertion message, so a failure shows which case broke.
            assertEquals(c[0], asList(c).subList(1, c.length),
                    sorted(rows((RecyclerView) detail.findViewById(R.id.my_recycler_view))));
            // Two back taps, on the detail screen and then on the search screen, return to home,
            // so the next iteration opens search again.
            detail.findViewById(R.id.miImageButtonBack).performClick();
            activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
                    .findViewById(R.id.miImageButtonBack).performClick();
            shadowOf(getMainLooper()).idle();
        }
        RecyclerView results = search("sky");
        // "sky" matches only Cloud's album.
        assertEquals(asList("Albums", "Sky"), rows(results));
        ((SearchView) results.getRootView().findViewById(R.id.searchView)).setQuery("", false);
        // Clearing the query empties the results list.
        assertEquals(0, rows(results).size());
        // A query with no match shows no rows, not even headers.
        assertEquals(0, rows(search("nothing")).size());
    }

    /** Opens search from My music and types the query; returns the results list. */
    private RecyclerView search(String query) {
        // Search is opened only from home; when a screen is already pushed, the current content
        // frame is taken to be the search screen.
        if (activity.backStackDepth == 0) {
            home.findViewById(R.id.myButtonSearch).performClick();
            shadowOf(getMainLooper()).idle();
        }
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery(query, false);
        shadowOf(getMainLooper()).idle();
        return screen.findViewById(R.id.myRecycleView);
    }

    /**
     * Clicks the card of the first row whose title matches exactly, and fails the test if none
     * does.
     */
    private static void tap(RecyclerView results, String title) {
        for (View row : rowViews(results)) {
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
                row.findViewById(R.id.cardView).performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no result " + title);
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy so the caller's list is left unchanged.
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
