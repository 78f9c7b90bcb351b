/*
 * Tests the feedback screen end to end with Robolectric against CommentServer listening on
 * loopback. Each test fills the subject, email and message fields through send and taps Send, then
 * checks what the server recorded, which toast appeared, or which field errors were set. setUp
 * nulls two static fields by reflection and points ApiConfig.commentUrl at a free local port. A
 * test that expects delivery must call CommentServer.start(port) before sending, and tearDown
 * stops the server after every test. awaitToast polls with both real sleeps and looper time
 * because the reply comes over a real socket.
 */
package com.quavilor.music;

import android.content.Intent;
import android.widget.EditText;

import com.quavilor.music.config.ApiConfig;
import com.quavilor.music.network.RemoteServiceProvider;
import com.quavilor.music.util.Toaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import commentserver.CommentServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Feedback screen against the replacement comment server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Chosen in setUp before every test and used both in ApiConfig.commentUrl and in
     * CommentServer.start, so the app and the server meet on the same address.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        // Toaster's field is named instance and RemoteServiceProvider's is commentServices. Both
        // are static, so set(null, null) clears them and nothing cached in an earlier test carries
        // over; a renamed field makes getDeclaredField throw and fails setUp.
        for (Class<?> c : new Class<?>[]{Toaster.class, RemoteServiceProvider.class}) {
            java.lang.reflect.Field f = c.getDeclaredField(c == Toaster.class ? "instance" : "commentServices");
            f.setAccessible(true);
            f.set(null, null);
        }
        try (ServerSocket s = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        // commentUrl is static and is set before any activity is built, so the send goes to this
        // test's port.
        ApiConfig.commentUrl = "http://127.0.0.1:" + port;
        // messages is a static list shared by all tests; clearing it keeps the size check per
        // test.
        CommentServer.messages.clear();
    }

    @After
    public void tearDown() {
        // Runs after every test, including the one that never starts the server.
        CommentServer.stop();
    }

    @Test
    public void sentMessageArrivesWithAllFieldsAndScreenCloses() throws Exception {
        // The server must be listening before Send is tapped.
        CommentServer.start(port);
        FakeMediaStore.install();
        // Same launch intent as the start helpers in the other UI tests of this package.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).setAction(Intent.ACTION_GET_CONTENT)).setup().get();
        // Drains work posted during setup so the action button is ready to be tapped.
        shadowOf(getMainLooper()).idle();
        // Opens the action menu, then PlaylistsTest.popupItem picks the feedback entry by its item
        // id in the latest popup.
        main.findViewById(R.id.myButtonAction).performClick();
        PlaylistsTest.popupItem(R.id.action_feedback);
        // Robolectric records started activities without launching them, so the test takes the
        // intent and builds FeedbackActivity from it.
        Intent sent = shadowOf(main).getNextStartedActivity();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, sent).setup().get();

        send(feedback, "Crash", "ann@example.com", "It stops at track 3");
        // Fails after about 200 polls if the success text never shows in a custom toast.
        awaitToast(R.string.successful);
        assertTrue(feedback.isFinishing());
        assertEquals(1, CommentServer.messages.size());
        Map<String, String> m = CommentServer.messages.get(0);
        assertEquals("Crash", m.get("subject"));
        assertEquals("ann@example.com", m.get("email"));
        // type and package_name are never typed by the user; they are checked as fixed values the
        // screen adds to the three typed fields.
        assertEquals("feedback", m.get("type"));
        assertEquals("It stops at track 3", m.get("content"));
        assertEquals("com.quavilor.music", m.get("package_name"));
    }

    @Test
    public void serverStoppedShowsFailureAndStays() throws Exception {
        // CommentServer.start is not called, so nothing listens on port and the send has to fail.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        send(feedback, "Crash", "ann@example.com", "It stops");
        awaitToast(R.string.unsuccessful);
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void emptySubjectOrBadEmailIsFlaggedAndNothingSent() throws Exception {
        CommentServer.start(port);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // An empty subject and "ann@" are both invalid; the message alone is valid.
        send(feedback, "", "ann@", "Hello");
        // Only the presence of the subject error is checked, while the email error must match the
        // check_email string exactly.
        assertNotNull(((EditText) feedback.findViewById(R.id.myEditTextSubject)).getError());
        assertEquals(feedback.getString(R.string.check_email),
                ((EditText) feedback.findViewById(R.id.myEditTextEmail)).getError().toString());
        // A real sleep and then an idle give any stray request time to reach the server or post a
        // toast before asserting that none did.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(CommentServer.messages.isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(feedback.isFinishing());
    }

    /**
     * Sets all three fields, then clicks Send synchronously on the test thread; callers wait for
     * the outcome themselves.
     */
    private static void send(FeedbackActivity a, String subject, String email, String message) {
        ((EditText) a.findViewById(R.id.myEditTextSubject)).setText(subject);
        ((EditText) a.findViewById(R.id.myEditTextEmail)).setText(email);
        ((EditText) a.findViewById(R.id.myEditTextMessage)).setText(message);
        a.findViewById(R.id.myButtonSend).performClick();
    }

    private static void awaitToast(int text) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // Each round sleeps 50 ms of wall time and advances the looper by 50 ms, so at most about
        // 10 s is spent before the loop gives up.
        for (int i = 0; i < 200 && !ShadowToast.showedCustomToast(expected, R.id.myTextViewMessage); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Asserts once more after the loop so that running out of rounds fails the test rather
        // than passing silently.
        assertTrue(ShadowToast.showedCustomToast(expected, R.id.myTextViewMessage));
    }
}
