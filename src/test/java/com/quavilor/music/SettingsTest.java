/*
 * Covers SettingActivity, which is launched from MainActivity's side menu, shows the version,
 * changes the theme through a dialog and stores the recent-list quantity chosen in a spinner. A
 * confirmed theme change is saved and broadcast, and both activities come back with the new
 * primary colour, which primary reads from each activity's theme. The second test checks that
 * picking the current theme, or cancelling, saves and broadcasts nothing and keeps the same
 * activity instance.
 */
package com.quavilor.music;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavilor.music.util.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, opened from the side menu: theme kept and applied, recent quantity kept, version shown. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The action broadcast after a theme change; the test only compares against it.
     */
    private static final String UPDATE_THEME = "com.quavilor.music.UPDATE_THEME";
    private Application app;

    @Before
    public void setUp() throws Exception {
        Stores.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void themeAndQuantityAreKeptAndVersionShown() {
        FakeMediaStore.install();
        ActivityController<MainActivity> mainC = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(Intent.ACTION_GET_CONTENT)).setup();
        MainActivity main = mainC.get();
        idle(100);
        PlaylistsTest.find(main.getWindow().getDecorView(), "Settings").performClick();
        idle(200);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), sent.getComponent().getClassName());
        // Built from the captured intent, because Robolectric records started activities instead
        // of launching them.
        ActivityController<SettingActivity> settingsC = Robolectric.buildActivity(SettingActivity.class, sent).setup();
        idle(100);
        assertEquals("Version: 1.0", text(settingsC.get(), R.id.myTextViewAbout));
        // Before any change the main activity resolves the default theme's primary colour.
        assertEquals(0xFF1565C0, primary(main));

        settingsC.get().findViewById(R.id.myLayoutTheme).performClick();
        Dialog themes = ShadowDialog.getLatestDialog();
        // The second toggle corresponds to stored theme 1, as asserted below.
        themes.findViewById(R.id.myToggleTheme2).performClick();
        themes.findViewById(R.id.myButtonOk).performClick();
        idle(100);
        assertEquals(1, PlaybackController.getCurTheme(app));
        // The theme broadcast is the first one recorded since the test began.
        assertEquals(UPDATE_THEME, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The controller now holds a new MainActivity instance, which shows the theme change
        // recreated it.
        assertNotSame(main, mainC.get());
        assertEquals(0xFFC62828, primary(mainC.get()));
        assertEquals(0xFFC62828, primary(settingsC.get()));

        Spinner quantity = settingsC.get().findViewById(R.id.mySpinner);
        // The spinner starts at "30"; position 5 holds "50", the same number that gets stored.
        assertEquals("30", quantity.getSelectedItem());
        quantity.setSelection(5);
        idle(100);
        assertEquals(50, PlaybackController.getQuantityRecently(app));
        // Destroying and rebuilding the settings screen checks that quantity and theme are read
        // back from storage, not kept by the old instance.
        settingsC.pause().stop().destroy();

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, sent).setup().get();
        idle(100);
        assertEquals("50", ((Spinner) again.findViewById(R.id.mySpinner)).getSelectedItem());
        assertEquals(0xFFC62828, primary(again));
    }

    @Test
    public void sameThemeOrCancelChangesNothing() {
        // Built without an intent, since this test needs no main activity.
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = c.get();
        settings.findViewById(R.id.myLayoutTheme).performClick();
        Dialog themes = ShadowDialog.getLatestDialog();
        themes.findViewById(R.id.myToggleTheme1).performClick();
        themes.findViewById(R.id.myButtonOk).performClick();
        // The dialog is not looked up again, so these clicks go to the one fetched first; choosing
        // the third theme and cancelling must not save it.
        settings.findViewById(R.id.myLayoutTheme).performClick();
        themes.findViewById(R.id.myToggleTheme3).performClick();
        themes.findViewById(R.id.myButtonCancel).performClick();
        idle(100);
        assertEquals(0, PlaybackController.getCurTheme(app));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // The same instance means no recreation happened.
        assertSame(settings, c.get());
    }

    private static int primary(Activity activity) {
        TypedValue value = new TypedValue();
        // Resolves colorPrimary through the activity's current theme with references followed, so
        // value.data holds the final colour value.
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(getMainLooper()).idle();
    }
}
