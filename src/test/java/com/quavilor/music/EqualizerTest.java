/*
 * Checks the equalizer screen opened from Settings against three audio effects that the test and
 * the screen share. setUp builds an Equalizer with presets and a level range, a BassBoost and a
 * Virtualizer. It stores each one by reflection in the static EqualizerActivity field named after
 * its class, which must happen before the screen first uses them. The test moves every control,
 * destroys the screen, rebuilds it from the same intent and expects each control and the stored
 * preset to come back. effect reads the same fields back.
 */
package com.quavilor.music;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.support.v7.widget.SwitchCompat;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.quavilor.music.util.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Equalizer screen drives the effects at once and shows the stored values again. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    @Before
    public void setUp() throws Exception {
        // The host's Equalizer offers no presets and a 0..0 level range; give the one on the audio
        // output three presets and -15..15 dB, as a device's does, before the screen first uses it.
        Equalizer eq = new Equalizer(0, 0);
        // Three presets give the preset spinner something to list and select.
        eq.setParameter(Equalizer.PARAM_GET_NUM_OF_PRESETS, (short) 3);
        // The levels are in millibels, so -1500..1500 is -15..15 dB, and a band bar at its maximum
        // maps to 1500.
        eq.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
        AudioEffect[] effects = {eq, new BassBoost(0, 0), new Virtualizer(0, 0)};
        for (AudioEffect e : effects) {
            String name = e.getClass().getSimpleName();
            // The field name is the class's simple name with its first letter lower-cased:
            // Equalizer gives equalizer and BassBoost gives bassBoost. It is set on null because
            // the field is static; a missing field throws NoSuchFieldException.
            java.lang.reflect.Field f = EqualizerActivity.class.getDeclaredField(Character.toLowerCase(name.charAt(0)) + name.substring(1));
            f.setAccessible(true);
            f.set(null, e);
        }
    }

    @Test
    public void controlsChangeTheEffectsAndReopeningShowsThem() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.myLayoutEqualizer).performClick();
        // The intent Settings sent is kept so the screen can be rebuilt from it after it is
        // destroyed.
        Intent sent = shadowOf(settings).getNextStartedActivity();
        ActivityController<EqualizerActivity> c = Robolectric.buildActivity(EqualizerActivity.class, sent).setup();
        Equalizer eq = effect(Equalizer.class);
        BassBoost bass = effect(BassBoost.class);
        Virtualizer virt = effect(Virtualizer.class);
        assertFalse(eq.getEnabled());

        ((SwitchCompat) c.get().findViewById(R.id.mySwitchEqualizer)).performClick();
        // The single switch enables all three effects together.
        assertTrue(eq.getEnabled() && bass.getEnabled() && virt.getEnabled());

        ((Spinner) c.get().findViewById(R.id.mySpinnerPreset)).setSelection(2);
        // The selection callback is posted, so the looper is idled before the preset is read.
        idle();
        assertEquals(1, eq.getCurrentPreset());

        // The test takes child 1 of the bands layout as band 0's seek bar.
        SeekBar band0 = (SeekBar) ((LinearLayout) c.get().findViewById(R.id.myLayoutBands)).getChildAt(1);
        band0.setProgress(band0.getMax());
        assertEquals(1500, eq.getBandLevel((short) 0));
        ((SeekBar) c.get().findViewById(R.id.mySeekBarBassBoost)).setProgress(600);
        ((SeekBar) c.get().findViewById(R.id.mySeekBarVirtualizer)).setProgress(300);
        assertEquals(600, bass.getRoundedStrength());
        assertEquals(300, virt.getRoundedStrength());

        // The effects live in static fields, so destroying the screen leaves the equalizer
        // enabled.
        c.pause().stop().destroy();
        assertTrue(eq.getEnabled());
        EqualizerActivity again = Robolectric.buildActivity(EqualizerActivity.class, sent).setup().get();
        idle();
        assertTrue(((SwitchCompat) again.findViewById(R.id.mySwitchEqualizer)).isChecked());
        assertEquals(2, ((Spinner) again.findViewById(R.id.mySpinnerPreset)).getSelectedItemPosition());
        SeekBar band0Again = (SeekBar) ((LinearLayout) again.findViewById(R.id.myLayoutBands)).getChildAt(1);
        assertEquals(band0Again.getMax(), band0Again.getProgress());
        assertEquals(600, ((SeekBar) again.findViewById(R.id.mySeekBarBassBoost)).getProgress());
        assertEquals(300, ((SeekBar) again.findViewById(R.id.mySeekBarVirtualizer)).getProgress());
        // The preset 1 is also expected in PlaybackController's stored settings, not only in the
        // controls.
        assertEquals(1, PlaybackController.getPreset(RuntimeEnvironment.getApplication()));
    }

    /** The effect the screen drives (kept by EqualizerActivity so it outlives the screen). */
    private static <T extends AudioEffect> T effect(Class<T> type) throws Exception {
        String name = type.getSimpleName();
        java.lang.reflect.Field f = EqualizerActivity.class.getDeclaredField(Character.toLowerCase(name.charAt(0)) + name.substring(1));
        f.setAccessible(true);
        return type.cast(f.get(null));
    }

    private static void idle() {
        // 100 ms of looper time is enough to run the callbacks the controls post.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
