/*
 * Runs Utils under Robolectric against a real application Context and real EditText views. The
 * cases pin down exact time strings, the excluded index never coming back from the random pick,
 * and whether each form helper returns null with the field's error set or returns the text with
 * the error cleared.
 */
package com.quavilor.music.util;

import android.content.Context;
import android.widget.EditText;

import com.quavilor.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Rules the screens rest on: time formatting, the shuffle start index and the form checks. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatTimeShowsHoursOnlyWhenPresentAndPadsFields() {
        assertEquals("00:00", Utils.formatTime(0));
        assertEquals("00:59", Utils.formatTime(59));
        assertEquals("01:05", Utils.formatTime(65));
        assertEquals("12:00", Utils.formatTime(720));
        // 3600 seconds is the first value with an hours field; 3725 splits as 1 h, 2 min, 5 s.
        assertEquals("01:00:00", Utils.formatTime(3600));
        assertEquals("01:02:05", Utils.formatTime(3725));
        assertEquals("10:10:10", Utils.formatTime(36610));
    }

    @Test
    public void randomIndexExcludingNeverReturnsTheExcludedIndex() {
        // With one index or none, the call still returns 0 rather than failing.
        assertEquals(0, Utils.randomIndexExcluding(0, 1));
        assertEquals(0, Utils.randomIndexExcluding(0, 0));
        for (int i = 0; i < 50; i++) {
            // With two indices and 0 excluded, 1 is the only legal answer.
            assertEquals(1, Utils.randomIndexExcluding(0, 2));
        }
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 300; i++) {
            int index = Utils.randomIndexExcluding(2, 4);
            if (index == 2 || index < 0 || index > 3) throw new AssertionError("got " + index);
            seen.add(index);
        }
        // Each of 0, 1 and 3 is missed in 300 draws with chance (2/3)^300, so all three should
        // appear.
        assertEquals(3, seen.size());
    }

    @Test
    public void requiredTextAndEmailFlagTheFieldOrReturnTheText() {
        EditText field = new EditText(context);
        assertNull(Utils.getRequiredText(context, field));
        assertEquals(context.getString(R.string.can_not_be_null), field.getError().toString());
        field.setText("  ");
        // Spaces count as text: the value comes back untrimmed and the earlier error is cleared.
        assertEquals("  ", Utils.getRequiredText(context, field));
        assertNull(field.getError());

        EditText email = new EditText(context);
        // The same field is reused, so each bad value must set the error again.
        for (String bad : new String[]{"", "ann", "ann@", "ann@example", "ann example@x.com"}) {
            email.setText(bad);
            assertNull(bad, Utils.getValidEmail(context, email));
            assertEquals(context.getString(R.string.check_email), email.getError().toString());
        }
        email.setText("ann.lee@example.com");
        assertEquals("ann.lee@example.com", Utils.getValidEmail(context, email));
        assertNull(email.getError());
    }
}
