package com.quavilor.music.service;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import org.robolectric.RuntimeEnvironment;

import com.quavilor.music.FakeMediaStore;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayServiceTest {
    private Application app;
    private MediaPlayService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore m = FakeMediaStore.install();
        String[] titles = {"Alpha", "Bravo", "Charlie"};
        for (String t : titles) {
            String path = "/sdcard/Music/" + t + ".mp3";
            m.addSong(t, "Artist", "Album", "Comp", "Pop", 10000, path, 1);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        PlayQueue.songs = MusicQuery.getAllSongs(app, false);
        PlayQueue.reset(app);
        PlaybackController.setQuantityRecently(app, 30);
        PlaybackController.setCurSongItem(app, 0);
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    @Test
    public void explore() throws Exception {
        service = Robolectric.buildService(MediaPlayService.class, new Intent().putExtra("NEW", true)).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        android.app.Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("notif " + n + " fg id " + shadowOf(service).getLastForegroundNotificationId());
        android.widget.FrameLayout parent = new android.widget.FrameLayout(app);
        android.view.View v = n.contentView.apply(app, parent);
        v.findViewById(com.quavilor.music.R.id.btnPause).performClick();
        shadowOf(getMainLooper()).idle();
        System.out.println("after pause click " + shadowOf(player()).getState() + " " + PlaybackController.isPlaying(app));
        System.out.println("receivers " + shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)));
        android.view.KeyEvent ke = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new android.content.ComponentName(app, com.quavilor.music.reciever.NotificationBroadcast.class)).putExtra(Intent.EXTRA_KEY_EVENT, ke));
        shadowOf(getMainLooper()).idle();
        System.out.println("after mb " + shadowOf(player()).getState() + " " + PlaybackController.isPlaying(app));
    }
}
