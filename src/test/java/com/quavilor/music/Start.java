package com.quavilor.music;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part only. Robolectric creates PlayerApplication from the manifest; this
 * launches SplashActivity, lets its one-second delay pass, opens the MainActivity it started with
 * the intent it sent, and prints what the home screen shows. Run with `mvn -B -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        // The device's media store, with no songs: Robolectric's own cannot answer album queries.
        FakeMediaStore.install();
        // Robolectric does not follow startActivity, so the intent the splash sends is taken and
        // MainActivity is built from it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This covers the splash's one-second delay before it starts MainActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent sent = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sent).setup().get();
        // Runs the main looper for a second, as a device would, so background loads can finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // If interrupted, the test returns without printing.
                return;
            }
        }
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        print(main.getWindow().getDecorView(), false);
    }

    /** Prints the texts on screen; the closed side menu's entries are listed after "Side menu:". */
    private static void print(View view, boolean menu) {
        // The closed side menu's views are not VISIBLE, so inside it visibility is ignored, else
        // its entries would be skipped.
        if (view instanceof ResideMenu) {
            System.out.println("Side menu:");
            menu = true;
        } else if (view.getVisibility() != View.VISIBLE && !menu) {
            return;
        }
        // Empty texts are skipped to keep the output to what a user would read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), menu);
            }
        }
    }
}
