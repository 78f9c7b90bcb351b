/*
 * Tests that media button broadcasts sent to NotificationBroadcast control the MediaPlayService
 * started in setUp. setUp builds a two-song queue from FakeMediaStore and gives the shadow player
 * a 60-second length for each file. It then starts the service on index 0 with the "NEW" extra.
 * key() sends one key event and runs the looper until its effects land. The tests read the private
 * player and PlaybackController to check pause, play, skip and stop. The second test shows that a
 * key-up does nothing, and that any key stops the service once the current index is past the end
 * of the queue.
 */
package com.quavilor.music.reciever;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.quavilor.music.FakeMediaStore;
import com.quavilor.music.service.MediaPlayService;
import com.quavilor.music.service.MusicQuery;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media buttons reach the playing service through NotificationBroadcast. */
@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastTest {
    private Application app;
    private MediaPlayService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore m = FakeMediaStore.install();
        for (String t : new String[]{"Alpha", "Bravo"}) {
            m.addSong(t, "Artist", "Album", "Comp", "Pop", 60000, "/sdcard/Music/" + t + ".mp3", 1);
            // ShadowMediaPlayer needs media info for a data source before it can prepare that
            // file; 60000 ms is long enough that neither song ends during a test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/" + t + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The queue is built from the fake store and the current index is stored before the
        // service starts, because it plays whatever is current.
        PlayQueue.songs = MusicQuery.getAllSongs(app, false);
        PlayQueue.reset(app);
        PlaybackController.setQuantityRecently(app, 30);
        PlaybackController.setCurrentIndex(app, 0);
        // The "NEW" extra starts the current song; 2000 ms lets it prepare and reach STARTED
        // before the tests press keys.
        service = Robolectric.buildService(MediaPlayService.class,
                new Intent(app, MediaPlayService.class).putExtra("NEW", true)).create().startCommand(0, 1).get();
        idle(2000);
    }

    private void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sends a key as the media button PendingIntent of the service's remote control does. */
    private void key(int action, int keyCode) {
        // The explicit component sends the broadcast to NotificationBroadcast without an intent
        // filter.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, NotificationBroadcast.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        // idle(0) delivers the broadcast and what it posts at once; the 600 ms that follows covers
        // the delayed start of a song after a skip.
        idle(0);
        idle(600);
    }

    private void press(int keyCode) {
        key(KeyEvent.ACTION_DOWN, keyCode);
    }

    private ShadowMediaPlayer player() {
        // mediaPlayer is a private field, so reflection reads it to get the shadow player's state
        // and data source.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer"));
    }

    @Test
    public void mediaKeysControlPlayback() {
        // Play/pause toggles, so the first press pauses; HEADSETHOOK below toggles it back to
        // playing.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(State.PAUSED, player().getState());
        assertFalse(PlaybackController.isPlaying(app));
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(State.STARTED, player().getState());
        assertTrue(PlaybackController.isPlaying(app));

        // Next from index 0 of two songs moves to 1 (Bravo), and Previous returns to 0 (Alpha).
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, PlaybackController.getCurrentIndex(app));
        assertEquals(DataSource.toDataSource("/sdcard/Music/Bravo.mp3"), player().getDataSource());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, PlaybackController.getCurrentIndex(app));
        assertEquals(DataSource.toDataSource("/sdcard/Music/Alpha.mp3"), player().getDataSource());

        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(State.PAUSED, player().getState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(State.STARTED, player().getState());

        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(PlaybackController.isPlaying(app));
        // Stop must both clear the playing flag and ask the system to stop the service.
        assertEquals(MediaPlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void keyUpIsIgnoredAndAKeyWithNoCurrentSongStopsTheService() {
        // Only ACTION_DOWN acts, so a key-up leaves the song playing and stops nothing.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(State.STARTED, player().getState());
        assertNull(shadowOf(app).getNextStoppedService());

        // The current index points past the queue (the queue shrank): any key stops the service.
        PlayQueue.songs.remove(1);
        // One song is left, so index 1 points past the end.
        PlaybackController.setCurrentIndex(app, 1);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(MediaPlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A key-down in the same state also stops the service.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(MediaPlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
