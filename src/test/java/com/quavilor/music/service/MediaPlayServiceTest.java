/*
 * Tests MediaPlayService against Robolectric's shadow MediaPlayer, driven by the same PlayQueue
 * broadcasts the app sends. setUp loads three 10-second songs from FakeMediaStore into the static
 * queue, with repeat mode 0 (off). startAt stores the current index and starts the service with
 * the "NEW" extra. The tests then send broadcasts, key events, phone-state changes or direct
 * callbacks, and move the shadow clock with idle. Results are read from the private player through
 * reflection and from PlaybackController. Timing matters: a skip starts its song only after a
 * delay (600 ms is enough), and a song ends after 10000 ms of playback.
 */
package com.quavilor.music.service;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilor.music.FakeMediaStore;
import com.quavilor.music.R;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through MediaPlayService, driven by the broadcasts the app sends. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayServiceTest {
    /**
     * The final shuffle assertion uses the order here as queue indexes: 0 Alpha, 1 Bravo, 2
     * Charlie.
     */
    private static final String[] TITLES = {"Alpha", "Bravo", "Charlie"};
    private Application app;
    private MediaPlayService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore m = FakeMediaStore.install();
        for (String t : TITLES) {
            // Every song is 10000 ms long, so moving the clock past that point ends the song.
            m.addSong(t, "Artist", "Album", "Comp", "Pop", 10000, path(t), 1);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(t)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // The static queue and the stored settings must be in place before startAt builds the
        // service, which reads them.
        PlayQueue.songs = MusicQuery.getAllSongs(app, false);
        PlayQueue.reset(app);
        PlaybackController.setQuantityRecently(app, 30);
        PlaybackController.setRepeatMode(app, 0);
    }

    private static String path(String title) {
        return "/sdcard/Music/" + title + ".mp3";
    }

    /** Starts the service as PlayerActivity.refreshPlayer does, on the song at index. */
    private void startAt(int index) {
        PlaybackController.setCurrentIndex(app, index);
        // 2000 ms lets the song prepare and start, so every test begins about 2 seconds into its
        // song.
        service = Robolectric.buildService(MediaPlayService.class,
                new Intent(app, MediaPlayService.class).putExtra("NEW", true)).create().startCommand(0, 1).get();
        idle(2000);
    }

    private void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowMediaPlayer player() {
        return shadowOf(mediaPlayer());
    }

    private MediaPlayer mediaPlayer() {
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    /**
     * Playing means three things agree: the player has STARTED, it holds this title's file, and
     * the stored flag is true.
     */
    private void assertPlaying(String title) {
        assertEquals(State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource(path(title)), player().getDataSource());
        assertTrue(PlaybackController.isPlaying(app));
    }

    @Test
    public void playPauseAndSeek() {
        startAt(0);
        assertPlaying("Alpha");

        PlayQueue.sendPauseBroadcast(app);
        idle(0);
        assertEquals(State.PAUSED, player().getState());
        assertFalse(PlaybackController.isPlaying(app));
        int pausedAt = mediaPlayer().getCurrentPosition();
        // startAt ran 2000 ms of playback, so the pause comes at least 1000 ms in.
        assertTrue(pausedAt >= 1000);

        // Play resumes where it paused rather than reloading the song.
        PlayQueue.sendPlayBroadcast(app);
        idle(0);
        assertPlaying("Alpha");
        // The same position after Play shows the player resumed rather than reloading the song
        // from 0.
        assertEquals(pausedAt, mediaPlayer().getCurrentPosition());

        PlayQueue.sendSeekBroadcast(app, 7000);
        idle(0);
        assertEquals(7000, mediaPlayer().getCurrentPosition());
    }

    @Test
    public void nextAndPreviousWrapAndShuffleSkipsCurrent() {
        startAt(0);
        PlayQueue.sendPreviousBroadcast(app);
        idle(0);
        // Previous from index 0 wraps to the last index of three, 2.
        assertEquals(2, PlaybackController.getCurrentIndex(app));
        idle(600);
        assertPlaying("Charlie");

        // Quick presses move the index each time and play only the last one.
        PlayQueue.sendNextBroadcast(app);
        PlayQueue.sendNextBroadcast(app);
        idle(0);
        // Two Next presses from 2 give 0 and then 1, but the player still holds Charlie until the
        // delay ends.
        assertEquals(1, PlaybackController.getCurrentIndex(app));
        assertEquals(DataSource.toDataSource(path("Charlie")), player().getDataSource());
        idle(600);
        assertPlaying("Bravo");

        // Shuffle never repeats the current song and does not just step to the next one.
        PlaybackController.setShuffle(app, true);
        boolean jumped = false;
        // Forty shuffle steps must each change the index, and at least one must land somewhere
        // other than (before + 1) % 3.
        for (int i = 0; i < 40; i++) {
            int before = PlaybackController.getCurrentIndex(app);
            PlayQueue.sendNextBroadcast(app);
            idle(0);
            int after = PlaybackController.getCurrentIndex(app);
            assertNotEquals(before, after);
            jumped |= after != (before + 1) % 3;
        }
        assertTrue(jumped);
        idle(600);
        assertPlaying(TITLES[PlaybackController.getCurrentIndex(app)]);
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // Repeat off: the last song ends and playback stops on it.
        startAt(2);
        // 2000 ms from startAt plus 9000 ms is past Charlie's 10000 ms, so the last song ends and
        // stays completed.
        idle(9000);
        assertEquals(2, PlaybackController.getCurrentIndex(app));
        assertEquals(State.PLAYBACK_COMPLETED, player().getState());
        assertFalse(PlaybackController.isPlaying(app));

        // Repeat all: the last song ends and the queue starts over.
        PlaybackController.setRepeatMode(app, 1);
        PlayQueue.sendPlayBroadcast(app);
        // Play restarts Charlie; 10500 ms runs it to its end and 500 ms into Alpha.
        idle(10500);
        assertEquals(0, PlaybackController.getCurrentIndex(app));
        assertPlaying("Alpha");

        // Repeat one: the song plays again from the start, ahead of shuffle.
        PlaybackController.setRepeatMode(app, 2);
        PlaybackController.setShuffle(app, true);
        // Alpha was 500 ms in, so 10000 ms more ends it; repeat one restarts it near 0 even with
        // shuffle on.
        idle(10000);
        assertEquals(0, PlaybackController.getCurrentIndex(app));
        assertPlaying("Alpha");
        assertTrue(mediaPlayer().getCurrentPosition() < 2000);

        // Without repeat, the end of a middle song moves on to the next.
        PlaybackController.setRepeatMode(app, 0);
        PlaybackController.setShuffle(app, false);
        // With repeat off, Alpha ends again in this span and the queue moves on to index 1.
        idle(10000);
        assertEquals(1, PlaybackController.getCurrentIndex(app));
        assertPlaying("Bravo");
    }

    @Test
    public void progressRunsAgainAfterACallAndAfterAPausedSkip() {
        startAt(0);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // A ringing call pauses playback; returning to idle must resume it and keep playTime
        // growing over the next 3 seconds.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(State.PAUSED, player().getState());
        int pausedAt = PlayQueue.playTime;
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(3000);
        assertTrue(PlayQueue.playTime > pausedAt);

        // Next while paused still starts Bravo, and the end of Bravo leads to Charlie, so
        // end-of-song handling runs after a paused skip.
        PlayQueue.sendPauseBroadcast(app);
        PlayQueue.sendNextBroadcast(app);
        idle(600);
        assertPlaying("Bravo");
        idle(10000);
        assertPlaying("Charlie");
    }

    @Test
    public void pauseWhileBufferingHoldsAndDeleteRightAfterNextStopsCleanly() {
        startAt(0);
        // The callbacks are called directly to simulate buffering; a pause during buffering must
        // survive the buffering-end event.
        service.onInfo(mediaPlayer(), MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        PlayQueue.sendPauseBroadcast(app);
        idle(0);
        service.onInfo(mediaPlayer(), MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(State.PAUSED, player().getState());

        // Delete comes before the delayed start from Next, and onDestroy is called by hand; after
        // the delay nothing may be playing.
        PlayQueue.sendNextBroadcast(app);
        PlayQueue.sendDeleteBroadcast(app);
        idle(0);
        service.onDestroy();
        idle(600);
        assertFalse(PlaybackController.isPlaying(app));
    }

    @Test
    public void notificationControls() {
        startAt(0);
        Notification n = shadowOf(service).getLastForegroundNotification();
        FrameLayout parent = new FrameLayout(app);
        // The foreground notification's RemoteViews are applied to a real parent, so clicking the
        // buttons fires their PendingIntents.
        android.view.View view = n.contentView.apply(app, parent);
        assertEquals("Alpha", ((TextView) view.findViewById(R.id.textSongName)).getText().toString());

        view.findViewById(R.id.btnPause).performClick();
        idle(0);
        assertEquals(State.PAUSED, player().getState());

        view.findViewById(R.id.btnNext).performClick();
        idle(600);
        assertPlaying("Bravo");

        view.findViewById(R.id.btnDelete).performClick();
        idle(0);
        assertFalse(PlaybackController.isPlaying(app));
        assertEquals(MediaPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void headsetUnplugPauses() {
        startAt(0);
        // The headset state 1 (plugged) leaves playback running; state 0 (unplugged) must pause
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertPlaying("Alpha");
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertEquals(State.PAUSED, player().getState());
        assertFalse(PlaybackController.isPlaying(app));
    }

    @Test
    public void unplayableSongStopsWithoutSkipping() {
        // With this exception the shadow player throws IOException when given Bravo's path; the
        // service must stay on index 1 and show could_not_bePlayed instead of skipping.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path("Bravo")), new IOException("bad file"));
        startAt(1);
        assertEquals(1, PlaybackController.getCurrentIndex(app));
        assertFalse(PlaybackController.isPlaying(app));
        assertNotEquals(State.STARTED, player().getState());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(app.getString(R.string.could_not_bePlayed),
                ((TextView) toast.getView().findViewById(R.id.myTextViewMessage)).getText().toString());
    }
}
