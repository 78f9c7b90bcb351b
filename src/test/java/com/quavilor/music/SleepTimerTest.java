/*
 * Drives the sleep timer dialog opened from My music's action menu and checks the alarm it
 * schedules and what firing that alarm does. setUp installs one 200-second song whose path
 * ShadowMediaPlayer knows, captures the shadow of each player created, and keeps a shadow of the
 * AlarmManager so scheduled alarms can be inspected. In the first test the song is started by
 * building MediaPlayService from the service intent the tap recorded, so the alarm's pause
 * broadcast has a running player to stop. The second test moves the stored start time back by hand
 * to stand for elapsed minutes, then checks the dialog's countdown, its reset and its refusal of a
 * zero duration.
 */
package com.quavilor.music;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavilor.music.service.MediaPlayService;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The sleep timer schedules the pause alarm, the alarm pauses, reset cancels, zero is refused. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    /**
     * Used both in the media store row and as the player's data-source key, so preparing the song
     * finds its media info.
     */
    private static final String PATH = "/sdcard/Music/alpha.mp3";
    private final Context app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    /**
     * Set by the create listener to the shadow of the most recently created MediaPlayer.
     */
    private ShadowMediaPlayer player;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Stores.reset();
        // The queue is static and is nulled so the tapped song builds a fresh one.
        PlayQueue.songs = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FakeMediaStore.install().addSong("Alpha", "Ann", "One", "Cole", "Pop", 200000, PATH, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        // Music type 2 makes My music list songs, so its first row is Alpha.
        PlaybackController.setMusicType(app, 2);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(Intent.ACTION_GET_CONTENT)).setup().get();
        // One second of looper time lets the song list load.
        idle();
    }

    @Test
    public void setTimerSchedulesThePauseAlarmThatPausesPlayback() {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.content_frame).findViewById(R.id.my_recycler_view);
        rows.getChildAt(0).findViewById(R.id.cardView).performClick();
        idle();
        // The started service is not run automatically; it is built from the recorded intent and
        // given one start command with start id 1.
        Robolectric.buildService(MediaPlayService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        Dialog dialog = openSleepTimer();
        ((EditText) dialog.findViewById(R.id.myEditTextMinutes)).setText("30");
        dialog.findViewById(R.id.myButtonStart).performClick();
        assertFalse(dialog.isShowing());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The start time is stored in seconds, so the trigger time in ms divided by 1000 must
        // equal start + 30 × 60, which is start + 1800.
        assertEquals(PlaybackController.getSleepStartTime(app) + 30 * 60, alarm.triggerAtTime / 1000);
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.quavilor.music.service.NOTIFY_PAUSE", sent.getAction());
        // The intent carries ALARM = true alongside the pause action.
        assertTrue(sent.getBooleanExtra("ALARM", false));

        // Firing delivers the pending broadcast; after idling the player is paused, playback is
        // off and the stored minutes reset to -1.
        alarms.fireAlarm(alarm);
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertFalse(PlaybackController.isPlaying(app));
        assertEquals(-1, PlaybackController.getSleepMinutes(app));
    }

    @Test
    public void runningTimerLocksTheFieldsResetCancelsItAndZeroIsRefused() {
        Dialog dialog = openSleepTimer();
        EditText hours = (EditText) dialog.findViewById(R.id.myEditTextHours);
        EditText minutes = (EditText) dialog.findViewById(R.id.myEditTextMinutes);
        hours.setText("1");
        minutes.setText("15");
        dialog.findViewById(R.id.myButtonStart).performClick();
        // One hour and 15 minutes are stored as 75 minutes.
        assertEquals(75, PlaybackController.getSleepMinutes(app));

        // Two minutes later the reopened dialog shows the time left, locked; while closed it did not count.
        PlaybackController.setSleepStartTime(app, PlaybackController.getSleepStartTime(app) - 120);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("15", minutes.getText().toString());
        openSleepTimer();
        assertEquals("1", hours.getText().toString());
        // With the start moved back 120 s, 75 − 2 = 73 minutes are left, shown as 1 hour and 13
        // minutes.
        assertEquals("13", minutes.getText().toString());
        assertFalse(minutes.isEnabled());
        PlaybackController.setSleepStartTime(app, PlaybackController.getSleepStartTime(app) - 60);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Another 60 s back plus 30 s of looper time let the open dialog refresh to 72 minutes,
        // shown as 12.
        assertEquals("12", minutes.getText().toString());

        // Reset cancels the alarm, turns the timer off, zeroes both fields and unlocks them.
        dialog.findViewById(R.id.myButtonReset).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(PlaybackController.isSleepTimeEnabled(app));
        assertEquals("0", hours.getText().toString());
        assertEquals("0", minutes.getText().toString());
        assertTrue(minutes.isEnabled());

        // With 0 hours and 0 minutes, Start keeps the dialog open, schedules nothing and shows the
        // check-time toast.
        dialog.findViewById(R.id.myButtonStart).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(app.getString(R.string.msg_check_time),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.myTextViewMessage)).getText().toString());
    }

    /** The sleep timer item of the menu behind the My music screen's action button. */
    private Dialog openSleepTimer() {
        // The action button opens a popup menu whose ListView items are MenuItems, searched for
        // the sleep timer id.
        activity.findViewById(R.id.content_frame).findViewById(R.id.myButtonAction).performClick();
        idle();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) w.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == R.id.action_sleep_time) {
                list.performItemClick(null, i, 0);
                idle();
                return ShadowDialog.getLatestDialog();
            }
        }
        fail("no sleep timer item");
        return null;
    }

    /**
     * Every step idles one second of looper time, which covers the loads and dialog refreshes
     * these tests wait on.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
