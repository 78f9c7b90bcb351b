/*
 * Checks the splash hand-off timing: nothing starts at 900 ms, and by 1000 ms exactly one intent
 * has gone out, for MainActivity, and the splash is finishing. That intent then builds
 * MainActivity, which should show MyMusicFragment in content_frame on tab 0 with the title
 * "Album".
 */
package com.quavilor.music;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.quavilor.music.fragment.MyMusicFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen opens MainActivity on the My music tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainActivityOnMyMusic() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 900 ms is short of the splash delay, so no activity may have started yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The extra 100 ms reaches 1000 ms, when the splash should send its one intent.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent sent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A second read is null, so the splash starts MainActivity only once.
        assertNull(shadowOf(splash).getNextStartedActivity());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, sent).setup().get();
        shadowOf(getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof MyMusicFragment);
        assertEquals(0, main.currentTab);
        assertEquals("Album", ((TextView) shown.getView().findViewById(R.id.myTextViewTitle)).getText().toString());
    }
}
